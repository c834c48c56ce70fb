/*
 * Shows one ongoing download notification, updates its text as progress changes, and removes it.
 * show() must run first, because it fetches the NotificationManager and creates the builder that
 * update() and cancel() use; calling those earlier fails on a null reference. Every call uses
 * notification id 1, so a second instance replaces the same notification.
 */
package com.gardenor.aw1;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class DownloadNotification {

	private Context context;
	private NotificationManager notificationManager;
	private Notification notification;
	private Notification.Builder builder;
	private int notificationId = 1;
	
	private PendingIntent pendingIntent;
	private CharSequence contentTitle;
	
	public DownloadNotification(Context context) {
		super();
		this.context = context;
	}
	
	public void show() {
		String ns = Context.NOTIFICATION_SERVICE;
		notificationManager = (NotificationManager) context.getSystemService(ns);
		
		CharSequence tickerText;
		// Chooses the ticker text by the model from Utils.getModelName(); any model other than
		// AW1, AW2 or AQ2 falls back to the AW2 text, and the title below follows the same rule.
		if (Utils.getModelName().equals("AW1")) {
			tickerText = "GARDENOR AUTO CAPSULE AW1 download";
		} else if (Utils.getModelName().equals("AW2")) {
			tickerText = "GARDENOR AUTO CAPSULE AW2 download";
		}  else if (Utils.getModelName().equals("AQ2")) {
			tickerText = "GARDENOR AUTO CAPSULE AQ2 download";
		}  else
			tickerText = "GARDENOR AUTO CAPSULE AW2 download";
		
		int icon = android.R.drawable.stat_sys_download;
		long when = System.currentTimeMillis();
		builder = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when);
		
		if (Utils.getModelName().equals("AW1")) {
			contentTitle = "GARDENOR AUTO CAPSULE AW1";
		} else if (Utils.getModelName().equals("AW2")) {
			contentTitle = "GARDENOR AUTO CAPSULE AW2";
		} else if (Utils.getModelName().equals("AQ2")) {
			contentTitle = "GARDENOR AUTO CAPSULE AQ2";
		} else {
			contentTitle = "GARDENOR AUTO CAPSULE AW2";
		}
		
		// Notification.contentIntent
		Intent intent = new Intent();
		// Wraps an Intent with no target, using request code 0 and no flags.
		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		builder.setContentTitle(contentTitle).setContentText("0% complete")
				.setContentIntent(pendingIntent);
		// FLAG_ONGOING_EVENT: 어플리케이션의 상태를 표시
		builder.setOngoing(true);
		notification = builder.build();
		notificationManager.notify(notificationId, notification);
	}
	
	public void update(String downloadPercentage) {
		// Rebuilds from the same builder, so the icon, title and ongoing flag stay and only the
		// text changes; the text is shown exactly as passed and replaces the initial "0%
		// complete".
		notification = builder.setContentText(downloadPercentage).build();
		notificationManager.notify(notificationId, notification);
	}
	
	public void cancel() {
		notificationManager.cancel(notificationId);
	}
}
