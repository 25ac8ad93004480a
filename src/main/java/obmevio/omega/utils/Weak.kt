package obmevio.omega.utils

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

/**
 * Holds an object weakly; as a delegate (`val ref by WeakRef(this)`) it reads as the object, or
 * null once the object has been collected.
 */
class WeakRef<T>(obj: T) {
    private val ref = WeakReference(obj)

    fun get(): T? = ref.get()

    /**
     * Each read of the delegated property fetches the reference again, so the value can turn null
     * between two reads.
     */
    operator fun getValue(thisRef: Any?, p: KProperty<*>): T? = ref.get()
}

fun <T> weak(o: T): WeakRef<T> = WeakRef(o)

/**
 * Without a distinct JVM name this would clash with weak(o: T), since both compile to
 * weak(Object).
 */
@JvmName("weakSelf")
fun <T> T.weak(): WeakRef<T> = WeakRef(this)
