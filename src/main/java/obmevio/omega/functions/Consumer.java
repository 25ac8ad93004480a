package obmevio.omega.functions;

/**
 * Takes one value and returns nothing; used for callbacks, like java.util.function.Consumer but
 * available on every API level.
 */
public interface Consumer<T> {
    /**
     * Implementations can only report results through side effects, since nothing is returned.
     */
    void accept(T t);
}
