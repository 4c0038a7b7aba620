@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")
/*
 * Runs as a suspend lambda: create copies flow and target into a fresh instance bound to the given
 * completion, invoke starts that copy, and invokeSuspend resumes it at the step stored in label.
 */
package j0

import java.util.function.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Suspend block that collects the flow into a collector wrapping the target.
class CollectLoop(
    @JvmField val flow: Flow<Any?>,
    @JvmField val target: Consumer<Any?>,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    @JvmField
    var label = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return CollectLoop(flow, target, completion as Continuation<Any?>)
    }

    override fun invoke(scope: Any?, completion: Any?): Any? {
        return (create(scope, completion as Continuation<*>) as CollectLoop).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                val collector = FlowCollector<Any?> { target.accept(it) }
                label = 1
                // label becomes 1 before the call, so if flow.collect suspends, resumption enters
                // case 1 and returns Unit.
                val collect: suspend FlowCollector<Any?>.() -> Unit = { flow.collect(this) }
                if (collect.startCoroutineUninterceptedOrReturn(collector, this as Continuation<Unit>) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            // Any label other than 0 or 1 means resume was called on an instance that never
            // started.
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
