/*
 * Lists the user's favorite speeches. onCreate binds views through ButterKnife and starts a
 * background task. The task reads the favorite collection, keeps the entries whose properties are
 * active, and maps each entry's content uid to a speech id through SpeechCache. The id array comes
 * back on the main thread, where the progress bar is hidden and the shared RecyclerView helper
 * builds the grid and its columns.
 */
package bd.org.qm.speech.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import bd.org.qm.qmud_client.management.CollectionDefaults;
import bd.org.qm.qmud_client.management.UserCollections;
import bd.org.qm.qmud_client.models.BoolCollection;
import bd.org.qm.qmud_client.models.Turtle;
import bd.org.qm.speech.R;
import bd.org.qm.speech.cache.SpeechCache;
import bd.org.qm.speech.ui.RecyclerViewHelper;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends AppCompatActivity {
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.progressBar)
    ContentLoadingProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        if(getSupportActionBar()!=null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Binding must happen before initFavoriteRetrieval, which immediately uses progressBar.
        ButterKnife.bind(this);
        initFavoriteRetrieval();
        setTitle(R.string.favorite_speech);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, marking it handled, but only the home arrow closes the
        // screen.
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return true;
    }

    private void initFavoriteRetrieval() {
        progressBar.setVisibility(View.VISIBLE);
        new FavoritesRetriever(FavoritesActivity.this).execute();
    }

    /**
     * The task is static and holds only a weak reference, so while it runs it does not keep a
     * closed activity in memory.
     */
    private static class FavoritesRetriever extends AsyncTask<Void, Void, int[]>{

        private WeakReference<FavoritesActivity> reference;

        FavoritesRetriever(FavoritesActivity activity){
            reference = new WeakReference<>(activity);
        }


        @Override
        protected int[] doInBackground(Void... voids) {
            BoolCollection boolCollection = CollectionDefaults.getFavorite();
            List<Turtle> turtles = UserCollections.getInstance().getTurtlesByCollectionLocalId(boolCollection.getLocalId());
            List<Turtle> validTurtles = new ArrayList<>();
            // Inactive entries are left out, so speeches that were unmarked as favorite drop out
            // of the list.
            for(Turtle turtle : turtles){
                if(turtle.getProperties().isActive())
                    validTurtles.add(turtle);
            }

            // The array is sized after filtering, so every slot is filled. An empty collection
            // gives an empty array and an empty grid.
            int[] speechIdArray = new int[validTurtles.size()];
            int index = 0;
            for(Turtle validTurtle : validTurtles){
                speechIdArray[index++] = SpeechCache.getInstance().getId(validTurtle.contentUid);
            }
            return speechIdArray;
        }

        @Override
        protected void onPostExecute(int[] ints) {
            FavoritesActivity activity = reference.get();
            // If the activity has been collected or is finishing, the result is dropped and no
            // view is touched.
            if(activity==null || activity.isFinishing()) return;
            activity.onFavoriteArrayRetrieved(ints);
        }
    }

    private void onFavoriteArrayRetrieved(int[] speechIds) {
        progressBar.setVisibility(View.GONE);
        RecyclerViewHelper.initRecyclerView(recyclerView, speechIds);
        RecyclerViewHelper.refreshColumns(FavoritesActivity.this, recyclerView);
    }
}
