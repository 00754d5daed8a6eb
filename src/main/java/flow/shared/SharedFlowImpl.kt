/*
 * Implements a mutable state flow that holds one current value and wakes its collectors when that
 * value changes. A write goes through tryEmitValue, which swaps the state under a lock. It then
 * walks the slot array and either flags each idle collector's slot as pending or resumes the
 * collector suspended there. Each collect call holds one Slot for its whole run, emits the state
 * whenever it differs from the last value sent, and suspends on the slot until an emitter flags or
 * resumes it.
 */
package flow.shared

import coroutines.WaitingContinuation
import flow.base.AbstractSharedFlow
import flow.base.FlowConstants
import flow.base.FusibleFlow
import flow.base.SharedFlowFusion
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

class SharedFlowImpl<T : Any?>(initialValue: Any?) : AbstractSharedFlow<Slot>(), MutableStateFlow<T>, CancellableFlow<T>, FusibleFlow<T> {
    /**
     * Current value, with a null T stored as FlowConstants.NULL_VALUE by the setter and by
     * compareAndSet. After construction, every read and write goes through STATE_UPDATER.
     */
    @Volatile
    private var `_state$volatile`: Any?

    // odd while collectors are being resumed
    @JvmField
    var emitCount = 0

    companion object {
        // the updater finds the state field by its name
        @JvmField
        val STATE_UPDATER: AtomicReferenceFieldUpdater<SharedFlowImpl<*>, Any?> = AtomicReferenceFieldUpdater.newUpdater(SharedFlowImpl::class.java, Any::class.java, "_state\$volatile")
    }

    init {
        `_state$volatile` = initialValue
    }

    override fun createSlot(): Slot {
        return Slot()
    }

    override fun fuse(
        context: CoroutineContext,
        capacity: Int,
        onBufferOverflow: BufferOverflow
    ): CancellableFlow<T> {
        // The listed capacity and overflow pairs return this instance itself. Any other
        // combination is wrapped in SharedFlowFusion with the requested context.
        return if (((capacity >= 0 && capacity < 2) || capacity == -2) && onBufferOverflow == BufferOverflow.DROP_OLDEST ||
            ((capacity == 0 || capacity == -3) && onBufferOverflow == BufferOverflow.SUSPEND))
            this
        else SharedFlowFusion(this, context, capacity, onBufferOverflow)

    }

    override fun createSlotArray(): Array<Slot?> = arrayOfNulls(2)

    override suspend fun emit(value: T) {
        this.value = value
    }

    /**
     * Returns false only when expected is non-null and differs from the current state, so a null
     * expected makes the write unconditional. Writing a value equal to the current one returns
     * true and wakes no one.
     */
    @Suppress("UNCHECKED_CAST")
    fun tryEmitValue(expected: Any?, value: Any?): Boolean {
        var curSequence: Int
        var curSlots: Array<Slot?>?
        synchronized(this) {
            val oldState = STATE_UPDATER.get(this)
            if (expected != null && oldState != expected) return false
            if (oldState == value) return true
            STATE_UPDATER.set(this, value)
            curSequence = emitCount
            // another call is already resuming the collectors and will see the new state
            if ((curSequence and 1) != 0) {
                // Adding 2 keeps the count odd but changes it, so the resuming call's check at the
                // end fails and it makes another pass. Example: the resumer set 1, this call
                // stores 3, the resumer loops with 3 and finally stores 4.
                emitCount = curSequence + 2
                return true
            }
            // An odd count marks that this call now resumes collectors. The slots are read under
            // the same lock.
            curSequence += 1
            emitCount = curSequence
            curSlots = slots
        }
        var curEmitCount = curSequence
        while (true) {
            curSlots?.forEach { slot ->
                slot?.let { it ->
                    val h: AtomicReference<Any?> = it.cont
                    while (true) {
                        val oldParking = h.get() ?: break
                        if (oldParking === StorageUtil.PENDING) break
                        if (oldParking === StorageUtil.NONE) {
                            // An idle collector is flagged PENDING so its next check skips
                            // suspension. A failed CAS means the slot changed, so it is read
                            // again.
                            if (h.compareAndSet(oldParking, StorageUtil.PENDING)) break
                            continue
                        }
                        // a collector is suspended here: reset the slot and wake it up
                        if (h.compareAndSet(oldParking, StorageUtil.NONE)) {
                            val l = oldParking as WaitingContinuation<Unit>
                            val asc = Result.success(Unit)
                            l.resumeWith(asc)
                            break
                        }
                    }
                }
            }
            synchronized(this) {
                // If no other write bumped the count during the pass, the count turns even and
                // resumption ends. Otherwise the pass repeats with the latest slots so the newer
                // state reaches everyone.
                if (curEmitCount == emitCount) {
                    emitCount = curEmitCount + 1
                    return true
                }
                curEmitCount = emitCount
                curSlots = slots
            }
        }
    }

    override val replayCache: List<T>
        get() = listOf(value)

    /**
     * Nulls are mapped to NULL_VALUE on both sides, so a null expect is still compared rather than
     * treated as unconditional.
     */
    override fun compareAndSet(expect: T, update: T): Boolean =
        tryEmitValue(expect ?: FlowConstants.NULL_VALUE, update ?: FlowConstants.NULL_VALUE)

    // The state always holds a value, so an emit never has to wait.
    override fun tryEmit(value: T): Boolean {
        this.value = value
        return true
    }

    override fun resetReplayCache() {
        throw UnsupportedOperationException("MutableStateFlow.resetReplayCache is not supported")
    }

    @Suppress("UNCHECKED_CAST")
    override var value: T
        get() = FlowConstants.NULL_VALUE.let {
            val state = STATE_UPDATER.get(this)
            if (state === it) null as T else state as T
        }
        set(value: T) {
            tryEmitValue(null, value ?: FlowConstants.NULL_VALUE)
            return
        }

    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        val slot = allocateSlot()
        try {
            val job = coroutineContext[Job]
            var oldState: Any? = null

            while (true) {
                val newState = STATE_UPDATER.get(this)
                job?.run {
                    ensureActive()
                }
                // Values equal to the last one sent are skipped, so quick writes can be conflated
                // and a collector may see only the latest.
                if (oldState == null || oldState != newState) {
                    collector.emit((if (newState === FlowConstants.NULL_VALUE) null else newState) as T)
                    oldState = newState
                }
                // Swapping in NONE consumes a PENDING flag, and the collector suspends only when
                // no flag was set. The entry is non-null because the slot was allocated above.
                if (slot.cont.getAndSet(StorageUtil.NONE)!! !== StorageUtil.PENDING) {
                    slot.await()
                }
            }
        } finally {
            freeSlot(slot)
        }
    }
}
