/*
 * Stores user notes in a local SQLite database, one row per note, through one lazily created
 * instance that must be set up with initInstance before getInstance is used. Notes are turned into
 * rows by getValues and rebuilt by getFrom, and each data method is synchronized and opens its own
 * handle. The status column decides visibility: getActiveNotes returns only rows with status 1,
 * and removeNote keeps the row and only changes its status.
 */
package bd.org.qm.qmud_client.management;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bd.org.qm.qmud_client.models.MudNote;
import bd.org.qm.qmud_client.models.NoteHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * UserNotes is SQLite helper class to manipulate user
 * note data on the client
 */
public class UserNotes extends SQLiteOpenHelper {

    private static final String TAG = UserNotes.class.getSimpleName();
    private static UserNotes instance;

    private static final String TABLE_NAME = "notes";

    public static final String COL_NOTE_ID = "id";
    public static final String COL_NOTE_WEB_ID = "webId";
    public static final String COL_NOTE_UID = "uid";
    public static final String COL_CREATED = "created";
    public static final String COL_MODIFIED = "modified";
    public static final String COL_CONTENT = "content";
    public static final String COL_STATUS = "status";

    private static final String DB_NAME = "user-notes.db";
    private static final int DB_VERSION = 1;

    /**
     * Only the first call creates the helper; later calls, and their contexts, are ignored.
     */
    public static void initInstance(Context context) {

        if (instance == null)
            instance = new UserNotes(context);

    }

    /**
     * Get UserNotes instance
     * @return UserNotes instance
     */
    public static UserNotes getInstance() {

        if (instance == null)
            throw new RuntimeException("UserNotes not initialized, initialize it Application onCreate() method");

        return instance;
    }

    /**
     * Leaves out the local id so inserts get an autoincrement key. The note's props value is
     * stored in the status column, and getFrom reads it back as a short.
     */
    public static ContentValues getValues(MudNote note) {
        ContentValues values = new ContentValues();
        values.put(COL_NOTE_WEB_ID, note.header.noteId);
        values.put(COL_NOTE_UID, note.contentUid);
        values.put(COL_CREATED, note.header.created);
        values.put(COL_MODIFIED, note.header.getModified());
        values.put(COL_CONTENT, note.getContent());
        values.put(COL_STATUS, note.props);
        return values;
    }

    public UserNotes(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Insert MudNote in database
     * @param note MudNote instance to add
     */
    public synchronized void addNote(MudNote note) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Each call adds a new row, even when a note with the same uid or webId already exists;
        // isNoteExists can be checked first.
        db.insert(TABLE_NAME, null, getValues(note));

        db.close();
    }

    /**
     * Returns the first row with that webId, or null when there is none.
     */
    public synchronized MudNote getByWebId(long noteId) {
        String[] param = { String.valueOf(noteId) };
        String sql = "select * from notes where webId = ?";
        return getBy(sql, param);
    }

    /**
     * Looks up by content uid and finds rows of any status, including 0.
     */
    public synchronized MudNote getBy(String uid) {
        String[] param = { uid };
        String sql = "select * from notes where uid = ?";
        return getBy(sql, param);
    }

    private synchronized MudNote getBy(String sql, String[] param) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(sql, param);

        MudNote note = null;

        if (cursor.moveToFirst())
            note = getFrom(cursor);

        cursor.close();

        db.close();

        return note;
    }

    /**
     * True when any row has this uid, whatever its status, so a note marked with status 0 still
     * counts as existing.
     */
    public synchronized boolean isNoteExists(String uid) {
        return getBy(uid) != null;
    }

    /**
     * Returns only rows with status 1, so notes set to 0 by removeNote and any other status are
     * skipped; an empty table gives an empty list.
     */
    public synchronized List<MudNote> getActiveNotes() {

        List<MudNote> notes = new ArrayList<MudNote>();

        SQLiteDatabase db = this.getReadableDatabase();

        String sql = "select * from notes where status = 1";

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                MudNote note = getFrom(cursor);
                notes.add(note);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return notes;
    }

    /**
     * Needs every notes column in the cursor; the modified time is set on the header after the
     * note is built.
     */
    private synchronized MudNote getFrom(Cursor cursor) {
        long noteWebId = cursor.getLong(cursor.getColumnIndex(COL_NOTE_WEB_ID));
        long noteCreated = cursor.getLong(cursor.getColumnIndex(COL_CREATED));

        int noteStatus = cursor.getInt(cursor.getColumnIndex(COL_STATUS));
        String noteUid = cursor.getString(cursor.getColumnIndex(COL_NOTE_UID));

        NoteHeader header = new NoteHeader(noteWebId, noteCreated);

        MudNote note = new MudNote(header, noteUid, (short) noteStatus);
        note.setContent(cursor.getString(cursor.getColumnIndex(COL_CONTENT)));
        note.setLocalNoteId(cursor.getInt(cursor.getColumnIndex(COL_NOTE_ID)));

        header.setModified(cursor.getLong(cursor.getColumnIndex(COL_MODIFIED)));

        return note;
    }

    public synchronized void removeNote(MudNote note) {
        SQLiteDatabase db = this.getWritableDatabase();

        // status 0 marks the note as deleted
        ContentValues values = new ContentValues();
        values.put(COL_STATUS, 0);

        // Matches only on the local id, so the note must have been read from this database for the
        // update to reach a row.
        db.update(TABLE_NAME, values, "id = ?", new String[]{ String.valueOf(note.getLocalNoteId()) });

        db.close();
    }

    /**
     * Update Note content or content status if it exists in database
     * @param note MudNote instance to be updated.
     */
    public synchronized void updateNote(MudNote note) {
        ContentValues values = getValues(note);
        values.remove(COL_NOTE_ID);

        SQLiteDatabase db = this.getWritableDatabase();

        // Overwrites webId, uid, times, content and status in the row with the note's local id. A
        // note with no matching row stays unsaved, because update never inserts.
        db.update(TABLE_NAME, values, "id = ?", new String[] { String.valueOf(note.getLocalNoteId()) });

        db.close();
    }

    /**
     * Only Used to initiate SQLite Database, executed only when the database is created
     * To update database schema, use onUpgrade
     * @param db SQLiteDatabase instance
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME + "(" +
                COL_NOTE_ID + " integer not null primary key autoincrement," +
                COL_NOTE_WEB_ID + " integer," +
                COL_NOTE_UID + " text," +
                COL_CREATED + " integer," +
                COL_MODIFIED + " integer," +
                COL_CONTENT + " text," +
                COL_STATUS + " integer" +
                ")";

        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * Drops and recreates the notes table, so all stored notes are discarded on any version
     * change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("drop table if exists " + TABLE_NAME);
        onCreate(db);
    }
}
