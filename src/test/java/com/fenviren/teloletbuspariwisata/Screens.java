package com.fenviren.teloletbuspariwisata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// Shared by the tests and StartApp.
final class Screens {

    // The host's part, which Robolectric leaves out: the services the screens bind and start,
    // created once per test.
    private static final Map<String, Service> services = new HashMap<String, Service>();
    // the actions of the intents the started services were handed, in order
    static final List<String> handled = new ArrayList<String>();

    static void bindServices() {
        // MediaPlayer plays nothing under Robolectric: every data source gets a duration
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(30000, 0);
            }
        });
        services.clear();
        handled.clear();
        // the broadcast manager singleton outlives a test, with the receivers of its screens
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        // every other bind is the player's
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    // Hands each started service its intent: an IntentService handles it and ends, others keep running.
    private static boolean runStartedServices() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Robolectric lists the screens' binds among the started services: Android starts nothing for them
        if ("com.fenviren.teloletbuspariwisata.audio.action.START".equals(intent.getAction())
                || intent.getAction() == null && type == AudioCacheService.class) {
            return true;
        }
        handled.add(intent.getAction());
        if (IntentService.class.isAssignableFrom(type)) {
            runIntentService(intent, type);
        } else {
            service(type).onStartCommand(intent, 0, 1);
        }
        return true;
    }

    // An IntentService as Android runs it: created, the intent handled, destroyed.
    static void runIntentService(Intent intent, Class<? extends Service> type) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent", ClassParameter.from(Intent.class, intent));
        controller.destroy();
    }

    // Runs the main looper and the started services until the background tasks are done and their
    // results shown: twice in a row nothing ran, no task ran or waited and nothing was posted since
    // (a worker may hold a task it took from the queue but has not yet started).
    static void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = runStartedServices() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
        } while (quiet < 2);
    }

    // how many intents with this PlaylistManager action the started services were handed
    static int handled(String action) {
        int count = 0;
        for (String handled : Screens.handled) {
            if (handled != null && handled.endsWith(".PlaylistManager.action." + action)) {
                count++;
            }
        }
        return count;
    }

    // a text view in the tree holds the text
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // A fresh saved playlist of these tracks, as the screen's PlaylistManager writes it: the screen loads it.
    static void savePlaylist(String screen, String[] uris, String[] titles, String[] types) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = screen + "/playlist_607742_417767_" + screen.substring(5);
        expander.ownerClassName = Screens.class.getPackage().getName() + "." + screen;
        new Playlist.PlaylistLoader(expander.expand(uris, titles, new String[] {"", ""}, types).getPlaylist())
                .saveFile(app, screen + "_playlist.json");
    }

    // Taps the entry of this group in the track menu of the row at this position.
    static void chooseFromTrackMenu(Activity activity, int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        settle();
    }

    // Long-presses the view and taps the context menu entry with this title.
    static void longPress(View view, String choice) throws Exception {
        view.performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (choice.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
            }
        }
        settle();
    }
}
