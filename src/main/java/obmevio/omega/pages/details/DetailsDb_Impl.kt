/*
 * Builds the SQLite open helper for DetailsDb, with the Poster and Lang tables at schema version
 * 1, and hands out one shared PostersDao. createOpenHelper wires a RoomOpenHelper delegate whose
 * hooks create or drop the tables and run the registered callbacks; on open, the delegate also
 * stores the database and starts invalidation tracking. The invalidation tracker watches Poster
 * and Lang, which lets paged queries over Poster refresh after writes.
 */
package obmevio.omega.pages.details

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

/**
 * DetailsDb as Room's annotation processor would generate it (this build runs none): Room's
 * builders look this class up by name. Tables follow the entities Poster and Lang.
 */
class DetailsDb_Impl : DetailsDb() {

    @Volatile
    private var _postersDao: PostersDao? = null

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // The 1 is the schema version; the identity hash passed twice below is compared with the
        // one stored in room_master_table when an existing file is opened.
        val openCallback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `Poster` (`id` TEXT NOT NULL, `data` TEXT NOT NULL, `num` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `Lang` (`id` TEXT NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // Row 42 holds the hash that later opens read back; INSERT OR REPLACE keeps a
                // single row even if this runs again.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS `Poster`")
                db.execSQL("DROP TABLE IF EXISTS `Lang`")
                // Runs only when the tables are dropped for a destructive migration, so callbacks
                // learn that the data is gone.
                callbacks()?.forEach { it.onDestructiveMigration(db) }
            }

            override fun onCreate(db: SupportSQLiteDatabase) {
                callbacks()?.forEach { it.onCreate(db) }
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                // Comes before the callbacks so that mDatabase and the invalidation tracker are
                // ready when a callback touches the database.
                opened(db)
                callbacks()?.forEach { it.onOpen(db) }
            }

            // Accepts the tables as found, so validation never rejects an existing file.
            override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult =
                RoomOpenHelper.ValidationResult(true, null)
        }, IDENTITY_HASH, IDENTITY_HASH)
        val sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name).callback(openCallback).build()
        return config.sqliteOpenHelperFactory.create(sqliteConfig)
    }

    private fun callbacks(): List<RoomDatabase.Callback>? = mCallbacks

    private fun opened(db: SupportSQLiteDatabase) {
        mDatabase = db
        internalInitInvalidationTracker(db)
    }

    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, HashMap(0), HashMap(0), "Poster", "Lang")

    override fun clearAllTables() {
        // Deleting and vacuuming block, so a call from the main thread is rejected.
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            db.execSQL("DELETE FROM `Poster`")
            db.execSQL("DELETE FROM `Lang`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
            // Runs after the transaction ends, whether it committed or threw; the checkpoint folds
            // the write-ahead log into the main file before VACUUM.
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open.
            if (!db.inTransaction()) db.execSQL("VACUUM")
        }
    }

    override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> =
        hashMapOf(PostersDao::class.java to PostersDao_Impl.getRequiredConverters())

    override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> = HashSet()

    override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> =
        ArrayList()

    override fun postersDao(): PostersDao {
        // This is the fast path without locking; the synchronized block checks again, so two
        // threads racing here still share one PostersDao.
        _postersDao?.let { return it }
        synchronized(this) {
            return _postersDao ?: PostersDao_Impl(this).also { _postersDao = it }
        }
    }

    companion object {
        private const val IDENTITY_HASH = "6f1c0e3b8d2a4c5e9b7a1d3f5e7c9a2b"
    }
}
