/*
 * Room access to the Poster table: insert, update or delete one row, clear the table, and a paged
 * source of all rows sorted by num.
 */
package obmevio.omega.pages.details

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface PostersDao {

    @Delete
    fun delete(item: Poster)

    @Insert
    fun insert(item: Poster)

    @Update
    fun update(item: Poster)

    @Query("DELETE FROM Poster")
    fun deleteAll()

    @Query("SELECT * FROM Poster ORDER BY num")
    fun items(): DataSource.Factory<Int, Poster>
}
