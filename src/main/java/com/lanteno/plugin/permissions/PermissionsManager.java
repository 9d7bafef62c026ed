package com.lanteno.plugin.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PermissionsManager
{
	// Unity metadata
	public static final String UNITY_TAG = "UNITY";
	public static final String UNITY_GAMEOBJECT_NAME = "RabaPermissionsManager";
	public static final String UNITY_METHOD_ALLOW = "OnAllow";
	public static final String UNITY_METHOD_DENY = "OnDeny";
	public static final String UNITY_METHOD_NEVERASKAGAIN = "OnDenyNeverAskAgain";
	
	// key
	public static final String PERMISSION_KEY = "permissionKey";

	/**
	 * Activity that last launched a permission request; null until the first request that needs a
	 * dialog.
	 */
	public static Activity UnityActivity;

	static
	{
		UnityActivity = null;
	}

	/**
	 * Returns false only for a null activity or an empty name. True means Unity gets its result
	 * either at once, when already granted, or later from PermissionsActivity.
	 */
	public static boolean RequestPermission(Activity uActivity, String permissionName)
	{
		Log.i(UNITY_TAG, "Raba - Requested permission: "+ permissionName);

		if(uActivity == null)
		{
			Log.i(UNITY_TAG, "Current activity is null ");
			return false;
		}
		else if(permissionName.isEmpty())
		{
			Log.i(UNITY_TAG, "Permissions name is empty");
			return false;
		}

		// Check if the given permission is already granted
		if(!HasPermission(permissionName))
		{
			// Permission not granted
			// Request permission
			Intent intent = new Intent(uActivity, PermissionsActivity.class);
			UnityActivity = uActivity;

			// Set the key to identify the permission
			intent.putExtra(PERMISSION_KEY, permissionName);

			uActivity.startActivity(intent);
			return true;
		}
		else
		{
			// Permission granted
			SendRequestResultToUnity(UNITY_METHOD_ALLOW);
			return true;
		}
	}

	/**
	 * Returns if the given permission is already granted
	 * @param permission permission name
	 * @return Bool true if already granted, otherwise false
	 */
	public static boolean HasPermission(String permission)
	{
		// Below M this reports true without checking, matching install-time grants.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}

		return (UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Returns if the given permission should ask again or not.
	 * @param permission permission name
	 * @return False if the given permission can not be asked again.
	 */
	public static boolean ShouldShowRequestPermissionRationale(String permission)
	{
		// Below M this is true, so callers never treat a permission as permanently refused.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}

		return (UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permission));
	}

	public static void SendRequestResultToUnity(String methodUnity)
	{
		// Calls the named method on the Unity GameObject; the message argument is always empty.
		UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_NAME, methodUnity, "");
	}

    /**
     * True if a file named test in external storage can be opened for writing. Opening creates or
     * truncates it.
     */
    public static boolean TestWrite() {
        File tempFile = new File(Environment.getExternalStorageDirectory(), "test");
        try {
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(UNITY_TAG, "Exception "+ e.toString());
            return false;
        }
        return true;
    }
}
