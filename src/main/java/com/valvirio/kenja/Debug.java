/*
 * Writes tagged Android log messages; debug output depends on Enable, errors are always written.
 */
package com.valvirio.kenja;

import android.util.Log;

public class Debug
{
	public static boolean Enable = false;
	static final String TAG = "[Kenja Java]";

	
	public static void log(String message)
	{
		if(Enable)
		{
			Log.d(TAG, message);
		}
	}
	public static void logError(String message)
	{
		Log.e(TAG, message);
	}
}
