/*
 * Stores user collections, and the turtles that belong to them, in a local SQLite database reached
 * through one lazily created instance. Callers run initInstance once and then use getInstance.
 * Each data method is synchronized on that instance and opens its own database handle. Rows are
 * mapped to and from BoolCollection and Turtle objects by the static getCollectionValues,
 * getTurtleValues, getCollectionFrom and getTurtleFrom helpers, which all use the column-name
 * constants below. Moving from schema version 1 to 2 rebuilds collections so props takes the old
 * status values, and adds a props column to turtles.
 */
package bd.org.qm.qmud_client.management;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import bd.org.qm.qmud_client.MudApi;
import bd.org.qm.qmud_client.models.BoolCollection;
import bd.org.qm.qmud_client.models.BoolCollectionHeader;
import bd.org.qm.qmud_client.models.Turtle;

import java.util.ArrayList;
import java.util.List;

public class UserCollections extends SQLiteOpenHelper {

    private static final String TAG = UserCollections.class.getSimpleName();
    private static UserCollections instance;

    /**
     * Read only by getTurtleFrom, which logs column indexes and ids while it is set; enableLog
     * turns it on and nothing in this class turns it off.
     */
    private boolean logEnabled = false;

    /**
     * The table names also appear literally inside the SQL strings below, so changing a constant
     * alone does not rename the table those queries use.
     */
    public static final String TABLE_COLLECTIONS = "collections";
    public static final String TABLE_TURTLES = "turtles";

    /**
     * id is the local autoincrement key, while webId holds the id carried by the model (the
     * collection header's collectionId or the turtle's id field), kept separate from the local
     * key.
     */
    public static final String COL_ID = "id";
    public static final String COL_WEB_ID = "webId";
    /**
     * Turtles point to their collection twice: by the collection's webId in collectionId and by
     * its local id in collectionLocalId. All turtle lookups here except getTurtlesByCollectionId
     * filter on the local id.
     */
    public static final String COL_COLLECTION_ID = "collectionId";
    public static final String COL_COLLECTION_LOCAL_ID = "collectionLocalId";
    public static final String COL_NAME = "name";
    public static final String COL_DESCRIPTION = "description";

    public static final String COL_CONTENT_UID = "contentUid";
    public static final String COL_CREATED = "created";
    public static final String COL_MODIFIED = "modified";
    public static final String COL_PROPS = "props";

    private static final String DB_NAME = "user-collections.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, and
     * onUpgrade handles only the 1 to 2 step.
     */
    private static final int DB_VERSION = 2;

    /**
     * Creates the helper only on the first call; later calls, and any context they pass, are
     * ignored.
     */
    public static void initInstance(Context context) {

        if (instance == null)
            instance = new UserCollections(context);

    }

    /**
     * Get UserCollections instance
     * @return UserCollections instance
     */
    public static UserCollections getInstance() {

        if (instance == null)
            throw new RuntimeException("UserCollections not initialized, initialize it Application onCreate() method");

        return instance;
    }

    /**
     * Constructing the helper does not open the file; it is created or upgraded on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public UserCollections(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Enable log for database operation,
     * Can be used for debugging
     */
    public void enableLog() {
        logEnabled = true;
    }

    /**
     * Inserts a new collection row and returns its local id; CollectionDefaults stores that
     * returned value into the collection with setLocalId.
     */
    public synchronized long addCollection(BoolCollection collection) {
        SQLiteDatabase db = this.getWritableDatabase();

        Log.d(TAG, "Inserting Collection : " + collection.getName());

        ContentValues values = getCollectionValues(collection);
        // Removing id lets autoincrement assign the key, as for turtles.
        values.remove(COL_ID);

        db.insert(TABLE_COLLECTIONS, null, values);

        // Read before db.close, because last_insert_rowid reports the last insert made on this
        // same connection.
        long id = getLastInsertedId(db);

        db.close();

        return id;
    }

    /**
     * Rewrites every column of the row whose id equals the collection's local id, writing the id
     * back with the same value. A collection with local id 0 matches no autoincrement row, so
     * nothing changes.
     */
    public synchronized void updateCollection(BoolCollection collection) {
        SQLiteDatabase db = this.getWritableDatabase();

        Log.d(TAG, "Updating Collection : " + collection.getName());

        db.update(TABLE_COLLECTIONS, getCollectionValues(collection), "id = ?",
                new String[] { String.valueOf(collection.getLocalId()) });

        db.close();
    }

    /**
     * Inserts the turtle as a new row with a key assigned by SQLite; the new id is not returned.
     * Adding the same collection and content uid twice gives two rows, since the table has no
     * uniqueness constraint.
     */
    public synchronized void addTurtlePair(Turtle turtle) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = getTurtleValues(turtle);
        values.remove(COL_ID);

        db.insert(TABLE_TURTLES, null, values);

        db.close();
    }

    /**
     * Writes all fields, including both collection ids and props, to the row matching the turtle's
     * local id.
     */
    public synchronized void updateTurtle(Turtle turtle) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = getTurtleValues(turtle);

        db.update(TABLE_TURTLES, values, "id = ?",
                new String[] { String.valueOf(turtle.getLocalId()) });

        db.close();
    }

    /**
     * Returns the local id of the first turtle in the given local collection with this content
     * uid, or 0 when none matches. Example: if addTurtleToCollection(3, "u1") created row 7, then
     * getTurtleId(3, "u1") returns 7 and getTurtleId(4, "u1") returns 0.
     */
    public synchronized long getTurtleId(long collectionLocalId, String contentUid) {
        String[] params = {
                String.valueOf(collectionLocalId),
                contentUid
        };

        String  sql = "select * from turtles where collectionLocalId = ? and contentUid = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, params);

        long id = 0;

        if (cursor.moveToFirst())
            id = cursor.getLong(cursor.getColumnIndex(COL_ID));

        cursor.close();

        return id;
    }

    /**
     * turtleId is matched against the webId column, not against the local key.
     */
    public synchronized Turtle getTurtleByWebId(long collectionLocalId, long turtleId) {
        String[] params = {
                String.valueOf(collectionLocalId),
                String.valueOf(turtleId)
        };

        String  sql = "select * from turtles where collectionLocalId = ? and webId = ?";

        return getTurtleBy(sql, params);
    }

    /**
     * Matches the local key and also the collection local id, so a turtle id that belongs to
     * another collection returns null.
     */
    public synchronized Turtle getTurtleByLocalId(long collectionLocalId, long turtleId) {
        String[] param = {
                String.valueOf(collectionLocalId),
                String.valueOf(turtleId)
        };

        String sql = "select * from turtles where collectionLocalId = ? and id = ?";

        return getTurtleBy(sql, param);
    }

    /**
     * Returns only the first matching row, or null when the query matches nothing.
     */
    private synchronized Turtle getTurtleBy(String sql, String[] param) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(sql, param);

        Turtle turtle = null;

        if (cursor.moveToFirst())
            turtle = getTurtleFrom(cursor);

        cursor.close();
        db.close();

        return turtle;
    }

    /**
     * Builds a turtle with MudApi.constructTurtle, passing 0L and the content uid, attaches it to
     * the local collection, and inserts it with its key left to autoincrement.
     */
    public synchronized void addTurtleToCollection(long collectionLocalId, String contentUid) {
        Turtle turtle = MudApi.constructTurtle(0L, contentUid);

        turtle.setCollectionLocalId(collectionLocalId);

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = getTurtleValues(turtle);
        values.remove(COL_ID);

        db.insert(TABLE_TURTLES, null, values);

        db.close();
    }

    /**
     * Deletes every turtle row with this content uid in the collection, so duplicates left by
     * repeated adds all go at once. The first argument is matched against collectionLocalId.
     */
    public synchronized void removeTurtleFromCollection(long collectionId, String contentUid) {
        SQLiteDatabase db = this.getWritableDatabase();

        String param[] = {
                String.valueOf(collectionId),
                contentUid
        };

        db.delete(TABLE_TURTLES,
                "collectionLocalId = ? " + "and " + COL_CONTENT_UID + " = ?", param);

        db.close();
    }

    /**
     * Names are not unique in the table; limit 1 picks one matching row, and with no order clause
     * nothing says which one.
     */
    public synchronized BoolCollection getFirstCollectionByName(String name) {
        String[] param = { name };
        String  sql = "select * from collections where name = ? limit 1";
        return getCollectionBy(sql, param);
    }

    /**
     * Returns the first row read for that webId, or null; nothing stops several rows from sharing
     * one webId.
     */
    public synchronized BoolCollection getCollectionByWebId(long collectionId) {
        String[] param = { String.valueOf(collectionId) };
        String  sql = "select * from collections where webId = ?";
        return getCollectionBy(sql, param);
    }

    private synchronized BoolCollection getCollectionBy(String sql, String[] param) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(sql, param);

        BoolCollection collection = null;

        if (cursor.moveToFirst())
            collection = getCollectionFrom(cursor);

        cursor.close();
        db.close();

        return collection;
    }

    /**
     * Filters on the collection web id stored in collectionId, unlike the local-id variant below.
     */
    public synchronized List<Turtle> getTurtlesByCollectionId(long collectionId) {
        String[] param = {String.valueOf(collectionId)};
        String  sql = "select * from turtles where collectionId = ?";
        return getTurtlesBy(sql, param);
    }

    public synchronized List<Turtle> getTurtlesByCollectionLocalId(long collectionId) {
        String[] param = {String.valueOf(collectionId)};
        String  sql = "select * from turtles where collectionLocalId = ?";
        return getTurtlesBy(sql, param);
    }

    /**
     * Collects every cursor row in query order; an empty result gives an empty list, never null.
     */
    private synchronized List<Turtle> getTurtlesBy(String sql, String[] param) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(sql, param);

        List<Turtle> turtles = new ArrayList<Turtle>();

        if (cursor.moveToFirst()) {
            do {
                Turtle turtle = getTurtleFrom(cursor);
                turtles.add(turtle);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return turtles;
    }

    /**
     * Loads every collection row as a full BoolCollection, with no order clause in the query.
     */
    public synchronized List<BoolCollection> getCollections() {
        List<BoolCollection> collections = new ArrayList<BoolCollection>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select * from collections", null);

        if (cursor.moveToFirst()) {
            do {
                BoolCollection collection = getCollectionFrom(cursor);
                collections.add(collection);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return collections;
    }

    /**
     * Returns only the content uid of each turtle in the local collection, duplicates included.
     */
    public synchronized List<String> getContentUids(long collectionLocalId) {
        List<String> contentUids = new ArrayList<>();
        String[] param = {
                String.valueOf(collectionLocalId)
        };

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select * from turtles where collectionLocalId = ?", param);

        if (cursor.moveToFirst()) {
            do {

                String contentUid = cursor.getString(cursor.getColumnIndex(COL_CONTENT_UID));
                contentUids.add(contentUid);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return contentUids;
    }

    /**
     * Must be given the handle that just did the insert, since last_insert_rowid is per
     * connection; returns 0 when the cursor has no row.
     */
    public synchronized long getLastInsertedId(SQLiteDatabase db) {
        long id = 0;
        Cursor cursor = db.rawQuery("SELECT last_insert_rowid()", null);

        if (cursor.moveToFirst())
            id = cursor.getLong(0);

        cursor.close();

        return id;
    }

    /**
     * Maps the cursor's current row to a Turtle. The cursor must contain every turtle column, and
     * the instance must be initialized, because each logging check calls getInstance.
     */
    public static Turtle getTurtleFrom(Cursor cursor) {
        long collectionId = cursor.getLong(cursor.getColumnIndex(COL_COLLECTION_ID));

        int collectionLocalIdIndex = cursor.getColumnIndex(COL_COLLECTION_LOCAL_ID);
        if (getInstance().logEnabled)
            Log.d(TAG, "collectionLocalIdIndex : " + collectionLocalIdIndex);

        long collectionObjectLocalId = cursor.getLong(collectionLocalIdIndex);

        int webColIndex = cursor.getColumnIndex(COL_WEB_ID);
        if (getInstance().logEnabled)
            Log.d(TAG, "webColIndex : " + webColIndex);

        long webId = cursor.getLong(webColIndex);
        if (getInstance().logEnabled)
            Log.d(TAG, "webId#1 : " + webId);

        long created = cursor.getLong(cursor.getColumnIndex(COL_CREATED));

        long id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        int props = cursor.getInt(cursor.getColumnIndex(COL_PROPS));

        String uid = cursor.getString(cursor.getColumnIndex(COL_CONTENT_UID));

        // Arguments go in the order collectionId, webId, content uid, created; local id,
        // collection local id, props and modified are set afterwards.
        Turtle turtle = new Turtle(collectionId, webId, uid, created);

        if (getInstance().logEnabled)
            Log.d(TAG, "webId#2 : " + turtle.id);

        turtle.setLocalId(id);
        turtle.setCollectionLocalId(collectionObjectLocalId);
        turtle.setProps(props);
        turtle.setModified(cursor.getLong(cursor.getColumnIndex(COL_MODIFIED)));

        return turtle;
    }

    /**
     * Rebuilds a collection from the cursor row: webId, created, props and modified go into the
     * header, while name, description and local id go into the collection.
     */
    public static BoolCollection getCollectionFrom(Cursor cursor) {

        long webId = cursor.getLong(cursor.getColumnIndex(COL_WEB_ID));
        long created = cursor.getLong(cursor.getColumnIndex(COL_CREATED));
        long id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        int props = cursor.getInt(cursor.getColumnIndex(COL_PROPS));

        BoolCollectionHeader header = new BoolCollectionHeader(webId, created);
        header.setProps(props);
        header.setModified(cursor.getLong(cursor.getColumnIndex(COL_MODIFIED)));

        String name = cursor.getString(cursor.getColumnIndex(COL_NAME));
        String des = cursor.getString(cursor.getColumnIndex(COL_DESCRIPTION));

        BoolCollection collection = new BoolCollection(header, name, des);

        collection.setLocalId(id);

        return collection;
    }

    /**
     * Puts the local id under id. Both insert paths remove it so autoincrement assigns the key,
     * while updateCollection keeps it.
     */
    public static ContentValues getCollectionValues(BoolCollection collection) {
        ContentValues values = new ContentValues();
        values.put(COL_ID, collection.getLocalId());
        values.put(COL_WEB_ID, collection.header.collectionId);
        values.put(COL_NAME, collection.getName());
        values.put(COL_DESCRIPTION, collection.getDescription());
        values.put(COL_CREATED, collection.header.created);
        values.put(COL_MODIFIED, collection.header.getModified());
        values.put(COL_PROPS, collection.header.getProps());

        return values;
    }

    /**
     * Same layout as getCollectionValues. turtle.id is written to webId, and getTurtleFrom reads
     * webId back into that same field through the constructor.
     */
    public static ContentValues getTurtleValues(Turtle turtle) {
        ContentValues values = new ContentValues();
        values.put(COL_ID, turtle.getLocalId());
        values.put(COL_WEB_ID, turtle.id);
        values.put(COL_COLLECTION_ID, turtle.collectionId);
        values.put(COL_COLLECTION_LOCAL_ID, turtle.getCollectionLocalId());
        values.put(COL_CONTENT_UID, turtle.contentUid);
        values.put(COL_CREATED, turtle.created);
        values.put(COL_MODIFIED, turtle.getModified());
        values.put(COL_PROPS, turtle.getProps());
        return values;
    }

    /**
     * Only Used to initiate SQLite Database, executed only when the database is created
     * To update database schema, use onUpgrade
     *
     * @param db SQLiteDatabase instance
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // The collections table comes from the shared helper, so a fresh install and an upgraded
        // database end up with the same version 2 layout.
        createCollectionsTable(db);

        // props defaults to 0, so rows inserted without it read back as 0.
        final String CREATE_TURTLES_TABLE = "create table if not exists " + TABLE_TURTLES
                + "(" +
                COL_ID + " integer not null primary key autoincrement," +
                COL_COLLECTION_ID + " integer," +
                COL_COLLECTION_LOCAL_ID + " integer," +
                COL_WEB_ID + " integer," +
                COL_CONTENT_UID + " text," +
                COL_CREATED + " integer," +
                COL_MODIFIED + " integer," +
                COL_PROPS + " integer default 0"
                + ")";

        db.execSQL(CREATE_TURTLES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only a direct 1 to 2 upgrade is handled; any other version pair leaves the schema
        // unchanged.
        if (oldVersion == 1 && newVersion == 2) {

            // The old table is renamed and rebuilt, and rows are copied with their ids so the
            // turtles' collectionLocalId references still point to the same collections; the old
            // status column fills the new props column.
            db.execSQL("alter table collections rename to collections_1");

            createCollectionsTable(db);

            db.execSQL("insert into collections(id, webId, name, description, created, modified, props) " +
                    "select id, webId, name, description, created, modified, status from collections_1");

            db.execSQL("drop table collections_1");

            // Existing turtle rows receive props 0 from the column default.
            db.execSQL("alter table turtles add column props integer default 0");
        }

    }

    /**
     * Called by both onCreate and onUpgrade; "if not exists" makes the statement do nothing when
     * the table is already present.
     */
    private void createCollectionsTable(SQLiteDatabase db) {
        final String CREATE_COLLECTIONS_TABLE = "create table if not exists " + TABLE_COLLECTIONS
                + "(" +
                COL_ID + " integer not null primary key autoincrement," +
                COL_WEB_ID + " integer," +
                COL_NAME + " text," +
                COL_DESCRIPTION + " text," +
                COL_CREATED + " integer," +
                COL_MODIFIED + " integer," +
                COL_PROPS + " integer default 0" +
                ")";

        db.execSQL(CREATE_COLLECTIONS_TABLE);
    }

}
