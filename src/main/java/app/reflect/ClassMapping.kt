package app.reflect

import app.reflect.internal.ClassReference
import kotlin.reflect.KClass

/** Returns the wrapper class for primitive types, the class itself otherwise. */
@Suppress("UNCHECKED_CAST")
public val <T : Any> KClass<T>.javaObjectType: Class<T>
    get() = (this as ClassReference).jClass.let {
        // Classes that are not primitive pass through unchanged. Primitive names map to their
        // boxed classes, so int becomes java.lang.Integer.
        if (!it.isPrimitive) it as Class<T>
        else when (it.name) {
            "double" -> java.lang.Double::class.java
            "int" -> java.lang.Integer::class.java
            "byte" -> java.lang.Byte::class.java
            "char" -> java.lang.Character::class.java
            "long" -> java.lang.Long::class.java
            "void" -> java.lang.Void::class.java
            "boolean" -> java.lang.Boolean::class.java
            "float" -> java.lang.Float::class.java
            "short" -> java.lang.Short::class.java
            else -> it
        } as Class<T>
    }
