package dbutil

import app.database.RefreshTask
import app.database.TransactionConnection
import app.database.TransactionType
import connections.RawConnectionAccessor
import sqlite.RawConnection
import tasks.LaunchContext
import tasks.Launcher
import top.ralravex.script.database.BaseLogDatabase_Impl

/**
 * 在事务中（或直接在连接上）执行 block，并维护失效追踪器
 */
class TransactionBlock(
    private val transactional: Boolean,
    private val deferred: Boolean,
    private val database: BaseLogDatabase_Impl,
    private val block: (RawConnection) -> Any?,
) : suspend (TransactionConnection) -> Any? {
    override suspend fun invoke(connection: TransactionConnection): Any? {
        if (!transactional) {
            return block.invoke((connection as RawConnectionAccessor).rawConnection)
        }

        val type = if (deferred) TransactionType.DEFERRED else TransactionType.IMMEDIATE

        if (!deferred) {
            val active = connection.isTransactionActive()
            // 尚未处于事务中时，先同步失效追踪器
            if (!active) {
                val tracker = database.invalidationTracker
                val trackedDatabase = tracker.database
                if (!(trackedDatabase.isOpen() && !trackedDatabase.inTransactionCheck())) {
                    tracker.triggerTracker.sync()
                }
            }
        }
        val result = connection.withTransaction(type, RawConnectionBlock(block))
        if (deferred) {
            return result
        }
        val active = connection.isTransactionActive()
        // 事务结束后，安排一次异步刷新
        if (!active) {
            val tracker = database.invalidationTracker
            val onRefreshScheduled = tracker.onRefreshScheduled
            val triggerTracker = tracker.triggerTracker
            val onRefreshCompleted = tracker.onRefreshCompleted
            if (triggerTracker.refreshPending.compareAndSet(false, true)) {
                onRefreshScheduled.invoke()
                Launcher.launch(
                    triggerTracker.database.coroutineScope,
                    LaunchContext(),
                    RefreshTask(triggerTracker, onRefreshCompleted, null),
                    2
                )
            }
        }
        return result
    }
}
