/*
 * Keeps string preferences by key in a Room database, with an in-memory map in front of it.
 * getPref looks in the map, then the table, and on a miss inserts the given default and keeps the
 * row read back. updatePref goes through getPref, so the row exists before it is updated by id.
 * initInstance must run before getInstance or getValue, which otherwise fail on a null instance.
 */
package bd.org.qm.speech.cache;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.HashMap;

public class Pref {

    public static final String DEFAULT_LAST_SELECTED_SURAH = "0";
    public static final String DEFAULT_FONT_SIZE = "14";
    public static final String DEFAULT_FONT_RATIO = "7";

    private static final float minFontSize = 9, maxFontSize = 30, fontSizeInterval = 1f;

    private static final String DB_NAME = "prefs.sqlite";
    private static Pref instance;

    private Db db;

    private HashMap<String, PrefValue> hashMap;

    public static void initInstance(Context context) {
        if (instance == null)
            instance = new Pref(context);
    }

    public static Pref getInstance() {
        return instance;
    }

    public static String getValue(String key, String defaultValue) {
        return getInstance().getPref(key, defaultValue).value;
    }

     /**
      * allowMainThreadQueries lets the blocking DAO calls below run on the UI thread; without it
      * Room throws on main-thread access.
      */
     private Pref(Context context) {
        db = Room.databaseBuilder(context, Db.class, DB_NAME)
                .allowMainThreadQueries()
                .build();
        hashMap = new HashMap<>();
    }

    /**
     * Passing value as the default means a missing key is first inserted with the new value, then
     * updated to the same value. The cached object is changed in place, so the map and the table
     * stay in step.
     */
    public void updatePref(String key, String value) {
         PrefValue pref = getPref(key, value);
         pref.value = value;
         db.getPrefDao().update(pref);
    }

    public PrefValue getPref(String key_name, String defaultValue) {
        PrefValue pref;
        pref = hashMap.get(key_name);
        if(pref == null) {
            pref = db.getPrefDao().getPref(key_name);
            if(pref == null) {
                pref = new PrefValue();
                pref.key_name = key_name;
                pref.value = defaultValue;
                db.getPrefDao().insert(pref);
                // Read back so the kept object has the id that SQLite assigned, which update matches.
                pref = db.getPrefDao().getPref(key_name);
            }
            hashMap.put(key_name, pref);
        }
        return pref;
    }

    public interface PrefDao {
        void insert(PrefValue... prefValues);

        public void update(PrefValue prefValue);

        /**
         * Matches rows by key_name rather than id and leaves the in-memory map unchanged.
         */
        public void update(String key, String value);

        public PrefValue getPref(String key_name);

    }

    public static abstract class Db extends RoomDatabase {
        abstract public PrefDao getPrefDao();
    }

    //Base table
    public static class PrefValue {

        public int id;

        public String key_name;

        public String value;
    }
}
