/*
 * Sets up the local SQLite database behind BaseLocal: a single `estancias` table keyed by the text
 * `id`, plus Room's bookkeeping table. createOpenHelper wires a RoomOpenHelper delegate into the
 * configured open-helper factory. Its onOpen hook keeps the opened database and starts the
 * invalidation tracker built by createInvalidationTracker, which watches only `estancias`.
 * clearAllTables empties that table inside a transaction and then compacts the file. estancias()
 * hands every caller the same lazily built DAO.
 */
package com.alroza.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * Room's implementation of BaseLocal, found by name by Room.databaseBuilder. Creates the estancias
 * table with one column per Estancia field at schema version 3; estancias() hands out one DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BaseLocal_Impl extends BaseLocal {
  // Volatile so that a DAO published by one thread inside the lock in estancias() is seen fully
  // built by the unlocked read in other threads.
  private volatile EstanciaDao _estanciaDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate carries schema version 3; RoomOpenHelper compares it with the version stored in
    // the file to decide between creating and migrating.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Nullable columns are those without NOT NULL, such as `salida`, `minutos` and `monto`;
        // `pendiente` is stored as an INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS `estancias` (`id` TEXT NOT NULL, `parqueoId` TEXT NOT NULL, `placa` TEXT NOT NULL, `tipo` TEXT NOT NULL, `entrada` INTEGER NOT NULL, `nombreEntrada` TEXT, `salida` INTEGER, `nombreSalida` TEXT, `usuarioSalida` TEXT, `minutos` INTEGER, `tarifa` TEXT, `monto` REAL, `descuento` REAL NOT NULL, `formaPago` TEXT, `recibo` TEXT, `estado` TEXT NOT NULL, `nota` TEXT, `pendiente` INTEGER NOT NULL, `error` TEXT, PRIMARY KEY(`id`))");
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        // The hash written here is the same string passed as the first argument to RoomOpenHelper
        // below, which RoomOpenHelper checks against the stored row when it opens the file.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a1c0b7e2d94f3a5c8e6b1d0f2a4c6e83')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `estancias`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        // Lets the dentro, movimientosDesde and cuantosPendientes flows hear about table changes.
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a1c0b7e2d94f3a5c8e6b1d0f2a4c6e83", "5d2f8e0a7c1b3d9e4f6a8c0b2d4e6f71");
    // The file name comes from config.name, and the callback is the RoomOpenHelper above, so table
    // creation and opening both go through the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // The empty maps mean no shadow tables and no views; only changes to `estancias` notify
    // observers.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), "estancias");
  }

  @Override
  public void clearAllTables() {
    // Doing the delete and the VACUUM on the main thread throws here rather than blocking the UI.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `estancias`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so it happens even if the DELETE failed; the FULL checkpoint moves the
      // WAL contents into the main file before compaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public EstanciaDao estancias() {
    // Fast path without locking once the DAO exists; the check is repeated inside the lock so two
    // racing first callers still end up with a single instance.
    if (_estanciaDao != null) {
      return _estanciaDao;
    } else {
      synchronized(this) {
        if(_estanciaDao == null) {
          _estanciaDao = new EstanciaDao_Impl(this);
        }
        return _estanciaDao;
      }
    }
  }
}
