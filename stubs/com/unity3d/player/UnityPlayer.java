/** Stand-in for Unity's UnityPlayer (the engine is not rebuilt): holds the current activity and records the messages sent to Unity. */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UnityPlayer {

	public static Activity currentActivity;

	/** Every UnitySendMessage call as {gameObject, method, message}, oldest first. */
	public static final List<String[]> sentMessages = new CopyOnWriteArrayList<String[]>();

	private UnityPlayer() {
	}

	public static void UnitySendMessage(String obj, String method, String msg) {
		Log.d("Unity", "UnitySendMessage " + obj + "." + method + "(" + msg + ")");
		sentMessages.add(new String[] { obj, method, msg });
	}
}
