/*
 * Robolectric tests of NativeActivity: its start-up check for Play services, how it passes
 * activity results and the debug switch to registered utilities, their disposal, and the
 * ad-tracking query. Each test launches through launch, which keeps the controller so tearDown can
 * destroy the activity. offMainThread is public and static because ScopeAndThreadUtilTest reuses
 * it.
 */
package com.valvirio.kenja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {

    /** A registered utility that records what the activity hands it. */
    static class RecordingUtility implements IUtilityInterface {
        final List<Integer> requests = new ArrayList<Integer>();
        boolean disposed;
        boolean debugLog;

        public void dispose() { disposed = true; }
        public void setEnableDebugLog(boolean enable) { debugLog = enable; }
        public boolean requestAction(int requestCode, int resultCode, Intent intent) {
            requests.add(requestCode);
            return false;
        }
    }

    private ActivityController<NativeActivity> controller;

    /** The device's part: Google Play services is installed. */
    public static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        // Registering a package info under that name makes the shadow package manager report it as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs call on a thread that is not the main one, as the game's scripts may. */
    public static <T> T offMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        // get blocks until the call finishes and rethrows the call's failure wrapped in an
        // ExecutionException, so the test sees the other thread's answer or its error.
        return task.get();
    }

    private NativeActivity launch() {
        controller = Robolectric.buildActivity(NativeActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        // Destroys the activity only while NativeActivity still reports instances. Debug.Enable is
        // static, so resetting it keeps one test's logging switch out of the next.
        if (NativeActivity.getInstances() != null) {
            controller.destroy();
        }
        Debug.Enable = false;
    }

    @Test
    public void startWithPlayServicesRunsOn() {
        installPlayServices();
        NativeActivity activity = launch();
        assertFalse(activity.isFinishing());
        // With Play services present, start-up shows no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startWithoutPlayServicesShowsDialogAndCancelFinishes() {
        NativeActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Cancelling alone does not finish the activity; the finish is only expected after idle
        // runs the main looper's queued work.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activityResultsReachEveryUtilityUnlessPlayServicesUnresolved() {
        installPlayServices();
        NativeActivity activity = launch();
        RecordingUtility first = new RecordingUtility();
        RecordingUtility second = new RecordingUtility();
        assertTrue(NativeActivity.addUtilityClass(first));
        assertTrue(NativeActivity.addUtilityClass(second));

        activity.onActivityResult(1234, Activity.RESULT_OK, null);
        // NativeActivity.REQUEST_GOOGLE_PLAY_SERVICES is 9000, as the expected lists show. An OK
        // result for it is still passed on to every utility, in registration order.
        activity.onActivityResult(NativeActivity.REQUEST_GOOGLE_PLAY_SERVICES, Activity.RESULT_OK, null);
        assertEquals(List.of(1234, 9000), first.requests);
        assertEquals(List.of(1234, 9000), second.requests);
        assertFalse(activity.isFinishing());

        // A cancelled Play services request finishes the activity and is not passed on, so each
        // list stays at two entries.
        activity.onActivityResult(NativeActivity.REQUEST_GOOGLE_PLAY_SERVICES, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(2, first.requests.size());
    }

    @Test
    public void utilitiesRegisterOnceAndAreDisposedWithTheActivity() {
        installPlayServices();
        NativeActivity activity = launch();
        RecordingUtility utility = new RecordingUtility();
        assertTrue(NativeActivity.addUtilityClass(utility));
        // Adding the same instance twice still returns true, but the single delivered result shows
        // that it was registered only once.
        assertTrue(NativeActivity.addUtilityClass(utility));
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(1, utility.requests.size());

        controller.destroy();
        assertTrue(utility.disposed);
        // After destroy, disposal has reached the utility and any new registration is refused.
        assertFalse(NativeActivity.addUtilityClass(new RecordingUtility()));
    }

    @Test
    public void debugLogSwitchReachesDebugAndEveryUtility() {
        installPlayServices();
        launch();
        RecordingUtility utility = new RecordingUtility();
        NativeActivity.addUtilityClass(utility);
        ShadowLog.clear();

        // Logged before the switch is on, so it must not appear in the output.
        Debug.log("hidden");
        NativeActivity.sqexEnableDebugLog(true);
        assertTrue(Debug.Enable);
        assertTrue(utility.debugLog);
        Debug.log("shown");
        NativeActivity.sqexEnableDebugLog(false);
        assertFalse(utility.debugLog);
        Debug.logError("always");

        List<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Debug.TAG)) {
            logged.add(item.type + ":" + item.msg);
        }
        // Log.DEBUG is 3 and Log.ERROR is 6, so the expected entries are "3:shown" and "6:always";
        // logError writes even after the switch is turned off.
        assertEquals(List.of(Log.DEBUG + ":shown", Log.ERROR + ":always"), logged);
    }

    @Test
    public void adTrackingIsEnabledOnlyOffTheMainThreadWithPlayServicesAndNoLimit() throws Exception {
        launch();
        // Without Play services the answer is false even off the main thread.
        assertFalse(offMainThread(NativeActivity::sqexIsAdTrackingEnable));

        installPlayServices();
        assertTrue(offMainThread(NativeActivity::sqexIsAdTrackingEnable));
        // On the main thread the answer is false even with Play services present.
        assertFalse(NativeActivity.sqexIsAdTrackingEnable());

        // Setting limit_ad_tracking to 1 turns the answer to false off the main thread as well.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "limit_ad_tracking", 1);
        assertFalse(offMainThread(NativeActivity::sqexIsAdTrackingEnable));
    }
}
