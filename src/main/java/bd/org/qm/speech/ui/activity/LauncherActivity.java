/*
 * Shows a splash screen while it prepares the speech cache, then opens SpeechHomeActivity. A
 * background task waits one second. If the cache holds no ids, it pages through WebApi.getNext and
 * inserts each speech until null comes back. If ids already exist, it starts SyncService with
 * ACTION_SYNC_FOR_NEW instead. When the task completes, a toast reports an incomplete first fetch
 * and the home screen replaces this one.
 */
package bd.org.qm.speech.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bd.org.qm.speech.R;
import bd.org.qm.speech.cache.SpeechCache;
import bd.org.qm.speech.components.SyncService;
import bd.org.qm.speech.models.QuantumSpeech;
import bd.org.qm.speech.web.WebApi;

import java.lang.ref.WeakReference;
import java.util.List;

public class LauncherActivity extends AppCompatActivity {

    private static final String TAG = LauncherActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        new AppLauncherTask(LauncherActivity.this).execute();

    }

    private static class AppLauncherTask extends AsyncTask<Void, Void, Void>{
        private WeakReference<LauncherActivity> weakReference;
        private boolean fetchFailed;

        AppLauncherTask(LauncherActivity activity){
            weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The pause keeps the splash layout on screen for at least a second, even when the
                // cache is already filled.
                Thread.sleep(1000);
                int[] allIds = SpeechCache.getInstance().getAllIds();

                Log.d(TAG, "Existing Id Count : "+allIds.length);

                if(allIds.length==0) {
                    List<QuantumSpeech> speeches;
                    WebApi api = WebApi.getInstance();

                    speeches = api.getNext();
                    // Each non-null page is stored in full before the next page is requested.
                    while (speeches != null) {
                        for (QuantumSpeech speech : speeches) {
                            SpeechCache.getInstance().insert(speech);
                        }
                        speeches = api.getNext();
                    }
                    // getNext also returns null when a page fails, before the last page is reached.
                    fetchFailed = api.hasNext();
                }else{
                    // The service is started through the activity from the worker thread. If the
                    // activity is gone, no sync starts, and onPostExecute then returns early as
                    // well.
                    LauncherActivity activity = weakReference.get();
                    if(activity == null || activity.isFinishing()) return null;
                    Intent intent = new Intent(activity, SyncService.class);
                    intent.setAction(SyncService.ACTION_SYNC_FOR_NEW);
                    activity.startService(intent);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            LauncherActivity activity = weakReference.get();
            if(activity == null || activity.isFinishing()) return;
            if(fetchFailed) Toast.makeText(activity, R.string.speeches_not_loaded, Toast.LENGTH_LONG).show();
            activity.onLauncherTaskFinished();
        }
    }

    private void onLauncherTaskFinished() {
        startActivity(new Intent(LauncherActivity.this, SpeechHomeActivity.class));
        finish();
    }
}
