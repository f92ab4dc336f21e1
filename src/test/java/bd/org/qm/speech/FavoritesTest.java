/*
 * Robolectric tests for the favorites feature and the user collection and note stores beneath it.
 * The round-trip test toggles the favorite icon on a speech's detail screen and checks that the
 * favorites screen and the favorite collection's turtles agree after each toggle. The other tests
 * drive UserCollections and UserNotes directly: lookups by local id, web id and content uid, soft
 * removal, and reading a version 1 collections database. Each test starts from the empty stores
 * that SpeechTestBase leaves after clearing its singletons.
 */
package bd.org.qm.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import bd.org.qm.qmud_client.MudApi;
import bd.org.qm.qmud_client.management.CollectionDefaults;
import bd.org.qm.qmud_client.management.UserCollections;
import bd.org.qm.qmud_client.management.UserNotes;
import bd.org.qm.qmud_client.models.BoolCollection;
import bd.org.qm.qmud_client.models.BoolCollectionHeader;
import bd.org.qm.qmud_client.models.MudNote;
import bd.org.qm.qmud_client.models.NoteHeader;
import bd.org.qm.qmud_client.models.Turtle;
import bd.org.qm.speech.ui.activity.FavoritesActivity;
import bd.org.qm.speech.ui.activity.SpeechDetailActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FavoritesTest extends SpeechTestBase {

    /**
     * Opens a new FavoritesActivity and waits for its progress bar to be gone, which marks the end
     * of its background load, before it reads the list's titles.
     */
    private static List<String> favoriteTitles() throws Exception {
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        waitFor(() -> favorites.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return titles((RecyclerView) favorites.findViewById(R.id.recyclerView));
    }

    /**
     * Selects the favorite menu item the way a tap would, then returns the drawable resource the
     * item's icon was built from, so a caller can tell the filled icon from the border one.
     */
    private static int toggleFavorite(SpeechDetailActivity detail, MenuBuilder menu) {
        MenuItem item = menu.findItem(R.id.action_favorite);
        detail.onOptionsItemSelected(item);
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void favoriteRoundTripThroughTheScreens() throws Exception {
        // Caches every page, so speech "103" has a local id and a title to show on the favorites
        // screen.
        cachePagesFrom(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpeechDetailActivity.class)
                .putExtra(SpeechDetailActivity.KEY_SPEECH_ID, idOf("103"));
        SpeechDetailActivity detail = Robolectric.buildActivity(SpeechDetailActivity.class, intent).setup().get();
        // A MenuBuilder is passed to onCreateOptionsMenu so that the test holds the favorite item
        // and can select it directly.
        MenuBuilder menu = new MenuBuilder(detail);
        detail.onCreateOptionsMenu(menu);
        // The border icon shows that the speech does not start out as a favorite.
        assertEquals(R.drawable.ic_favorite_border_white_24dp, shadowOf(menu.findItem(R.id.action_favorite).getIcon()).getCreatedFromResId());

        assertEquals(R.drawable.ic_favorite_white_24dp, toggleFavorite(detail, menu));
        assertEquals(List.of("The Quiet Mind"), favoriteTitles());

        // Unfavoriting keeps the turtle but marks it inactive, and the favorites screen then lists
        // nothing.
        assertEquals(R.drawable.ic_favorite_border_white_24dp, toggleFavorite(detail, menu));
        long favorite = CollectionDefaults.getFavorite().getLocalId();
        List<Turtle> turtles = UserCollections.getInstance().getTurtlesByCollectionLocalId(favorite);
        assertFalse(turtles.get(0).getProperties().isActive());
        assertEquals(List.of(), favoriteTitles());

        // Favoriting again reactivates that same turtle: the collection still holds one turtle,
        // not a second one.
        assertEquals(R.drawable.ic_favorite_white_24dp, toggleFavorite(detail, menu));
        turtles = UserCollections.getInstance().getTurtlesByCollectionLocalId(favorite);
        assertEquals(1, turtles.size());
        assertTrue(turtles.get(0).getProperties().isActive());
    }

    @Test
    public void collectionsKeepFavoriteAndTurtles() {
        UserCollections store = UserCollections.getInstance();
        long favorite = CollectionDefaults.getFavorite().getLocalId();
        // After the cached favorite is dropped, getFavorite returns the stored collection with the
        // same local id and adds no second one.
        CollectionDefaults.clearFavoriteSingleton();
        assertEquals(favorite, CollectionDefaults.getFavorite().getLocalId());
        assertEquals(1, store.getCollections().size());

        // Turtle "a" is added by content uid alone, while "b" is built with web id 77 and added as
        // a pair, so both ways of adding are checked in one collection.
        store.addTurtleToCollection(favorite, "a");
        Turtle fromWeb = MudApi.constructTurtle(77, "b");
        fromWeb.setCollectionLocalId(favorite);
        store.addTurtlePair(fromWeb);
        assertEquals(List.of("a", "b"), store.getContentUids(favorite));
        assertEquals("b", store.getTurtleByWebId(favorite, 77).contentUid);
        long localA = store.getTurtleId(favorite, "a");
        assertEquals("a", store.getTurtleByLocalId(favorite, localA).contentUid);
        // Lookup by local id is scoped to the collection: the same turtle id under another
        // collection id gives null.
        assertNull(store.getTurtleByLocalId(favorite + 1, localA));

        store.removeTurtleFromCollection(favorite, "a");
        assertEquals(List.of("b"), store.getContentUids(favorite));

        BoolCollection collection = store.getFirstCollectionByName(CollectionDefaults.COLLECTION_NAME_FAVORITE);
        // The props value is changed on the fetched object and only counts once updateCollection
        // writes it. The favorite is then found again by web id 0.
        collection.header.setProps(4);
        store.updateCollection(collection);
        assertEquals(4, store.getCollectionByWebId(0).header.getProps());

        // The first header argument is the web id, since getCollectionByWebId(42) finds this
        // collection. addCollection returns the new local id, which the object does not hold until
        // it is set here.
        BoolCollection reading = new BoolCollection(new BoolCollectionHeader(42, 1), "reading", "To hear later");
        reading.setLocalId(store.addCollection(reading));
        assertNotEquals(favorite, reading.getLocalId());
        assertEquals(reading.getLocalId(), store.getFirstCollectionByName("reading").getLocalId());
        assertEquals(reading.getLocalId(), store.getCollectionByWebId(42).getLocalId());
        store.addTurtleToCollection(reading.getLocalId(), "c");
        // The turtle added to "reading" does not appear among the favorite's content uids.
        assertEquals(List.of("b"), store.getContentUids(favorite));
        store.updateCollection(reading);
        // Updating "reading" leaves the favorite's name as it was, so an update changes only the
        // collection it is given.
        assertEquals(CollectionDefaults.COLLECTION_NAME_FAVORITE, store.getCollectionByWebId(0).getName());
    }

    @Test
    public void versionOneCollectionsCarryStatusAsPropsAndKeepTurtleLinks() {
        // Writes a version 1 database file by hand, with a status column in place of props, before
        // any store opens it. The stores then have to open this file and read its rows in the
        // current form.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("user-collections.db"), null);
        db.execSQL("create table collections(id integer not null primary key autoincrement, webId integer, name text,"
                + " description text, created integer, modified integer, status integer)");
        db.execSQL("create table turtles(id integer not null primary key autoincrement, collectionId integer,"
                + " collectionLocalId integer, webId integer, contentUid text, created integer, modified integer)");
        // Fixed ids (collection 5, turtle 3, status 1) let the assertions below look the rows up
        // once the file has been opened in the current form.
        db.execSQL("insert into collections values(5, 9, 'favorite', 'Favorites', 1, 2, 1)");
        db.execSQL("insert into turtles values(3, 9, 5, 0, '101', 1, 2)");
        db.setVersion(1);
        db.close();

        // getFavorite returns the existing row with local id 5 rather than creating a new one, and
        // the old status value 1 comes back as props.
        BoolCollection collection = CollectionDefaults.getFavorite();
        assertEquals(5, collection.getLocalId());
        assertEquals(1, collection.header.getProps());
        Turtle turtle = UserCollections.getInstance().getTurtleByLocalId(5, 3);
        assertEquals("101", turtle.contentUid);
        assertTrue(turtle.getProperties().isActive());
    }

    @Test
    public void notesAreFoundUpdatedAndSoftRemoved() {
        // UserNotes must be initialised with a context before getInstance is called.
        UserNotes.initInstance(RuntimeEnvironment.getApplication());
        UserNotes notes = UserNotes.getInstance();
        // The NoteHeader's first argument is the web id that getByWebId(11) finds. "u1" is the
        // content uid that getBy looks up.
        MudNote first = new MudNote(new NoteHeader(11, 1), "u1", (short) 1);
        first.setContent("first");
        notes.addNote(first);
        notes.addNote(new MudNote(new NoteHeader(12, 1), "u2", (short) 1));

        assertEquals("first", notes.getBy("u1").getContent());
        assertEquals("u2", notes.getByWebId(12).contentUid);

        // Removal is soft: the note drops out of the active list but isNoteExists still reports
        // it.
        notes.removeNote(notes.getBy("u2"));
        assertEquals(1, notes.getActiveNotes().size());
        assertTrue(notes.isNoteExists("u2"));

        // The fetched note is changed and then written back with updateNote, and the change is
        // read back through the web id lookup.
        MudNote stored = notes.getBy("u1");
        stored.setContent("changed");
        notes.updateNote(stored);
        assertEquals("changed", notes.getByWebId(11).getContent());
    }
}
