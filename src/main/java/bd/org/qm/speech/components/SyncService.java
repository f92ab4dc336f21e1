/*
 * Runs a one-off background sync of speeches from WebApi into SpeechCache, then posts
 * SyncFinishedEvent on the default EventBus and stops itself. The start intent's action picks the
 * mode. The new-only mode fetches items updated since the cache's latest post time. The full mode
 * drops the WebApi instance and pages through getNext until it returns null. Only one sync runs at
 * a time: a start request that arrives while one is in progress is dropped, not queued.
 */
package bd.org.qm.speech.components;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import bd.org.qm.speech.cache.SpeechCache;
import bd.org.qm.speech.events.SyncFinishedEvent;
import bd.org.qm.speech.models.QuantumSpeech;
import bd.org.qm.speech.web.WebApi;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SyncService extends Service {
    private static final String TAG = SyncService.class.getSimpleName();
    private static final String prefix = SyncService.class.getName();

    public static final String ACTION_SYNC_FOR_NEW = prefix + ".sync_new";
    public static final String ACTION_SYNC_EVERYTHING = prefix + ".sync_everything";

    private Thread thread;
    /**
     * Set before the worker thread starts and cleared by that thread once the sync ends.
     */
    private boolean isPerformingSync = false;


    private void syncNewOnly() {
        Log.e(TAG, "syncNewOnly()");
        long newestTime = SpeechCache.getInstance().getLatestPostTime();
        List<QuantumSpeech> speechList = WebApi.getInstance().getUpdatedListUpdatedFrom(newestTime);

        // When the fetch returns null, the cache is left untouched, but the finished event is
        // still posted.
        if (speechList != null) {
            SpeechCache.getInstance().sync(speechList);
        }
        Log.e(TAG, "syncNewOnly() : Finished");
        EventBus.getDefault().post(new SyncFinishedEvent());

    }

    private void syncEverything() {
        Log.e(TAG, "syncEverything()");
        WebApi.dropInstance();
        WebApi webApi = WebApi.getInstance();
        List<QuantumSpeech> speechList = webApi.getNext();
        // Each non-null page is merged into the cache, and the first null page ends the loop.
        while (speechList != null) {
            SpeechCache.getInstance().sync(speechList);
            speechList = webApi.getNext();
        }

        EventBus.getDefault().post(new SyncFinishedEvent());
    }

    private void processActionAsynchronously(String action) {
        if (isPerformingSync) {
            return;
        }
        isPerformingSync = true;
        // With an action that matches neither mode, the thread still clears the flag and stops the
        // service, but posts no finished event.
        thread = new Thread(() -> {
            if (ACTION_SYNC_FOR_NEW.equals(action)) {
                syncNewOnly();
            } else if (ACTION_SYNC_EVERYTHING.equals(action)) {
                syncEverything();
            }
            isPerformingSync = false;
            // Called from the worker thread, only after the sync work has returned.
            stopSelf();
        });
        thread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        processActionAsynchronously(action);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
