/*
 * Robolectric tests that drive PermissionsManager and PermissionsActivity as Unity and the system
 * dialog would, then check what the game was told. setUp points standard output at a buffer, so
 * each UnityPlayer.UnitySendMessage line lands there for assertSent to compare. request and answer
 * chain the full round trip: RequestPermission starts PermissionsActivity, building it from the
 * intent asks for the permission, and onRequestPermissionsResult replies. tearDown resets the
 * static state the plug-in keeps across tests.
 */
package com.lanteno.plugin.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest
{
	private static final String CAMERA = Manifest.permission.CAMERA;

	/**
	 * Collects standard output, so it holds every message sent to the game during one test.
	 */
	private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
	private final PrintStream out = System.out;
	private final int sdk = Build.VERSION.SDK_INT;
	private Activity game;

	@Before
	public void setUp()
	{
		// Autoflush is on, so each printed line reaches the buffer before any assertion reads it.
		System.setOut(new PrintStream(unity, true));
		game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
	}

	@After
	public void tearDown()
	{
		System.setOut(out);
		// Some tests overwrite SDK_INT by reflection, so the saved level is put back for the tests
		// that follow.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		UnityPlayer.currentActivity = null;
		// These static fields outlive a test; a leftover waitingForResponse of true would make the
		// next PermissionsActivity skip its request.
		PermissionsManager.UnityActivity = null;
		PermissionsActivity.waitingForResponse = false;
		PermissionsActivity.choosenPermission = "";
	}

	private void assertSent(String method)
	{
		// An empty name means nothing was sent at all. Because the whole buffer is compared,
		// exactly one message must have been sent: "OnAllow" expects `UnitySendMessage
		// RabaPermissionsManager OnAllow ""`.
		assertEquals(method.isEmpty() ? "" : "UnitySendMessage RabaPermissionsManager " + method + " \"\"", unity.toString().trim());
	}

	private PermissionsActivity request()
	{
		assertTrue(PermissionsManager.RequestPermission(game, CAMERA));
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(PermissionsActivity.class.getName(), intent.getComponent().getClassName());
		// Building the activity from the started intent runs onCreate, which is where the
		// permission is asked for.
		PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
		assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertTrue(PermissionsActivity.waitingForResponse);
		return activity;
	}

	private void answer(PermissionsActivity activity, int result)
	{
		// Plays the dialog's reply; the flag must then be cleared and the activity closing.
		activity.onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{result});
		assertFalse(PermissionsActivity.waitingForResponse);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void requestAllowedSendsOnAllow()
	{
		PermissionsActivity activity = request();
		// The result array alone changes no grant state, so the grant is made too, which lets
		// HasPermission report it afterwards.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		answer(activity, PackageManager.PERMISSION_GRANTED);
		assertSent("OnAllow");
		assertTrue(PermissionsManager.HasPermission(CAMERA));
	}

	@Test
	public void requestDeniedSendsOnDenyOrNeverAskAgain()
	{
		// With a rationale to show, a denial may be asked again and gives OnDeny; without one, it
		// gives OnDenyNeverAskAgain.
		shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
		answer(request(), PackageManager.PERMISSION_DENIED);
		assertSent("OnDeny");
		assertTrue(PermissionsManager.ShouldShowRequestPermissionRationale(CAMERA));

		// Clears the earlier message so assertSent sees only the next one.
		unity.reset();
		shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
		answer(request(), PackageManager.PERMISSION_DENIED);
		assertSent("OnDenyNeverAskAgain");
		assertFalse(PermissionsManager.ShouldShowRequestPermissionRationale(CAMERA));

		unity.reset();
		PermissionsActivity cancelled = request();
		// Empty arrays, as when the request is interrupted, still close the activity and count as
		// a denial.
		cancelled.onRequestPermissionsResult(0, new String[0], new int[0]);
		assertTrue(cancelled.isFinishing());
		assertSent("OnDeny");
	}

	@Test
	public void requestRefusesNullActivityAndEmptyName()
	{
		assertFalse(PermissionsManager.RequestPermission(null, CAMERA));
		assertFalse(PermissionsManager.RequestPermission(game, ""));
		assertNull(shadowOf(game).getNextStartedActivity());
		assertSent("");
	}

	@Test
	public void requestAlreadyGrantedSendsOnAllowAtOnce()
	{
		assertFalse(PermissionsManager.HasPermission(CAMERA));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		// An existing grant is answered at once, with no activity started.
		assertTrue(PermissionsManager.RequestPermission(game, CAMERA));
		assertNull(shadowOf(game).getNextStartedActivity());
		assertSent("OnAllow");
	}

	private PermissionsActivity start(String permission)
	{
		// Starts the activity directly, bypassing RequestPermission, so its own checks are tested
		// alone.
		Intent intent = new Intent(game, PermissionsActivity.class).putExtra(PermissionsManager.PERMISSION_KEY, permission);
		return Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
	}

	@Test
	public void activityAsksNothingForEmptyNameOrWhileWaiting()
	{
		PermissionsActivity empty = start("");
		assertNull(shadowOf(empty).getLastRequestedPermission());
		assertTrue(empty.isFinishing());

		// Mimics a request still pending, so the new activity must ask nothing and send nothing.
		PermissionsActivity.waitingForResponse = true;
		assertNull(shadowOf(start(CAMERA)).getLastRequestedPermission());
		assertSent("");
	}

	@Test
	public void belowMEverythingIsAllowed()
	{
		// Level 22 is below M, where there are no runtime permissions; the activity sends OnAllow
		// without asking, and both queries return true.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
		PermissionsActivity activity = start(CAMERA);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertTrue(activity.isFinishing());
		assertSent("OnAllow");
		assertTrue(PermissionsManager.HasPermission(CAMERA));
		assertTrue(PermissionsManager.ShouldShowRequestPermissionRationale(CAMERA));
	}

	@Test
	public void testWriteTellsWhetherTheFileOpens()
	{
		File test = new File(Environment.getExternalStorageDirectory(), "test");
		assertTrue(PermissionsManager.TestWrite());
		assertTrue(test.isFile());

		// A directory with the same name makes the file fail to open, so TestWrite returns false.
		test.delete();
		test.mkdirs();
		assertFalse(PermissionsManager.TestWrite());
	}
}
