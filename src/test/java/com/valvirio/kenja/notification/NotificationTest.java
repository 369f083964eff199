/*
 * Checks both ways the app posts notifications: pushes handed to FCMService, and LocalNotification
 * alarms that a receiver or LocalNotificationService turns into posts. Posts are read back from
 * the shadow NotificationManager by id, and alarms from the shadow AlarmManager. A test fires
 * alarms by hand and then idles the main looper so the receiver runs. The assertions expect a push
 * under id 0 and a local notification under the key passed to Send.
 */
package com.valvirio.kenja.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valvirio.kenja.NativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted(int key) {
        return shadowOf(notifications).getNotification(key);
    }

    private static String text(Notification notification) {
        // This throws if the post carries no text extra, which fails the test as a missing
        // message.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void push(Intent delivered) {
        // Each call builds a new service and delivers the intent through create() and startCommand
        // with flags 0 and start id 1.
        Robolectric.buildService(FCMService.class, delivered).create().startCommand(0, 1);
    }

    /** The alarm that LocalNotification set fires; its receiver posts. */
    private void fireAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        shadowOf(alarms).fireAlarm(alarm);
        idle();
    }

    @Test
    public void dataPushPostsItsMessageWithTheAppsLookAndOptionalBigPicture() {
        push(new Intent().putExtra("from", "sender").putExtra("message", "Stamina is full"));
        Notification notification = posted(0);
        assertEquals("Stamina is full", text(notification));
        // Title, small icon (drawable app_icon) and the tap target, NativeActivity, come from the
        // app, not from the push extras.
        assertEquals("Kenja", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()), notification.getSmallIcon().getResId());
        assertEquals(NativeActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));

        // A big_picture_style extra naming a drawable switches the post to BigPictureStyle. It
        // again posts under id 0, replacing the first post.
        push(new Intent().putExtra("message", "Event!").putExtra("big_picture_style", "big_picture"));
        assertEquals(Notification.BigPictureStyle.class.getName(), posted(0).extras.getString(Notification.EXTRA_TEMPLATE));
        assertTrue(posted(0).extras.get(Notification.EXTRA_PICTURE) != null);
    }

    @Test
    public void notificationPushPostsItsBody() {
        // The body is taken from the notification payload's key when there is no message extra.
        push(new Intent().putExtra("gcm.notification.body", "Maintenance tonight"));
        assertEquals("Maintenance tonight", text(posted(0)));
    }

    @Test
    public void pushPostsNothingWhenDisabledOrWithoutAMessage() {
        push(new Intent().putExtra("other", "value"));
        assertEquals(0, shadowOf(notifications).size());

        // enablePush lives in the preferences file named after NativeActivity; false mutes even a
        // push that carries a message. commit() writes synchronously before the push arrives.
        app.getSharedPreferences(NativeActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit().putBoolean("enablePush", false).commit();
        push(new Intent().putExtra("message", "muted"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void sendSetsAnAlarmThatPostsUnderItsKeyAndSendingAgainReplacesIt() throws Exception {
        // Times are in seconds, and both sends use key 7, so the second replaces the first. That
        // leaves one alarm at 2000000060 × 1000 = 2000000060000 ms, carrying the second send's
        // text and picture.
        new LocalNotification().Send(app, "first", 2000000000L, 7);
        new LocalNotification().Send(app, "second", 2000000060L, 7, "big_picture");
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(2000000060000L, alarm.getTriggerAtMs());

        fireAlarm();
        assertEquals("second", text(posted(7)));
        assertEquals(Notification.BigPictureStyle.class.getName(), posted(7).extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void clearCancelsTheAlarmOfItsKey() {
        new LocalNotification().Send(app, "kept", 2000000000L, 1);
        new LocalNotification().Send(app, "cleared", 2000000000L, 2);
        // Clear cancels only the alarm of key 2; key 1 stays scheduled.
        new LocalNotification().Clear(app, 2);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void serviceBelowApi26PostsOnlyAMessageWithAKey() {
        // Each of these lacks a non-empty message or a key, or carries the boot action, so none of
        // them posts.
        Intent[] ignored = {
            new Intent().putExtra("PRIMARY_KEY", 3),
            new Intent().putExtra("MESSAGE", "").putExtra("PRIMARY_KEY", 3),
            new Intent().putExtra("MESSAGE", "no key"),
            new Intent(Intent.ACTION_BOOT_COMPLETED).putExtra("MESSAGE", "boot").putExtra("PRIMARY_KEY", 3),
        };
        for (Intent intent : ignored) {
            Robolectric.buildService(LocalNotificationService.class, intent).create().startCommand(0, 1);
        }
        Robolectric.buildService(LocalNotificationService.class,
                new Intent().putExtra("MESSAGE", "Come back!").putExtra("PRIMARY_KEY", 4)).create().startCommand(0, 1);
        // The service posts from a looper other than the main one, so every other looper is idled
        // before the posts are counted.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Come back!", text(posted(4)));
    }

    @Test
    public void rebootReschedulesTheLastNotificationSent() throws Exception {
        // With nothing sent yet, a boot broadcast schedules no alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        new LocalNotification().Send(app, "Daily bonus", 2000000000L, 9);
        // Clear cancels the alarm, yet the boot broadcast still reschedules the last Send of key 9
        // at 2000000000 s = 2000000000000 ms, so the saved record outlives Clear.
        new LocalNotification().Clear(app, 9);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(2000000000000L, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        fireAlarm();
        assertEquals("Daily bonus", text(posted(9)));
    }
}
