/*
 * Acts out one permission request from the command line, playing Unity's part and the system
 * dialog's part. It then prints what RequestPermission and the three queries return. The answer
 * property picks the case: "allow" and "deny" reply through the dialog, "never" adds no rationale
 * to the denial, and "granted" grants the permission beforehand.
 */
package com.lanteno.plugin.permissions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * Plays Unity's part, and the system dialog's, around the plug-in:
 * mvn -q test -Dtest=UnityHostExample -Dpermission=android.permission.CAMERA -Danswer=allow|deny|never|granted
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run()
	{
		// An empty default name makes RequestPermission refuse, so no dialog follows.
		String permission = System.getProperty("permission", "");
		String answer = System.getProperty("answer", "allow");

		// Unity's part: the game's activity calls the plug-in.
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		if (answer.equals("granted"))
			shadowOf(game.getApplication()).grantPermissions(permission);
		// Only "deny" leaves a rationale to show; "never" and the other answers leave none, so a
		// denial becomes OnDenyNeverAskAgain.
		shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(permission, answer.equals("deny"));
		System.out.println("RequestPermission " + PermissionsManager.RequestPermission(game, permission));

		// The system dialog's part: answer what PermissionsActivity asked.
		Intent intent = shadowOf(game).getNextStartedActivity();
		// Null when nothing was started, as for an existing grant or a refused request.
		if (intent != null)
		{
			PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
			PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			int result = PackageManager.PERMISSION_DENIED;
			if (answer.equals("allow"))
			{
				shadowOf(game.getApplication()).grantPermissions(permission);
				result = PackageManager.PERMISSION_GRANTED;
			}
			// Replies with the request code and names the activity actually asked for, so the
			// reply matches its request.
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
		}

		System.out.println("HasPermission " + PermissionsManager.HasPermission(permission));
		System.out.println("ShouldShowRequestPermissionRationale " + PermissionsManager.ShouldShowRequestPermissionRationale(permission));
		System.out.println("TestWrite " + PermissionsManager.TestWrite());
	}
}
