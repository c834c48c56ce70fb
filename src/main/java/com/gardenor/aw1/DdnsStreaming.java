package com.gardenor.aw1;

import android.content.Intent;

/**
 * DDNS login for the front camera of AW2/AQ2: the same screen as DdnsStreamingRear with its own
 * remembered URL/password files, opening DdnsMjpegPlayer, which reads the statics below.
 */
public class DdnsStreaming extends DdnsStreamingRear {

	static String baseUrl;
	static String password;
	static String qualityResponse;

	@Override
	protected String fileSuffix() {
		return "";
	}

	@Override
	protected void openPlayer() {
		baseUrl = ddnsUrl;
		password = ddnsPassword;
		qualityResponse = DdnsStreamingRear.qualityResponse;
		startActivity(new Intent(getApplicationContext(), DdnsMjpegPlayer.class));
	}
}
