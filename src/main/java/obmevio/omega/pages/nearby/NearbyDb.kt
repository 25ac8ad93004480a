/*
 * Keeps nearby items in an items table keyed by id, together with their JSON and a timestamp. One
 * NearbyDb per process is shared through the companion's get, and ItemsDao reads and writes
 * through that helper.
 */
package obmevio.omega.pages.nearby

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Local store of the items met through nearby sharing, one row per id.
 */
class NearbyDb private constructor(context: Context) : SQLiteOpenHelper(context, "nearby.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // id is the primary key, which the conflict rule in insert relies on to overwrite a row
        // instead of adding a duplicate.
        db.execSQL("CREATE TABLE items (id TEXT PRIMARY KEY NOT NULL, json TEXT NOT NULL, ts INTEGER NOT NULL)")
    }

    /**
     * The schema is still at version 1, so there is no upgrade step to run.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun itemsDao() = ItemsDao(this)

    class ItemsDao internal constructor(private val db: NearbyDb) {
        /** Replaces the row of the same id. */
        fun insert(item: Item) {
            val values = ContentValues()
            values.put("id", item.id)
            values.put("json", item.json)
            values.put("ts", item.ts)
            db.writableDatabase.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }

        fun delete(item: Item) {
            db.writableDatabase.delete("items", "id = ?", arrayOf(item.id))
        }

        /** Every row, newest first. */
        fun all(): List<Item> = db.readableDatabase.query("items", arrayOf("id", "json", "ts"), null, null, null, null, "ts DESC").use {
            val items = ArrayList<Item>(it.count)
            // Columns are read by position, matching the order of the projection above; use closes
            // the cursor even if reading throws.
            while (it.moveToNext()) items.add(Item(it.getString(0), it.getString(1), it.getLong(2)))
            items
        }
    }

    companion object {
        @Volatile
        private var instance: NearbyDb? = null

        /**
         * The second read inside the lock keeps two first callers from opening two helpers; only
         * the application context is held, so the singleton keeps no activity alive.
         */
        operator fun get(context: Context): NearbyDb = instance ?: synchronized(this) {
            instance ?: NearbyDb(context.applicationContext).also { instance = it }
        }
    }
}
