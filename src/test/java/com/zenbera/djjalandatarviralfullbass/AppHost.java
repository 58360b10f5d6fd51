package com.zenbera.djjalandatarviralfullbass;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the Android host's part for the services the app starts, which Robolectric records and does
 * not run: one instance a service, created on its first start and destroyed once it stops itself.
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    /** A new app process: no receivers are left from an earlier one. */
    AppHost() {
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the next intent the app started to its service; false when there is none. */
    boolean startNext() throws Exception {
        final Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                .onStartCommand(intent, 0, ++startId);
        return true;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.setupService(type));
    }

    /** Runs what the app started, and all that starts in turn, until nothing is left to run. */
    void runAll() throws Exception {
        do {
            idle();
        } while (startNext());
    }

    /** Runs all until the condition holds, for work on threads that no looper runs. */
    void runUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            runAll();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            fail("not reached in 10 s");
        }
    }

    private void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        final Field serviceLooper = IntentService.class.getDeclaredField("mServiceLooper");
        serviceLooper.setAccessible(true);
        for (Service service : new ArrayList<>(services.values())) {
            if (service instanceof IntentService) {
                shadowOf((Looper) serviceLooper.get(service)).idle();
            }
            if (shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                services.values().remove(service);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles that the list shows, in order. */
    static List<String> listedTitles(RecyclerView list) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }
}
