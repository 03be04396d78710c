/*
 * Drives AlertDialogFragment through Robolectric on a plain Activity. show sets a title, a message
 * and a listener that appends each event ID to a list, then idles the main looper so the
 * fragment's dialog exists before getDialog is called. click presses a button and idles again so
 * the listener has run before the asserts. The tests pin down which buttons the flags produce,
 * their default and custom texts, that Back leaves the dialog up, and that the dialog of a
 * recreated activity still reaches the same listener.
 */
package jp.co.telrolia.vroom.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The alert dialog: flags choose the buttons, clicks reach the listener as 1, 2, 3. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {
	/**
	 * Kept as a field so positiveAndNegative can recreate the activity; activity stays the first
	 * instance, so after recreate the test reaches the new one through controller.get().
	 */
	private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
	private final Activity activity = controller.get();
	/**
	 * Event IDs the listener received, in order; the tests expect 1 for positive, 2 for negative
	 * and 3 for neutral.
	 */
	private final List<Integer> events = new ArrayList<>();

	AlertDialog show(AlertDialogFragment fragment) {
		fragment.setTitle("Title").setMessage("Message").setListener(events::add).show(activity.getFragmentManager());
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) fragment.getDialog();
	}

	void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void positiveAndNegative() {
		AlertDialog dialog = show(AlertDialogFragment.newInstance(AlertDialogFragment.ID_POSITIVIE_BUTTON | AlertDialogFragment.ID_NEGATIVE_BUTTON));
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Without the neutral flag the neutral button still exists but is hidden.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

		// A full Back press, down then up; the dialog is expected to stay showing afterwards.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		// A rotation recreates the activity; the shown dialog keeps its listener.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// The recreated activity's FragmentManager holds the restored fragment under the tag
		// vvr_alertDialog, so the dialog is fetched again rather than through the old reference.
		dialog = (AlertDialog) ((AlertDialogFragment) controller.get().getFragmentManager().findFragmentByTag("vvr_alertDialog")).getDialog();
		assertTrue(dialog.isShowing());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList(2), events);
	}

	@Test
	public void threeButtons() {
		// With 7 all three buttons show, and the custom texts replace the positive and neutral
		// defaults.
		AlertDialog dialog = show(AlertDialogFragment.newInstance(7).setPositiveButtonText("Yes").setNeutralButtonText("Later"));
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Arrays.asList(1, 2, 3), events);
	}
}
