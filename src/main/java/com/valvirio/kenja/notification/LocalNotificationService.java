/*
 * Posts notifications forwarded by LocalNotificationReceiver below Android O. onHandleIntent runs
 * on IntentService's worker thread. It drops intents whose message is null or empty or whose key
 * is 0, ignores boot-completed intents, and otherwise builds and registers a NotificationCreator.
 */
package com.valvirio.kenja.notification;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiActivitya;
import com.valvirio.kenja.Debug;

public class LocalNotificationService extends IntentService 
{
	static final String TAG = "LocalNotificationService";

	static {
		GoogleApiActivitya.a();
	}
	
	public LocalNotificationService() {
		// The name given here labels the service's worker thread.
		super("LocalNotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		String Message = intent.getStringExtra("MESSAGE");
		int PrimaryKey = intent.getIntExtra("PRIMARY_KEY", 0);
		String bigPictureStyle = intent.getStringExtra("BIG_PICTURE_STYLE");
		if(Message == null) return;
		if(Message.length() == 0) return;
		// 0 is also the default when the extra is missing, so an intent without a key posts
		// nothing.
		if(PrimaryKey == 0) return;
		
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
        	Debug.log("ACTION_BOOT_COMPLETED:" + Message);
        	return;
        }
		
		NotificationCreator notificaton = new NotificationCreator(this, Message, PrimaryKey, bigPictureStyle);
		notificaton.RegistNotificaton();
	}
}
