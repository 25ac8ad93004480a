/*
 * Keeps the parent's stored title, icon and click action under another type.
 */
package obmevio.omega.drawer;

public class NavDrawerItemView extends NavDrawerItemClazz {
    public NavDrawerItemView() {
    }

    public NavDrawerItemView(String title, int icon, Runnable onclick) {
        super(title, icon, onclick);
    }
}
