package com.obteza.hbm.edaqconnect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the eDAQ stand-in of stubs/edaq, started once as its own process at a loopback
 * address, and a wait that runs the main looper while the app's background tasks finish.
 */
final class StandIn {
	static final String ADDRESS = System.getProperty("edaq.address", "127.0.0.2");
	/** A loopback address where nothing listens. */
	static final String NOWHERE = "127.0.0.9";
	private static Process sProcess;

	private StandIn() {
	}

	/** Starts the stand-in if it is not answering yet, and puts it back in its starting state. */
	static synchronized void reset() throws Exception {
		if (get("/eDAQ") == null) {
			sProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/edaq/EDaqStandIn.java", ADDRESS).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> sProcess.destroy()));
			long end = System.currentTimeMillis() + 30000;
			while (get("/eDAQ") == null) {
				if (System.currentTimeMillis() > end || !sProcess.isAlive())
					fail("the eDAQ stand-in did not start at " + ADDRESS);
				Thread.sleep(200);
			}
		}
		get("/eDAQ/System/Reset");
	}

	/**
	 * Drops the app's singletons, as a new process would: the saved list is read again from
	 * edaqs.json, and Test, SelectedChannels and FileList start empty.
	 */
	static void restartApp() throws Exception {
		for (Class<?> c : new Class<?>[] { EDaqList.class, Test.class, SelectedChannels.class, FileList.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c
						|| c == SelectedChannels.class && f.getName().equals("sTest")) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** Sends a request to the stand-in as another client would; the body on HTTP 200, else null. */
	static String get(String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + ADDRESS + path).openConnection();
			c.setConnectTimeout(1000);
			if (c.getResponseCode() != 200)
				return null;
			try (Scanner body = new Scanner(c.getInputStream()).useDelimiter("\\A")) {
				return body.hasNext() ? body.next() : "";
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** The fragment of a section that the connected screen's pager has made. */
	static <T> T section(Activity connected, Class<T> type) {
		for (Fragment f : connected.getFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		throw new AssertionError(type.getSimpleName() + " not shown");
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Lets the app's background tasks finish and hands their results to the screens that started
	 * them, before a test takes those screens down.
	 */
	static void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			done.await(30, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Holds the app's background tasks started from now on until the returned latch is counted down. */
	static CountDownLatch holdTasks() {
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return hold;
	}

	/** The screens a test has started; close() takes them down, newest first, once the app's tasks have settled. */
	static final class Screens {
		final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

		<T extends Activity> T start(Class<T> type, Intent intent) {
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			controllers.add(controller);
			return controller.get();
		}

		void close() throws Exception {
			settle();
			for (int i = controllers.size() - 1; i >= 0; i--)
				controllers.get(i).pause().stop().destroy();
		}
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.call())
					return;
			} catch (RuntimeException e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
		}
	}
}
