/*
 * Checks the static TimedValue list helpers with a small subclass that holds a string, and the
 * filter that keeps files other than .jpg ones.
 */
package app.overlay.render

import app.cache.images.NonJpgFileFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import java.io.File

class ListAndFileHelpersTest {

    /**
     * A TimedValue whose time can be set and whose value is a fixed string.
     */
    private class Value(override var time: Long, private val value: String) : TimedValue<String>() {
        override fun value() = value
    }

    @Test
    fun timedValueListHelpers() {
        val list = ArrayList<Value>()
        // Only a value equal to the list's last one is skipped: a, a, b, a gives a, b, a.
        listOf("a", "a", "b", "a").forEachIndexed { i, v -> TimedValue.addToListIfValueIsNotOnListEnd(list, Value(i.toLong(), v)) }
        assertEquals(listOf("a", "b", "a"), list.map { it.value() })

        val last = list.last()
        // The list is cut to its last element, whose time is set to 99.
        val reset = TimedValue.reinitializeListWithLastValueWithTime(list, 99)
        assertEquals(listOf(last), reset)
        assertEquals(99L, last.time)
        val empty = ArrayList<Value>()
        // An empty list is returned as the same instance.
        assertSame(empty, TimedValue.reinitializeListWithLastValueWithTime(empty, 1))
    }

    @Test
    fun nonJpgFileFilter() {
        // Only the "jpg" extension is rejected, regardless of case; ".jpeg" passes.
        assertEquals(
            listOf(false, true, true),
            listOf("photo.JPG", "photo.jpeg", "data.txt").map { NonJpgFileFilter.instance(File(it)) }
        )
    }
}
