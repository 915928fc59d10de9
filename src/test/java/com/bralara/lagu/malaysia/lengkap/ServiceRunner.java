package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the services the code under test starts, which Robolectric only records. Each recorded
 * startService / startForegroundService intent goes to the real service class: an IntentService
 * gets onHandleIntent on the test thread; any other service is created once and gets
 * onStartCommand, so later intents reach the same instance, as on a device. Call close() after
 * the test, so no service stays registered for broadcasts.
 */
public class ServiceRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private int startId;

    /** The running instance of cls, created if there is none. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> cls) {
        if (!services.containsKey(cls)) {
            services.put(cls, Robolectric.buildService(cls).create());
        }
        return (T) services.get(cls).get();
    }

    /**
     * Lets bindService(new Intent(context, cls), ...) connect with the binder of cls's own onBind.
     * Robolectric records such a bind as a start too; run() passes over it.
     */
    public void allowBind(Class<? extends Service> cls) {
        Intent intent = new Intent(app, cls);
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), get(cls).onBind(intent));
    }

    /**
     * Lets bindService(new Intent(action, null, context, cls), ...) connect with the binder of
     * cls's own onBind, alongside other services bound the same way (a screen binds two).
     */
    public void allowBind(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action).setClass(app, cls);
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), get(cls).onBind(intent));
    }

    /** Runs started intents and the main looper until neither has anything left to do. */
    public void run() {
        do {
            ShadowLooper.idleMainLooper();
        } while (runStarted() > 0);
    }

    private int runStarted() {
        int count = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
            if (isBind(intent)) {
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(cls)) {
                    ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(controller.get(), intent);
                    controller.destroy();
                } else {
                    get(cls);
                    services.get(cls).withIntent(intent).startCommand(0, ++startId);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return count;
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs started services and the main looper until done holds, waiting for work on background
     * threads (downloads, AsyncTasks) meanwhile. Fails after ten seconds.
     */
    public void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Destroys the running instance of cls, as when the system stops it. */
    public void stop(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null) {
            controller.destroy();
        }
    }

    public void close() {
        for (Class<?> cls : new HashMap<>(services).keySet()) {
            stop(cls.asSubclass(Service.class));
        }
    }
}
