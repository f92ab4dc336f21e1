/*
 * Implements the preference DAO over Room's SQLite wrappers for the prefs table. Inserts and
 * id-based updates go through entity adapters that bind the three fields of a PrefValue. The
 * key-based update reuses one shared prepared statement. getPref maps the first matching row. Each
 * write runs in its own transaction, which is committed only when the statement returns without
 * throwing.
 */
package bd.org.qm.speech.cache;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class PrefPrefDao_Impl implements Pref.PrefDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Pref.PrefValue> __insertionAdapterOfPrefValue;

  private final EntityDeletionOrUpdateAdapter<Pref.PrefValue> __updateAdapterOfPrefValue;

  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  public PrefPrefDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPrefValue = new EntityInsertionAdapter<Pref.PrefValue>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an unset id of 0 into NULL, so SQLite assigns a fresh autoincrement
        // id. With INSERT OR REPLACE, a nonzero id that already exists overwrites that row.
        // key_name has no unique constraint, so a repeated key adds a second row.
        return "INSERT OR REPLACE INTO `prefs` (`id`,`key_name`,`value`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Pref.PrefValue value) {
        stmt.bindLong(1, value.id);
        // Null fields are bound as SQL NULL, which both text columns accept.
        if (value.key_name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.key_name);
        }
        if (value.value == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.value);
        }
      }
    };
    this.__updateAdapterOfPrefValue = new EntityDeletionOrUpdateAdapter<Pref.PrefValue>(__db) {
      @Override
      public String createQuery() {
        // The row is found by its id, bound again as parameter 4. An object still holding id 0
        // matches no autoincrement row, so the update changes nothing.
        return "UPDATE OR ABORT `prefs` SET `id` = ?,`key_name` = ?,`value` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Pref.PrefValue value) {
        stmt.bindLong(1, value.id);
        if (value.key_name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.key_name);
        }
        if (value.value == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.value);
        }
        stmt.bindLong(4, value.id);
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes every row with that key_name, not one row by id.
        final String _query = "update prefs set value = ? where key_name = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Pref.PrefValue... prefValues) {
    // Room's guard against running this blocking call inside a suspending transaction. Ending
    // without setTransactionSuccessful rolls the insert back if it throws.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrefValue.insert(prefValues);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Pref.PrefValue prefValue) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPrefValue.handle(prefValue);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(String key, String value) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement; the release in the finally block below lets
    // later calls reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    int _argIndex = 1;
    if (value == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, value);
    }
    _argIndex = 2;
    if (key == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, key);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  @Override
  public Pref.PrefValue getPref(String key_name) {
    final String _sql = "select * from prefs where key_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key_name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key_name);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor and the pooled query are released in finally, even when a column lookup throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfKeyName = CursorUtil.getColumnIndexOrThrow(_cursor, "key_name");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final Pref.PrefValue _result;
      // Only the first row is read, and other rows with the same key_name are ignored. No row
      // gives null, which Pref relies on to insert the default.
      if(_cursor.moveToFirst()) {
        _result = new Pref.PrefValue();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.key_name = _cursor.getString(_cursorIndexOfKeyName);
        _result.value = _cursor.getString(_cursorIndexOfValue);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
