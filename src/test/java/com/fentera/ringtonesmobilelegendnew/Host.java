package com.fentera.ringtonesmobilelegendnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
        // Every bindService to AudioService gets this instance's binder, so the screens and the
        // test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        // The provider answers for every data source, assets and addresses alike; 5000 ms shows as
        // "0:05".
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        return audioService;
    }

    /**
     * Runs the services that the app started (Robolectric only records startService calls); the
     * bound AudioService takes its own intents. Returns the intents it ran.
     */
    static List<Intent> runStartedServices(Application app, AudioService audioService) throws Exception {
        List<Intent> ran = new ArrayList<Intent>();
        // Pending main-thread work can start services, so it runs first.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        // Services started while others run are queued and taken by this same loop until the queue
        // is empty.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            ran.add(service);
            Class<?> serviceClass = Class.forName(service.getComponent().getClassName());
            if (serviceClass == AudioService.class) {
                // A fresh AudioService would be a second instance that the screens never bound, so
                // the bound one takes the intent.
                audioService.onStartCommand(service, 0, 1);
            } else if (IntentService.class.isAssignableFrom(serviceClass)) {
                // handleIntent runs the work on this thread, so its effects are done before the
                // next intent is taken.
                Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), service)
                        .create().handleIntent().destroy();
            } else {
                Robolectric.buildService(serviceClass.asSubclass(Service.class), service)
                        .create().startCommand(0, 1).destroy();
            }
            // Idling lets results and broadcasts from this service arrive, and they may start
            // further services.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ran;
    }

    /** Taps the start screen's entry with this title and starts the screen that it opens. */
    static Activity openFromStartScreen(int titleId) throws Exception {
        MainActivity start = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        int position = 0;
        // The title must be in the list, because the loop has no bound of its own.
        while (!start.getString(titleId).equals(list.getItemAtPosition(position))) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        Intent screen = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName())
                .asSubclass(Activity.class), screen).setup().get();
    }

    /** The screen's row at this position. */
    static View row(Activity screen, int position) {
        // Rows are the children of the recycler's first child. Past the last row this gives null,
        // which the tests use to check that a row is absent.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    /** The track shown in the screen's row at this position. */
    static AudioItem item(Activity screen, int position) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** The row's context menu item of this group, as a long press builds the menu; null when it has none. */
    static MenuItem contextItem(Activity screen, int position, int group) {
        // Builds the menu the way a long press would, without showing it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Gives the asset an artist tag, which MediaMetadataRetriever then reads from its descriptor. */
    static void tagAsset(Application app, String asset, String artist) throws Exception {
        long offset;
        try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
            // The offset tells this asset apart from others packed into the same file.
            offset = fd.getStartOffset();
        }
        // Every descriptor then maps to "asset@" plus its start offset, so later reads of the same
        // asset meet the metadata added here. The transform holds for all descriptors, not only
        // this one.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    }

    /** Chooses Track info in the row's context menu and returns the info dialog once the info is read. */
    static Dialog trackInfo(AudioActivity screen, int position) throws Exception {
        screen.onContextItemSelected(contextItem(screen, position, 6));
        // Only a task that has been started is waited for, and each wait is limited to 10 s.
        if (screen.pendingTask != null) {
            screen.pendingTask.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Dialog 2 is the track info dialog, and it is null if none was shown.
        return shadowOf(screen).getDialogById(2);
    }

    /** The actions of this playlist manager among the services that ran, e.g. "[LOAD, EXPAND]". */
    static String managerActions(List<Intent> ran, Class<?> manager) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : ran) {
            if (intent.getComponent().getClassName().equals(manager.getName())) {
                // Keeps the part after the last dot, for example "EXPAND" from an action ending in
                // ".action.EXPAND".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions.toString();
    }
}
