/*
 * Reads the system accelerometer-rotation setting through the current Unity activity's content
 * resolver and reports whether screen auto-rotation is on.
 */
package com.valvirio.android_googleplay.IF.RotationScreen;

import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class RotationScreen {
    public static RotationScreen Instance()
    {
        return new RotationScreen();
    }

    public boolean RotationScreenEnable()
    {
        try {
            int val = Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            // Only 1 means enabled; any other value returns false.
            if (val == 1) {
                return true;
            } else {
                return false;
            }
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting counts as enabled.
            return true;
        }
    }
}
