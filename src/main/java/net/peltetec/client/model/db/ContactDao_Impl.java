/*
 * Persists contact rows in the `contacts` table of a Room database and reads them back, turning
 * each row into a ContactEntity and each entity into bound SQL parameters. Each write takes a
 * reusable compiled statement or adapter, binds its arguments, and runs it inside a database
 * transaction on a coroutine. Each read either runs once and returns a result, or returns a Flow
 * that runs the query again whenever `contacts` changes. The key-state writes (markMismatch,
 * markCompared, learnKem) carry conditions in their WHERE clauses and return the number of rows
 * changed, so callers can tell whether they took effect.
 */
package net.peltetec.client.model.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements ContactDao on top of one RoomDatabase. Every statement and adapter below is built
 * once in the constructor against that database and shared by all calls.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactDao_Impl implements ContactDao {
  // The database that every statement, transaction, query and Flow in this class runs against.
  private final RoomDatabase __db;

  // Writes a whole ContactEntity as one new row. Its bind order must match the column list in its
  // INSERT text.
  private final EntityInsertionAdapter<ContactEntity> __insertionAdapterOfContactEntity;

  // Overwrites every column of the row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<ContactEntity> __updateAdapterOfContactEntity;

  // Compiled statement for touch. Each SharedSQLiteStatement hands out a reusable compiled
  // statement through acquire and takes it back through release, so a call must release what it
  // acquired.
  private final SharedSQLiteStatement __preparedStmtOfTouch;

  // Compiled statement for setMuted.
  private final SharedSQLiteStatement __preparedStmtOfSetMuted;

  // Compiled statement for markMismatch, conditional on the stored identity key and on no mismatch
  // being recorded yet.
  private final SharedSQLiteStatement __preparedStmtOfMarkMismatch;

  // Compiled statement for markCompared, conditional on both keys and on the mismatch timestamp
  // the caller saw.
  private final SharedSQLiteStatement __preparedStmtOfMarkCompared;

  // Compiled statement for markEstablished.
  private final SharedSQLiteStatement __preparedStmtOfMarkEstablished;

  // Compiled statement for learnKem, which fills kemKey only while it is still NULL.
  private final SharedSQLiteStatement __preparedStmtOfLearnKem;

  // Compiled statement for delete by id.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Compiled statement for deleteAll, which has no parameters.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only builds the adapters and SQL texts here. No statement is compiled or run until a DAO
  // method first acquires it.
  public ContactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The insert is bound with 17 positional parameters, one per column, in the order of the
    // column list.
    this.__insertionAdapterOfContactEntity = new EntityInsertionAdapter<ContactEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT means a row that breaks a table constraint makes the statement throw. The
        // enclosing transaction in insert then ends without being marked successful, so it rolls
        // back.
        return "INSERT OR ABORT INTO `contacts` (`id`,`displayName`,`identityKey`,`agreementKey`,`kemKey`,`cardSignature`,`keyVersion`,`deviceKey`,`deviceKeySignature`,`deviceKeyHardware`,`keySource`,`keyMismatchAt`,`safetyNumberComparedAt`,`everEstablished`,`addedAt`,`lastMessageAt`,`isMuted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds one entity into the INSERT, position by position. Columns bound with bindString or
      // bindLong and no null check expect a non-null value from the entity. Columns with a null
      // check store SQL NULL when the getter returns null.
      @Override
      protected void bind(SupportSQLiteStatement statement, ContactEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getDisplayName());
        statement.bindString(3, entity.getIdentityKey());
        statement.bindString(4, entity.getAgreementKey());
        // kemKey can be absent. NULL here is what learnKem later looks for before filling it in.
        if (entity.getKemKey() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getKemKey());
        }
        if (entity.getCardSignature() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCardSignature());
        }
        // keyVersion is an int and is widened to a long, because SQLite binds integers as 64-bit
        // values.
        statement.bindLong(7, entity.getKeyVersion());
        if (entity.getDeviceKey() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDeviceKey());
        }
        if (entity.getDeviceKeySignature() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getDeviceKeySignature());
        }
        // deviceKeyHardware has three states. Boolean true is stored as 1, false as 0, and null as
        // SQL NULL, so reading it back can tell unknown apart from false.
        final Integer _tmp;
        if (entity.getDeviceKeyHardware() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getDeviceKeyHardware() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp);
        }
        // keySource is bound without a null check, like id, displayName and the two key columns
        // above.
        statement.bindString(11, entity.getKeySource());
        if (entity.getKeyMismatchAt() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getKeyMismatchAt());
        }
        if (entity.getSafetyNumberComparedAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getSafetyNumberComparedAt());
        }
        // everEstablished and isMuted are plain booleans, stored as 1 or 0 and never as NULL.
        final int _tmp_1 = entity.getEverEstablished() ? 1 : 0;
        statement.bindLong(14, _tmp_1);
        // addedAt is always present and serves as the sort fallback in observeAll when
        // lastMessageAt is NULL.
        statement.bindLong(15, entity.getAddedAt());
        if (entity.getLastMessageAt() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getLastMessageAt());
        }
        final int _tmp_2 = entity.isMuted() ? 1 : 0;
        statement.bindLong(17, _tmp_2);
      }
    };
    // Binds 18 parameters: the 17 column values, then the id again for the WHERE clause.
    this.__updateAdapterOfContactEntity = new EntityDeletionOrUpdateAdapter<ContactEntity>(__db) {
      @Override
      protected String createQuery() {
        // SET id = ? receives the same id as the WHERE clause, so an update never moves a row to
        // another id. If no row has that id, nothing changes and no error is raised.
        return "UPDATE OR ABORT `contacts` SET `id` = ?,`displayName` = ?,`identityKey` = ?,`agreementKey` = ?,`kemKey` = ?,`cardSignature` = ?,`keyVersion` = ?,`deviceKey` = ?,`deviceKeySignature` = ?,`deviceKeyHardware` = ?,`keySource` = ?,`keyMismatchAt` = ?,`safetyNumberComparedAt` = ?,`everEstablished` = ?,`addedAt` = ?,`lastMessageAt` = ?,`isMuted` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, ContactEntity entity) {
        // Positions 1 to 17 follow the same order and null rules as the insert binding above. Only
        // position 18 is extra.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getDisplayName());
        statement.bindString(3, entity.getIdentityKey());
        statement.bindString(4, entity.getAgreementKey());
        if (entity.getKemKey() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getKemKey());
        }
        if (entity.getCardSignature() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCardSignature());
        }
        statement.bindLong(7, entity.getKeyVersion());
        if (entity.getDeviceKey() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDeviceKey());
        }
        if (entity.getDeviceKeySignature() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getDeviceKeySignature());
        }
        final Integer _tmp;
        if (entity.getDeviceKeyHardware() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getDeviceKeyHardware() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp);
        }
        statement.bindString(11, entity.getKeySource());
        if (entity.getKeyMismatchAt() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getKeyMismatchAt());
        }
        if (entity.getSafetyNumberComparedAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getSafetyNumberComparedAt());
        }
        final int _tmp_1 = entity.getEverEstablished() ? 1 : 0;
        statement.bindLong(14, _tmp_1);
        statement.bindLong(15, entity.getAddedAt());
        if (entity.getLastMessageAt() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getLastMessageAt());
        }
        final int _tmp_2 = entity.isMuted() ? 1 : 0;
        statement.bindLong(17, _tmp_2);
        // The key for WHERE id = ?. It comes from the same getter as position 1, so the row is
        // matched by the entity's own id.
        statement.bindString(18, entity.getId());
      }
    };
    this.__preparedStmtOfTouch = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets only lastMessageAt. That value moves the contact in observeAll's ordering, and
        // through table invalidation it re-triggers every Flow in this class.
        final String _query = "UPDATE contacts SET lastMessageAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetMuted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // isMuted receives 1 or 0, as converted in setMuted.
        final String _query = "UPDATE contacts SET isMuted = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkMismatch = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Records a key mismatch only for the row whose stored identityKey equals the given
        // identity, and only while no mismatch is recorded yet. It also clears
        // safetyNumberComparedAt. A second call for the same contact changes 0 rows and keeps the
        // first timestamp.
        final String _query = "UPDATE contacts SET keyMismatchAt = ?, safetyNumberComparedAt = NULL WHERE id = ? AND identityKey = ? AND keyMismatchAt IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfMarkCompared = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // `keyMismatchAt IS ?` matches NULL when NULL is bound and a number when a number is
        // bound. For example, binding NULL matches only rows without a mismatch, while binding 500
        // matches only rows whose keyMismatchAt is exactly 500. The row must also still hold both
        // given keys. On success the compare time is stored and the mismatch is cleared.
        final String _query = "UPDATE contacts SET safetyNumberComparedAt = ?, keyMismatchAt = NULL WHERE id = ? AND identityKey = ? AND agreementKey = ? AND keyMismatchAt IS ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkEstablished = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets the flag to 1 unconditionally. No statement in this class sets it back to 0, except
        // update, which writes whatever the entity holds.
        final String _query = "UPDATE contacts SET everEstablished = 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfLearnKem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Fills kemKey only when it is still NULL and the row's agreementKey is not the empty
        // string. Once kemKey is set, later calls change 0 rows, so the first value learned stays.
        final String _query = "UPDATE contacts SET kemKey = ? WHERE id = ? AND kemKey IS NULL AND agreementKey != ''";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes at most the rows with this id. An unknown id changes nothing.
        final String _query = "DELETE FROM contacts WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every contact row is removed.
        final String _query = "DELETE FROM contacts";
        return _query;
      }
    };
  }

  // Suspending insert. Passing true to CoroutinesRoom.execute asks for the database's transaction
  // context, and the callable also opens its own explicit transaction.
  @Override
  public Object insert(final ContactEntity contact, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The transaction is committed only if setTransactionSuccessful runs before
        // endTransaction. Any exception from the insert skips that call, so the finally block
        // rolls back.
        __db.beginTransaction();
        try {
          // Throws on a constraint conflict because of OR ABORT. The exception then reaches the
          // suspending caller.
          __insertionAdapterOfContactEntity.insert(contact);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Always runs, so the transaction is closed on both success and failure.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspending full-row update matched by id. The affected-row count from handle is dropped, so
  // the caller cannot tell whether a row existed.
  @Override
  public Object update(final ContactEntity contact, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity through the update adapter and executes it once.
          __updateAdapterOfContactEntity.handle(contact);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Sets lastMessageAt for one contact. The value `at` is stored exactly as given, with no check
  // that it is later than the old one.
  @Override
  public Object touch(final String id, final long at,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Takes the shared compiled statement. The release in the outer finally returns it even
        // when the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfTouch.acquire();
        int _argIndex = 1;
        // Parameter 1 is the timestamp and parameter 2 the id, matching the SQL's SET ... WHERE
        // order.
        _stmt.bindLong(_argIndex, at);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          // The transaction is nested inside the acquire/release try, so it is always closed
          // before the statement is handed back.
          __db.beginTransaction();
          try {
            // The number of rows changed is ignored. Touching an unknown id is a silent no-op.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returns the statement so later calls can reuse the compiled form instead of compiling
          // again.
          __preparedStmtOfTouch.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes the mute flag for one contact. An unknown id changes nothing and raises no error.
  @Override
  public Object setMuted(final String id, final boolean muted,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetMuted.acquire();
        int _argIndex = 1;
        // Converts the Java boolean to the 1/0 encoding that the read paths decode with != 0.
        final int _tmp = muted ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetMuted.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns how many rows now record a mismatch because of this call: 1 if the row matched and had
  // no mismatch yet, otherwise 0. A 0 also covers an unknown id and an identity that differs from
  // the stored one.
  @Override
  public Object markMismatch(final String id, final String identity, final long at,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Binds the timestamp, the id and the expected identityKey, in the order of the SQL's
        // placeholders.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkMismatch.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, at);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        _argIndex = 3;
        _stmt.bindString(_argIndex, identity);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the count of changed rows. It is boxed, committed, then
            // returned to the caller.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkMismatch.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns 1 when the compare is recorded and 0 when the row is missing, either key differs from
  // the stored one, or keyMismatchAt no longer equals seenMismatch.
  @Override
  public Object markCompared(final String id, final long at, final String identity,
      final String agreement, final Long seenMismatch,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkCompared.acquire();
        int _argIndex = 1;
        // Parameters 1 to 4 are the compare time, the id, and the two keys the caller compared.
        _stmt.bindLong(_argIndex, at);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        _argIndex = 3;
        _stmt.bindString(_argIndex, identity);
        _argIndex = 4;
        _stmt.bindString(_argIndex, agreement);
        _argIndex = 5;
        // A null seenMismatch binds SQL NULL, which through `IS ?` restricts the update to rows
        // that currently record no mismatch.
        if (seenMismatch == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, seenMismatch);
        }
        try {
          __db.beginTransaction();
          try {
            // The count tells the caller whether the conditions held at the moment of writing.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkCompared.release(_stmt);
        }
      }
    }, $completion);
  }

  // Marks the contact as established. The flag is idempotent, so calling again leaves it at 1 and
  // raises no error.
  @Override
  public Object markEstablished(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkEstablished.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkEstablished.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns 1 if the KEM key was stored by this call, or 0 if the row is missing, already has a
  // kemKey, or has an empty agreementKey.
  @Override
  public Object learnKem(final String id, final String kem,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfLearnKem.acquire();
        int _argIndex = 1;
        // The kem string goes to parameter 1, the SET value, and the id to parameter 2, the WHERE
        // value.
        _stmt.bindString(_argIndex, kem);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The count lets the caller tell a first-time store from a repeated or rejected one.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfLearnKem.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes one contact by id inside a transaction. The count of removed rows is not reported.
  @Override
  public Object delete(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Clears the whole table in one transaction, so observers see it empty in a single change.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // No parameters need binding before this statement is executed.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns a Flow that emits the full ordered contact list, and emits again after any write to
  // `contacts` made through this database.
  @Override
  public Flow<List<ContactEntity>> observeAll() {
    // Sorts by lastMessageAt, or by addedAt when it is NULL, newest first. For example, contact A
    // (lastMessageAt NULL, addedAt 300) and contact B (lastMessageAt 200) sort by 300 and 200, so
    // A comes first. Ties have no defined order.
    final String _sql = "SELECT * FROM contacts ORDER BY COALESCE(lastMessageAt, addedAt) DESC";
    // The query object is taken from Room's pool with 0 arguments and is kept for as long as the
    // Flow's callable lives.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means no transaction is opened for the read. The table list names `contacts` as the
    // table whose invalidation makes the callable run again.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"contacts"}, new Callable<List<ContactEntity>>() {
      @Override
      public List<ContactEntity> call() throws Exception {
        // Runs the query each time the Flow re-queries. The cursor is closed in finally, but the
        // shared query object stays open for the next run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name, so SELECT * column order does not matter. A
          // missing column throws instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfIdentityKey = CursorUtil.getColumnIndexOrThrow(_cursor, "identityKey");
          final int _cursorIndexOfAgreementKey = CursorUtil.getColumnIndexOrThrow(_cursor, "agreementKey");
          final int _cursorIndexOfKemKey = CursorUtil.getColumnIndexOrThrow(_cursor, "kemKey");
          final int _cursorIndexOfCardSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "cardSignature");
          final int _cursorIndexOfKeyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "keyVersion");
          final int _cursorIndexOfDeviceKey = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceKey");
          final int _cursorIndexOfDeviceKeySignature = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceKeySignature");
          final int _cursorIndexOfDeviceKeyHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceKeyHardware");
          final int _cursorIndexOfKeySource = CursorUtil.getColumnIndexOrThrow(_cursor, "keySource");
          final int _cursorIndexOfKeyMismatchAt = CursorUtil.getColumnIndexOrThrow(_cursor, "keyMismatchAt");
          final int _cursorIndexOfSafetyNumberComparedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "safetyNumberComparedAt");
          final int _cursorIndexOfEverEstablished = CursorUtil.getColumnIndexOrThrow(_cursor, "everEstablished");
          final int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt");
          final int _cursorIndexOfLastMessageAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageAt");
          final int _cursorIndexOfIsMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "isMuted");
          // Pre-sized to the row count. An empty table yields an empty list, never null.
          final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
          // One ContactEntity is built per row, in cursor order, which is the ORDER BY order.
          while(_cursor.moveToNext()) {
            final ContactEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpIdentityKey;
            _tmpIdentityKey = _cursor.getString(_cursorIndexOfIdentityKey);
            final String _tmpAgreementKey;
            _tmpAgreementKey = _cursor.getString(_cursorIndexOfAgreementKey);
            final String _tmpKemKey;
            // Nullable text and integer columns are checked with isNull first, so SQL NULL becomes
            // Java null instead of 0 or an empty string.
            if (_cursor.isNull(_cursorIndexOfKemKey)) {
              _tmpKemKey = null;
            } else {
              _tmpKemKey = _cursor.getString(_cursorIndexOfKemKey);
            }
            final String _tmpCardSignature;
            if (_cursor.isNull(_cursorIndexOfCardSignature)) {
              _tmpCardSignature = null;
            } else {
              _tmpCardSignature = _cursor.getString(_cursorIndexOfCardSignature);
            }
            final int _tmpKeyVersion;
            _tmpKeyVersion = _cursor.getInt(_cursorIndexOfKeyVersion);
            final String _tmpDeviceKey;
            if (_cursor.isNull(_cursorIndexOfDeviceKey)) {
              _tmpDeviceKey = null;
            } else {
              _tmpDeviceKey = _cursor.getString(_cursorIndexOfDeviceKey);
            }
            final String _tmpDeviceKeySignature;
            if (_cursor.isNull(_cursorIndexOfDeviceKeySignature)) {
              _tmpDeviceKeySignature = null;
            } else {
              _tmpDeviceKeySignature = _cursor.getString(_cursorIndexOfDeviceKeySignature);
            }
            // Reverses the tri-state encoding: NULL gives null, 0 gives false, and any other
            // integer gives true.
            final Boolean _tmpDeviceKeyHardware;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfDeviceKeyHardware)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfDeviceKeyHardware);
            }
            _tmpDeviceKeyHardware = _tmp == null ? null : _tmp != 0;
            final String _tmpKeySource;
            _tmpKeySource = _cursor.getString(_cursorIndexOfKeySource);
            final Long _tmpKeyMismatchAt;
            if (_cursor.isNull(_cursorIndexOfKeyMismatchAt)) {
              _tmpKeyMismatchAt = null;
            } else {
              _tmpKeyMismatchAt = _cursor.getLong(_cursorIndexOfKeyMismatchAt);
            }
            final Long _tmpSafetyNumberComparedAt;
            if (_cursor.isNull(_cursorIndexOfSafetyNumberComparedAt)) {
              _tmpSafetyNumberComparedAt = null;
            } else {
              _tmpSafetyNumberComparedAt = _cursor.getLong(_cursorIndexOfSafetyNumberComparedAt);
            }
            // Non-null flags decode as true for any non-zero value, so a stored 2 would also read
            // as true.
            final boolean _tmpEverEstablished;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEverEstablished);
            _tmpEverEstablished = _tmp_1 != 0;
            final long _tmpAddedAt;
            _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
            final Long _tmpLastMessageAt;
            if (_cursor.isNull(_cursorIndexOfLastMessageAt)) {
              _tmpLastMessageAt = null;
            } else {
              _tmpLastMessageAt = _cursor.getLong(_cursorIndexOfLastMessageAt);
            }
            final boolean _tmpIsMuted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsMuted);
            _tmpIsMuted = _tmp_2 != 0;
            // The constructor arguments follow the same 17-column order as the binding in the
            // adapters.
            _item = new ContactEntity(_tmpId,_tmpDisplayName,_tmpIdentityKey,_tmpAgreementKey,_tmpKemKey,_tmpCardSignature,_tmpKeyVersion,_tmpDeviceKey,_tmpDeviceKeySignature,_tmpDeviceKeyHardware,_tmpKeySource,_tmpKeyMismatchAt,_tmpSafetyNumberComparedAt,_tmpEverEstablished,_tmpAddedAt,_tmpLastMessageAt,_tmpIsMuted);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run. The query object must survive later re-queries of
          // the Flow.
          _cursor.close();
        }
      }

      // The pooled query object is given back only when the callable is finalized, because each
      // emission of the Flow reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Suspending one-shot read of every contact. Without ORDER BY, the list order is not defined by
  // SQL.
  @Override
  public Object all(final Continuation<? super List<ContactEntity>> $completion) {
    // Same mapping as observeAll, but runs once instead of being re-run on table changes.
    final String _sql = "SELECT * FROM contacts";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // A cancellation signal is created and passed to execute along with the callable.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read does not take the transaction context. It runs on the query side and
    // returns the list to the suspended caller.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContactEntity>>() {
      @Override
      public List<ContactEntity> call() throws Exception {
        // The signal argument here is null, so the cursor query runs without it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfIdentityKey = CursorUtil.getColumnIndexOrThrow(_cursor, "identityKey");
          final int _cursorIndexOfAgreementKey = CursorUtil.getColumnIndexOrThrow(_cursor, "agreementKey");
          final int _cursorIndexOfKemKey = CursorUtil.getColumnIndexOrThrow(_cursor, "kemKey");
          final int _cursorIndexOfCardSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "cardSignature");
          final int _cursorIndexOfKeyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "keyVersion");
          final int _cursorIndexOfDeviceKey = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceKey");
          final int _cursorIndexOfDeviceKeySignature = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceKeySignature");
          final int _cursorIndexOfDeviceKeyHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceKeyHardware");
          final int _cursorIndexOfKeySource = CursorUtil.getColumnIndexOrThrow(_cursor, "keySource");
          final int _cursorIndexOfKeyMismatchAt = CursorUtil.getColumnIndexOrThrow(_cursor, "keyMismatchAt");
          final int _cursorIndexOfSafetyNumberComparedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "safetyNumberComparedAt");
          final int _cursorIndexOfEverEstablished = CursorUtil.getColumnIndexOrThrow(_cursor, "everEstablished");
          final int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt");
          final int _cursorIndexOfLastMessageAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageAt");
          final int _cursorIndexOfIsMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "isMuted");
          // Pre-sized to the row count. An empty table gives an empty list.
          final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ContactEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpIdentityKey;
            _tmpIdentityKey = _cursor.getString(_cursorIndexOfIdentityKey);
            final String _tmpAgreementKey;
            _tmpAgreementKey = _cursor.getString(_cursorIndexOfAgreementKey);
            final String _tmpKemKey;
            if (_cursor.isNull(_cursorIndexOfKemKey)) {
              _tmpKemKey = null;
            } else {
              _tmpKemKey = _cursor.getString(_cursorIndexOfKemKey);
            }
            final String _tmpCardSignature;
            if (_cursor.isNull(_cursorIndexOfCardSignature)) {
              _tmpCardSignature = null;
            } else {
              _tmpCardSignature = _cursor.getString(_cursorIndexOfCardSignature);
            }
            final int _tmpKeyVersion;
            _tmpKeyVersion = _cursor.getInt(_cursorIndexOfKeyVersion);
            final String _tmpDeviceKey;
            if (_cursor.isNull(_cursorIndexOfDeviceKey)) {
              _tmpDeviceKey = null;
            } else {
              _tmpDeviceKey = _cursor.getString(_cursorIndexOfDeviceKey);
            }
            final String _tmpDeviceKeySignature;
            if (_cursor.isNull(_cursorIndexOfDeviceKeySignature)) {
              _tmpDeviceKeySignature = null;
            } else {
              _tmpDeviceKeySignature = _cursor.getString(_cursorIndexOfDeviceKeySignature);
            }
            final Boolean _tmpDeviceKeyHardware;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfDeviceKeyHardware)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfDeviceKeyHardware);
            }
            _tmpDeviceKeyHardware = _tmp == null ? null : _tmp != 0;
            final String _tmpKeySource;
            _tmpKeySource = _cursor.getString(_cursorIndexOfKeySource);
            final Long _tmpKeyMismatchAt;
            if (_cursor.isNull(_cursorIndexOfKeyMismatchAt)) {
              _tmpKeyMismatchAt = null;
            } else {
              _tmpKeyMismatchAt = _cursor.getLong(_cursorIndexOfKeyMismatchAt);
            }
            final Long _tmpSafetyNumberComparedAt;
            if (_cursor.isNull(_cursorIndexOfSafetyNumberComparedAt)) {
              _tmpSafetyNumberComparedAt = null;
            } else {
              _tmpSafetyNumberComparedAt = _cursor.getLong(_cursorIndexOfSafetyNumberComparedAt);
            }
            final boolean _tmpEverEstablished;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEverEstablished);
            _tmpEverEstablished = _tmp_1 != 0;
            final long _tmpAddedAt;
            _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
            final Long _tmpLastMessageAt;
            if (_cursor.isNull(_cursorIndexOfLastMessageAt)) {
              _tmpLastMessageAt = null;
            } else {
              _tmpLastMessageAt = _cursor.getLong(_cursorIndexOfLastMessageAt);
            }
            final boolean _tmpIsMuted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsMuted);
            _tmpIsMuted = _tmp_2 != 0;
            _item = new ContactEntity(_tmpId,_tmpDisplayName,_tmpIdentityKey,_tmpAgreementKey,_tmpKemKey,_tmpCardSignature,_tmpKeyVersion,_tmpDeviceKey,_tmpDeviceKeySignature,_tmpDeviceKeyHardware,_tmpKeySource,_tmpKeyMismatchAt,_tmpSafetyNumberComparedAt,_tmpEverEstablished,_tmpAddedAt,_tmpLastMessageAt,_tmpIsMuted);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the query object released on every exit path, because this
          // read runs only once.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up a contact by identityKey. It returns only the first matching row, or null when none
  // matches.
  @Override
  public Object byIdentity(final String identity,
      final Continuation<? super ContactEntity> $completion) {
    // Equality match on the stored identityKey string, so the caller must pass it in the same
    // encoding it was stored in.
    final String _sql = "SELECT * FROM contacts WHERE identityKey = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound before execution, so the query object carries the argument into the callable.
    _statement.bindString(_argIndex, identity);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Runs once with no transaction. The nullable result is returned through the continuation.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ContactEntity>() {
      @Override
      public ContactEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfIdentityKey = CursorUtil.getColumnIndexOrThrow(_cursor, "identityKey");
          final int _cursorIndexOfAgreementKey = CursorUtil.getColumnIndexOrThrow(_cursor, "agreementKey");
          final int _cursorIndexOfKemKey = CursorUtil.getColumnIndexOrThrow(_cursor, "kemKey");
          final int _cursorIndexOfCardSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "cardSignature");
          final int _cursorIndexOfKeyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "keyVersion");
          final int _cursorIndexOfDeviceKey = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceKey");
          final int _cursorIndexOfDeviceKeySignature = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceKeySignature");
          final int _cursorIndexOfDeviceKeyHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceKeyHardware");
          final int _cursorIndexOfKeySource = CursorUtil.getColumnIndexOrThrow(_cursor, "keySource");
          final int _cursorIndexOfKeyMismatchAt = CursorUtil.getColumnIndexOrThrow(_cursor, "keyMismatchAt");
          final int _cursorIndexOfSafetyNumberComparedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "safetyNumberComparedAt");
          final int _cursorIndexOfEverEstablished = CursorUtil.getColumnIndexOrThrow(_cursor, "everEstablished");
          final int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt");
          final int _cursorIndexOfLastMessageAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageAt");
          final int _cursorIndexOfIsMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "isMuted");
          final ContactEntity _result;
          // moveToFirst is false when there are no rows, which leads to the null result below. Any
          // further matching rows are ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpIdentityKey;
            _tmpIdentityKey = _cursor.getString(_cursorIndexOfIdentityKey);
            final String _tmpAgreementKey;
            _tmpAgreementKey = _cursor.getString(_cursorIndexOfAgreementKey);
            final String _tmpKemKey;
            if (_cursor.isNull(_cursorIndexOfKemKey)) {
              _tmpKemKey = null;
            } else {
              _tmpKemKey = _cursor.getString(_cursorIndexOfKemKey);
            }
            final String _tmpCardSignature;
            if (_cursor.isNull(_cursorIndexOfCardSignature)) {
              _tmpCardSignature = null;
            } else {
              _tmpCardSignature = _cursor.getString(_cursorIndexOfCardSignature);
            }
            final int _tmpKeyVersion;
            _tmpKeyVersion = _cursor.getInt(_cursorIndexOfKeyVersion);
            final String _tmpDeviceKey;
            if (_cursor.isNull(_cursorIndexOfDeviceKey)) {
              _tmpDeviceKey = null;
            } else {
              _tmpDeviceKey = _cursor.getString(_cursorIndexOfDeviceKey);
            }
            final String _tmpDeviceKeySignature;
            if (_cursor.isNull(_cursorIndexOfDeviceKeySignature)) {
              _tmpDeviceKeySignature = null;
            } else {
              _tmpDeviceKeySignature = _cursor.getString(_cursorIndexOfDeviceKeySignature);
            }
            final Boolean _tmpDeviceKeyHardware;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfDeviceKeyHardware)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfDeviceKeyHardware);
            }
            _tmpDeviceKeyHardware = _tmp == null ? null : _tmp != 0;
            final String _tmpKeySource;
            _tmpKeySource = _cursor.getString(_cursorIndexOfKeySource);
            final Long _tmpKeyMismatchAt;
            if (_cursor.isNull(_cursorIndexOfKeyMismatchAt)) {
              _tmpKeyMismatchAt = null;
            } else {
              _tmpKeyMismatchAt = _cursor.getLong(_cursorIndexOfKeyMismatchAt);
            }
            final Long _tmpSafetyNumberComparedAt;
            if (_cursor.isNull(_cursorIndexOfSafetyNumberComparedAt)) {
              _tmpSafetyNumberComparedAt = null;
            } else {
              _tmpSafetyNumberComparedAt = _cursor.getLong(_cursorIndexOfSafetyNumberComparedAt);
            }
            final boolean _tmpEverEstablished;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEverEstablished);
            _tmpEverEstablished = _tmp_1 != 0;
            final long _tmpAddedAt;
            _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
            final Long _tmpLastMessageAt;
            if (_cursor.isNull(_cursorIndexOfLastMessageAt)) {
              _tmpLastMessageAt = null;
            } else {
              _tmpLastMessageAt = _cursor.getLong(_cursorIndexOfLastMessageAt);
            }
            final boolean _tmpIsMuted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsMuted);
            _tmpIsMuted = _tmp_2 != 0;
            _result = new ContactEntity(_tmpId,_tmpDisplayName,_tmpIdentityKey,_tmpAgreementKey,_tmpKemKey,_tmpCardSignature,_tmpKeyVersion,_tmpDeviceKey,_tmpDeviceKeySignature,_tmpDeviceKeyHardware,_tmpKeySource,_tmpKeyMismatchAt,_tmpSafetyNumberComparedAt,_tmpEverEstablished,_tmpAddedAt,_tmpLastMessageAt,_tmpIsMuted);
          } else {
            // A missing contact is reported as null, not as an exception.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor and the pooled query are both released here, on success and on failure
          // alike.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up a contact by id and returns it, or null when no row has that id.
  @Override
  public Object byId(final String id, final Continuation<? super ContactEntity> $completion) {
    // Matches the same id column that the update adapter and the id-based statements use in their
    // WHERE clauses.
    final String _sql = "SELECT * FROM contacts WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound once, when the call is made, before the suspended read starts.
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ContactEntity>() {
      @Override
      public ContactEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfIdentityKey = CursorUtil.getColumnIndexOrThrow(_cursor, "identityKey");
          final int _cursorIndexOfAgreementKey = CursorUtil.getColumnIndexOrThrow(_cursor, "agreementKey");
          final int _cursorIndexOfKemKey = CursorUtil.getColumnIndexOrThrow(_cursor, "kemKey");
          final int _cursorIndexOfCardSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "cardSignature");
          final int _cursorIndexOfKeyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "keyVersion");
          final int _cursorIndexOfDeviceKey = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceKey");
          final int _cursorIndexOfDeviceKeySignature = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceKeySignature");
          final int _cursorIndexOfDeviceKeyHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceKeyHardware");
          final int _cursorIndexOfKeySource = CursorUtil.getColumnIndexOrThrow(_cursor, "keySource");
          final int _cursorIndexOfKeyMismatchAt = CursorUtil.getColumnIndexOrThrow(_cursor, "keyMismatchAt");
          final int _cursorIndexOfSafetyNumberComparedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "safetyNumberComparedAt");
          final int _cursorIndexOfEverEstablished = CursorUtil.getColumnIndexOrThrow(_cursor, "everEstablished");
          final int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt");
          final int _cursorIndexOfLastMessageAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageAt");
          final int _cursorIndexOfIsMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "isMuted");
          final ContactEntity _result;
          // Reads only the first row and ignores any others.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpIdentityKey;
            _tmpIdentityKey = _cursor.getString(_cursorIndexOfIdentityKey);
            final String _tmpAgreementKey;
            _tmpAgreementKey = _cursor.getString(_cursorIndexOfAgreementKey);
            final String _tmpKemKey;
            if (_cursor.isNull(_cursorIndexOfKemKey)) {
              _tmpKemKey = null;
            } else {
              _tmpKemKey = _cursor.getString(_cursorIndexOfKemKey);
            }
            final String _tmpCardSignature;
            if (_cursor.isNull(_cursorIndexOfCardSignature)) {
              _tmpCardSignature = null;
            } else {
              _tmpCardSignature = _cursor.getString(_cursorIndexOfCardSignature);
            }
            final int _tmpKeyVersion;
            _tmpKeyVersion = _cursor.getInt(_cursorIndexOfKeyVersion);
            final String _tmpDeviceKey;
            if (_cursor.isNull(_cursorIndexOfDeviceKey)) {
              _tmpDeviceKey = null;
            } else {
              _tmpDeviceKey = _cursor.getString(_cursorIndexOfDeviceKey);
            }
            final String _tmpDeviceKeySignature;
            if (_cursor.isNull(_cursorIndexOfDeviceKeySignature)) {
              _tmpDeviceKeySignature = null;
            } else {
              _tmpDeviceKeySignature = _cursor.getString(_cursorIndexOfDeviceKeySignature);
            }
            final Boolean _tmpDeviceKeyHardware;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfDeviceKeyHardware)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfDeviceKeyHardware);
            }
            _tmpDeviceKeyHardware = _tmp == null ? null : _tmp != 0;
            final String _tmpKeySource;
            _tmpKeySource = _cursor.getString(_cursorIndexOfKeySource);
            final Long _tmpKeyMismatchAt;
            if (_cursor.isNull(_cursorIndexOfKeyMismatchAt)) {
              _tmpKeyMismatchAt = null;
            } else {
              _tmpKeyMismatchAt = _cursor.getLong(_cursorIndexOfKeyMismatchAt);
            }
            final Long _tmpSafetyNumberComparedAt;
            if (_cursor.isNull(_cursorIndexOfSafetyNumberComparedAt)) {
              _tmpSafetyNumberComparedAt = null;
            } else {
              _tmpSafetyNumberComparedAt = _cursor.getLong(_cursorIndexOfSafetyNumberComparedAt);
            }
            final boolean _tmpEverEstablished;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEverEstablished);
            _tmpEverEstablished = _tmp_1 != 0;
            final long _tmpAddedAt;
            _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
            final Long _tmpLastMessageAt;
            if (_cursor.isNull(_cursorIndexOfLastMessageAt)) {
              _tmpLastMessageAt = null;
            } else {
              _tmpLastMessageAt = _cursor.getLong(_cursorIndexOfLastMessageAt);
            }
            final boolean _tmpIsMuted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsMuted);
            _tmpIsMuted = _tmp_2 != 0;
            _result = new ContactEntity(_tmpId,_tmpDisplayName,_tmpIdentityKey,_tmpAgreementKey,_tmpKemKey,_tmpCardSignature,_tmpKeyVersion,_tmpDeviceKey,_tmpDeviceKeySignature,_tmpDeviceKeyHardware,_tmpKeySource,_tmpKeyMismatchAt,_tmpSafetyNumberComparedAt,_tmpEverEstablished,_tmpAddedAt,_tmpLastMessageAt,_tmpIsMuted);
          } else {
            // An unknown id yields null, which the caller has to handle.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow for one contact that emits again after any change to `contacts`, even a change
  // to another contact's row.
  @Override
  public Flow<ContactEntity> observe(final String id) {
    final String _sql = "SELECT * FROM contacts WHERE id = ?";
    // Acquired and bound once, then reused for every emission of this Flow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // Watches the whole `contacts` table, so deleting this contact makes the next emission null.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"contacts"}, new Callable<ContactEntity>() {
      @Override
      public ContactEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfIdentityKey = CursorUtil.getColumnIndexOrThrow(_cursor, "identityKey");
          final int _cursorIndexOfAgreementKey = CursorUtil.getColumnIndexOrThrow(_cursor, "agreementKey");
          final int _cursorIndexOfKemKey = CursorUtil.getColumnIndexOrThrow(_cursor, "kemKey");
          final int _cursorIndexOfCardSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "cardSignature");
          final int _cursorIndexOfKeyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "keyVersion");
          final int _cursorIndexOfDeviceKey = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceKey");
          final int _cursorIndexOfDeviceKeySignature = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceKeySignature");
          final int _cursorIndexOfDeviceKeyHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceKeyHardware");
          final int _cursorIndexOfKeySource = CursorUtil.getColumnIndexOrThrow(_cursor, "keySource");
          final int _cursorIndexOfKeyMismatchAt = CursorUtil.getColumnIndexOrThrow(_cursor, "keyMismatchAt");
          final int _cursorIndexOfSafetyNumberComparedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "safetyNumberComparedAt");
          final int _cursorIndexOfEverEstablished = CursorUtil.getColumnIndexOrThrow(_cursor, "everEstablished");
          final int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt");
          final int _cursorIndexOfLastMessageAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageAt");
          final int _cursorIndexOfIsMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "isMuted");
          final ContactEntity _result;
          // No row means the contact is absent right now, and the Flow emits null for that state.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpIdentityKey;
            _tmpIdentityKey = _cursor.getString(_cursorIndexOfIdentityKey);
            final String _tmpAgreementKey;
            _tmpAgreementKey = _cursor.getString(_cursorIndexOfAgreementKey);
            final String _tmpKemKey;
            if (_cursor.isNull(_cursorIndexOfKemKey)) {
              _tmpKemKey = null;
            } else {
              _tmpKemKey = _cursor.getString(_cursorIndexOfKemKey);
            }
            final String _tmpCardSignature;
            if (_cursor.isNull(_cursorIndexOfCardSignature)) {
              _tmpCardSignature = null;
            } else {
              _tmpCardSignature = _cursor.getString(_cursorIndexOfCardSignature);
            }
            final int _tmpKeyVersion;
            _tmpKeyVersion = _cursor.getInt(_cursorIndexOfKeyVersion);
            final String _tmpDeviceKey;
            if (_cursor.isNull(_cursorIndexOfDeviceKey)) {
              _tmpDeviceKey = null;
            } else {
              _tmpDeviceKey = _cursor.getString(_cursorIndexOfDeviceKey);
            }
            final String _tmpDeviceKeySignature;
            if (_cursor.isNull(_cursorIndexOfDeviceKeySignature)) {
              _tmpDeviceKeySignature = null;
            } else {
              _tmpDeviceKeySignature = _cursor.getString(_cursorIndexOfDeviceKeySignature);
            }
            final Boolean _tmpDeviceKeyHardware;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfDeviceKeyHardware)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfDeviceKeyHardware);
            }
            _tmpDeviceKeyHardware = _tmp == null ? null : _tmp != 0;
            final String _tmpKeySource;
            _tmpKeySource = _cursor.getString(_cursorIndexOfKeySource);
            final Long _tmpKeyMismatchAt;
            if (_cursor.isNull(_cursorIndexOfKeyMismatchAt)) {
              _tmpKeyMismatchAt = null;
            } else {
              _tmpKeyMismatchAt = _cursor.getLong(_cursorIndexOfKeyMismatchAt);
            }
            final Long _tmpSafetyNumberComparedAt;
            if (_cursor.isNull(_cursorIndexOfSafetyNumberComparedAt)) {
              _tmpSafetyNumberComparedAt = null;
            } else {
              _tmpSafetyNumberComparedAt = _cursor.getLong(_cursorIndexOfSafetyNumberComparedAt);
            }
            final boolean _tmpEverEstablished;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEverEstablished);
            _tmpEverEstablished = _tmp_1 != 0;
            final long _tmpAddedAt;
            _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
            final Long _tmpLastMessageAt;
            if (_cursor.isNull(_cursorIndexOfLastMessageAt)) {
              _tmpLastMessageAt = null;
            } else {
              _tmpLastMessageAt = _cursor.getLong(_cursorIndexOfLastMessageAt);
            }
            final boolean _tmpIsMuted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsMuted);
            _tmpIsMuted = _tmp_2 != 0;
            _result = new ContactEntity(_tmpId,_tmpDisplayName,_tmpIdentityKey,_tmpAgreementKey,_tmpKemKey,_tmpCardSignature,_tmpKeyVersion,_tmpDeviceKey,_tmpDeviceKeySignature,_tmpDeviceKeyHardware,_tmpKeySource,_tmpKeyMismatchAt,_tmpSafetyNumberComparedAt,_tmpEverEstablished,_tmpAddedAt,_tmpLastMessageAt,_tmpIsMuted);
          } else {
            // A null emission stands for a missing or deleted contact, not for an error.
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed per run. The bound query stays open for later re-queries.
          _cursor.close();
        }
      }

      // Returns the pooled, bound query once the Flow's callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns an empty list because every column maps directly to String, int, long or boolean, so
  // no type converter is involved.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
