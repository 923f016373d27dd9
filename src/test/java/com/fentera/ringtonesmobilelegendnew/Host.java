package com.fentera.ringtonesmobilelegendnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part for the services the screens use, shared by LaunchApp and the screen tests. */
final class Host {

    private Host() {
    }

    /**
     * Serves the playback service that the screens bind, and gives Robolectric's MediaPlayer
     * (which plays nothing) a 5 s length for every track.
     */
    static AudioService serveAudioService(Application app) {
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        return audioService;
    }

    /**
     * Runs the services that the app started (Robolectric only records startService calls); the
     * bound AudioService takes its own intents. Returns the intents it ran.
     */
    static List<Intent> runStartedServices(Application app, AudioService audioService) throws Exception {
        List<Intent> ran = new ArrayList<Intent>();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            ran.add(service);
            Class<?> serviceClass = Class.forName(service.getComponent().getClassName());
            if (serviceClass == AudioService.class) {
                audioService.onStartCommand(service, 0, 1);
            } else if (IntentService.class.isAssignableFrom(serviceClass)) {
                Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), service)
                        .create().handleIntent().destroy();
            } else {
                Robolectric.buildService(serviceClass.asSubclass(Service.class), service)
                        .create().startCommand(0, 1).destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ran;
    }
}
