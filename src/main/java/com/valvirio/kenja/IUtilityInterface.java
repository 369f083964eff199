/*
 * NativeActivity also forwards its debug-log switch to each registered utility through
 * setEnableDebugLog, as NativeActivityTest checks.
 */
package com.valvirio.kenja;

import android.content.Intent;

/**
 * A utility registered with NativeActivity.addUtilityClass: it gets the activity's results and
 * is disposed with the activity.
 */
public interface IUtilityInterface
{
	void dispose();

	void setEnableDebugLog(boolean enable);

	boolean requestAction(int requestCode, int resultCode, Intent intent);
}
