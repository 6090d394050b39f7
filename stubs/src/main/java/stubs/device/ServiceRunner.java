package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/**
 * Stand-in for the part of Android that runs an app's started services (Robolectric only records
 * the startService calls): a service is created at its first start, each start is handed to its
 * onStartCommand with the next start id, and it is destroyed when it stops itself for its last start
 * (stopSelf(), or stopSelf(id) with that start's id) or the app stops it. The device's runs call
 * run() as they let the app run.
 */
public final class ServiceRunner {
	private static Application app;
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private static final Map<String, Integer> lastStart = new HashMap<>();

	private ServiceRunner() {
	}

	/** Hands the app's services the starts and stops that it asked for since the last call; whether there were any. */
	@SuppressWarnings("unchecked")
	public static synchronized boolean run(Application application) {
		if (app != application) {
			app = application;
			running.clear();
			lastStart.clear();
		}
		boolean any = false;
		for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
			final String name = name(stopped);
			if (name != null && running.containsKey(name)) {
				destroy(name);
				any = true;
			}
		}
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			final String name = name(started);
			if (name == null) {
				continue;
			}
			if (!running.containsKey(name)) {
				try {
					running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				lastStart.put(name, 0);
			}
			lastStart.put(name, lastStart.get(name) + 1);
			running.get(name).withIntent(started).startCommand(0, lastStart.get(name));
			any = true;
		}
		for (String name : running.keySet().toArray(new String[0])) {
			final ShadowService service = shadowOf(running.get(name).get());
			final int id = Math.max(service.getStopSelfId(), service.getStopSelfResultId());
			if (service.isStoppedBySelf() && (id <= 0 || id == lastStart.get(name))) {
				destroy(name);
				any = true;
			}
		}
		return any;
	}

	/** The class of the app's service that the intent starts; null when none of the app's does. */
	private static String name(Intent intent) {
		final ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		return info == null || !app.getPackageName().equals(info.serviceInfo.packageName) ? null : info.serviceInfo.name;
	}

	private static void destroy(String name) {
		running.remove(name).destroy();
		lastStart.remove(name);
	}
}
