/*
 * Fills a SpeechGridFragment with cached speech ids and refreshes it whenever a SyncFinishedEvent
 * arrives while the activity is started. The options menu adds a search box that opens
 * SearchActivity with the submitted query, one item per entry of the speech_tags array, and items
 * for favorites and a full sync through SyncService. Tag items carry the tag's index in tags as
 * their item id, which onOptionsItemSelected uses to find the tag again.
 */
package bd.org.qm.speech.ui.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import bd.org.qm.speech.R;
import bd.org.qm.speech.cache.SpeechCache;
import bd.org.qm.speech.components.SyncService;
import bd.org.qm.speech.events.SyncFinishedEvent;
import bd.org.qm.speech.models.SpeechTag;
import bd.org.qm.speech.ui.SpeechGridFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home screen: every cached speech, newest first. Its menu leads to search, favorites, the
 * speeches of one tag, and a full sync.
 */
public class SpeechHomeActivity extends AppCompatActivity {

    /**
     * Tag items share this group; their item ids are plain indices, so the group, not the id,
     * marks an item as a tag.
     */
    private static final int GROUP_TAGS = 1;

    private SpeechGridFragment gridFragment;
    private String[] tags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the menu is built, since both menu methods index into it.
        tags = getResources().getStringArray(R.array.speech_tags);
        gridFragment = new SpeechGridFragment();
        gridFragment.setData(SpeechCache.getInstance().getIdsSortedByTime());
        getFragmentManager().beginTransaction().replace(android.R.id.content, gridFragment).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The subscription lasts only from onStart to onStop, so events posted while the screen is
        // stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * MAIN mode delivers on the UI thread even when the sync posts from a worker, so the fragment
     * can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncFinished(SyncFinishedEvent event) {
        gridFragment.setData(SpeechCache.getInstance().getIdsSortedByTime());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_speech_home, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Only submit is handled; returning true marks the query consumed, and returning false for
        // text changes leaves them to the SearchView.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(SpeechHomeActivity.this, SearchActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                startActivity(intent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // Item id i is the tag's index in tags, and the title comes from getBnName for that tag.
        for (int i = 0; i < tags.length; i++)
            menu.add(GROUP_TAGS, i, Menu.NONE, SpeechTag.getInstance().getBnName(tags[i]));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == GROUP_TAGS) {
            Intent intent = new Intent(this, SubListActivity.class);
            // The item id indexes tags back to the tag key, so item 2 gives tags[2]; that tag's
            // cached ids go to SubListActivity under KEY_IDS.
            intent.putExtra(SubListActivity.KEY_IDS, SpeechCache.getInstance().getIdsForTag(tags[item.getItemId()]));
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_favorites) {
            startActivity(new Intent(this, FavoritesActivity.class));
        } else if (item.getItemId() == R.id.action_refresh) {
            // The grid is not refreshed here; it updates when the sync's finish event arrives.
            Intent intent = new Intent(this, SyncService.class);
            intent.setAction(SyncService.ACTION_SYNC_EVERYTHING);
            startService(intent);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
