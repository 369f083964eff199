// Stand-in for Unity's player activity (the engine is not rebuilt): a plain Activity that
// publishes itself as UnityPlayer.currentActivity, as the engine does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Unlike Unity, no player view is made.
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
