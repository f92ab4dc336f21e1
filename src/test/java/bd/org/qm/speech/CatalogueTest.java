/*
 * Checks the speech catalogue: a first start caching every page and then opening the home screen,
 * a broken page, new-only and full syncs, the cache's lookups, the version-1 database upgrade, and
 * the models' JSON and summary rules. The counts assume the served data holds eight speeches with
 * web ids 101 to 108, newest first.
 */
package bd.org.qm.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import bd.org.qm.speech.cache.SpeechCache;
import bd.org.qm.speech.components.SyncService;
import bd.org.qm.speech.events.SyncFinishedEvent;
import bd.org.qm.speech.models.Categorization;
import bd.org.qm.speech.models.QuantumSpeech;
import bd.org.qm.speech.models.WebContent;
import bd.org.qm.speech.models.WebId;
import bd.org.qm.speech.ui.activity.LauncherActivity;
import bd.org.qm.speech.ui.activity.SpeechHomeActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

public class CatalogueTest extends SpeechTestBase {

    /**
     * Counts SyncFinishedEvent posts once a test registers this object; atomic because the event
     * may be posted from another thread.
     */
    private final AtomicInteger syncsFinished = new AtomicInteger();

    @Subscribe
    public void onSyncFinished(SyncFinishedEvent event) {
        syncsFinished.incrementAndGet();
    }

    private Intent launch() throws Exception {
        // setup runs the launcher through resume; once it finishes, the intent it started is
        // returned for checks.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        waitFor(() -> controller.get().isFinishing());
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private void runSync(String action) throws Exception {
        // The count is read before starting, so the wait ends only on this sync's event, not an
        // earlier one.
        int before = syncsFinished.get();
        // startCommand with start id 1 hands the action to the service as a real start would.
        Robolectric.buildService(SyncService.class, new Intent().setAction(action)).create().startCommand(0, 1);
        waitFor(() -> syncsFinished.get() > before);
    }

    @Test
    public void firstStartCachesEveryPageThenOpensHome() throws Exception {
        Intent next = launch();
        // Eight cached ids means every page was fetched.
        assertEquals(8, SpeechCache.getInstance().getAllIds().length);
        assertEquals("Light in Dark Times", SpeechCache.getInstance().getSpeech(idOf("108")).content.title);
        assertEquals(SpeechHomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstStartTellsWhenAPageFails() throws Exception {
        Path data = Path.of(System.getProperty("stub.data"));
        byte[] kept = Files.readAllBytes(data);
        // Appending a broken line spoils part of the served data; the file is restored in finally
        // so later tests read it whole.
        Files.write(data, "{broken\n".getBytes(), StandardOpenOption.APPEND);
        try {
            launch();
        } finally {
            Files.write(data, kept);
        }
        // Six of eight means the speeches of the failed page are missing while the rest were kept,
        // and the user is told by a toast.
        assertEquals(6, SpeechCache.getInstance().getAllIds().length);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.speeches_not_loaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterStartSyncsNewSpeechesAndFullSyncAddsTheRest() throws Exception {
        // Caches from page 2 on, then drops 107 and 108 too, leaving 3 speeches, so the start
        // below is not a first start.
        cachePagesFrom(2);
        SpeechCache.getInstance().getWritableDatabase().delete("speech", "webId in ('107', '108')", null);
        assertEquals(3, SpeechCache.getInstance().getAllIds().length);

        launch();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // A non-empty cache makes the launcher start SyncService for new speeches instead of
        // fetching every page.
        assertEquals(SyncService.ACTION_SYNC_FOR_NEW, service.getAction());

        // Registered only now, so the counter sees just the two syncs run below.
        EventBus.getDefault().register(this);
        runSync(SyncService.ACTION_SYNC_FOR_NEW);
        assertEquals(6, SpeechCache.getInstance().getAllIds().length);
        // The new-only sync brings the count to 6 but leaves 107 uncached, where idOf gives 0;
        // only the full sync below restores it.
        assertEquals(0, idOf("107"));

        runSync(SyncService.ACTION_SYNC_EVERYTHING);
        assertEquals(8, SpeechCache.getInstance().getAllIds().length);
        assertTrue(idOf("107") > 0);
    }

    @Test
    public void cacheAnswersByWebIdTimeTagAndQuery() throws Exception {
        cachePagesFrom(1);
        SpeechCache cache = SpeechCache.getInstance();
        // Lookups by string and by WebId agree, and an unknown web id gives 0.
        assertEquals(cache.getId("103"), cache.getId(new WebId("103")));
        assertTrue(cache.getId("103") > 0);
        assertEquals(0, cache.getId("999"));

        // Web ids 101 to 108 are in newest-first order in the served data.
        String[] newestFirst = {"101", "102", "103", "104", "105", "106", "107", "108"};
        assertArrayEquals(Arrays.stream(newestFirst).mapToInt(SpeechTestBase::idOf).toArray(), cache.getIdsSortedByTime());
        assertArrayEquals(new int[]{idOf("102"), idOf("105")}, cache.getIdsForTag("yoga"));
        assertArrayEquals(new int[]{idOf("103"), idOf("106")}, cache.getIdsForQuery("meditation"));
        assertEquals(0, cache.getIdsForQuery("zebra").length);
        // SimpleDateFormat parses in the default time zone, matching the newest speech's stored
        // time.
        long newest = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2021-09-14 18:30:00").getTime();
        assertEquals(newest, cache.getLatestPostTime());
    }

    @Test
    public void versionOneDatabaseGetsPublishedTimeFromItsJson() throws Exception {
        // The version-1 table has no publishedTime column; the upgrade must fill it from the time
        // inside webContent's JSON, here 1500000000000.
        WebContent content = new WebContent("Old", "<p>old</p>", new Date(1500000000000L), 3);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("speech.sqlite"), null);
        // The table is built by hand with the version-1 columns, and setVersion(1) makes
        // SpeechCache's helper upgrade it on first open.
        db.execSQL("create table speech(id integer not null primary key autoincrement,webId text,webContent text,webMedia text,categorization text)");
        ContentValues values = new ContentValues();
        values.put("webId", "7");
        values.put("webContent", content.toString());
        values.put("webMedia", "{\"images\":[],\"audios\":[],\"vidoes\":[]}");
        values.put("categorization", new Categorization("speech", null).toJSON().toString());
        db.insert("speech", null, values);
        db.setVersion(1);
        db.close();

        // Opening through SpeechCache runs the upgrade before this query.
        Cursor cursor = SpeechCache.getInstance().getReadableDatabase().rawQuery("select publishedTime from speech", null);
        cursor.moveToFirst();
        assertEquals(1500000000000L, cursor.getLong(0));
        cursor.close();
        QuantumSpeech speech = SpeechCache.getInstance().getSpeech(idOf("7"));
        assertEquals("Old", speech.content.title);
        assertEquals(0, speech.categorization.tags.length);
    }

    @Test
    public void modelsSummariseAndRejectIncompleteJson() {
        StringBuilder sixty = new StringBuilder("<p>");
        // Sixty words w1 to w60; the summary keeps the first 50 and ends with an ellipsis.
        for (int i = 1; i <= 60; i++) sixty.append("w").append(i).append(' ');
        String summary = new WebContent("t", sixty + "</p>", new Date(), 0).getDescriptionSummary();
        assertTrue(summary.startsWith("w1 w2 ") && summary.endsWith("w50 ..."));
        // Tags are stripped and runs of spaces and newlines collapse to one space, and the
        // ellipsis is added even under 50 words.
        assertEquals("a b c ...", new WebContent("t", "<b>a</b>  b\nc", new Date(), 0).getDescriptionSummary());

        // Each JSON lacks a field the model needs, so fromJSON gives null rather than a partial
        // object.
        assertNull(WebContent.fromJSON("{\"title\":\"t\",\"des\":\"d\",\"time\":1}"));
        assertNull(Categorization.fromJSON("{\"category\":\"speech\"}"));

        // The first tag with a known name gives the result; unknown tags or none give null.
        assertEquals("\u0987\u09df\u09cb\u0997\u09be", new Categorization("c", new String[]{"yoga", "family"}).getFirstBanglaTagName());
        assertNull(new Categorization("c", new String[]{"unknown"}).getFirstBanglaTagName());
        assertNull(new Categorization("c", new String[0]).getFirstBanglaTagName());
    }
}
