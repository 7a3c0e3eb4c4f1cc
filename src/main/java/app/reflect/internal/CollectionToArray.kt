package app.reflect.internal

import java.util.Arrays

private val EMPTY_ARRAY = emptyArray<Any?>()

/**
 * Copies the elements of [collection] into [array], or into a new array of the same
 * component type when [array] is too small. An unused slot after the last element is set to null.
 */
fun toArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }
    val iterator = collection.iterator()
    // The size can disagree with the iterator. An iterator with no elements is handled like an
    // empty collection.
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }

    @Suppress("UNCHECKED_CAST")
    var result: Array<Any?> = if (size <= array.size) array else
        java.lang.reflect.Array.newInstance(
            array.javaClass.componentType,
            size
        ) as Array<Any?>
    var index = 0
    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (!iterator.hasNext()) return result
            // grow by about 1.5 times, capped near Int.MAX_VALUE
            var newSize = (index * 3 + 1) ushr 1
            // ushr keeps 3 * index + 1 correct as an unsigned value below 2^32. Past that it
            // wraps, and newSize drops to or below index.
            if (newSize <= index) {
                if (index >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = Arrays.copyOf(result, newSize)
        } else if (!iterator.hasNext()) {
            // The caller's array had room, so the slot after the last element is nulled. For
            // example, 3 elements in a 5-slot array null slot 3.
            if (result === array) {
                array[index] = null
                return array
            }
            // A grown or new array is trimmed to the exact element count.
            return Arrays.copyOf(result, index)
        }
    }
}
