/*
 * Stores and reads the one saved playback state, kept as the row with id 1 in the playback_state
 * table, through Room. save writes a PlaybackStateEntity in a transaction, get reads that row once
 * as a suspending call, and observe turns the same query into a Flow that re-runs after each write
 * to the table. Both reads map columns the same way and give null when no row exists. All three
 * share one RoomDatabase, and save reuses one insertion adapter built in the constructor.
 */
package com.melterio.auto.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PlaybackStateDao_Impl implements PlaybackStateDao {
  // Database that runs every query and transaction here; Room passes it in when it builds this
  // DAO.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every save call.
  private final EntityInsertionAdapter<PlaybackStateEntity> __insertionAdapterOfPlaybackStateEntity;

  public PlaybackStateDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlaybackStateEntity = new EntityInsertionAdapter<PlaybackStateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE turns the insert into an upsert: saving id 1 with positionMs 45000 and then
        // id 1 with positionMs 60000 leaves a single row holding 60000. The column order here
        // fixes the placeholder indices used in bind.
        return "INSERT OR REPLACE INTO `playback_state` (`id`,`playlistId`,`songId`,`songIndex`,`positionMs`,`queueJson`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PlaybackStateEntity entity) {
        // Placeholders follow the column list: 1 id, 2 playlistId, 3 songId, 4 songIndex, 5
        // positionMs, 6 queueJson. The three string fields may be null and are bound as SQL NULL.
        // The id, index and position are bound as longs and have no null branch.
        statement.bindLong(1, entity.getId());
        if (entity.getPlaylistId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPlaylistId());
        }
        if (entity.getSongId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSongId());
        }
        statement.bindLong(4, entity.getSongIndex());
        statement.bindLong(5, entity.getPositionMs());
        if (entity.getQueueJson() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getQueueJson());
        }
      }
    };
  }

  @Override
  public Object save(final PlaybackStateEntity state,
      final Continuation<? super Unit> $completion) {
    // The true flag marks this as a write inside a transaction. Room runs the callable off the
    // caller's thread and resumes the continuation with Unit when it is done.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped, so endTransaction in finally
        // rolls back and the old row stays.
        __db.beginTransaction();
        try {
          __insertionAdapterOfPlaybackStateEntity.insert(state);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final Continuation<? super PlaybackStateEntity> $completion) {
    // Only id 1 is read, so a state saved under any other id is never returned by get or observe.
    final String _sql = "SELECT * FROM playback_state WHERE id = 1 LIMIT 1";
    // Zero bind arguments. The statement comes from Room's pool and must be released, which the
    // finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets cancelling the calling coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PlaybackStateEntity>() {
      @Override
      @Nullable
      public PlaybackStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name and throw if a column is missing from the table,
          // so a schema mismatch fails here rather than yielding wrong fields.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfSongId = CursorUtil.getColumnIndexOrThrow(_cursor, "songId");
          final int _cursorIndexOfSongIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "songIndex");
          final int _cursorIndexOfPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "positionMs");
          final int _cursorIndexOfQueueJson = CursorUtil.getColumnIndexOrThrow(_cursor, "queueJson");
          final PlaybackStateEntity _result;
          // An empty table skips this branch and returns null, so callers must handle having no
          // saved state.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpPlaylistId;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylistId = null;
            } else {
              _tmpPlaylistId = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final String _tmpSongId;
            if (_cursor.isNull(_cursorIndexOfSongId)) {
              _tmpSongId = null;
            } else {
              _tmpSongId = _cursor.getString(_cursorIndexOfSongId);
            }
            final int _tmpSongIndex;
            _tmpSongIndex = _cursor.getInt(_cursorIndexOfSongIndex);
            final long _tmpPositionMs;
            _tmpPositionMs = _cursor.getLong(_cursorIndexOfPositionMs);
            final String _tmpQueueJson;
            if (_cursor.isNull(_cursorIndexOfQueueJson)) {
              _tmpQueueJson = null;
            } else {
              _tmpQueueJson = _cursor.getString(_cursorIndexOfQueueJson);
            }
            _result = new PlaybackStateEntity(_tmpId,_tmpPlaylistId,_tmpSongId,_tmpSongIndex,_tmpPositionMs,_tmpQueueJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // This query runs only once, so the statement can go back to the pool right away.
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  @Override
  public Flow<PlaybackStateEntity> observe() {
    final String _sql = "SELECT * FROM playback_state WHERE id = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room re-runs this callable whenever playback_state is invalidated, so each save emits a
    // fresh entity. Before the first save it emits null.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"playback_state"}, new Callable<PlaybackStateEntity>() {
      @Override
      @Nullable
      public PlaybackStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfSongId = CursorUtil.getColumnIndexOrThrow(_cursor, "songId");
          final int _cursorIndexOfSongIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "songIndex");
          final int _cursorIndexOfPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "positionMs");
          final int _cursorIndexOfQueueJson = CursorUtil.getColumnIndexOrThrow(_cursor, "queueJson");
          final PlaybackStateEntity _result;
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpPlaylistId;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylistId = null;
            } else {
              _tmpPlaylistId = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final String _tmpSongId;
            if (_cursor.isNull(_cursorIndexOfSongId)) {
              _tmpSongId = null;
            } else {
              _tmpSongId = _cursor.getString(_cursorIndexOfSongId);
            }
            final int _tmpSongIndex;
            _tmpSongIndex = _cursor.getInt(_cursorIndexOfSongIndex);
            final long _tmpPositionMs;
            _tmpPositionMs = _cursor.getLong(_cursorIndexOfPositionMs);
            final String _tmpQueueJson;
            if (_cursor.isNull(_cursorIndexOfQueueJson)) {
              _tmpQueueJson = null;
            } else {
              _tmpQueueJson = _cursor.getString(_cursorIndexOfQueueJson);
            }
            _result = new PlaybackStateEntity(_tmpId,_tmpPlaylistId,_tmpSongId,_tmpSongIndex,_tmpPositionMs,_tmpQueueJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed per run. The statement must live on for later re-runs of the
          // flow.
          _cursor.close();
        }
      }

      // The pooled statement is released only when this callable is garbage-collected, because the
      // flow may query again at any time before then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column maps to a plain int, long or String, so this DAO needs no type converters.
    return Collections.emptyList();
  }
}
