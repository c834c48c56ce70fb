/*
 * Background thread that checks once a second whether the rear camera is reachable, stores each
 * result through Utils.setRearConnected and calls the listener after each check. It stops on the
 * first success, after six failed checks, or when close() clears running and interrupts the sleep;
 * close() then waits for the thread to end.
 */
package com.gardenor.aw1;

import android.content.Context;
import android.util.Log;

public class ConnectionChecker extends Thread {
	
	private boolean running = true;
	private boolean connected = false;
	Context context;
	ConnectionListener listener = null;
	
	public ConnectionChecker(Context context,ConnectionListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	public void close() {
		Log.d("com.gardenor.aw1.RearConnectChecker", "close enter mIsSuccess="+connected);
		running = false;
		try {
			this.interrupt();
			this.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		connected = false;
	}
	
	public void run() {
		int retryCount = 0;
		Log.d("com.gardenor.aw1.RearConnectChecker", "run start");
		while (running) {
			if (Utils.checkRearConnected(context)) {
				Utils.setRearConnected(true);
				connected = true;
				if (listener != null)
					listener.onRearConnectionChecked();
				break;
			} else {
				Utils.setRearConnected(false);
				if (listener != null)
					listener.onRearConnectionChecked();
			}
			
			// delay 1sec.
			try {
				Thread.sleep(1000);
				// Counted only after a full sleep, so an interrupted sleep adds nothing; with no
				// success the loop ends when the count reaches 6, after six checks.
				retryCount++;
			} catch(InterruptedException ie) {}
			
			if (retryCount > 5) {
				break;
			}
		}
		
		// On success the listener was already called inside the loop, so here it is called a
		// second time.
		if(connected){
			if (listener != null)
				listener.onRearConnectionChecked();
		}
		
		Log.d("com.gardenor.aw1.RearConnectChecker", "run exit mIsSuccess="+connected);
	}
	
	public interface ConnectionListener {
		public void onRearConnectionChecked();
	}
}
