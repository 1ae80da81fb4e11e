package com.jallalix.remixtiktok;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jallalix.remixtiktok.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part for the app under Robolectric: runs the services the app starts (an
 * IntentService's work on the calling thread), hands AudioService's binder to bindService, gives
 * the shadowed MediaPlayer media info (the device's decoder) and delivers the main looper's
 * messages, such as local broadcasts.
 */
public final class Host {
    public static final int TRACK_MILLIS = 3000;

    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private int startId;

    /**
     * A new process for each test: LocalBroadcastManager's instance, with the receivers of earlier
     * tests' screens, is dropped before anything registers.
     */
    public Host() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        AudioService audio = service(AudioService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
                audio.onBind(null));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static StubServer startServer() throws IOException {
        return StubServer.start(new File("stubs/audio"), StubServer.PORT);
    }

    /**
     * The one instance of a service class, created on first use as the system would.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Runs every started service intent, and those they start in turn, delivering the main looper
     * between them, until none is left.
     */
    public void run() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            deliver(intent);
            idle();
        }
    }

    public void deliver(Intent intent) {
        try {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = service(serviceClass);
            if (service instanceof IntentService
                    && (intent.getAction() == null || !intent.getAction().endsWith(".CANCEL"))) {
                IntentService worker = (IntentService) service;
                java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
