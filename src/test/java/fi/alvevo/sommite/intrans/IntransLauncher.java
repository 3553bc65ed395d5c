/*
 * Prints the activity's screen after launch and after each of a requested number of taps, and
 * supplies the tap and screen helpers that the activity tests reuse. A tap clicks whichever
 * control is visible and waits for the activity's worker thread. It then drains the main looper so
 * the view updates are in place before anything is read.
 */
package fi.alvevo.sommite.intrans;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the Android launcher's part and the user's taps, and prints the screen after each.
 * Run as: stubs/device mvn -q test -Dtest=IntransLauncher -Dtaps=N
 */
@RunWith(RobolectricTestRunner.class)
public class IntransLauncher {

	@Test
	public void launch() throws InterruptedException {
		final IntransActivity activity = Robolectric.buildActivity(IntransActivity.class).setup().get();
		System.out.println(screen(activity));

		// The count comes from the taps system property and is 0 when unset, so by default only
		// the launch screen prints; the loop stops early once a tap finishes the activity.
		for (int i = Integer.getInteger("taps", 0); i > 0 && !activity.isFinishing(); i--) {
			tap(activity);
			System.out.println(activity.isFinishing() ? "The activity is finishing" : screen(activity));
		}
	}

	// Taps the button, or the message when the button is hidden, and waits up to 30 s for the result.
	static void tap(final IntransActivity activity) throws InterruptedException {
		final View button = activity.findViewById(R.id.startstopbutton);

		if (button.getVisibility() == View.VISIBLE) {
			button.performClick();
		} else {
			activity.findViewById(R.id.errormessage).performClick();
		}

		// The worker is read from the activity's private startstopthread field; when it is null,
		// nothing is joined.
		final Thread worker = ReflectionHelpers.getField(activity, "startstopthread");

		if (worker != null) {
			worker.join(30000);
		}
		// Runs the main-thread work posted during the tap; without this, the views could still
		// show the state from before the tap.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String screen(final IntransActivity activity) {
		return line("button", activity.findViewById(R.id.startstopbutton))
				+ line("message", activity.findViewById(R.id.errormessage));
	}

	private static String line(final String name, final TextView view) {
		// For a visible button reading Start, this gives "button: Start" plus a newline; a view
		// that is not visible gets " (hidden)" after its text.
		return name + ": " + view.getText() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)") + "\n";
	}
}
