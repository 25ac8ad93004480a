/*
 * Room entity keyed by id, with a data string and a number that default to empty and zero.
 */
package obmevio.omega.pages.details

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Poster(
    @PrimaryKey val id: String,
    val data: String = "",
    val num: Int = 0
)
