/*
 * Runs as a suspend lambda: create copies flow and target into a fresh instance bound to the given
 * completion, invoke starts that copy, and invokeSuspend resumes it at the step stored in label.
 */
package j0

import C1.i_2
import E1.d_2
import G1.g_2
import N1.p_2
import a2.b_2

// Suspend block that collects the flow into a collector wrapping the target.
class CollectLoop(
    @JvmField val flow: b_2,
    @JvmField val target: I.a_2,
    completion: d_2?,
) : g_2(completion), p_2<Any?, Any?, Any?> {
    @JvmField
    var label = 0

    override fun create(value: Any?, completion: d_2): d_2 {
        return CollectLoop(flow, target, completion)
    }

    override fun invoke(scope: Any?, completion: Any?): Any? {
        return (create(scope, completion as d_2) as CollectLoop).invokeSuspend(i_2.a)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = F1.a_2.COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                p2.b_2.C(result)
                val collector = A0.a_2(target, 17)
                label = 1
                // label becomes 1 before the call, so if flow.a suspends, resumption enters case 1
                // and returns i_2.a.
                if (flow.a(collector, this) === suspended) {
                    return suspended
                }
            }
            // Any label other than 0 or 1 means resume was called on an instance that never
            // started.
            1 -> p2.b_2.C(result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return i_2.a
    }
}
