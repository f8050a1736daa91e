package com.ralrazo.sharing.sync

/**
 * Line-based three-way merge of a shared note that was edited on both sides.
 *
 * Each side is diffed against the common base into hunks. Hunks that touch
 * separate parts of the base are applied as they are. Overlapping hunks are
 * joined into one region. If both sides produce the same text for that
 * region it is written once. Otherwise both versions are written between
 * [OURS_MARKER], [SEPARATOR] and [THEIRS_MARKER] and counted as a conflict.
 */
object NoteMerge {

    /** Opens the first of two conflicting versions. */
    const val OURS_MARKER = "<<<<<<< one version"

    /** Separates the two conflicting versions. */
    const val SEPARATOR = "======="

    /** Closes the second of two conflicting versions. */
    const val THEIRS_MARKER = ">>>>>>> other version"

    /**
     * conflicts counts the regions written with both versions between the markers; zero means the
     * text needs no manual resolution.
     */
    data class Result(val text: String, val conflicts: Int)

    /**
     * Largest base-by-changed table the line diff builds. Larger changed
     * regions are treated as a single hunk.
     */
    private const val MAX_COMPARE_CELLS = 4_000_000L

    fun merge(base: String, one: String, other: String): Result {
        // When at most one side changed, no merge is needed.
        if (one == other) return Result(one, 0)
        if (one == base) return Result(other, 0)
        if (other == base) return Result(one, 0)

        val baseLines = lines(base)
        val oneHunks = hunks(baseLines, lines(one))
        val otherHunks = hunks(baseLines, lines(other))

        val text = StringBuilder()
        val fromOne = ArrayList<Hunk>()
        val fromOther = ArrayList<Hunk>()
        var conflicts = 0
        var position = 0
        var i = 0
        var j = 0

        // Writes the base range start until end as changed by the collected hunks of each side.
        fun join(start: Int, end: Int) {
            val oneVersion = apply(baseLines, start, end, fromOne)
            val otherVersion = apply(baseLines, start, end, fromOther)
            if (oneVersion == otherVersion) {
                // Both sides made the same edit.
                oneVersion.forEach { text.append(it) }
                return
            }
            conflicts += 1
            // Sorted so that every device writes the two versions in the same order.
            val (upper, lower) = listOf(oneVersion, otherVersion).sortedBy { it.joinToString("") }
            text.append(OURS_MARKER).append('\n')
            // The last line of a version may have no newline, and without one the next marker
            // would be joined onto that line.
            upper.forEach { text.append(it).ensureLineEnd() }
            text.append(SEPARATOR).append('\n')
            lower.forEach { text.append(it).ensureLineEnd() }
            text.append(THEIRS_MARKER).append('\n')
        }

        while (i < oneHunks.size || j < otherHunks.size) {
            val a = oneHunks.getOrNull(i)
            val b = otherHunks.getOrNull(j)
            // Both tests are strict, so hunks that only touch count as overlapping and go through
            // join. This covers two insertions at the same base line, where start equals end, so
            // their order is never picked silently.
            when {
                // The next hunk of the first side ends before the other side's next hunk starts.
                a != null && (b == null || a.end < b.start) -> {
                    // Copies the untouched base lines since the last hunk, up to where this hunk
                    // begins.
                    position = copy(baseLines, position, a.start, text)
                    a.lines.forEach { text.append(it) }
                    position = a.end
                    i++
                }
                b != null && (a == null || b.end < a.start) -> {
                    position = copy(baseLines, position, b.start, text)
                    b.lines.forEach { text.append(it) }
                    position = b.end
                    j++
                }
                else -> {
                    // The hunks overlap: collect every hunk of either side that reaches
                    // into the growing region between start and end.
                    var start = minOf(a!!.start, b!!.start)
                    var end = maxOf(a.end, b.end)
                    // These lists are reused for every region and must hold only the hunks of the
                    // current one.
                    fromOne.clear()
                    fromOther.clear()
                    while (true) {
                        val x = oneHunks.getOrNull(i)
                        val y = otherHunks.getOrNull(j)
                        when {
                            // The first pass takes a and b themselves. A hunk starting exactly at
                            // end still joins, to match the strict tests above. Each side's hunks
                            // are ordered, so the first one starting past end stops that side.
                            x != null && x.start <= end -> {
                                fromOne += x; end = maxOf(end, x.end); start = minOf(start, x.start); i++
                            }
                            y != null && y.start <= end -> {
                                fromOther += y; end = maxOf(end, y.end); start = minOf(start, y.start); j++
                            }
                            else -> break
                        }
                    }
                    // copy never moves position backwards, even if start were before it.
                    position = copy(baseLines, position, start, text)
                    join(start, end)
                    position = end
                }
            }
        }
        copy(baseLines, position, baseLines.size, text)
        return Result(text.toString(), conflicts)
    }

    /** Replaces the base lines from [start] until [end] with [lines]. */
    private class Hunk(val start: Int, val end: Int, val lines: List<String>)

    /** Splits text into lines, each keeping its trailing `\n`; the last one may have none. */
    private fun lines(text: String): List<String> {
        val out = ArrayList<String>()
        var from = 0
        while (from < text.length) {
            val newline = text.indexOf('\n', from)
            // Keeping the newline lets the lines join back into the exact text. "a\nb" gives "a\n"
            // and "b", while "a\nb\n" gives "a\n" and "b\n", so a lost final newline shows as a
            // changed last line. Empty text gives no lines.
            val to = if (newline < 0) text.length else newline + 1
            out += text.substring(from, to)
            from = to
        }
        return out
    }

    private fun copy(base: List<String>, from: Int, to: Int, out: StringBuilder): Int {
        for (k in from until to) out.append(base[k])
        // Returning the larger bound keeps the position from moving backwards when to is before
        // from; nothing is copied then.
        return maxOf(from, to)
    }

    /**
     * The hunks must be ordered, must not overlap and must lie within start until end; the base
     * lines between them are copied.
     */
    private fun apply(base: List<String>, start: Int, end: Int, hunks: List<Hunk>): List<String> {
        val out = ArrayList<String>()
        var place = start
        for (hunk in hunks) {
            for (k in place until hunk.start) out += base[k]
            out.addAll(hunk.lines)
            place = hunk.end
        }
        for (k in place until end) out += base[k]
        return out
    }

    private fun StringBuilder.ensureLineEnd() {
        if (isNotEmpty() && last() != '\n') append('\n')
    }

    /** Diffs [changed] against [base] into hunks, ordered by their position in the base. */
    private fun hunks(base: List<String>, changed: List<String>): List<Hunk> {
        // Lines shared at the start and at the end are never part of a hunk.
        var prefix = 0
        // With base a,b,c and changed a,x,c the prefix is 1 and the suffix 1, leaving b against x.
        while (prefix < base.size && prefix < changed.size && base[prefix] == changed[prefix]) prefix++
        var suffix = 0
        // The suffix is bounded by size - prefix so it never counts a line the prefix already
        // took; base a,a against changed a gives prefix 1 and suffix 0.
        while (suffix < base.size - prefix && suffix < changed.size - prefix &&
            base[base.size - 1 - suffix] == changed[changed.size - 1 - suffix]) suffix++
        val baseMiddle = base.subList(prefix, base.size - suffix)
        val changedMiddle = changed.subList(prefix, changed.size - suffix)
        if (baseMiddle.isEmpty() && changedMiddle.isEmpty()) return emptyList()
        // A pure insertion, a pure deletion or a middle too large to compare becomes one hunk.
        if (baseMiddle.isEmpty() || changedMiddle.isEmpty() ||
            baseMiddle.size.toLong() * changedMiddle.size > MAX_COMPARE_CELLS)
            // The product is taken as Long so large line counts cannot overflow Int. 2,000 by
            // 2,000 lines is exactly 4,000,000 cells and still gets a table.
            return listOf(Hunk(prefix, prefix + baseMiddle.size, changedMiddle))
        return middleHunks(baseMiddle, changedMiddle, prefix)
    }

    /**
     * Diffs two line lists using a longest-common-subsequence table and returns
     * the runs of differing lines as hunks, shifted by [offset].
     */
    private fun middleHunks(base: List<String>, changed: List<String>, offset: Int): List<Hunk> {
        val n = base.size
        val m = changed.size
        // lengths[i * (m + 1) + j] is the LCS length of base from i and changed from j.
        val lengths = IntArray((n + 1) * (m + 1))
        // Filled from the end so each cell reads only the row below and the cell to its right; the
        // extra last row and column stay zero.
        for (i in n - 1 downTo 0)
            for (j in m - 1 downTo 0)
                lengths[i * (m + 1) + j] = if (base[i] == changed[j]) lengths[(i + 1) * (m + 1) + j + 1] + 1
                else maxOf(lengths[(i + 1) * (m + 1) + j], lengths[i * (m + 1) + j + 1])

        val out = ArrayList<Hunk>()
        var i = 0
        var j = 0
        // start is -1 while no hunk is open; inserted is where the open hunk's new lines begin in
        // changed.
        var start = -1
        var inserted = -1
        fun close() {
            if (start >= 0) {
                // The hunk covers base lines start until i and takes changed lines inserted until
                // j.
                out += Hunk(offset + start, offset + i, changed.subList(inserted, j).toList())
                start = -1
            }
        }
        // Ties favour insertion. Once i reaches n only insertions remain, and once j reaches m
        // only removals remain.
        while (i < n || j < m) {
            when {
                // A common line ends the current hunk.
                i < n && j < m && base[i] == changed[j] -> {
                    close()
                    i++
                    j++
                }
                // An inserted line.
                j < m && (i == n || lengths[i * (m + 1) + j + 1] >= lengths[(i + 1) * (m + 1) + j]) -> {
                    if (start < 0) {
                        start = i
                        inserted = j
                    }
                    j++
                }
                // A removed line.
                else -> {
                    if (start < 0) {
                        start = i
                        inserted = j
                    }
                    i++
                }
            }
        }
        // Closes a hunk still open when both lists run out, such as a trailing removal.
        close()
        return out
    }
}
