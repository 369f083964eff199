// Stand-in for Unity's player (the engine is not rebuilt): only the member this library reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity;
}
