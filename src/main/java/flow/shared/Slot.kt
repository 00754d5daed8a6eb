/*
 * Holds one collector's wake-up state in a single atomic reference, which SharedFlowImpl emitters
 * flag or resume and which the collector suspends on through await.
 */
package flow.shared

import coroutines.WaitingContinuation
import flow.base.AbstractSlot
import flow.base.FlowConstants
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume

class Slot : AbstractSlot<SharedFlowImpl<*>?>() {
    // null when free, NONE when idle, PENDING when a new value waits, or the suspended collector
    @JvmField
    val cont = AtomicReference<Any?>(null)

    /**
     * A slot is free only while its reference is null, and claiming it puts it in the idle NONE
     * state.
     */
    override fun tryAllocate(f: SharedFlowImpl<*>?): Boolean {
        return if (cont.get() != null) {
            false
        } else {
            cont.set(StorageUtil.NONE)
            true
        }
    }

    override fun deallocate(f: SharedFlowImpl<*>?): Array<Continuation<Unit>?> {
        cont.set(null)
        return FlowConstants.EMPTY_RESUMES
    }

    suspend fun await() {
        suspendCoroutineUninterceptedOrReturn<Unit> { uCont ->
            val waiter = WaitingContinuation<Unit>(1, uCont.intercepted())
            waiter.initCancellability()
            while (true) {
                // Parks the waiter while the slot is idle. If an emitter has meanwhile set
                // PENDING, the waiter is resumed at once so the collector loops without sleeping.
                if (cont.compareAndSet(StorageUtil.NONE, waiter)) break
                if (cont.get() !== StorageUtil.NONE) {
                    waiter.resume(Unit)
                    break
                }
            }
            // The result tells suspendCoroutineUninterceptedOrReturn whether to suspend.
            waiter.getResult()
        }
    }
}
