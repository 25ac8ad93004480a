/*
 * Carries out PostersDao's writes and its paged read on the Poster table of the given database.
 * insert, update and delete each bind a Poster's fields into a prepared statement and run it in a
 * transaction of its own. Each commits only when the statement returned; a throw skips
 * setTransactionSuccessful, so endTransaction rolls back. items() pages rows by num and, through
 * the table name it passes, is invalidated by writes to Poster.
 */
package obmevio.omega.pages.details

import android.database.Cursor
import androidx.paging.DataSource
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.paging.LimitOffsetDataSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.db.SupportSQLiteStatement

/**
 * PostersDao as Room's annotation processor would generate it from the annotated interface (this
 * build runs none).
 */
class PostersDao_Impl(private val __db: RoomDatabase) : PostersDao {

    private val __insertionAdapterOfPoster = object : EntityInsertionAdapter<Poster>(__db) {
        // OR ABORT makes a second Poster with an existing id fail with a constraint error instead
        // of replacing the row.
        override fun createQuery() = "INSERT OR ABORT INTO `Poster` (`id`,`data`,`num`) VALUES (?,?,?)"

        override fun bind(statement: SupportSQLiteStatement, entity: Poster) {
            statement.bindString(1, entity.id)
            statement.bindString(2, entity.data)
            // num is an Int in Poster and is stored as INTEGER, so it is widened here and read
            // back with getInt.
            statement.bindLong(3, entity.num.toLong())
        }
    }

    private val __deletionAdapterOfPoster = object : EntityDeletionOrUpdateAdapter<Poster>(__db) {
        override fun createQuery() = "DELETE FROM `Poster` WHERE `id` = ?"

        override fun bind(statement: SupportSQLiteStatement, entity: Poster) {
            // Only the id is bound, so a Poster whose other fields differ still deletes the stored
            // row; an unknown id deletes nothing.
            statement.bindString(1, entity.id)
        }
    }

    private val __updateAdapterOfPoster = object : EntityDeletionOrUpdateAdapter<Poster>(__db) {
        override fun createQuery() = "UPDATE OR ABORT `Poster` SET `id` = ?,`data` = ?,`num` = ? WHERE `id` = ?"

        override fun bind(statement: SupportSQLiteStatement, entity: Poster) {
            statement.bindString(1, entity.id)
            statement.bindString(2, entity.data)
            statement.bindLong(3, entity.num.toLong())
            // The fourth parameter is the WHERE id, the same value as the first, so an update can
            // change data and num but never move a row to another id.
            statement.bindString(4, entity.id)
        }
    }

    private val __preparedStmtOfDeleteAll = object : SharedSQLiteStatement(__db) {
        override fun createQuery() = "DELETE FROM Poster"
    }

    override fun delete(item: Poster) {
        __db.assertNotSuspendingTransaction()
        __db.beginTransaction()
        try {
            __deletionAdapterOfPoster.handle(item)
            __db.setTransactionSuccessful()
        } finally {
            __db.endTransaction()
        }
    }

    override fun insert(item: Poster) {
        __db.assertNotSuspendingTransaction()
        __db.beginTransaction()
        try {
            __insertionAdapterOfPoster.insert(item)
            __db.setTransactionSuccessful()
        } finally {
            __db.endTransaction()
        }
    }

    override fun update(item: Poster) {
        __db.assertNotSuspendingTransaction()
        __db.beginTransaction()
        try {
            __updateAdapterOfPoster.handle(item)
            __db.setTransactionSuccessful()
        } finally {
            __db.endTransaction()
        }
    }

    override fun deleteAll() {
        __db.assertNotSuspendingTransaction()
        // The shared statement is reused across calls; the outer finally releases it even when the
        // delete or the transaction throws.
        val stmt = __preparedStmtOfDeleteAll.acquire()
        try {
            __db.beginTransaction()
            try {
                stmt.executeUpdateDelete()
                __db.setTransactionSuccessful()
            } finally {
                __db.endTransaction()
            }
        } finally {
            __preparedStmtOfDeleteAll.release(stmt)
        }
    }

    override fun items(): DataSource.Factory<Int, Poster> = object : DataSource.Factory<Int, Poster>() {
        override fun create(): DataSource<Int, Poster> =
            object : LimitOffsetDataSource<Poster>(__db, RoomSQLiteQuery.acquire("SELECT * FROM Poster ORDER BY num", 0),
                false, true, "Poster") {
                override fun convertRows(cursor: Cursor): List<Poster> {
                    // Columns are found by name, so the column order of SELECT * does not matter;
                    // a missing column throws.
                    val id = getColumnIndexOrThrow(cursor, "id")
                    val data = getColumnIndexOrThrow(cursor, "data")
                    val num = getColumnIndexOrThrow(cursor, "num")
                    // cursor.count only sizes the list up front; the loop below reads every row
                    // the cursor holds.
                    val list = ArrayList<Poster>(cursor.count)
                    while (cursor.moveToNext()) {
                        list.add(Poster(cursor.getString(id), cursor.getString(data), cursor.getInt(num)))
                    }
                    return list
                }
            }
    }

    companion object {
        /**
         * PostersDao needs no type converters, and DetailsDb_Impl reports this empty list to Room
         * for it.
         */
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
