package app.search

/**
 * Yields the pieces between matches of owner.finder. The last piece always runs to the end of the
 * input.
 */
internal class MatchSequenceIterator(private val owner: Searcher) : Iterator<IntRange> {
    /** -1 for unknown, 0 for done, 1 for continue. */
    private var state = -1
    private var nextRange: IntRange? = null

    /** The next start index from which to start scanning. */
    private var nextIndex = owner.startIndex.coerceIn(0, owner.input.length)

    /** The start of the next range to return. */
    private var currentRangeStart = nextIndex

    private var foundCount = 0

    private fun computeNext() {
        var index = nextIndex
        // nextIndex -1 means the final piece was already produced.
        if (index < 0) {
            state = 0
            nextRange = null
            return
        }

        // With a positive limit, the limit-th piece takes the whole remainder. For example, limit
        // 2 on "a,b,c" gives "a" and then "b,c".
        owner.limit.takeIf { it > 0 }?.let {
            if (++foundCount >= it) {
                nextRange = currentRangeStart..owner.input.lastIndex
                nextIndex = -1
                state = 1
                return
            }
        }

        // Reached when an empty match at the end pushed the index past the input.
        if (index > owner.input.length) {
            nextRange = currentRangeStart..owner.input.lastIndex
            nextIndex = -1
        } else {
            owner.finder.find(
                input = owner.input,
                startIndex = index
            )?.let {
                val (newIndex, length) = it
                nextRange = currentRangeStart until newIndex
                currentRangeStart = newIndex + length
                // An empty match would be found again at the same index. Skipping one char avoids
                // an endless loop, and the next piece still starts at the match.
                index = currentRangeStart + (if (length == 0) 1 else 0)
                nextIndex = index
            } ?: let {
                nextRange = currentRangeStart..owner.input.lastIndex
                nextIndex = -1
            }
        }

        state = 1
    }

    override fun hasNext(): Boolean {
        if (state == -1)
            computeNext()
        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1)
            computeNext()
        if (state == 0)
            throw NoSuchElementException()
        val answer = nextRange as IntRange
        nextRange = null
        state = -1 // Need to compute next value.
        return answer
    }
}
