package com.gardenor.aw1.host;

import java.io.File;
import java.io.IOException;

import standin.CameraStandIn;

/** The camera stand-in where the app looks for it (-Dcamera.ip), with the phone joined to its Wi-Fi. */
public final class Cameras {
	private Cameras() {
	}

	public static String frontIp() {
		return System.getProperty("camera.ip");
	}

	/** The rear camera's address: the front's with last number 5. */
	public static String rearIp() {
		return frontIp().substring(0, frontIp().lastIndexOf('.')) + ".5";
	}

	/**
	 * Starts a camera of the model over folder/front/Recordings (and, for AW2/AQ2, a rear one over
	 * folder/rear/Recordings) and joins the phone to its access point. Stop it after the test.
	 */
	public static CameraStandIn start(String model, File folder) throws IOException {
		CameraStandIn camera = new CameraStandIn(frontIp(), model, new File(folder, "front/Recordings"));
		if (!model.equals("AW1")) {
			camera.addRear(rearIp(), new File(folder, "rear/Recordings"));
		}
		camera.start();
		Phone.joinWifi("\"" + camera.getDeviceId() + "\"");
		return camera;
	}
}
