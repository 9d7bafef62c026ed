// Stand-in for Unity's own UnityPlayer class, so the plug-in compiles and runs outside Unity; the real
// class comes with Unity, and this one stays out of the built jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	/**
	 * The game's activity; set by whoever plays Unity's part.
	 */
	public static Activity currentActivity;

	/**
	 * Writes the message the game would receive as one line on standard output.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		System.out.println("UnitySendMessage " + gameObject + " " + method + " \"" + message + "\"");
	}
}
