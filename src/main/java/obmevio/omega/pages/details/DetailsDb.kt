/*
 * Provides one in-memory Room database with Poster and Lang tables, reached through postersDao.
 * The synchronized get builds it on the first call from the application context and returns that
 * instance afterwards. Its data lasts only while the process does.
 */
package obmevio.omega.pages.details

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = arrayOf(
        Poster::class,
        Lang::class),
        version = 1, exportSchema = false)
abstract class DetailsDb : RoomDatabase() {

    abstract fun postersDao(): PostersDao

    companion object {
        private var instance: DetailsDb? = null

        @Synchronized
        fun get(context: Context): DetailsDb {
            if (instance == null) {

                instance = Room.inMemoryDatabaseBuilder(
                        context.applicationContext,
                        DetailsDb::class.java)
                        .build()
            }
            return instance!!
        }
    }
}
