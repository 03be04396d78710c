/*
 * Checks PermissionFragment against Robolectric's activity shadow: getInstance gives the same
 * fragment for the same activity, and requestPermission starts the system's request for a result.
 * The answer comes back through the activity as a result whose extras carry the permission names
 * and grant codes. The callback receives the permission and whether it was granted, including the
 * cancelled case, while checkPermission follows what the application actually holds. The remaining
 * asserts cover the rationale query and the settings shortcut.
 */
package jp.co.telrolia.vroom.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Permission requests through a headless fragment of the game's activity. */
@RunWith(RobolectricTestRunner.class)
public class PermissionFragmentTest {
	static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

	/** The system's permission screen answers the fragment's last request with one result. */
	static void answer(Activity activity, int result) {
		// The last intent the activity started for a result is the fragment's request; the answer
		// has to carry that same intent to reach the fragment.
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		// Always answers for LOCATION alone, whatever was requested.
		Intent data = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {LOCATION})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
		// Idling delivers the result, so the callback has fired before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void permissions() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PermissionFragment fragment = PermissionFragment.getInstance(activity);
		assertSame(fragment, PermissionFragment.getInstance(activity));
		assertFalse(fragment.checkPermission(LOCATION));

		List<String> answers = new ArrayList<>();
		PermissionFragment.PermissionCallback callback = (permission, granted) -> answers.add(permission + "=" + granted);
		fragment.requestPermission(LOCATION, callback);
		answer(activity, PackageManager.PERMISSION_DENIED);
		// An interrupted request comes back with empty arrays.
		fragment.requestPermission(LOCATION, callback);
		// Cancelled with no data: the callback receives a null permission and false.
		shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		fragment.requestPermission(LOCATION, callback);
		// The result extras only drive the callback; checkPermission afterwards reads the
		// application's grants, so the grant is given first.
		shadowOf(activity.getApplication()).grantPermissions(LOCATION);
		answer(activity, PackageManager.PERMISSION_GRANTED);
		assertEquals(Arrays.asList(LOCATION + "=false", "null=false", LOCATION + "=true"), answers);
		assertTrue(fragment.checkPermission(LOCATION));

		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
		assertTrue(fragment.shouldShowRequestPermissionRationale(LOCATION));

		// Clears the permission requests still queued, so the next started activity is the
		// settings one.
		shadowOf(activity).clearNextStartedActivities();
		fragment.openSettings();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
	}
}
