package obmevio.omega.pages.details

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A language row of DetailsDb, known by its id only.
 */
@Entity
data class Lang(
    @PrimaryKey val id: String
)
