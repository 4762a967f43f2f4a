package com.fenralor.Reynmen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part, as Android does it around the app: mounted external storage, a media decoder for MediaPlayer,
 * one running instance per service class, started intents delivered to it, bound services connected, and services
 * that stop themselves destroyed.
 */
final class Host {
    /** Length of every track the decoder is given. */
    static final int TRACK_MILLIS = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class, so each service class has at most one live instance, as on a device.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Start id of the latest intent delivered to each service. An IntentService counts as finished
     * once its stopSelf id equals this.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Shared by all services and pre-incremented, so ids start at 1 and never repeat. A stop id of
     * 0 therefore cannot be a start id.
     */
    private int startId;

    Host() {
        // Mounted, so the app sees external storage as usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every data source reports 180000 ms, about 3:00, and no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        // Registered here so the bindings exist before any activity calls bindService.
        bind(AudioService.class, AudioService.ACTION_START);
        bind(AudioCacheService.class, null);
    }

    /**
     * Makes the service ready for the app's bindService with an intent of that action, as Android connects a bound
     * service.
     */
    void bind(Class<? extends Service> serviceClass, String action) {
        // filterEquals matches on action and component. A start intent with another action is then
        // delivered, not taken for this bind.
        Intent intent = new Intent(action, null, app, serviceClass);
        bindIntents.add(intent);
        // onBind runs once per bind() call, and its binder is what every matching bindService
        // receives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    /**
     * @return the running instance of the service class, created if there is none
     */
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate, once per instance.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Delivers the intents the app started to their services; destroys the services that stopped themselves.
     *
     * @return true if anything was delivered or destroyed
     */
    boolean runServices() throws ClassNotFoundException {
        boolean ran = false;
        Intent intent;
        // Drains the started queue; intents started during onStartCommand are delivered in the
        // same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBindIntent(intent)) {
                continue; // Robolectric lists bound services as started: binding starts nothing
            }
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(serviceClass);
            lastStartIds.put(service, ++startId);
            // Flags are always 0 here.
            service.onStartCommand(intent, 0, startId);
            ShadowService shadow = shadowOf(service);
            // Start ids begin at 1, so a stop id of 0 means a plain stopSelf(); the service is
            // destroyed at once.
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == 0) {
                destroy(serviceClass); // stopSelf() from onStartCommand
            }
            ran = true;
        }
        // Copied to an array because destroy() removes entries from the map while the loop runs.
        for (Class<?> serviceClass : services.keySet().toArray(new Class<?>[0])) {
            Service service = services.get(serviceClass);
            ShadowService shadow = shadowOf(service);
            // An IntentService stops itself with each intent's start id. It is destroyed only when
            // that id is the latest one, so queued intents are not cut off.
            if (service instanceof IntentService && shadow.isStoppedBySelf()
                    && lastStartIds.get(service) != null && shadow.getStopSelfId() == lastStartIds.get(service)) {
                destroy(serviceClass);
                ran = true;
            }
        }
        return ran;
    }

    /**
     * @return true while an IntentService has intents it has not finished, or an AsyncTask runs
     */
    private boolean working() {
        for (Service service : services.values()) {
            // A start id not yet matched by stopSelf means the worker still has intents.
            Integer lastStartId = lastStartIds.get(service);
            if (service instanceof IntentService && lastStartId != null
                    && shadowOf(service).getStopSelfId() != lastStartId) {
                return true;
            }
        }
        // Queued or running AsyncTasks count as work, so settling waits for them too.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private void destroy(Class<?> serviceClass) {
        // Removed before onDestroy, so the next service() call builds a fresh instance.
        Service service = services.remove(serviceClass);
        lastStartIds.remove(service);
        service.onDestroy();
    }

    /**
     * Lets the app settle: runs the main looper's due work and the started services until nothing moves for a while.
     */
    void settle() {
        settleUntil(null, 30000);
    }

    /**
     * Lets the app run until the condition holds, or, without a condition, until nothing moves for a while.
     *
     * @return whether the condition holds
     */
    boolean settleUntil(Callable<Boolean> condition, long timeoutMillis) {
        // A wall-clock deadline, not the looper's clock, so work on background threads is waited
        // for.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        int quietRounds = 0;
        try {
            while (System.currentTimeMillis() < deadline) {
                ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
                // Services run first, so what their starts post to the main looper runs in the
                // same round.
                boolean busy = runServices() || working();
                if (!mainLooper.isIdle()) {
                    // Runs only tasks already due; delayed ones wait until a test advances the
                    // clock.
                    mainLooper.idle();
                    busy = true;
                }
                if (condition != null && condition.call()) {
                    return true;
                }
                // Quiet means no delivery, no destroy, no pending worker and an idle looper.
                quietRounds = busy ? 0 : quietRounds + 1;
                // Nine quiet rounds in a row, about 9 × 25 ms = 225 ms of real time.
                if (condition == null && quietRounds > 8) {
                    return true;
                }
                // Gives IntentService workers and AsyncTask threads real time to progress.
                Thread.sleep(25);
            }
            // Without a condition a timeout still counts as settled; with one, it gets a last
            // check.
            return condition == null || condition.call();
        } catch (Exception e) {
            // Wraps checked failures, such as an unknown service class or an interrupted sleep.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android prepares a managed dialog each time it is shown; Robolectric's shadow only when it creates it.
     * Registered for every test in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class PreparingShadowActivity extends ShadowActivity {
        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Only a dialog already created is prepared here. A first showing is created and
            // prepared by the superclass.
            if (getDialogById(id) != null) {
                // By reflection because onPrepareDialog is protected on Activity.
                ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, getDialogById(id)));
            }
            return super.showDialog(id, args);
        }
    }
}
