package com.gardenor.aw1;

import android.content.Intent;

/**
 * DDNS login for the AW1: the same screen as DdnsStreamingRear with its own remembered
 * URL/password files, opening DdnsMjpegPlayerAW1, which reads the statics below.
 */
public class DdnsStreamingAW1 extends DdnsStreamingRear {

	static String baseUrl;
	static String password;
	static String qualityResponse;

	@Override
	protected String fileSuffix() {
		return "_aw1";
	}

	@Override
	protected void openPlayer() {
		baseUrl = ddnsUrl;
		password = ddnsPassword;
		qualityResponse = DdnsStreamingRear.qualityResponse;
		startActivity(new Intent(getApplicationContext(), DdnsMjpegPlayerAW1.class));
	}
}
