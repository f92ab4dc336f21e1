/*
 * Lists the speeches that match a search query. When the screen is started with ACTION_SEARCH, it
 * reads the query extra, asks SpeechCache for the matching ids and shows the query as the title.
 * getSpeechIds hands those ids to AbsSubListActivity.
 */
package bd.org.qm.speech.ui.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import bd.org.qm.speech.cache.SpeechCache;

public class SearchActivity extends AbsSubListActivity {

    private static final String TAG = SearchActivity.class.getSimpleName();

    private int[] speechIds;


    @Override
    public int[] getSpeechIds() {
        return speechIds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For any other intent action the query stays null, and that null goes to getIdsForQuery
        // and setTitle unchanged.
        String query = null;
        if(Intent.ACTION_SEARCH.equals(getIntent().getAction()))
            query = getIntent().getStringExtra(SearchManager.QUERY);

        Log.d(TAG, "Query : "+query);
        speechIds = SpeechCache.getInstance().getIdsForQuery(query);
        setTitle(query);
    }
}
