/*
 * Supplies the Room database behind Pref. It builds the SQLite open helper whose callback creates,
 * checks and drops the prefs table at schema version 1, registers prefs with the invalidation
 * tracker and lazily creates one DAO instance. Room calls the two create methods while building
 * the database, and the callbacks run when the file is opened.
 */
package bd.org.qm.speech.cache;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class Pref_Db_Impl extends Pref.Db {
  private volatile Pref.PrefDao _prefDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // id is an autoincrement primary key; key_name has no unique index, so callers are left to
        // keep keys unique.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `prefs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key_name` TEXT, `value` TEXT)");
        // Room's bookkeeping table keeps one row holding the schema identity hash, which
        // RoomOpenHelper checks on each open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b0642c38ce697246882d30beb6d7a108')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `prefs`");
        // Registered callbacks hear of the destructive migration only after the table is dropped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Storing the connection and starting the invalidation tracker comes before user callbacks
        // see the opened database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected shape: id INTEGER, non-null, first primary-key column; both TEXT columns
        // nullable; no foreign keys or indices. Any difference from the live table returns an
        // invalid result holding both descriptions, and Room then fails the open.
        final HashMap<String, TableInfo.Column> _columnsPrefs = new HashMap<String, TableInfo.Column>(3);
        _columnsPrefs.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrefs.put("key_name", new TableInfo.Column("key_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrefs.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrefs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrefs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrefs = new TableInfo("prefs", _columnsPrefs, _foreignKeysPrefs, _indicesPrefs);
        final TableInfo _existingPrefs = TableInfo.read(_db, "prefs");
        if (! _infoPrefs.equals(_existingPrefs)) {
          return new RoomOpenHelper.ValidationResult(false, "prefs(bd.org.qm.speech.cache.Pref.PrefValue).\n"
                  + " Expected:\n" + _infoPrefs + "\n"
                  + " Found:\n" + _existingPrefs);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b0642c38ce697246882d30beb6d7a108", "260caa04743e7e187ac1f96eb1a0c9c2");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration picks the SQLite implementation; only the name and the
    // callback above are passed to it.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // With no shadow tables or views, only prefs is observed.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "prefs");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `prefs`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint runs after the transaction ends, and VACUUM, which SQLite refuses
      // inside a transaction, runs only when none is open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Pref.PrefDao getPrefDao() {
    // The volatile field lets the lock-free path see a fully built DAO; the check inside the lock
    // stops two threads from creating two.
    if (_prefDao != null) {
      return _prefDao;
    } else {
      synchronized(this) {
        if(_prefDao == null) {
          _prefDao = new PrefPrefDao_Impl(this);
        }
        return _prefDao;
      }
    }
  }
}
