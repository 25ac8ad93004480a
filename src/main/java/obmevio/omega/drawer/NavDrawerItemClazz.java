/*
 * Holds a drawer entry's title, icon id and click action given at construction and returns them
 * through the interface. A click runs the stored Runnable only when one was supplied.
 */
package obmevio.omega.drawer;

public class NavDrawerItemClazz implements NavDrawerItem{
    private String title;
    private int icon;
    private Runnable onclick;
    /**
     * Leaves title null, icon 0 and no action, so onclick does nothing.
     */
    public NavDrawerItemClazz() {
    }
    public NavDrawerItemClazz(String title, int icon, Runnable onclick) {
        this.title = title;
        this.icon = icon;
        this.onclick = onclick;
    }
    @Override
    public String title() {
        return title;
    }

    @Override
    public int icon() {
        return icon;
    }

    @Override
    public void onclick() {
        if (onclick != null)
            onclick.run();
    }
}
