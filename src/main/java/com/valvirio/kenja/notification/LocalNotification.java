/*
 * Schedules, cancels and restores alarm-driven local notifications. Send builds a broadcast to
 * LocalNotificationReceiver that uses PrimaryKey as the PendingIntent request code. It sets an
 * RTC_WAKEUP alarm for the given Unix time in seconds and saves the same fields to
 * NativeActivity's preferences. Clear cancels the alarm that has the same request code. On a boot
 * broadcast, onReceive reads the saved fields and calls Send again, because alarms do not survive
 * a reboot. Each Send overwrites the saved fields, so only the most recent one can be restored.
 */
package com.valvirio.kenja.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiActivitya;
import com.valvirio.kenja.Debug;
import com.valvirio.kenja.NativeActivity;

import java.util.Calendar;

public class LocalNotification extends BroadcastReceiver {
		
	static {
		GoogleApiActivitya.a();
	}
	
	public void Clear(Context context, int PrimaryKey) 
	{
		Debug.log("LocalNotification.Clear:" + PrimaryKey);
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		// To match the scheduled alarm, the Intent must target the same receiver class and the
		// request code must equal PrimaryKey; extras are not part of the match.
		PendingIntent sender = PendingIntent.getBroadcast(context, PrimaryKey, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if(am != null) am.cancel(sender);
		// Besides removing the alarm, this also invalidates the PendingIntent itself.
		sender.cancel();
	}
		
	public void Send(Context context, String Message, long UnixTime, int PrimaryKey) 
	{
		Send(context, Message, UnixTime, PrimaryKey, null);
	}
	
	public void Send(Context context, String Message, long UnixTime, int PrimaryKey, String bigPictureStyle) 
	{
		Debug.log("LocalNotification.Send:" + Message + ":" + UnixTime);
		Calendar calendar = Calendar.getInstance();
		// UnixTime is in seconds, so 90 becomes 90,000 ms; the Calendar only carries this value to
		// getTimeInMillis.
		calendar.setTimeInMillis(UnixTime*1000);
		
		Intent i = new Intent(context, LocalNotificationReceiver.class);
		i.putExtra("MESSAGE", Message);
		i.putExtra("PRIMARY_KEY", PrimaryKey);
		i.putExtra("BIG_PICTURE_STYLE", bigPictureStyle);

		// With FLAG_UPDATE_CURRENT, a second Send with the same PrimaryKey refreshes the extras,
		// and set replaces the earlier alarm, leaving one pending alarm per key.
		PendingIntent broadcastpi = PendingIntent.getBroadcast(context, PrimaryKey, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);		
		if(am != null) am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcastpi);
		

		// A copy is kept in NativeActivity's preferences file, where the boot handler reads it, so
		// the data outlives the alarm.
		SharedPreferences pref = context.getSharedPreferences(NativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("MESSAGE", Message);
		edit.putInt("PRIMARY_KEY", PrimaryKey);
		edit.putString("BIG_PICTURE_STYLE", bigPictureStyle);
		edit.putLong("UNIX_TIME", UnixTime);
		edit.apply();
	}
	
    @Override
    public void onReceive(Context context, Intent intent) 
    {	
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) 
        {
	        try
	        {
	            // This reads the copy of the last Send from the NativeActivity preferences file.
	            SharedPreferences pref = context.getSharedPreferences(NativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    			String Message = pref.getString("MESSAGE", "");
    			int PrimaryKey = pref.getInt("PRIMARY_KEY", 0);
				String bigPictureStyle = pref.getString("BIG_PICTURE_STYLE", null);
    			long UnixTime = pref.getLong("UNIX_TIME", 0);
    			
    			// UnixTime stays 0 until Send has run once, so a boot with nothing saved schedules
    			// nothing. A time that has already passed still goes to set, which fires it at
    			// once.
    			if(UnixTime > 0)
    			{
    				Debug.log("ACTION_BOOT_COMPLETED:" + Message);
    				Send(context, Message, UnixTime, PrimaryKey, bigPictureStyle);
    			}
	        } catch (Exception e) {}
        }
    }
}
