package obmevio.omega.pages.details

import androidx.paging.DataSource

/**
 * Storage operations for Poster rows; items() returns a paging source keyed by Int position.
 */
interface PostersDao {

    fun delete(item: Poster)

    fun insert(item: Poster)

    fun update(item: Poster)

    fun deleteAll()

    fun items(): DataSource.Factory<Int, Poster>
}
