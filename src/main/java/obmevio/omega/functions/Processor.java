package obmevio.omega.functions;

/**
 * Turns one value into another; used for answer processing off the UI thread.
 */
public interface Processor<T, R> {
    /**
     * The result goes straight back to the caller; whether null is allowed is left to each
     * implementation.
     */
    R process(T t);
}
