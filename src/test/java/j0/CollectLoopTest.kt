/*
 * Checks that CollectLoop, given a flow, a Consumer and null and run under runBlocking, passes
 * every emitted value to the consumer in order, including a value emitted after a delay.
 */
package j0

import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CollectLoopTest {
    @Test
    fun collectsEachValueIntoTheConsumer() {
        val got = ArrayList<Any?>()
        val values = flow {
            emit(1)
            delay(10)
            emit("two")
        }
        // The result is cast, unchecked, to a suspending block so that runBlocking can run it.
        @Suppress("UNCHECKED_CAST")
        val block = CollectLoop(values, Consumer { got.add(it) }, null) as suspend CoroutineScope.() -> Unit
        runBlocking(block = block)
        assertEquals(listOf(1, "two"), got)
    }
}
