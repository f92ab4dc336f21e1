/*
 * Robolectric tests for the home screen and the list screens it opens: the speech grid, its
 * options menu, search results and the tag sublist. Before each test every API page is cached and
 * a SpeechHomeActivity is built, with its menu created on a MenuBuilder the tests hold. Tests read
 * the grid through grid(), which idles the main looper first, and they check navigation by reading
 * the intents Robolectric records as started activities or services.
 */
package bd.org.qm.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import bd.org.qm.speech.cache.SpeechCache;
import bd.org.qm.speech.components.SyncService;
import bd.org.qm.speech.events.SyncFinishedEvent;
import bd.org.qm.speech.models.Categorization;
import bd.org.qm.speech.models.QuantumSpeech;
import bd.org.qm.speech.models.WebContent;
import bd.org.qm.speech.models.WebId;
import bd.org.qm.speech.models.WebMedia;
import bd.org.qm.speech.ui.activity.FavoritesActivity;
import bd.org.qm.speech.ui.activity.SearchActivity;
import bd.org.qm.speech.ui.activity.SpeechDetailActivity;
import bd.org.qm.speech.ui.activity.SpeechHomeActivity;
import bd.org.qm.speech.ui.activity.SubListActivity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class HomeTest extends SpeechTestBase {

    /**
     * Built fresh for each test by openHome, together with the menu below.
     */
    private SpeechHomeActivity home;
    private MenuBuilder menu;

    @Before
    public void openHome() {
        cachePagesFrom(1);
        home = Robolectric.buildActivity(SpeechHomeActivity.class).setup().get();
        menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
    }

    /**
     * Idling the main looper first runs any adapter updates that are still posted, so the list
     * read afterwards is current.
     */
    private RecyclerView grid(android.app.Activity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.recyclerView);
    }

    /**
     * Selects a menu item and returns the activity intent it started, or null if it started none.
     */
    private Intent select(MenuItem item) {
        home.onOptionsItemSelected(item);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void gridShowsEveryCardNewestFirstAndOpensDetail() {
        RecyclerView grid = grid(home);
        // The cached pages hold eight speeches, ordered newest first: 101, dated 14 Sep 2021,
        // comes first.
        assertEquals(8, grid.getAdapter().getItemCount());
        assertEquals("Keeping Peace at Home", titles(grid).get(0));
        assertEquals("Light in Dark Times", titles(grid).get(7));

        // Binds position 1, which is speech 102 as the click check below shows, into a holder of
        // view type 0 to read the card's date, tag and media icons.
        RecyclerView.ViewHolder card = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(card, 1);
        assertEquals("02 Jun 2021", ((TextView) card.itemView.findViewById(R.id.time)).getText().toString());
        assertEquals("\u0987\u09df\u09cb\u0997\u09be", ((TextView) card.itemView.findViewById(R.id.tagName)).getText().toString());
        // The card for 102 shows the audio icon and hides the video icon.
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.imageAudio).getVisibility());
        assertEquals(View.GONE, card.itemView.findViewById(R.id.imageVideo).getVisibility());

        // Clicking the card opens the detail screen with the local id of 102, not its web id.
        card.itemView.performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(SpeechDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(idOf("102"), detail.getIntExtra(SpeechDetailActivity.KEY_SPEECH_ID, 0));
    }

    @Test
    @Config(qualifiers = "w200dp")
    public void screenNarrowerThanAnItemStillGetsOneColumn() {
        // A 200dp wide screen is narrower than one card, yet the grid still gets one column rather
        // than zero.
        assertEquals(1, ((StaggeredGridLayoutManager) grid(home).getLayoutManager()).getSpanCount());
    }

    @Test
    public void menuOpensTagFavoritesAndStartsFullSync() {
        // Finds the tag's menu item by its title, since tag items are added at run time.
        MenuItem yoga = null;
        for (int i = 0; i < menu.size(); i++)
            if ("\u0987\u09df\u09cb\u0997\u09be".contentEquals(menu.getItem(i).getTitle()))
                yoga = menu.getItem(i);
        Intent tag = select(yoga);
        assertEquals(SubListActivity.class.getName(), tag.getComponent().getClassName());
        // The tag item opens the sublist with the local ids of the speeches under that tag, 102
        // then 105 in this order.
        assertArrayEquals(new int[]{idOf("102"), idOf("105")}, tag.getIntArrayExtra(SubListActivity.KEY_IDS));

        assertEquals(FavoritesActivity.class.getName(), select(menu.findItem(R.id.action_favorites)).getComponent().getClassName());

        // Refresh starts SyncService and not an activity, asking it to sync everything.
        home.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        Intent sync = shadowOf(home).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals(SyncService.ACTION_SYNC_EVERYTHING, sync.getAction());
    }

    @Test
    public void finishedSyncShowsNewlyCachedSpeech() {
        // Adds speech "900" to the cache with the current date, so it is the newest. The grid only
        // shows it once the finished-sync event makes the home screen reload.
        SpeechCache.getInstance().insert(new QuantumSpeech(0, new WebId("900"),
                new WebContent("Fresh Words", "<p>new</p>", new Date(), 0),
                new WebMedia(null, null, null), new Categorization("speech", null)));
        EventBus.getDefault().post(new SyncFinishedEvent());
        List<String> titles = titles(grid(home));
        // Eight cached speeches plus the new one give nine, with the new one first because it is
        // the newest.
        assertEquals(9, titles.size());
        assertEquals("Fresh Words", titles.get(0));
    }

    @Test
    public void searchListsMatchesAndSetsTitle() {
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Submitting the query makes the home screen start a search intent, which is then used to
        // build the SearchActivity.
        searchView.setQuery("meditation", true);
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());

        SearchActivity found = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        // Only two speeches match "meditation", and the screen title is set to the query.
        assertEquals(Arrays.asList("The Quiet Mind", "Sitting in Silence"), titles(grid(found)));
        assertEquals("meditation", found.getTitle().toString());

        // The same intent with a query that matches nothing gives an empty list.
        search.putExtra(SearchManager.QUERY, "zebra");
        assertEquals(0, grid(Robolectric.buildActivity(SearchActivity.class, search).setup().get()).getAdapter().getItemCount());
    }

    @Test
    public void subListShowsJustItsIds() {
        Intent intent = new Intent(home, SubListActivity.class)
                .putExtra(SubListActivity.KEY_IDS, new int[]{idOf("104"), idOf("101")});
        SubListActivity list = Robolectric.buildActivity(SubListActivity.class, intent).setup().get();
        assertEquals(Arrays.asList("Letters to Students", "Keeping Peace at Home"), titles(grid(list)));
    }
}
