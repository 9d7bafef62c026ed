/*
 * Acts as a short-lived screen that asks Android for one runtime permission and reports the
 * outcome to Unity. PermissionsManager.RequestPermission starts it with the permission name under
 * PERMISSION_KEY. On systems before Marshmallow, onCreate reports an allow at once; otherwise it
 * calls requestPermissions. onRequestPermissionsResult then sends OnAllow, OnDeny or
 * OnDenyNeverAskAgain and finishes. The static waitingForResponse flag, shared by every instance,
 * stops a second request while one is pending.
 */
package com.lanteno.plugin.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class PermissionsActivity extends Activity
{
	/**
	 * Set in onCreate before requesting and cleared only after a result arrives; while it is true,
	 * onCreate issues no new request.
	 */
	public static boolean waitingForResponse;
	public static String choosenPermission;

	// Custom request code
	private static final int REQUEST_CODE = 0;

	static
	{
		waitingForResponse = false;
		choosenPermission = "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i(PermissionsManager.UNITY_TAG, "Start PermissionsActivity");

		choosenPermission = getIntent().getStringExtra(PermissionsManager.PERMISSION_KEY);

		// Permissions are granted at install time before Marshmallow, so Unity gets an allow
		// without a dialog.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			PermissionsManager.SendRequestResultToUnity(PermissionsManager.UNITY_METHOD_ALLOW);
			FinishMyActivity();
		}
		else if (!waitingForResponse)
		{
			if(!choosenPermission.isEmpty())
			{
				// Set that we are waiting for the response from request
				waitingForResponse = true;
				
				// Runtime permission
				requestPermissions(new String[]{choosenPermission}, REQUEST_CODE);
			}
			else
				FinishMyActivity();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode)
		{
			case REQUEST_CODE: {
				// An interrupted or cancelled request gives empty arrays; Unity gets a denial.
				if (grantResults.length == 0)
				{
					PermissionsManager.SendRequestResultToUnity(PermissionsManager.UNITY_METHOD_DENY);
				}
				else if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					PermissionsManager.SendRequestResultToUnity(PermissionsManager.UNITY_METHOD_ALLOW);
				}
				else
				{
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					{
						// Everytime it return on Deny
						PermissionsManager.SendRequestResultToUnity(PermissionsManager.UNITY_METHOD_DENY);
					}
					else
					{
						// A false rationale right after a denial means the system will not show
						// the dialog again.
						if (shouldShowRequestPermissionRationale(permissions[0]))
						{
							PermissionsManager.SendRequestResultToUnity(PermissionsManager.UNITY_METHOD_DENY);
						}
						else
						{
							// Never ask again
							PermissionsManager.SendRequestResultToUnity(PermissionsManager.UNITY_METHOD_NEVERASKAGAIN);
						}
					}
				}
				break;
			}
		}

		// Reset the waitingForResponse bool for next permission
		waitingForResponse = false;

		FinishMyActivity();
	}
	
	private void FinishMyActivity()
	{
		Log.i(PermissionsManager.UNITY_TAG, "Finish PermissionsActivity");
		finish();
	}
}
