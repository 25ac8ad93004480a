package obmevio.omega.utils;

/**
 * Mutable box for one value; isSet is true only for a non-null value, so holding null reads as
 * unset.
 */
public class Holder<T> {
    T obj;

    public static <T> Holder<T> create() {
        return new Holder<>(null);
    }

    public static <T> Holder<T> create(T obj) {
        return new Holder<>(obj);
    }

    private Holder(T obj) {
        this.obj = obj;
    }

    public void obj(T obj) {
        this.obj = obj;
    }

    public T obj() {
        return this.obj;
    }

    public boolean isSet() {
        return this.obj != null;
    }
}
