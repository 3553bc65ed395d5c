/*
 * Lets the user start and stop a native helper program, run as root through su, with one button.
 * On creation it decides whether the program is running by trying to lock the "intrans-lock" file,
 * and when it is not running it copies the "intrans" asset into private storage and marks it
 * executable. A click starts one worker thread at a time that runs either enableIntrans or
 * disableIntrans. The worker posts message and label changes back through the Handler. The
 * volatile active flag is the state shared between the worker and the UI thread.
 */
package fi.alvevo.sommite.intrans;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class IntransActivity extends Activity {

	/**
	 * Written by worker threads and read on the UI thread, hence volatile; true means another
	 * process holds the lockfile.
	 */
	private volatile boolean active = false;
	private Button startstopbutton;
	private Handler handler;
	/**
	 * Holds the last worker; clicks are ignored while it is alive, so an enable and a disable
	 * never run at the same time.
	 */
	private Thread startstopthread = null;

	private void updateButtonLabel() {
		if (active) {
			startstopbutton.setText(R.string.stop);
		} else {
			startstopbutton.setText(R.string.start);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Created on the UI thread so that workers can post view changes to it, since views may
		// only be touched from that thread.
		handler = new Handler();
		// Must be set before updateButtonLabel and prepareExecutable, which both read it.
		active = isIntransActive();
		startstopbutton = (Button) findViewById(R.id.startstopbutton);
		updateButtonLabel();

		prepareExecutable();

		startstopbutton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				// If startstopthread isn't defined or if it isn't alive
				if (startstopthread == null || !startstopthread.isAlive()) {
					// The choice uses active as it is at click time: true stops the program, false
					// starts it.
					if (active) {
						startstopthread = new Thread(new Runnable() {
							public void run() {
								disableIntrans();
							}
						});
					} else {
						startstopthread = new Thread(new Runnable() {
							public void run() {
								enableIntrans();
							}
						});
					}

					startstopthread.start();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private static final int DEFAULT_BUFFER_SIZE = 1024;

	/**
	 * Reads until read returns -1 and sums the chunk sizes; for a 2500-byte stream the chunks are
	 * 1024, 1024 and 452, giving 2500.
	 */
	private static int copy(final InputStream input, final OutputStream output)
			throws IOException {
		final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		int count = 0;
		int n = 0;

		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}

		return count;
	}

	/**
	 * Used for setup failures: it hides the button for good and turns the message into a tap
	 * target that closes the activity.
	 */
	private void errorview(final String msg) {
		final Button startStop = (Button) findViewById(R.id.startstopbutton);
		final TextView message = (TextView) findViewById(R.id.errormessage);
		final Activity activity = this;

		message.setVisibility(View.VISIBLE);
		startStop.setVisibility(View.GONE);
		message.setText(msg);
		message.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				activity.finish();
			}
		});
	}

	/**
	 * Does nothing while the program is running, so the binary is never replaced then; any failure
	 * in the copy or the chmod ends in errorview.
	 */
	private void prepareExecutable() {
		if (!active) {
			final File executable = getFileStreamPath("intrans");
			final AssetManager assets = getAssets();
			InputStream assetIn = null;
			FileOutputStream internalOut = null;

			try {
				try {
					assetIn = assets.open("intrans");
					internalOut = this.openFileOutput("intrans", Context.MODE_PRIVATE);
					copy(assetIn, internalOut);
				} finally {
					if (assetIn != null) {
						assetIn.close();
					}

					if (internalOut != null) {
						internalOut.close();
					}
				}

				// openFileOutput does not create the file as executable, so chmod 0755 is run as a
				// child process and its exit code is checked.
				final Process p = Runtime.getRuntime().exec(
						new String[] { "chmod", "0755", executable.getAbsolutePath() });

				final int n = p.waitFor();

				if (n != 0) {
					throw new Exception(
							"Failed to make the native binary executable");
				}
			} catch (final Exception ex) {
				errorview(ex.getMessage());
			}
		}
	}

	/**
	 * Returns true only when tryLock returns null, meaning another process holds the lock; an
	 * IOException while opening or locking counts as not running.
	 */
	private boolean isIntransActive() {
		// Check if the intrans lockfile can be locked
		final File lockfile = getFileStreamPath("intrans-lock");
		FileLock l = null;
		RandomAccessFile r = null;

		try {
			r = new RandomAccessFile(lockfile, "rw");
			final FileChannel c = r.getChannel();
			l = c.tryLock();
		} catch (final IOException e) {
			// The lockfile could not be opened or locked
			return false;
		} finally {
			try {
				// The probe lock is released and the file closed on every path, so this check
				// never keeps the lock itself.
				if (l != null) {
					// Release the lock
					l.release();
				}

				if (r != null) {
					// Close the lockfile
					r.close();
				}
			} catch (final IOException e) {
				// Do nothing
			}
		}

		// The lock is held by another process, so intrans is running
		if (l == null) {
			return true;
		}
	    return false;
	}

	/**
	 * Expects the first line of the lockfile to be a decimal pid; a missing line, bad number or
	 * failed kill shows the message, and active is left unchanged.
	 */
	private void disableIntrans() {
		final File lockfile = getFileStreamPath("intrans-lock");
		final TextView message = (TextView) findViewById(R.id.errormessage);

		// Read the pid from the lockfile
		try {
			int pid;
			Process p = null;
			InputStream s = null;
			String pidS = null;

			s = new FileInputStream(lockfile);
			final Reader r = new InputStreamReader(s, "UTF-8");
			final BufferedReader br = new BufferedReader(r);

			pidS = br.readLine();
			br.close();

			if (pidS == null) {
				throw new Exception("No pidfile");
			}

			pid = Integer.parseInt(pidS);

			try {
				// The command goes to su's standard input; exec replaces the shell, so su's exit
				// code is that of kill.
				p = Runtime.getRuntime().exec("/system/bin/su");
				final OutputStream os = p.getOutputStream();
				final PrintStream ps = new PrintStream(os, true, "UTF-8");

				ps.println("exec /system/bin/kill " + Integer.toString(pid));

				// Closing the input ends the shell's script so that waitFor can return.
				ps.close();

				final int n = p.waitFor();

				if (n != 0) {
					throw new Exception("Killing the process failed");
				}
			} finally {
				if (p != null) {
					p.destroy();
				}
			}
		} catch (final Exception e) {
			final String msg = e.getMessage();

			handler.post(new Runnable() {
			    public void run() {
				    message.setText(msg);
				    message.setVisibility(View.VISIBLE);
			    }
		    });

			return;
		}

		// Remove error message
		handler.post(new Runnable() {
		    public void run() {
		    	message.setVisibility(View.GONE);
		    }
	    });

		active = false;
		handler.post(new Runnable() {
			public void run() {
				updateButtonLabel();
			}
		});
	}

	/**
	 * Sends the command and then "echo $?", and reads one line as its exit status. For this to
	 * work the reader must be this shell's stdout and the command must print nothing there. A
	 * reply of "0" passes, "1" throws, and end of stream throws.
	 */
	private void executeCmd(String cmd, final PrintStream p, final BufferedReader reader) throws Exception {
		int result;

		p.println(cmd);
		p.println("echo $?");

		String strResult = reader.readLine();
		String failmsg = "Failed to execute: " + cmd;

		if (strResult == null) {
			throw new Exception(failmsg);
		}

		result = Integer.parseInt(strResult);

		if (result != 0) {
			throw new Exception(failmsg);
		}
	}

	/**
	 * Runs only when the layout file is missing: it remounts /system read-write, writes the asset
	 * one line at a time with echo, then remounts it read-only.
	 */
	private void installKeylayout(final PrintStream p, final InputStream ip) throws Exception {
		File klfile = new File("/system/usr/keylayout/ukeyboard.kl");
		boolean layoutExists = klfile.exists();

		if (!layoutExists) {
			InputStream is = getAssets().open("ukeyboard.kl");
			InputStreamReader ir = new InputStreamReader(is, "UTF-8");
			BufferedReader br = new BufferedReader(ir);
			InputStreamReader ipr = new InputStreamReader(ip, "UTF-8");
			BufferedReader bpr = new BufferedReader(ipr);

			executeCmd("mount -o remount,rw sys /system", p, bpr);

			// With a three-line asset, the first echo uses ">" to create or truncate the file, and
			// the other two use ">>" to append.
			String redirectop = "' > ";
			while (true) {
				String line = br.readLine();

				if (line == null) {
					break;
				}

				executeCmd("echo '" + line + redirectop + "/system/usr/keylayout/ukeyboard.kl", p, bpr);

				redirectop = "' >> ";
			}
			br.close();

			executeCmd("mount -o remount,ro sys /system", p, bpr);
		}
	}

	private void enableIntrans() {
		Thread waiter = null;
		Thread reader = null;
		Thread errorReader = null;
		try {
			// Use su to become root, execute the binary. Write back
			// to user if the command was successful
			final TextView message = (TextView) findViewById(R.id.errormessage);
			try {
				final Process p = Runtime.getRuntime().exec("/system/bin/su");
				final OutputStream os = p.getOutputStream();
				final InputStream stdout = p.getInputStream();
				final InputStream stderr = p.getErrorStream();
				final InputStreamReader ir = new InputStreamReader(stdout, "UTF-8");
				final BufferedReader br = new BufferedReader(ir);
				final PrintStream ps = new PrintStream(os, true, "UTF-8");

				// Both steps share the same root shell; they must finish before exec, which hands
				// the shell over to the binary.
				installKeylayout(ps, stdout);
				executeCmd("cd " + getFilesDir().getAbsolutePath(), ps, br);

				ps.println("exec ./intrans");
				ps.close();
				BlockingQueue<String> q = new LinkedBlockingQueue<String>();
				// Unique marker compared by reference to detect success
				String success = new String();

				// Three threads race to put the first message into q. The waiter reports that the
				// process ended, the reader checks the first stdout line, and errorReader forwards
				// the first chunk of stderr.
				waiter = new Thread(new Runnable() {
					public void run() {
						try {
							int n = p.waitFor();

							if (n != 0) {
								q.add("su returned a failure");
							} else {
								q.add("terminated unexpectedly");
							}
						} catch (InterruptedException e) {}
					}
				});
				reader = new Thread(new Runnable() {
					public void run() {
						try {
							String line = br.readLine();
							if (line != null) {
								if (line.equals("Intrans started")) {
									q.add(success);
								} else {
									q.add("unrecognized output string: " + line);
								}
							}
						} catch (Exception e) {
							q.add(e.getMessage());
						}
					}
				});
				errorReader = new Thread(new Runnable() {
					public void run() {
						try {
							byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
							int n = stderr.read(buf);
							if (n != -1) {
								q.add(new String(buf, 0, n));
							}
						} catch (Exception e) {
							q.add(e.getMessage());
						}
					}
				});

				waiter.start();
				reader.start();
				errorReader.start();
				// Blocks with no timeout until one of the three threads reports; only the first
				// report is used.
				String outcome = q.take();
				if (outcome != success) {
					// On any outcome other than the marker the su process is destroyed before the
					// error is shown.
					p.destroy();
					throw new Exception(outcome);
				}
			} catch (final Exception e) {
				final String msg = e.getMessage();

				handler.post(new Runnable() {
						public void run() {
							message.setText(msg);
							message.setVisibility(View.VISIBLE);
						}
					});

				return;
			}

			// Remove error message
			handler.post(new Runnable() {
					public void run() {
						message.setVisibility(View.GONE);
					}
				});

			// Reached only when the binary printed its start line; the process keeps running after
			// this method returns.
			active = true;
			handler.post(new Runnable() {
					public void run() {
						updateButtonLabel();
					}
				});
		} finally {
			// Interrupting the helpers ends the waiter's waitFor; its catch swallows the
			// interrupt, so it adds nothing further to q.
			if (waiter != null) {
				waiter.interrupt();
			}
			if (reader != null) {
				reader.interrupt();
			}
			if (errorReader != null) {
				errorReader.interrupt();
			}
		}
	}
}
