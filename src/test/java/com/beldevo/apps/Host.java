package com.beldevo.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does for the tests what Android does and Robolectric doesn't: starts each started service (one
 * live instance per class) and binds the bound ones to their real binders, gives the media player
 * stand-in a duration for every source, waits for background threads and idles the main looper.
 */
public class Host {

	/** Every source plays for this long. */
	public static final int DURATION_MS = 60000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<?>> services = new HashMap<>();
	private int startId;

	public Host() {
		// Every source reports 60 s and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
		bind(AudioCacheService.class, "com.beldevo.apps.AudioCache.action.START");
		// Both AudioService actions bind to the one instance that controller() keeps for the
		// class.
		bind(AudioService.class, "com.beldevo.apps.audio.action.START");
		bind(AudioService.class, "com.beldevo.apps.audio.action.PLAY");
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		return (T) controller(cls.getName()).get();
	}

	@SuppressWarnings("unchecked")
	private ServiceController<?> controller(String className) {
		ServiceController<?> controller = services.get(className);
		if (controller == null) {
			try {
				// create() runs onCreate once; every later start and bind of this class reuses the
				// instance.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, controller);
		}
		return controller;
	}

	/** Binds to the service's real binder those who bind with this action. */
	private void bind(Class<? extends Service> cls, String action) {
		Intent intent = new Intent(action, null, app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service(cls).onBind(intent));
	}

	/** Starts the services that were started and runs what is due on the main looper. */
	public void step() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Each start gets a new, rising startId, as Android gives one per start request.
			controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
		}
		// Runs only what is due now; unlike idleFor in advance(), it leaves the looper's clock
		// where it is.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Steps until the condition holds, giving background threads time in between. */
	public void until(BooleanSupplier done) {
		// Ten seconds of real time, then the wait fails.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			step();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// Real time for background threads between steps.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Steps for a while, for work that shows nothing to wait on. */
	public void settle() {
		long end = System.currentTimeMillis() + 300;
		// The condition holds only once 300 ms have passed, so stepping goes on for all of that
		// time.
		until(() -> System.currentTimeMillis() > end);
	}

	/** Lets the given time pass on the main looper's clock. */
	public void advance(long millis) {
		// Stepping first runs pending work at the old time; stepping after starts what the passed
		// time set off.
		step();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		step();
	}
}
