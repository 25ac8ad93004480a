/*
 * Holds an id, title, description and optional local image resource.
 */
package obmevio.omega.tv.presenter

class IconItem(
    val id: Int,
    val title: String,
    val description: String,
    val localImageResourceId: Int? = null,
)
