/*
 * Drawer entry with no title, icon id 0 and a click that does nothing.
 */
package obmevio.omega.drawer;

public class NavDrawerItemDelimiter implements NavDrawerItem{
    @Override
    public String title() {
        return null;
    }

    @Override
    public int icon() {
        return 0;
    }

    @Override
    public void onclick() {

    }
}
