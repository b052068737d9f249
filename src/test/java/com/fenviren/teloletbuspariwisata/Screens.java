package com.fenviren.teloletbuspariwisata;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.shadows.ShadowDialog;

// Shared by the tests and StartApp.
final class Screens {

    // Runs the main looper until the background tasks (thumbnails) are done and their results shown.
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
    }

    // Long-presses the view and taps the context menu entry with this title.
    static void longPress(View view, String choice) throws InterruptedException {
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
