package com.velvevia.nia_daniati.lengkap_offline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test helper: records local broadcasts and starts services the way Android starts them. */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Copy-on-write, so the scan in await walks a snapshot even if a receive adds an intent
     * meanwhile.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries the default category matches only a filter listing it; intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Waits, running the main looper, for the first broadcast of the action. */
    Intent await(String action) {
        // One-element array so the lambda can hand the match out.
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        // Never null here: until returns only once a match was stored, and fails otherwise.
        return found[0];
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper delivers the broadcasts posted there before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            try {
                // The short sleep lets work on other threads move on between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates the service and hands it the intent through onStartCommand. */
    static <T extends Service> T start(Class<T> serviceClass, Intent intent) {
        // Start id 1 marks the first start.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    private static final Map<String, Service> running = new HashMap<>();
    private static Application runningFor;

    /**
     * Runs the services that the code under test started, as Android does: a running one gets the
     * intent, one that stopped itself is destroyed and started anew.
     */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // A new application means a new test, so services from an earlier test are dropped.
        if (runningFor != app) {
            running.clear();
            runningFor = app;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = running.get(name);
            if (service == null || shadowOf(service).isStoppedBySelf()) {
                try {
                    running.put(name, start(Class.forName(name).asSubclass(Service.class), intent));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            } else {
                // Later starts all pass start id 2 to the live instance.
                service.onStartCommand(intent, 0, 2);
                if (shadowOf(service).isStoppedBySelf()) {
                    // Android destroys a service that stopped itself; here that is done by hand.
                    service.onDestroy();
                }
            }
        }
    }
}
