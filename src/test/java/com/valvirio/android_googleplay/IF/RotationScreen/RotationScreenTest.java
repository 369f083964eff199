/*
 * Checks that RotationScreen.Instance().RotationScreenEnable() follows the system's
 * accelerometer-rotation setting. The test launches a NativeActivity first and destroys it at the
 * end.
 */
package com.valvirio.android_googleplay.IF.RotationScreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.valvirio.kenja.NativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RotationScreenTest {

    @Test
    public void followsTheAccelerometerRotationSettingAndDefaultsToEnabled() {
        ActivityController<NativeActivity> controller = Robolectric.buildActivity(NativeActivity.class).setup();
        // No value has been written to the setting yet, and the expected answer there is true.
        assertTrue(RotationScreen.Instance().RotationScreenEnable());

        // Writing 0 and then 1 through the application's content resolver must flip the answer
        // each time, without restarting the activity.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertFalse(RotationScreen.Instance().RotationScreenEnable());
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertTrue(RotationScreen.Instance().RotationScreenEnable());
        controller.destroy();
    }
}
