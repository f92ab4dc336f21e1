/*
 * Stores speeches in one SQLite table, with content, media and categorization saved as JSON text
 * and the publish time copied into its own column for sorting. Reads by id go through an LRU
 * cache. The id queries return row ids for listing, tag search and text search. sync inserts only
 * speeches whose webId is not yet stored. Most public methods are synchronized on the single
 * instance, and initInstance must be called first.
 */
package bd.org.qm.speech.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.LruCache;

import bd.org.qm.speech.models.Categorization;
import bd.org.qm.speech.models.QuantumSpeech;
import bd.org.qm.speech.models.WebContent;
import bd.org.qm.speech.models.WebId;
import bd.org.qm.speech.models.WebMedia;

import java.util.List;

public class SpeechCache extends SQLiteOpenHelper {

    private static final String DB_NAME = "speech.sqlite";
    private static final int DB_VERSION = 2;
    private static final String TAG = SpeechCache.class.getSimpleName();

    private static SpeechCache instance;
    private Cache cache;

    public static SpeechCache getInstance() {
        return instance;
    }

    public static void initInstance(Context context) {
        if (instance == null) {
            instance = new SpeechCache(context);
        }
    }

    private SpeechCache(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        // Heap size in KiB divided by 8: a 256 MiB heap gives 262144 and a limit of 32768. Cache
        // does not override sizeOf, so each entry counts as 1 and the limit is a number of
        // speeches.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        cache = new Cache(cacheSize);
    }

    synchronized public QuantumSpeech getSpeech(int id) {
        // A hit skips the database. A missing row is not cached, so every request for an unknown
        // id queries again.
        QuantumSpeech speech = cache.get(id);
        if (speech == null) {
            speech = getFromDb(id);
            if (speech != null)
                cache.put(id, speech);
        }

        return speech;
    }

    synchronized public int getId(String webId) {
        // With no match, getColumnValue returns an empty string, parseInt throws and 0 is
        // returned; autoincrement ids start at 1.
        int id = 0;
        final String row = getColumnValue("select id from speech where webId = ?", new String[]{webId}, "id");
        try {
            id = Integer.parseInt(row);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    synchronized private boolean isSpeechExists(SQLiteDatabase db, String webId) {
        final Cursor cursor = db.rawQuery("select id from speech where webId = ?", new String[]{webId});
        boolean isExists = cursor.getCount() != 0;
        cursor.close();
        return isExists;
    }

    synchronized public void sync(List<QuantumSpeech> speeches) {
        SQLiteDatabase db = getWritableDatabase();
        // One handle serves the whole loop. Each insert is visible to the next existence check, so
        // a webId repeated in the list is stored only once.
        for (QuantumSpeech speech : speeches)
            if (!isSpeechExists(db, speech.webId.toString()))
                insert(db, speech);

        db.close();
    }


    synchronized public void insert(SQLiteDatabase db, QuantumSpeech speech) {
        ContentValues values = getValues(speech);
        // SQLite assigns the id. The speech object keeps its old id, so getId is how a caller
        // learns the stored one.
        values.remove("id");
        Log.e(TAG, "Insert : "+speech.webId.toString());
        db.insert("speech", null, values);
    }

    synchronized public void insert(QuantumSpeech speech) {
        SQLiteDatabase db = getWritableDatabase();
        insert(db, speech);
        db.close();
    }

    synchronized public QuantumSpeech getFromDb(int id) {
        return getBy("select * from speech where id = ?", new String[]{String.valueOf(id)});
    }

    synchronized public void update(QuantumSpeech speech) {
        ContentValues values = getValues(speech);
        // id is not rewritten; the row is chosen by speech.id. The LRU entry for this id is dropped,
        // so the next read loads the updated row.
        values.remove("id");
        cache.remove(speech.id);
        SQLiteDatabase db = getWritableDatabase();
        db.update("speech", values, "id = ?", new String[]{String.valueOf(speech.id)});
        db.close();
    }

    synchronized public int[] getAllIds() {
        return getIdsBy("select id from speech", null);
    }

    synchronized public int[] getIdsSortedByTime() {
        return getIdsBy("select id from speech order by publishedTime desc", null);
    }

    synchronized public int[] getIdsForTag(String tag) {
        // The tag is matched anywhere in the categorization JSON text, so it also matches longer
        // tags that contain it, and % or _ in it act as wildcards.
        return getIdsBy("select id from speech where categorization like ?", new String[]{"%" + tag + "%"});
    }

    synchronized public int[] getIdsForQuery(String query) {
        return getIdsBy("select id from speech where webContent like ?", new String[]{"%" + query + "%"});
    }

    synchronized public long getLatestPostTime() {
        // Parses every row's JSON instead of reading publishedTime. Rows whose WebContent.fromJSON
        // gives null are skipped, and an empty table gives 0.
        long publishedDate = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select webContent from speech", null);

        if (cursor.moveToFirst()) {
            final int column = cursor.getColumnIndex("webContent");
            do {
                WebContent webContent = WebContent.fromJSON(cursor.getString(column));
                if (webContent != null && webContent.publishedDate.getTime() > publishedDate)
                    publishedDate = webContent.publishedDate.getTime();

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return publishedDate;
    }

    synchronized private QuantumSpeech getBy(String query, String[] args) {
        QuantumSpeech speech = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            speech = getFrom(cursor);
        }

        cursor.close();
        db.close();

        return speech;
    }

    synchronized private String getColumnValue(String query, String[] args, String column) {
        String row = "";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            row = cursor.getString(cursor.getColumnIndex(column));
        }

        cursor.close();
        db.close();

        return row;
    }

    synchronized private int[] getIdsBy(String query, String[] args) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args);
        // The array is sized from the row count first, so the loop fills it exactly; no rows gives
        // an empty array.
        int[] result = new int[cursor.getCount()];
        int count = 0;
        if (cursor.moveToFirst()) {
            final int column = cursor.getColumnIndex("id");
            do {
                result[count] = cursor.getInt(column);
                count++;
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return result;
    }

    synchronized private QuantumSpeech getFrom(Cursor cursor) {
        // The cursor must carry id, webId, webContent, webMedia and categorization, as select *
        // does.
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        WebId webId = new WebId(cursor.getString(cursor.getColumnIndex("webId")));
        WebContent content = WebContent.fromJSON(cursor.getString(cursor.getColumnIndex("webContent")));
        WebMedia media = WebMedia.fromJSON(cursor.getString(cursor.getColumnIndex("webMedia")));
        Categorization categorization = Categorization.fromJSON(cursor.getString(cursor.getColumnIndex("categorization")));

        return new QuantumSpeech(id, webId, content, media, categorization);
    }

    synchronized private ContentValues getValues(QuantumSpeech speech) {
        ContentValues values = new ContentValues();
        // Both insert and update remove id. publishedTime copies the content date so rows can be
        // ordered without parsing JSON.
        values.put("id", speech.id);
        values.put("webId", speech.webId.toString());
        values.put("webContent", speech.content.toJSON().toString());
        values.put("webMedia", speech.media.toJSON().toString());
        values.put("categorization", speech.categorization.toJSON().toString());
        values.put("publishedTime", speech.content.publishedDate.getTime());

        return values;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("create table speech(id integer not null primary key autoincrement,webId text,webContent text,webMedia text,categorization text,publishedTime integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only a version-1 database is migrated: the new publishedTime column is filled for each
        // row from its webContent JSON and matched by webId. The database passed in is used, not
        // getWritableDatabase.
        if (oldVersion == 1) {
            sqLiteDatabase.execSQL("alter table speech add column publishedTime integer");

            Cursor cursor = sqLiteDatabase.rawQuery("select * from speech", null);
            if (cursor.moveToFirst()) {
                do {
                    QuantumSpeech speech = getFrom(cursor);
                    ContentValues values = new ContentValues();
                    values.put("publishedTime", speech.content.publishedDate.getTime());
                    sqLiteDatabase.update("speech", values, "webId = ?", new String[]{speech.webId.toString()});
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    public int getId(WebId webId) {
        return getId(webId.toString());
    }

    private class Cache extends LruCache<Integer, QuantumSpeech> {
        private Cache(int maxSize) {
            super(maxSize);
        }
    }
}
