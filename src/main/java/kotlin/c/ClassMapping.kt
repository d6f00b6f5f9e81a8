@file:JvmName("a_2")

package kotlin.c

import kotlin.c.b.b as ClassReference
import kotlin.e.b as KClass

/**
 * Returns the Java [Class] instance corresponding to the specified Kotlin class object.
 * A primitive type gives its wrapper class.
 */
fun <T : Any> KClass<T>.a(): Class<T> {
    // Any KClass not backed by ClassReference fails this cast with a ClassCastException.
    val jClass = (this as ClassReference).a() as Class<T>
    // Primitive classes map to their wrappers, e.g. int becomes java.lang.Integer. All other
    // classes pass through unchanged.
    return when (jClass) {
        java.lang.Boolean.TYPE -> java.lang.Boolean::class.java as Class<T>
        java.lang.Character.TYPE -> java.lang.Character::class.java as Class<T>
        java.lang.Byte.TYPE -> java.lang.Byte::class.java as Class<T>
        java.lang.Short.TYPE -> java.lang.Short::class.java as Class<T>
        java.lang.Integer.TYPE -> java.lang.Integer::class.java as Class<T>
        java.lang.Float.TYPE -> java.lang.Float::class.java as Class<T>
        java.lang.Long.TYPE -> java.lang.Long::class.java as Class<T>
        java.lang.Double.TYPE -> java.lang.Double::class.java as Class<T>
        java.lang.Void.TYPE -> java.lang.Void::class.java as Class<T>
        else -> jClass
    }
}
