/*
 * An AppLinkAction built with "browse" that carries an optional subscription name.
 */
package obmevio.omega.tv

class BrowseAction(val subscriptionName: String?) : AppLinkAction("browse")
