/*
 * Stores and reads stay records in the SQLite table estancias through Room, one row per Estancia
 * with nineteen columns. Each write runs as a suspending call that opens its own transaction, so a
 * thrown exception rolls the change back. One-shot reads bind a pooled query, run it once and
 * release it. dentro, movimientosDesde and cuantosPendientes instead return Flows that Room
 * re-runs whenever estancias changes. Every full-row read maps columns by name and passes them to
 * the Estancia constructor in the INSERT column order, so a column change must be made in the
 * insert and in every read.
 */
package com.alroza.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements EstanciaDao over a single RoomDatabase. All of its state is fixed in the constructor:
 * the database handle and three reusable write helpers. It holds no row data between calls.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EstanciaDao_Impl implements EstanciaDao {
  // Database that every query runs against. Each write also brackets its work with this object's
  // beginTransaction, setTransactionSuccessful and endTransaction.
  private final RoomDatabase __db;

  // Insert helper used only by guardar. It compiles the INSERT text from createQuery and fills its
  // nineteen placeholders through bind for each entity.
  private final EntityInsertionAdapter<Estancia> __insertionAdapterOfEstancia;

  // Reusable statement for the age-based cleanup. SharedSQLiteStatement lends a compiled statement
  // through acquire and takes it back through release, so every acquire needs a matching release.
  private final SharedSQLiteStatement __preparedStmtOfLimpiarViejas;

  // Reusable statement that empties the table. It has no placeholders, so borrarTodo acquires and
  // runs it without binding anything.
  private final SharedSQLiteStatement __preparedStmtOfBorrarTodo;

  // Only wires the helpers to __db. No SQL runs here; each helper compiles its text when it is
  // first acquired or used.
  public EstanciaDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEstancia = new EntityInsertionAdapter<Estancia>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes a row that collides with an existing key replace the old row, so
        // guardar serves both as insert and as a full overwrite. The column order fixes
        // placeholder numbers 1 to 19, and bind must follow it exactly.
        return "INSERT OR REPLACE INTO `estancias` (`id`,`parqueoId`,`placa`,`tipo`,`entrada`,`nombreEntrada`,`salida`,`nombreSalida`,`usuarioSalida`,`minutos`,`tarifa`,`monto`,`descuento`,`formaPago`,`recibo`,`estado`,`nota`,`pendiente`,`error`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Estancia entity) {
        // Positions 1 to 5, 13, 16 and 18 (id, parqueoId, placa, tipo, entrada, descuento, estado,
        // pendiente) are bound with no null check, so the entity must supply values for them.
        // Every other column gets an explicit bindNull when its getter returns null.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getParqueoId());
        statement.bindString(3, entity.getPlaca());
        statement.bindString(4, entity.getTipo());
        // entrada is bound as a long. The cleanup and movement queries compare it, or salida,
        // against the antes and desde arguments, so all of these must use one time unit for the
        // comparisons to hold.
        statement.bindLong(5, entity.getEntrada());
        if (entity.getNombreEntrada() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getNombreEntrada());
        }
        // A null salida becomes SQL NULL. The cleanup and movement queries then fall back to
        // entrada through COALESCE(salida, entrada).
        if (entity.getSalida() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getSalida());
        }
        if (entity.getNombreSalida() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getNombreSalida());
        }
        if (entity.getUsuarioSalida() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getUsuarioSalida());
        }
        if (entity.getMinutos() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getMinutos());
        }
        if (entity.getTarifa() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getTarifa());
        }
        // monto is a nullable boxed Double and needs the null branch. descuento on the next line
        // is a primitive double, so it is bound with no branch.
        if (entity.getMonto() == null) {
          statement.bindNull(12);
        } else {
          statement.bindDouble(12, entity.getMonto());
        }
        statement.bindDouble(13, entity.getDescuento());
        if (entity.getFormaPago() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getFormaPago());
        }
        if (entity.getRecibo() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getRecibo());
        }
        // estado is never null here. The literal 'dentro' compared against this column splits rows
        // between the dentro and movimientosDesde queries.
        statement.bindString(16, entity.getEstado());
        if (entity.getNota() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getNota());
        }
        // pendiente is stored as an integer. Every query tests it only as zero or nonzero, so any
        // nonzero value counts as pending.
        statement.bindLong(18, entity.getPendiente());
        if (entity.getError() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getError());
        }
      }
    };
    this.__preparedStmtOfLimpiarViejas = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes rows with pendiente = 0 and an estado other than 'dentro' whose effective time
        // (salida, or entrada when salida is NULL) is strictly below the cutoff. Example with
        // cutoff 1000: salida NULL and entrada 900 gives 900 < 1000, so the row is deleted. Salida
        // 1000 is kept because 1000 < 1000 is false. A row with pendiente 1 is kept whatever its
        // age.
        final String _query = "DELETE FROM estancias WHERE pendiente = 0 AND estado != 'dentro' AND COALESCE(salida, entrada) < ?";
        return _query;
      }
    };
    this.__preparedStmtOfBorrarTodo = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause: pending rows and 'dentro' rows are removed along with everything else.
        final String _query = "DELETE FROM estancias";
        return _query;
      }
    };
  }

  // Inserts or replaces one row. The true flag routes the callable to Room's transaction executor.
  // If insert throws, setTransactionSuccessful is skipped, endTransaction rolls back, and the
  // exception reaches the calling coroutine.
  @Override
  public Object guardar(final Estancia e, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter acquires its compiled INSERT, runs bind for e, executes, and releases the
          // statement.
          __insertionAdapterOfEstancia.insert(e);
          __db.setTransactionSuccessful();
          // Unit.INSTANCE is the value the suspending Kotlin signature expects for a call with no
          // result.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes old synced rows older than antes, using the filter in __preparedStmtOfLimpiarViejas.
  // The acquire/release pair encloses the whole transaction, so the shared statement is handed
  // back even when the delete throws.
  @Override
  public Object limpiarViejas(final long antes, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement may be the same compiled object across calls, so it must be released
        // before another caller can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfLimpiarViejas.acquire();
        int _argIndex = 1;
        // The single placeholder is the cutoff. It is compared with COALESCE(salida, entrada)
        // using a strict less-than.
        _stmt.bindLong(_argIndex, antes);
        try {
          __db.beginTransaction();
          try {
            // The count of deleted rows is dropped; callers only learn that the call finished.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Runs after the inner finally has ended the transaction, on both the success path and
          // the failure path.
          __preparedStmtOfLimpiarViejas.release(_stmt);
        }
      }
    }, $completion);
  }

  // Same acquire, transaction and release sequence as limpiarViejas, with nothing to bind.
  // Afterwards the table is empty, so the Flows in this class re-emit an empty list or a count of
  // 0.
  @Override
  public Object borrarTodo(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfBorrarTodo.acquire();
        try {
          __db.beginTransaction();
          try {
            // Deletes every row in one statement inside the transaction, so a failure leaves the
            // table as it was.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfBorrarTodo.release(_stmt);
        }
      }
    }, $completion);
  }

  // Streams the 'dentro' stays for one parqueoId, newest entrada first. The query is built and
  // bound once, outside the callable, because Room re-runs this same callable after each change to
  // estancias and emits a fresh list every time.
  @Override
  public Flow<List<Estancia>> dentro(final String parqueoId) {
    final String _sql = "SELECT * FROM estancias WHERE parqueoId = ? AND estado = 'dentro' ORDER BY entrada DESC";
    // Taken from Room's query pool with one argument slot. It is returned only in finalize below,
    // because each re-run of the flow still needs it bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, parqueoId);
    // false means each run is not wrapped in a transaction. The array names the table whose
    // changes trigger a re-run.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"estancias"}, new Callable<List<Estancia>>() {
      @Override
      @NonNull
      public List<Estancia> call() throws Exception {
        // Each run opens a new cursor over the table's current contents.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run, before the loop.
          // getColumnIndexOrThrow throws if a name is missing, so a renamed column fails at once
          // instead of feeding the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfParqueoId = CursorUtil.getColumnIndexOrThrow(_cursor, "parqueoId");
          final int _cursorIndexOfPlaca = CursorUtil.getColumnIndexOrThrow(_cursor, "placa");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfEntrada = CursorUtil.getColumnIndexOrThrow(_cursor, "entrada");
          final int _cursorIndexOfNombreEntrada = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreEntrada");
          final int _cursorIndexOfSalida = CursorUtil.getColumnIndexOrThrow(_cursor, "salida");
          final int _cursorIndexOfNombreSalida = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreSalida");
          final int _cursorIndexOfUsuarioSalida = CursorUtil.getColumnIndexOrThrow(_cursor, "usuarioSalida");
          final int _cursorIndexOfMinutos = CursorUtil.getColumnIndexOrThrow(_cursor, "minutos");
          final int _cursorIndexOfTarifa = CursorUtil.getColumnIndexOrThrow(_cursor, "tarifa");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfDescuento = CursorUtil.getColumnIndexOrThrow(_cursor, "descuento");
          final int _cursorIndexOfFormaPago = CursorUtil.getColumnIndexOrThrow(_cursor, "formaPago");
          final int _cursorIndexOfRecibo = CursorUtil.getColumnIndexOrThrow(_cursor, "recibo");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfNota = CursorUtil.getColumnIndexOrThrow(_cursor, "nota");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          // Presized to the row count. No matching rows gives an empty list, never null.
          final List<Estancia> _result = new ArrayList<Estancia>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Estancia _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpParqueoId;
            _tmpParqueoId = _cursor.getString(_cursorIndexOfParqueoId);
            final String _tmpPlaca;
            _tmpPlaca = _cursor.getString(_cursorIndexOfPlaca);
            final String _tmpTipo;
            _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            final long _tmpEntrada;
            // entrada is read as a primitive long with no null test, matching the insert, which
            // always binds it.
            _tmpEntrada = _cursor.getLong(_cursorIndexOfEntrada);
            final String _tmpNombreEntrada;
            if (_cursor.isNull(_cursorIndexOfNombreEntrada)) {
              _tmpNombreEntrada = null;
            } else {
              _tmpNombreEntrada = _cursor.getString(_cursorIndexOfNombreEntrada);
            }
            final Long _tmpSalida;
            // Nullable columns are checked with isNull first. getLong returns a primitive, so
            // without this test a NULL salida could not come back as null.
            if (_cursor.isNull(_cursorIndexOfSalida)) {
              _tmpSalida = null;
            } else {
              _tmpSalida = _cursor.getLong(_cursorIndexOfSalida);
            }
            final String _tmpNombreSalida;
            if (_cursor.isNull(_cursorIndexOfNombreSalida)) {
              _tmpNombreSalida = null;
            } else {
              _tmpNombreSalida = _cursor.getString(_cursorIndexOfNombreSalida);
            }
            final String _tmpUsuarioSalida;
            if (_cursor.isNull(_cursorIndexOfUsuarioSalida)) {
              _tmpUsuarioSalida = null;
            } else {
              _tmpUsuarioSalida = _cursor.getString(_cursorIndexOfUsuarioSalida);
            }
            final Long _tmpMinutos;
            if (_cursor.isNull(_cursorIndexOfMinutos)) {
              _tmpMinutos = null;
            } else {
              _tmpMinutos = _cursor.getLong(_cursorIndexOfMinutos);
            }
            final String _tmpTarifa;
            if (_cursor.isNull(_cursorIndexOfTarifa)) {
              _tmpTarifa = null;
            } else {
              _tmpTarifa = _cursor.getString(_cursorIndexOfTarifa);
            }
            final Double _tmpMonto;
            if (_cursor.isNull(_cursorIndexOfMonto)) {
              _tmpMonto = null;
            } else {
              _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            }
            final double _tmpDescuento;
            // descuento is read straight as a primitive double, since the insert always supplies
            // it.
            _tmpDescuento = _cursor.getDouble(_cursorIndexOfDescuento);
            final String _tmpFormaPago;
            if (_cursor.isNull(_cursorIndexOfFormaPago)) {
              _tmpFormaPago = null;
            } else {
              _tmpFormaPago = _cursor.getString(_cursorIndexOfFormaPago);
            }
            final String _tmpRecibo;
            if (_cursor.isNull(_cursorIndexOfRecibo)) {
              _tmpRecibo = null;
            } else {
              _tmpRecibo = _cursor.getString(_cursorIndexOfRecibo);
            }
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final String _tmpNota;
            if (_cursor.isNull(_cursorIndexOfNota)) {
              _tmpNota = null;
            } else {
              _tmpNota = _cursor.getString(_cursorIndexOfNota);
            }
            final int _tmpPendiente;
            // pendiente is read as an int, though the insert binds it with bindLong.
            _tmpPendiente = _cursor.getInt(_cursorIndexOfPendiente);
            final String _tmpError;
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            // The nineteen values are passed in the INSERT column order.
            _item = new Estancia(_tmpId,_tmpParqueoId,_tmpPlaca,_tmpTipo,_tmpEntrada,_tmpNombreEntrada,_tmpSalida,_tmpNombreSalida,_tmpUsuarioSalida,_tmpMinutos,_tmpTarifa,_tmpMonto,_tmpDescuento,_tmpFormaPago,_tmpRecibo,_tmpEstado,_tmpNota,_tmpPendiente,_tmpError);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every run, while _statement stays bound for the next run.
          _cursor.close();
        }
      }

      // Releasing here ties the pooled query to the callable's lifetime, which lasts as long as
      // the Flow is reachable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Streams non-'dentro' stays for one parqueoId whose effective time (salida, else entrada) is at
  // or after desde, most recent first. Example with desde 500: salida 650 is listed first, then a
  // row with salida NULL and entrada 520, while salida 480 is left out. With equal cutoffs, this
  // >= test and limpiarViejas's < test never select the same row.
  @Override
  public Flow<List<Estancia>> movimientosDesde(final String parqueoId, final long desde) {
    final String _sql = "SELECT * FROM estancias WHERE parqueoId = ? AND estado != 'dentro' AND COALESCE(salida, entrada) >= ? ORDER BY COALESCE(salida, entrada) DESC";
    // Two argument slots: position 1 is parqueoId and position 2 is the cutoff.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, parqueoId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, desde);
    // Re-run, like dentro, after any change to estancias, including changes to other parqueoId
    // values.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"estancias"}, new Callable<List<Estancia>>() {
      @Override
      @NonNull
      public List<Estancia> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The column lookup and the per-row reading below follow dentro step for step. A change
          // to Estancia's columns must be repeated in every copy.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfParqueoId = CursorUtil.getColumnIndexOrThrow(_cursor, "parqueoId");
          final int _cursorIndexOfPlaca = CursorUtil.getColumnIndexOrThrow(_cursor, "placa");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfEntrada = CursorUtil.getColumnIndexOrThrow(_cursor, "entrada");
          final int _cursorIndexOfNombreEntrada = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreEntrada");
          final int _cursorIndexOfSalida = CursorUtil.getColumnIndexOrThrow(_cursor, "salida");
          final int _cursorIndexOfNombreSalida = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreSalida");
          final int _cursorIndexOfUsuarioSalida = CursorUtil.getColumnIndexOrThrow(_cursor, "usuarioSalida");
          final int _cursorIndexOfMinutos = CursorUtil.getColumnIndexOrThrow(_cursor, "minutos");
          final int _cursorIndexOfTarifa = CursorUtil.getColumnIndexOrThrow(_cursor, "tarifa");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfDescuento = CursorUtil.getColumnIndexOrThrow(_cursor, "descuento");
          final int _cursorIndexOfFormaPago = CursorUtil.getColumnIndexOrThrow(_cursor, "formaPago");
          final int _cursorIndexOfRecibo = CursorUtil.getColumnIndexOrThrow(_cursor, "recibo");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfNota = CursorUtil.getColumnIndexOrThrow(_cursor, "nota");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          final List<Estancia> _result = new ArrayList<Estancia>(_cursor.getCount());
          // Rows are appended in the query's order, so the list keeps the descending
          // effective-time order.
          while (_cursor.moveToNext()) {
            final Estancia _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpParqueoId;
            _tmpParqueoId = _cursor.getString(_cursorIndexOfParqueoId);
            final String _tmpPlaca;
            _tmpPlaca = _cursor.getString(_cursorIndexOfPlaca);
            final String _tmpTipo;
            _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            final long _tmpEntrada;
            _tmpEntrada = _cursor.getLong(_cursorIndexOfEntrada);
            final String _tmpNombreEntrada;
            if (_cursor.isNull(_cursorIndexOfNombreEntrada)) {
              _tmpNombreEntrada = null;
            } else {
              _tmpNombreEntrada = _cursor.getString(_cursorIndexOfNombreEntrada);
            }
            final Long _tmpSalida;
            if (_cursor.isNull(_cursorIndexOfSalida)) {
              _tmpSalida = null;
            } else {
              _tmpSalida = _cursor.getLong(_cursorIndexOfSalida);
            }
            final String _tmpNombreSalida;
            if (_cursor.isNull(_cursorIndexOfNombreSalida)) {
              _tmpNombreSalida = null;
            } else {
              _tmpNombreSalida = _cursor.getString(_cursorIndexOfNombreSalida);
            }
            final String _tmpUsuarioSalida;
            if (_cursor.isNull(_cursorIndexOfUsuarioSalida)) {
              _tmpUsuarioSalida = null;
            } else {
              _tmpUsuarioSalida = _cursor.getString(_cursorIndexOfUsuarioSalida);
            }
            final Long _tmpMinutos;
            if (_cursor.isNull(_cursorIndexOfMinutos)) {
              _tmpMinutos = null;
            } else {
              _tmpMinutos = _cursor.getLong(_cursorIndexOfMinutos);
            }
            final String _tmpTarifa;
            if (_cursor.isNull(_cursorIndexOfTarifa)) {
              _tmpTarifa = null;
            } else {
              _tmpTarifa = _cursor.getString(_cursorIndexOfTarifa);
            }
            final Double _tmpMonto;
            if (_cursor.isNull(_cursorIndexOfMonto)) {
              _tmpMonto = null;
            } else {
              _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            }
            final double _tmpDescuento;
            _tmpDescuento = _cursor.getDouble(_cursorIndexOfDescuento);
            final String _tmpFormaPago;
            if (_cursor.isNull(_cursorIndexOfFormaPago)) {
              _tmpFormaPago = null;
            } else {
              _tmpFormaPago = _cursor.getString(_cursorIndexOfFormaPago);
            }
            final String _tmpRecibo;
            if (_cursor.isNull(_cursorIndexOfRecibo)) {
              _tmpRecibo = null;
            } else {
              _tmpRecibo = _cursor.getString(_cursorIndexOfRecibo);
            }
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final String _tmpNota;
            if (_cursor.isNull(_cursorIndexOfNota)) {
              _tmpNota = null;
            } else {
              _tmpNota = _cursor.getString(_cursorIndexOfNota);
            }
            final int _tmpPendiente;
            _tmpPendiente = _cursor.getInt(_cursorIndexOfPendiente);
            final String _tmpError;
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            _item = new Estancia(_tmpId,_tmpParqueoId,_tmpPlaca,_tmpTipo,_tmpEntrada,_tmpNombreEntrada,_tmpSalida,_tmpNombreSalida,_tmpUsuarioSalida,_tmpMinutos,_tmpTarifa,_tmpMonto,_tmpDescuento,_tmpFormaPago,_tmpRecibo,_tmpEstado,_tmpNota,_tmpPendiente,_tmpError);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Same lifetime rule as in dentro: the bound query goes back to the pool only when the
      // callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Finds one 'dentro' stay for a parqueoId and placa, or returns null if none exists. There is no
  // ORDER BY, so if several rows match, the query does not fix which one LIMIT 1 returns.
  @Override
  public Object buscarDentro(final String parqueoId, final String placa,
      final Continuation<? super Estancia> $completion) {
    final String _sql = "SELECT * FROM estancias WHERE parqueoId = ? AND estado = 'dentro' AND placa = ? LIMIT 1";
    // Two slots: parqueoId first, placa second, in the same order as the placeholders in _sql.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, parqueoId);
    _argIndex = 2;
    _statement.bindString(_argIndex, placa);
    // The signal lets Room abort the query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false: a plain read, not routed through the transaction executor.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Estancia>() {
      @Override
      @Nullable
      public Estancia call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfParqueoId = CursorUtil.getColumnIndexOrThrow(_cursor, "parqueoId");
          final int _cursorIndexOfPlaca = CursorUtil.getColumnIndexOrThrow(_cursor, "placa");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfEntrada = CursorUtil.getColumnIndexOrThrow(_cursor, "entrada");
          final int _cursorIndexOfNombreEntrada = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreEntrada");
          final int _cursorIndexOfSalida = CursorUtil.getColumnIndexOrThrow(_cursor, "salida");
          final int _cursorIndexOfNombreSalida = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreSalida");
          final int _cursorIndexOfUsuarioSalida = CursorUtil.getColumnIndexOrThrow(_cursor, "usuarioSalida");
          final int _cursorIndexOfMinutos = CursorUtil.getColumnIndexOrThrow(_cursor, "minutos");
          final int _cursorIndexOfTarifa = CursorUtil.getColumnIndexOrThrow(_cursor, "tarifa");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfDescuento = CursorUtil.getColumnIndexOrThrow(_cursor, "descuento");
          final int _cursorIndexOfFormaPago = CursorUtil.getColumnIndexOrThrow(_cursor, "formaPago");
          final int _cursorIndexOfRecibo = CursorUtil.getColumnIndexOrThrow(_cursor, "recibo");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfNota = CursorUtil.getColumnIndexOrThrow(_cursor, "nota");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          final Estancia _result;
          // moveToFirst is false on an empty result, which is the only way this method returns
          // null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpParqueoId;
            _tmpParqueoId = _cursor.getString(_cursorIndexOfParqueoId);
            final String _tmpPlaca;
            _tmpPlaca = _cursor.getString(_cursorIndexOfPlaca);
            final String _tmpTipo;
            _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            final long _tmpEntrada;
            _tmpEntrada = _cursor.getLong(_cursorIndexOfEntrada);
            final String _tmpNombreEntrada;
            if (_cursor.isNull(_cursorIndexOfNombreEntrada)) {
              _tmpNombreEntrada = null;
            } else {
              _tmpNombreEntrada = _cursor.getString(_cursorIndexOfNombreEntrada);
            }
            final Long _tmpSalida;
            if (_cursor.isNull(_cursorIndexOfSalida)) {
              _tmpSalida = null;
            } else {
              _tmpSalida = _cursor.getLong(_cursorIndexOfSalida);
            }
            final String _tmpNombreSalida;
            if (_cursor.isNull(_cursorIndexOfNombreSalida)) {
              _tmpNombreSalida = null;
            } else {
              _tmpNombreSalida = _cursor.getString(_cursorIndexOfNombreSalida);
            }
            final String _tmpUsuarioSalida;
            if (_cursor.isNull(_cursorIndexOfUsuarioSalida)) {
              _tmpUsuarioSalida = null;
            } else {
              _tmpUsuarioSalida = _cursor.getString(_cursorIndexOfUsuarioSalida);
            }
            final Long _tmpMinutos;
            if (_cursor.isNull(_cursorIndexOfMinutos)) {
              _tmpMinutos = null;
            } else {
              _tmpMinutos = _cursor.getLong(_cursorIndexOfMinutos);
            }
            final String _tmpTarifa;
            if (_cursor.isNull(_cursorIndexOfTarifa)) {
              _tmpTarifa = null;
            } else {
              _tmpTarifa = _cursor.getString(_cursorIndexOfTarifa);
            }
            final Double _tmpMonto;
            if (_cursor.isNull(_cursorIndexOfMonto)) {
              _tmpMonto = null;
            } else {
              _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            }
            final double _tmpDescuento;
            _tmpDescuento = _cursor.getDouble(_cursorIndexOfDescuento);
            final String _tmpFormaPago;
            if (_cursor.isNull(_cursorIndexOfFormaPago)) {
              _tmpFormaPago = null;
            } else {
              _tmpFormaPago = _cursor.getString(_cursorIndexOfFormaPago);
            }
            final String _tmpRecibo;
            if (_cursor.isNull(_cursorIndexOfRecibo)) {
              _tmpRecibo = null;
            } else {
              _tmpRecibo = _cursor.getString(_cursorIndexOfRecibo);
            }
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final String _tmpNota;
            if (_cursor.isNull(_cursorIndexOfNota)) {
              _tmpNota = null;
            } else {
              _tmpNota = _cursor.getString(_cursorIndexOfNota);
            }
            final int _tmpPendiente;
            _tmpPendiente = _cursor.getInt(_cursorIndexOfPendiente);
            final String _tmpError;
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            // Only the first row is mapped; any later rows in the cursor are ignored.
            _result = new Estancia(_tmpId,_tmpParqueoId,_tmpPlaca,_tmpTipo,_tmpEntrada,_tmpNombreEntrada,_tmpSalida,_tmpNombreSalida,_tmpUsuarioSalida,_tmpMinutos,_tmpTarifa,_tmpMonto,_tmpDescuento,_tmpFormaPago,_tmpRecibo,_tmpEstado,_tmpNota,_tmpPendiente,_tmpError);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // This query runs only once, so both the cursor and the pooled query are released in
          // finally, even when mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Fetches the row with the given id, or returns null when none exists. It follows the one-shot
  // pattern of buscarDentro: bind once, run once, release the cursor and query in finally.
  @Override
  public Object obtener(final String id, final Continuation<? super Estancia> $completion) {
    final String _sql = "SELECT * FROM estancias WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is the only argument and is compared for equality with the id column.
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Estancia>() {
      @Override
      @Nullable
      public Estancia call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfParqueoId = CursorUtil.getColumnIndexOrThrow(_cursor, "parqueoId");
          final int _cursorIndexOfPlaca = CursorUtil.getColumnIndexOrThrow(_cursor, "placa");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfEntrada = CursorUtil.getColumnIndexOrThrow(_cursor, "entrada");
          final int _cursorIndexOfNombreEntrada = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreEntrada");
          final int _cursorIndexOfSalida = CursorUtil.getColumnIndexOrThrow(_cursor, "salida");
          final int _cursorIndexOfNombreSalida = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreSalida");
          final int _cursorIndexOfUsuarioSalida = CursorUtil.getColumnIndexOrThrow(_cursor, "usuarioSalida");
          final int _cursorIndexOfMinutos = CursorUtil.getColumnIndexOrThrow(_cursor, "minutos");
          final int _cursorIndexOfTarifa = CursorUtil.getColumnIndexOrThrow(_cursor, "tarifa");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfDescuento = CursorUtil.getColumnIndexOrThrow(_cursor, "descuento");
          final int _cursorIndexOfFormaPago = CursorUtil.getColumnIndexOrThrow(_cursor, "formaPago");
          final int _cursorIndexOfRecibo = CursorUtil.getColumnIndexOrThrow(_cursor, "recibo");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfNota = CursorUtil.getColumnIndexOrThrow(_cursor, "nota");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          final Estancia _result;
          // A miss falls through to the else branch below and returns null rather than throwing.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpParqueoId;
            _tmpParqueoId = _cursor.getString(_cursorIndexOfParqueoId);
            final String _tmpPlaca;
            _tmpPlaca = _cursor.getString(_cursorIndexOfPlaca);
            final String _tmpTipo;
            _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            final long _tmpEntrada;
            _tmpEntrada = _cursor.getLong(_cursorIndexOfEntrada);
            final String _tmpNombreEntrada;
            if (_cursor.isNull(_cursorIndexOfNombreEntrada)) {
              _tmpNombreEntrada = null;
            } else {
              _tmpNombreEntrada = _cursor.getString(_cursorIndexOfNombreEntrada);
            }
            final Long _tmpSalida;
            if (_cursor.isNull(_cursorIndexOfSalida)) {
              _tmpSalida = null;
            } else {
              _tmpSalida = _cursor.getLong(_cursorIndexOfSalida);
            }
            final String _tmpNombreSalida;
            if (_cursor.isNull(_cursorIndexOfNombreSalida)) {
              _tmpNombreSalida = null;
            } else {
              _tmpNombreSalida = _cursor.getString(_cursorIndexOfNombreSalida);
            }
            final String _tmpUsuarioSalida;
            if (_cursor.isNull(_cursorIndexOfUsuarioSalida)) {
              _tmpUsuarioSalida = null;
            } else {
              _tmpUsuarioSalida = _cursor.getString(_cursorIndexOfUsuarioSalida);
            }
            final Long _tmpMinutos;
            if (_cursor.isNull(_cursorIndexOfMinutos)) {
              _tmpMinutos = null;
            } else {
              _tmpMinutos = _cursor.getLong(_cursorIndexOfMinutos);
            }
            final String _tmpTarifa;
            if (_cursor.isNull(_cursorIndexOfTarifa)) {
              _tmpTarifa = null;
            } else {
              _tmpTarifa = _cursor.getString(_cursorIndexOfTarifa);
            }
            final Double _tmpMonto;
            if (_cursor.isNull(_cursorIndexOfMonto)) {
              _tmpMonto = null;
            } else {
              _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            }
            final double _tmpDescuento;
            _tmpDescuento = _cursor.getDouble(_cursorIndexOfDescuento);
            final String _tmpFormaPago;
            if (_cursor.isNull(_cursorIndexOfFormaPago)) {
              _tmpFormaPago = null;
            } else {
              _tmpFormaPago = _cursor.getString(_cursorIndexOfFormaPago);
            }
            final String _tmpRecibo;
            if (_cursor.isNull(_cursorIndexOfRecibo)) {
              _tmpRecibo = null;
            } else {
              _tmpRecibo = _cursor.getString(_cursorIndexOfRecibo);
            }
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final String _tmpNota;
            if (_cursor.isNull(_cursorIndexOfNota)) {
              _tmpNota = null;
            } else {
              _tmpNota = _cursor.getString(_cursorIndexOfNota);
            }
            final int _tmpPendiente;
            _tmpPendiente = _cursor.getInt(_cursorIndexOfPendiente);
            final String _tmpError;
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            // Built with the same argument order as in the other full-row reads.
            _result = new Estancia(_tmpId,_tmpParqueoId,_tmpPlaca,_tmpTipo,_tmpEntrada,_tmpNombreEntrada,_tmpSalida,_tmpNombreSalida,_tmpUsuarioSalida,_tmpMinutos,_tmpTarifa,_tmpMonto,_tmpDescuento,_tmpFormaPago,_tmpRecibo,_tmpEstado,_tmpNota,_tmpPendiente,_tmpError);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released here because nothing re-runs this query.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every row with a nonzero pendiente across all parqueoId values, ordered by entrada
  // from oldest to newest. Example: entradas 300, 100 and 200 come back as 100, 200, 300. The list
  // is a snapshot and does not update.
  @Override
  public Object pendientes(final Continuation<? super List<Estancia>> $completion) {
    final String _sql = "SELECT * FROM estancias WHERE pendiente != 0 ORDER BY entrada";
    // Zero argument slots, since the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Estancia>>() {
      @Override
      @NonNull
      public List<Estancia> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfParqueoId = CursorUtil.getColumnIndexOrThrow(_cursor, "parqueoId");
          final int _cursorIndexOfPlaca = CursorUtil.getColumnIndexOrThrow(_cursor, "placa");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfEntrada = CursorUtil.getColumnIndexOrThrow(_cursor, "entrada");
          final int _cursorIndexOfNombreEntrada = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreEntrada");
          final int _cursorIndexOfSalida = CursorUtil.getColumnIndexOrThrow(_cursor, "salida");
          final int _cursorIndexOfNombreSalida = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreSalida");
          final int _cursorIndexOfUsuarioSalida = CursorUtil.getColumnIndexOrThrow(_cursor, "usuarioSalida");
          final int _cursorIndexOfMinutos = CursorUtil.getColumnIndexOrThrow(_cursor, "minutos");
          final int _cursorIndexOfTarifa = CursorUtil.getColumnIndexOrThrow(_cursor, "tarifa");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfDescuento = CursorUtil.getColumnIndexOrThrow(_cursor, "descuento");
          final int _cursorIndexOfFormaPago = CursorUtil.getColumnIndexOrThrow(_cursor, "formaPago");
          final int _cursorIndexOfRecibo = CursorUtil.getColumnIndexOrThrow(_cursor, "recibo");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfNota = CursorUtil.getColumnIndexOrThrow(_cursor, "nota");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          // An empty list means no row is pending.
          final List<Estancia> _result = new ArrayList<Estancia>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Estancia _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpParqueoId;
            _tmpParqueoId = _cursor.getString(_cursorIndexOfParqueoId);
            final String _tmpPlaca;
            _tmpPlaca = _cursor.getString(_cursorIndexOfPlaca);
            final String _tmpTipo;
            _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            final long _tmpEntrada;
            _tmpEntrada = _cursor.getLong(_cursorIndexOfEntrada);
            final String _tmpNombreEntrada;
            if (_cursor.isNull(_cursorIndexOfNombreEntrada)) {
              _tmpNombreEntrada = null;
            } else {
              _tmpNombreEntrada = _cursor.getString(_cursorIndexOfNombreEntrada);
            }
            final Long _tmpSalida;
            if (_cursor.isNull(_cursorIndexOfSalida)) {
              _tmpSalida = null;
            } else {
              _tmpSalida = _cursor.getLong(_cursorIndexOfSalida);
            }
            final String _tmpNombreSalida;
            if (_cursor.isNull(_cursorIndexOfNombreSalida)) {
              _tmpNombreSalida = null;
            } else {
              _tmpNombreSalida = _cursor.getString(_cursorIndexOfNombreSalida);
            }
            final String _tmpUsuarioSalida;
            if (_cursor.isNull(_cursorIndexOfUsuarioSalida)) {
              _tmpUsuarioSalida = null;
            } else {
              _tmpUsuarioSalida = _cursor.getString(_cursorIndexOfUsuarioSalida);
            }
            final Long _tmpMinutos;
            if (_cursor.isNull(_cursorIndexOfMinutos)) {
              _tmpMinutos = null;
            } else {
              _tmpMinutos = _cursor.getLong(_cursorIndexOfMinutos);
            }
            final String _tmpTarifa;
            if (_cursor.isNull(_cursorIndexOfTarifa)) {
              _tmpTarifa = null;
            } else {
              _tmpTarifa = _cursor.getString(_cursorIndexOfTarifa);
            }
            final Double _tmpMonto;
            if (_cursor.isNull(_cursorIndexOfMonto)) {
              _tmpMonto = null;
            } else {
              _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            }
            final double _tmpDescuento;
            _tmpDescuento = _cursor.getDouble(_cursorIndexOfDescuento);
            final String _tmpFormaPago;
            if (_cursor.isNull(_cursorIndexOfFormaPago)) {
              _tmpFormaPago = null;
            } else {
              _tmpFormaPago = _cursor.getString(_cursorIndexOfFormaPago);
            }
            final String _tmpRecibo;
            if (_cursor.isNull(_cursorIndexOfRecibo)) {
              _tmpRecibo = null;
            } else {
              _tmpRecibo = _cursor.getString(_cursorIndexOfRecibo);
            }
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final String _tmpNota;
            if (_cursor.isNull(_cursorIndexOfNota)) {
              _tmpNota = null;
            } else {
              _tmpNota = _cursor.getString(_cursorIndexOfNota);
            }
            final int _tmpPendiente;
            _tmpPendiente = _cursor.getInt(_cursorIndexOfPendiente);
            final String _tmpError;
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            _item = new Estancia(_tmpId,_tmpParqueoId,_tmpPlaca,_tmpTipo,_tmpEntrada,_tmpNombreEntrada,_tmpSalida,_tmpNombreSalida,_tmpUsuarioSalida,_tmpMinutos,_tmpTarifa,_tmpMonto,_tmpDescuento,_tmpFormaPago,_tmpRecibo,_tmpEstado,_tmpNota,_tmpPendiente,_tmpError);
            _result.add(_item);
          }
          // The list reaches the caller after the cursor and query are released in finally.
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Streams the number of rows with a nonzero pendiente, recounted on each change to estancias. It
  // uses the same test as pendientes, so with no write in between, the count equals that list's
  // size.
  @Override
  public Flow<Integer> cuantosPendientes() {
    final String _sql = "SELECT COUNT(*) FROM estancias WHERE pendiente != 0";
    // Bound once with no arguments and kept until finalize, so every recount reuses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"estancias"}, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) yields one row even on an empty table, so the 0 branch only guards a cursor
          // with no rows.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 is the only column the query selects.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returned to the pool only when the flow's callable is finalized, as in dentro.
        _statement.release();
      }
    });
  }

  // Lists only the ids of 'dentro' rows for a parqueoId that also have pendiente = 0. This is
  // dentro's filter with a pendiente test added, and it returns strings instead of full entities.
  @Override
  public Object idsDentroSincronizados(final String parqueoId,
      final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT id FROM estancias WHERE parqueoId = ? AND estado = 'dentro' AND pendiente = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, parqueoId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Empty when nothing matches. There is no ORDER BY, so the query does not fix the order
          // of ids.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            // Column 0 is the id column, the only one selected.
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Deletes the rows whose id appears in ids, using one statement. The number of placeholders
  // depends on the list size, so the SQL is built and compiled on each call instead of being held
  // as a shared statement. Example: ids a, b, c give DELETE FROM estancias WHERE id IN (?,?,?),
  // with a bound to 1, b to 2 and c to 3.
  @Override
  public Object borrar(final List<String> ids, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM estancias WHERE id IN (");
        final int _inputSize = ids.size();
        // Writes one placeholder per id, separated by commas. This count must match the number of
        // bindString calls below.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled per call and local to it; it is not handed back to any pool.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Binding starts at position 1 and advances once per id, in list order. Ids with no
        // matching row simply delete nothing.
        for (String _item : ids) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        // The transaction opens only after compiling and binding, so a failure in those steps
        // throws before any row is touched.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // No column needs a type converter, because every field is bound as text, integer or real and
  // read back the same way, so the list is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
