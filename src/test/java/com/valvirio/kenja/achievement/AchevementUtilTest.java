/*
 * Checks the achievement helper's sign-in state against a NativeActivity run by Robolectric; the
 * assertions treat status 0 as signed out, 1 as connecting and 2 as connected. Each test installs
 * Play services, empties Games.Achievements.unlocked and builds a fresh activity. Teardown
 * destroys that activity only while it is still registered. Connection outcomes arrive only when
 * the main looper is idled, so tests idle between a call and the status they expect. The chooser
 * and achievements screens are observed as activities started for result, and their outcomes are
 * fed back with receiveResult.
 */
package com.valvirio.kenja.achievement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.valvirio.kenja.NativeActivity;
import com.valvirio.kenja.NativeActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AchevementUtilTest {

    /**
     * Kept in a field so a test can destroy the activity and build another one; tearDown then acts
     * on whichever controller is current.
     */
    private ActivityController<NativeActivity> controller;
    private NativeActivity activity;

    /** The device's part: a Google account to sign in with. */
    public static void addGoogleAccount() {
        // A com.google account on the shadow AccountManager. Without one, sign-in opens the
        // chooser (request 9001) instead of reaching status 2.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.test", "com.google"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void launch() {
        NativeActivityTest.installPlayServices();
        // unlocked is static, so entries left by an earlier test would otherwise leak into
        // unlocksReachGamesOnlyWhileConnected.
        Games.Achievements.unlocked.clear();
        controller = Robolectric.buildActivity(NativeActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves; the second destroy is skipped once
        // getInstances() is null.
        if (NativeActivity.getInstances() != null) {
            controller.destroy();
        }
    }

    private void signedIn() {
        addGoogleAccount();
        AchevementUtil.Initialize();
        AchevementUtil.SignIn();
        idle();
    }

    @Test
    public void signInConnectsOnceAndSignOutDisconnects() {
        addGoogleAccount();
        AchevementUtil.Initialize();
        // Initialize alone does not connect. SignOut still answers true once a client exists, even
        // before any connection.
        assertEquals(0, AchevementUtil.GetSigninStatus());
        assertTrue(AchevementUtil.SignOut());
        assertTrue(AchevementUtil.SignIn());
        assertEquals(1, AchevementUtil.GetSigninStatus());
        // A second SignIn while connecting answers false, and calling Initialize again leaves the
        // pending status at 1.
        assertFalse(AchevementUtil.SignIn());
        AchevementUtil.Initialize();
        assertEquals(1, AchevementUtil.GetSigninStatus());

        idle();
        assertEquals(2, AchevementUtil.GetSigninStatus());
        assertTrue(AchevementUtil.IsOKAchievement());
        // Once connected, SignIn answers true again.
        assertTrue(AchevementUtil.SignIn());

        assertTrue(AchevementUtil.SignOut());
        assertEquals(0, AchevementUtil.GetSigninStatus());
        assertFalse(AchevementUtil.IsOKAchievement());
    }

    @Test
    public void disabledByTheManifestFlagThereIsNoClient() {
        // The manifest meta-data flag is set after the activity is built but before Initialize.
        // With it true, every call answers false or 0.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putBoolean("DisableGooglePlayGameService", true);
        addGoogleAccount();
        AchevementUtil.Initialize();
        assertFalse(AchevementUtil.SignIn());
        idle();
        assertEquals(0, AchevementUtil.GetSigninStatus());
        assertFalse(AchevementUtil.SignOut());
        assertFalse(AchevementUtil.IsOKAchievement());
    }

    @Test
    public void unlocksReachGamesOnlyWhileConnected() {
        signedIn();
        AchevementUtil.UnlockAchievement("first_win");
        AchevementUtil.SignOut();
        AchevementUtil.UnlockAchievement("dropped");
        assertEquals(List.of("first_win"), Games.Achievements.unlocked);
    }

    @Test
    public void achievementsScreenStartsWhenConnectedAndReconnectResultDisconnects() {
        AchevementUtil.Initialize();
        AchevementUtil.ShowAchievements();
        // Before sign-in, ShowAchievements starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        signedIn();
        AchevementUtil.ShowAchievements();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9002, started.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", started.intent.getAction());

        // Result code 10001 for request 9002 leaves the helper disconnected: IsOKAchievement is
        // false and the status is 0.
        shadowOf(activity).receiveResult(started.intent, 10001, null);
        assertFalse(AchevementUtil.IsOKAchievement());
        assertEquals(0, AchevementUtil.GetSigninStatus());
    }

    @Test
    public void withoutAnAccountTheChooserResolvesSignIn() {
        AchevementUtil.Initialize();
        AchevementUtil.SignIn();
        idle();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, chooser.requestCode);
        // The status stays at 1 while the chooser is open.
        assertEquals(1, AchevementUtil.GetSigninStatus());

        // The account is added before the OK result so that the retried connection reaches status
        // 2 after idling.
        addGoogleAccount();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(2, AchevementUtil.GetSigninStatus());
    }

    @Test
    public void unresolvedSignInShowsTheFailureText() {
        AchevementUtil.Initialize();
        String failure = activity.getString(activity.getResources().getIdentifier("signin_failure", "string", activity.getPackageName()));
        String other = activity.getString(activity.getResources().getIdentifier("signin_other_error", "string", activity.getPackageName()));
        // Pairs each chooser result with the dialog text expected for it: 10002 shows
        // signin_failure and a cancel shows signin_other_error, both ending at status 0. The texts
        // are looked up by resource name so the test follows the app's strings.
        int[] results = {10002, Activity.RESULT_CANCELED};
        String[] texts = {failure, other};
        for (int i = 0; i < results.length; i++) {
            // No account is ever added, so each round opens the chooser again; it can restart
            // because the previous round ended at status 0.
            AchevementUtil.SignIn();
            idle();
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(chooser.intent, results[i], null);
            assertEquals(texts[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(0, AchevementUtil.GetSigninStatus());
        }
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndSignInEnds() {
        // Deleting the gms package makes Play services unavailable. The new error dialog is told
        // apart from any earlier one by identity.
        shadowOf(activity.getPackageManager()).deletePackage("com.google.android.gms");
        AchevementUtil.Initialize();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AchevementUtil.SignIn();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(0, AchevementUtil.GetSigninStatus());
    }

    @Test
    public void suspensionSignsOutAndDestroyDisposes() throws Exception {
        signedIn();
        // gInstances is private, so reflection reaches the instance in order to call its
        // connection callback directly, with cause 1.
        java.lang.reflect.Field instance = AchevementUtil.class.getDeclaredField("gInstances");
        instance.setAccessible(true);
        ((AchevementUtil) instance.get(null)).onConnectionSuspended(1);
        assertEquals(0, AchevementUtil.GetSigninStatus());

        // SignIn right before destroy checks that destroy clears gInstances even with a connection
        // pending. A new activity plus Initialize then starts again from 0.
        AchevementUtil.SignIn();
        controller.destroy();
        assertNull(instance.get(null));
        controller = Robolectric.buildActivity(NativeActivity.class).setup();
        AchevementUtil.Initialize();
        assertEquals(0, AchevementUtil.GetSigninStatus());
        assertTrue(AchevementUtil.SignIn());
    }

    @Test
    public void destroyWhileConnectingEndsTheConnection() {
        AchevementUtil.Initialize();
        AchevementUtil.SignIn();
        // Destroying with the connection still pending means no chooser is started after idling,
        // so the late result is dropped.
        controller.destroy();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
