package bd.org.qm.speech;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import bd.org.qm.qmud_client.management.CollectionDefaults;
import bd.org.qm.qmud_client.management.UserCollections;
import bd.org.qm.qmud_client.management.UserNotes;
import bd.org.qm.speech.cache.Pref;
import bd.org.qm.speech.cache.SpeechCache;
import bd.org.qm.speech.models.QuantumSpeech;
import bd.org.qm.speech.web.WebApi;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.galrerio.commons.PrefBus;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SpeechApiStub;

/**
 * Starts the API stand-in once per JVM, before WebApi reads its setting, and clears the app's
 * singletons after each test, since Robolectric gives every test a new application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SpeechTestBase {

    static {
        // A system property outlives each Robolectric application, so the server is started only
        // by the first class to load in a JVM and later ones reuse its URLs.
        if (System.getProperty("speech.api.url") == null) {
            try {
                // The server is handed a temporary copy of the JSONL data, never the checked-in
                // file.
                Path data = Files.createTempFile("speeches", ".jsonl");
                Files.copy(new File("stubs/speeches.jsonl").toPath(), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                // Port 0 lets the system pick a free port, which is read back from the server's
                // address.
                int port = SpeechApiStub.start(0, data.toString(), Map.of("alice", "secret")).getAddress().getPort();
                System.setProperty("stub.data", data.toString());
                // Both APIs point at the same local server, under different paths.
                System.setProperty("speech.api.url", "http://127.0.0.1:" + port + "/api/v1");
                System.setProperty("qmud.api.url", "http://127.0.0.1:" + port + "/");
            } catch (Exception e) {
                // A startup failure is rethrown unchecked, as a static initialiser cannot throw
                // checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    @After
    public void clearSingletons() throws Exception {
        // Nulls each static "instance" field so that the next test's getInstance builds a new
        // object on the new application rather than reusing one tied to the previous application.
        for (Class<?> type : new Class<?>[]{SpeechCache.class, UserCollections.class, UserNotes.class, Pref.class, PrefBus.class})
            set(type, "instance", null);
        set(EventBus.class, "defaultInstance", null);
        WebApi.dropInstance();
        CollectionDefaults.clearFavoriteSingleton();
    }

    /**
     * Sets a static field by reflection, even a private one. It throws NoSuchFieldException when
     * the class has no field with that name.
     */
    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, for work on background threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, about ten seconds in all, idling the main looper
        // each round so results that background work posts to it get delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle and an assert make a timeout fail the test rather than letting it go on with
        // unfinished work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Caches the API's pages from the given one on (1 is the first), through WebApi. */
    public static void cachePagesFrom(int firstPage) {
        // getNext returns the following page on each call and null after the last one.
        WebApi api = WebApi.getInstance();
        List<QuantumSpeech> page;
        // Pages before firstPage are still fetched, so the pager moves past them, but only later
        // ones go into the cache. With firstPage 1, every page is cached.
        for (int i = 1; (page = api.getNext()) != null; i++)
            if (i >= firstPage)
                SpeechCache.getInstance().sync(page);
    }

    /**
     * Maps a web id to its local cache id. The speech must have been cached first.
     */
    public static int idOf(String webId) {
        return SpeechCache.getInstance().getId(webId);
    }

    /** The titles that a RecyclerView's adapter binds, in order. */
    public static List<String> titles(RecyclerView recyclerView) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        List<String> titles = new ArrayList<>();
        // Each position is bound into a new holder of view type 0. This only works for adapters
        // whose items all have an R.id.title TextView.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, 0);
            adapter.bindViewHolder(holder, i);
            titles.add(((android.widget.TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
