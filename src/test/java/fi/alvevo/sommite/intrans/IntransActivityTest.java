/*
 * Drives the activity through launch, start and stop taps and checks its views and files after
 * each. Each test launches a fresh activity and taps through IntransLauncher.tap, so the worker
 * thread has finished and the main looper has run before anything is asserted. The running
 * daemon's pid is read from the first line of the lockfile in the application's files directory. A
 * daemon still running after a test is ended in endDaemon.
 */
package fi.alvevo.sommite.intrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Runs under stubs/device, which gives the app its /system, su and kill.
@RunWith(RobolectricTestRunner.class)
public class IntransActivityTest {

	/**
	 * The Robolectric application's files directory; the prepared executable and the lockfile the
	 * tests inspect both live here.
	 */
	private final File files = RuntimeEnvironment.getApplication().getFilesDir();
	private final File lockfile = new File(files, "intrans-lock");

	private static IntransActivity launch() {
		return Robolectric.buildActivity(IntransActivity.class).setup().get();
	}

	private static TextView view(final IntransActivity activity, final int id) {
		return (TextView) activity.findViewById(id);
	}

	/**
	 * Throws when the lockfile is missing or empty, since its first line is read and parsed as the
	 * pid.
	 */
	private long daemonPid() throws Exception {
		return Long.parseLong(Files.readAllLines(lockfile.toPath()).get(0));
	}

	@After
	public void endDaemon() throws Exception {
		// A missing or empty lockfile has length 0, so no pid is read and any daemon still running
		// is left for the test itself to end.
		if (lockfile.length() > 0) {
			ProcessHandle.of(daemonPid()).ifPresent(ProcessHandle::destroy);
		}
	}

	@Test
	public void launchShowsStartAndPreparesTheExecutable() throws Exception {
		final IntransActivity activity = launch();

		assertEquals("Start", view(activity, R.id.startstopbutton).getText().toString());
		assertEquals(View.GONE, view(activity, R.id.errormessage).getVisibility());
		final File executable = new File(files, "intrans");
		assertTrue(executable.canExecute());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/assets/intrans")),
				Files.readAllBytes(executable.toPath()));
	}

	@Test
	public void failedPreparationShowsTheErrorViewAndTappingItFinishes() throws Exception {
		// A directory at the executable's path blocks preparation; the test expects that to show
		// as a visible error naming intrans and a hidden button.
		new File(files, "intrans").mkdirs();
		final IntransActivity activity = launch();

		assertEquals(View.VISIBLE, view(activity, R.id.errormessage).getVisibility());
		assertTrue(view(activity, R.id.errormessage).getText().toString().contains("intrans"));
		assertEquals(View.GONE, view(activity, R.id.startstopbutton).getVisibility());
		// With the button hidden, tap clicks the error message instead.
		IntransLauncher.tap(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startInstallsTheKeylayoutAndRunsIntrans() throws Exception {
		final IntransActivity activity = launch();
		IntransLauncher.tap(activity);

		assertEquals("Stop", view(activity, R.id.startstopbutton).getText().toString());
		assertEquals(View.GONE, view(activity, R.id.errormessage).getVisibility());
		assertEquals(Files.readAllLines(Paths.get("src/main/assets/ukeyboard.kl")),
				Files.readAllLines(Paths.get("/system/usr/keylayout/ukeyboard.kl")));
		// After writing the keylayout, start must leave /system read-only again.
		assertTrue(Files.getFileStore(Paths.get("/system")).isReadOnly());
		assertTrue(ProcessHandle.of(daemonPid()).isPresent());
		// A second launch must pick up the running daemon and show Stop rather than Start.
		assertEquals("Stop", view(launch(), R.id.startstopbutton).getText().toString());
	}

	@Test
	public void startShowsAFailingDaemon() throws Exception {
		final IntransActivity activity = launch();
		// Overwriting the prepared executable after launch with a script that exits 1 makes the
		// start fail at su.
		Files.write(new File(files, "intrans").toPath(), "#!/bin/sh\nexit 1\n".getBytes());
		IntransLauncher.tap(activity);

		assertEquals("su returned a failure", view(activity, R.id.errormessage).getText().toString());
		assertEquals(View.VISIBLE, view(activity, R.id.errormessage).getVisibility());
		assertEquals("Start", view(activity, R.id.startstopbutton).getText().toString());
	}

	@Test
	public void stopEndsIntrans() throws Exception {
		final IntransActivity activity = launch();
		IntransLauncher.tap(activity);
		final ProcessHandle daemon = ProcessHandle.of(daemonPid()).get();
		IntransLauncher.tap(activity);

		assertEquals("Start", view(activity, R.id.startstopbutton).getText().toString());
		assertEquals(View.GONE, view(activity, R.id.errormessage).getVisibility());
		// Waits up to 10 s for the daemon to exit; a daemon still running fails the test with a
		// timeout.
		daemon.onExit().get(10, TimeUnit.SECONDS);
		assertEquals("Start", view(launch(), R.id.startstopbutton).getText().toString());
	}

	@Test
	public void stopWithAnEmptyLockfileShowsNoPidfile() throws Exception {
		final IntransActivity activity = launch();
		IntransLauncher.tap(activity);
		final ProcessHandle daemon = ProcessHandle.of(daemonPid()).get();
		// Emptying the lockfile leaves stop with no pid to kill, so the button must stay Stop.
		Files.write(lockfile.toPath(), new byte[0]);
		IntransLauncher.tap(activity);

		assertEquals("No pidfile", view(activity, R.id.errormessage).getText().toString());
		assertEquals("Stop", view(activity, R.id.startstopbutton).getText().toString());
		// endDaemon skips an empty lockfile, so the daemon captured before the file was emptied is
		// ended here.
		daemon.destroy();
	}
}
