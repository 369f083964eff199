/*
 * Drives the library's static entry points in the order a game session would, under Robolectric,
 * and prints each answer instead of asserting it. Device setup borrowed from the other test
 * classes (Play services, a Google account, the bound billing service) has to come before the
 * activity is built. The main looper is idled after calls whose results arrive asynchronously, so
 * that the status reads which follow see those results.
 */
package com.valvirio.kenja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.valvirio.android_googleplay.IF.RotationScreen.RotationScreen;
import com.valvirio.kenja.achievement.AchevementUtil;
import com.valvirio.kenja.achievement.AchevementUtilTest;
import com.valvirio.kenja.notification.LocalNotification;
import com.valvirio.kenja.purchase.PurchaseUtil;
import com.valvirio.kenja.purchase.PurchaseUtilTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Unity's part, the library's start: on a device with Google Play services, the game launches
 * NativeActivity and its scripts call the static methods. Each call's answer is printed.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Each line reads "call -> answer", with the answer turned to text by string concatenation, so
     * a null answer prints as null.
     */
    private static void print(String call, Object answer) {
        System.out.println(call + " -> " + answer);
    }

    @Test
    public void gameSession() throws Exception {
        // The device's part: Play services, a Google account, and the store with its products.
        NativeActivityTest.installPlayServices();
        AchevementUtilTest.addGoogleAccount();
        PurchaseUtilTest.bindStore();
        // setup() takes the activity through to resumed before any library call is made.
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
        Looper main = Looper.getMainLooper();

        NativeActivity.sqexEnableDebugLog(true);
        print("NativeActivity.sqexIsAdTrackingEnable()", NativeActivityTest.offMainThread(NativeActivity::sqexIsAdTrackingEnable));
        print("RotationScreen.Instance().RotationScreenEnable()", RotationScreen.Instance().RotationScreenEnable());

        AchevementUtil.Initialize();
        print("AchevementUtil.SignIn()", AchevementUtil.SignIn());
        // SignIn only starts the connection and the outcome arrives on the main looper, so the
        // status is read after idling; the achievement tests expect 1 before the idle and 2 after
        // it.
        shadowOf(main).idle();
        print("AchevementUtil.GetSigninStatus()", AchevementUtil.GetSigninStatus());

        PurchaseUtil.CreateHelper("base64-key");
        // The helper binds asynchronously, and PurchaseUtilTest shows IsCreatedPurchaseHelper
        // answering false until the looper runs.
        shadowOf(main).idle();
        print("PurchaseUtil.IsCreatedPurchaseHelper()", PurchaseUtil.IsCreatedPurchaseHelper());
        PurchaseUtil.CreateSkuValueList("gem_pack,vip_pass");
        print("PurchaseUtil.GetSkuValue(\"gem_pack\")", PurchaseUtil.GetSkuValue("gem_pack"));
        PurchaseUtil.StartPurchaseInApp("gem_pack");
        // The buyer closes the store's screen without paying.
        ShadowActivity.IntentForResult storeScreen = shadowOf(activity).getNextStartedActivityForResult();
        // This is a cancelled result with no data; PurchaseUtilTest expects GetRequestCode to give
        // 1 after it.
        shadowOf(activity).receiveResult(storeScreen.intent, Activity.RESULT_CANCELED, null);
        print("PurchaseUtil.GetRequestCode()", PurchaseUtil.GetRequestCode());

        // Send takes seconds since the epoch, so this is now plus 60 s. NotificationTest shows the
        // alarm firing at that value times 1000: 2000000000 becomes 2000000000000 ms.
        long inOneMinute = System.currentTimeMillis() / 1000 + 60;
        new LocalNotification().Send(activity, "Your stamina is full", inOneMinute, 1);
        // peekNextScheduledAlarm gives null when no alarm is pending, and the next line would then
        // throw.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        print("LocalNotification.Send(..., " + inOneMinute + ", 1)", "alarm at " + alarm.getTriggerAtMs() + " ms, RTC_WAKEUP " + (alarm.getType() == AlarmManager.RTC_WAKEUP));
    }
}
