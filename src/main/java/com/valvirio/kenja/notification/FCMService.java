/*
 * Turns incoming Firebase Cloud Messaging messages into notifications unless push has been
 * switched off. onMessageReceived first checks the "enablePush" flag in the preferences file named
 * after NativeActivity. It then reads the data payload's "message" and optional
 * "big_picture_style" keys, and after that the notification payload's body. Each text found goes
 * to sendNotification, which builds a NotificationCreator and registers it, so a message carrying
 * both payloads posts twice.
 */
package com.valvirio.kenja.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiActivitya;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valvirio.kenja.Debug;
import com.valvirio.kenja.NativeActivity;

import java.util.Map;

public class FCMService extends FirebaseMessagingService{

    private static final String TAG = "FCMService";
	
	static {
		GoogleApiActivitya.a();
	}
	
	// メッセージ受信
    @Override
    public void onMessageReceived(RemoteMessage message) {
		SharedPreferences prefs = this.getSharedPreferences(NativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		// The flag defaults to true, so push stays on until false is written under "enablePush".
		if(!prefs.getBoolean("enablePush", true)){
			Debug.log("enablePush:false");
			return;
		}
        Debug.log("Notification_From: " + message.getFrom());
        // Check if message contains a data payload.
        if (message.getData() != null && message.getData().size() > 0) {
            Map<String, String> payload = message.getData();
            if (payload.size() > 0) {
                Debug.log("Message data payload: " + message.getData());
                String str = payload.get("message");
                String bigPictureStyle = payload.get("big_picture_style");
                // A data payload without a "message" key posts nothing; a missing
                // "big_picture_style" is passed on as null.
                if(str != null){
                	sendNotification(str, bigPictureStyle);
                }
            }
        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null && message.getNotification().getBody() != null) {
            String msg = message.getNotification().getBody();
            if (msg.length() > 0) {
			    Debug.log("Notification Message payload: " + msg);
		        // Text from the notification payload never gets a big picture style.
		        sendNotification(msg, null);
            }
        }
    }
	
	private void sendNotification(String message, String bigPictureStyle) {
		Debug.log("sendNotification:" + getPackageName());
		// Remote messages always pass 0 as the key, while local notifications pass their
		// PrimaryKey.
		NotificationCreator notificaton = new NotificationCreator(this, message, 0, bigPictureStyle);
		notificaton.RegistNotificaton();
	}
}
