/*
 * Contract for a drawer entry: a title, an icon id and a click action.
 */
package obmevio.omega.drawer;

public interface NavDrawerItem {
    String title();
    int icon();
    void onclick();
}
