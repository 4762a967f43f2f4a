/* Stand-in for the Android support library's LocalBroadcastManager (not served by Maven Central):
 * broadcasts that never leave the process. An intent sent from any thread is matched against every
 * registered IntentFilter (action, categories, data and type) and handed to the matching receivers
 * later, on the main looper, in the order the intents were sent. */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * In-process broadcast bus, one per application.
 */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    /** The registrations, guarded by themselves. */
    private final ArrayList<Registration> registrations = new ArrayList<Registration>();

    /** One receiver registered with one filter. */
    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        /** Set on unregistering, so intents already queued for the receiver are dropped. */
        volatile boolean dead;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Gives the manager of the application the context belongs to.
     *
     * @param context any context of the app
     * @return the application's manager
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // The support library keeps its first instance for the whole process. Here a different
        // application context gets a new manager, which drops the earlier receivers.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    /**
     * Registers a receiver for the intents its filter matches.
     *
     * @param receiver the receiver
     * @param filter what it listens to
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /**
     * Unregisters every filter of a receiver; it gets none of the intents still queued for it.
     *
     * @param receiver the receiver
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration registration = registrations.get(i);
                if (registration.receiver == receiver) {
                    registration.dead = true;
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Queues an intent for every receiver whose filter matches it; they get it on the main looper.
     * May be called from any thread.
     *
     * @param intent the broadcast
     * @return true if at least one receiver matched
     */
    public boolean sendBroadcast(final Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final ArrayList<Registration> matches = new ArrayList<Registration>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matches.add(registration);
                }
            }
        }
        if (matches.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : matches) {
                    if (!registration.dead) {
                        registration.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
