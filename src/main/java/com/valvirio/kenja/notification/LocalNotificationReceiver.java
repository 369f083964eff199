/*
 * Receives the alarm broadcast set by LocalNotification.Send and shows the notification it
 * carries. From Android O on, it builds the NotificationCreator inside the receiver. On older
 * versions it forwards MESSAGE, PRIMARY_KEY and BIG_PICTURE_STYLE to LocalNotificationService
 * instead.
 */
package com.valvirio.kenja.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.api.GoogleApiActivitya;

public class LocalNotificationReceiver extends BroadcastReceiver {

	static {
		GoogleApiActivitya.a();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String Message = intent.getStringExtra("MESSAGE");
		int PrimaryKey = intent.getIntExtra("PRIMARY_KEY", 0);
		String bigPictureStyle = intent.getStringExtra("BIG_PICTURE_STYLE");
		Intent i = new Intent(context, LocalNotificationService.class);
		i.putExtra("MESSAGE", Message);
		i.putExtra("PRIMARY_KEY", PrimaryKey);
		i.putExtra("BIG_PICTURE_STYLE", bigPictureStyle);
    	// Android O restricts starting services from the background, so newer versions post the
    	// notification directly and skip the service's checks.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationCreator notificaton = new NotificationCreator(context, Message, PrimaryKey, bigPictureStyle);
			notificaton.RegistNotificaton();
		} else {
			context.startService(i);
		}
	}
}
