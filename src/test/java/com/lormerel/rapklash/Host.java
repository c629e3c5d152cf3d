/*
 * Gives the tests one recorder of local broadcasts and a way to drive started services to
 * completion on the test thread. The constructor resets LocalBroadcastManager and registers a
 * receiver for the given actions. idle and runStartedServices advance work; actions and last query
 * what was recorded.
 */
package com.lormerel.rapklash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Android host for the tests: runs each IntentService that the code started, and
 * records the local broadcasts it sends.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Records the local broadcasts with these actions.
     */
    Host(String... actions) throws Exception {
        // LocalBroadcastManager keeps its instance, with the receivers of earlier tests, in a static.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing it makes getInstance below build a manager with no receivers.
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        // A filter matches only intents whose categories it lists, so DEFAULT lets intents
        // carrying it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    static void idle() {
        // Runs every task queued on the main looper, where local broadcasts are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the started IntentServices one by one, as their worker thread would, until none is
     * left, delivering the broadcasts after each.
     */
    void runStartedServices() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Entries that are not IntentServices are taken off the queue but not run.
            if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type, intent).create().get();
                // getDeclaredMethod finds only methods declared by that class itself, so the
                // service must declare its own onHandleIntent.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            }
            idle();
        }
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, so a full action ending in broadcast.DOWNLOADED
            // becomes DOWNLOADED.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    Intent last(String action) {
        // Searches from the newest and returns null when none matches; the leading dot stops ERROR
        // from matching an action such as broadcast.X_ERROR.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }
}
