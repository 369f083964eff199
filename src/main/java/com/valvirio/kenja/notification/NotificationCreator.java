/*
 * Builds and posts the notification in a single call to RegistNotificaton, looking up the title
 * string, the icon and the optional big picture by resource name at run time. On Android O and
 * later it creates the channel first, because a builder given a channel id needs that channel to
 * exist. The key is used both as the notification id and as the PendingIntent request code, so a
 * later call with the same key replaces the shown notification and updates its tap intent rather
 * than adding another.
 */
package com.valvirio.kenja.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.valvirio.kenja.Debug;
import com.valvirio.kenja.NativeActivity;

/**
 * Posts one notification under its key: the app's icon and name, the message, and a tap that
 * opens NativeActivity. Resources are found by name.
 */
public class NotificationCreator {

	static final String CHANNEL_ID = "kenja_notification";

	private final Context mContext;
	private final String mMessage;
	private final int mKey;
	private final String mBigPictureStyle;

	public NotificationCreator(Context context, String message, int key, String bigPictureStyle) {
		mContext = context;
		mMessage = message;
		mKey = key;
		mBigPictureStyle = bigPictureStyle;
	}

	public void RegistNotificaton() {
		Debug.log("RegistNotificaton:" + mKey + ":" + mMessage);
		Resources res = mContext.getResources();
		String pkg = mContext.getPackageName();
		String title = mContext.getString(res.getIdentifier("app_name", "string", pkg));
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists adds no second channel, so calling this
			// on every post is harmless.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(mContext, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(mContext);
		}

		Intent intent = new Intent(mContext, NativeActivity.class);
		// NEW_TASK allows the start from a non-activity context, and CLEAR_TOP brings a running
		// NativeActivity forward by clearing whatever sits above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The per-key request code keeps each key's PendingIntent distinct, and
		// FLAG_UPDATE_CURRENT refreshes an existing one instead of keeping stale data.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, mKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setSmallIcon(res.getIdentifier("app_icon", "drawable", pkg))
				.setContentTitle(title)
				.setContentText(mMessage)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		// mBigPictureStyle names a drawable resource; a null or empty value leaves the plain
		// style.
		if (!TextUtils.isEmpty(mBigPictureStyle)) {
			int picture = res.getIdentifier(mBigPictureStyle, "drawable", pkg);
			builder.setStyle(new Notification.BigPictureStyle()
					.bigPicture(BitmapFactory.decodeResource(res, picture))
					.setSummaryText(mMessage));
		}
		// Posting again under an existing key replaces that notification.
		manager.notify(mKey, builder.build());
	}
}
