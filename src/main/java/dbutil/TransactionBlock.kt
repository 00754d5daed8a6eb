/*
 * Runs a connection block either directly or inside a DEFERRED or IMMEDIATE transaction wrapped by
 * RawConnectionBlock. For IMMEDIATE, an outermost transaction syncs the invalidation tracker's
 * triggers before it starts and schedules an asynchronous refresh after it ends. DEFERRED skips
 * both steps.
 */
package dbutil

import androidx.room.Transactor
import androidx.sqlite.SQLiteConnection
import connections.RawConnectionAccessor
import top.ralravex.script.database.BaseLogDatabase_Impl

/**
 * 在事务中（或直接在连接上）执行 block，并维护失效追踪器
 */
class TransactionBlock(
    private val transactional: Boolean,
    private val deferred: Boolean,
    private val database: BaseLogDatabase_Impl,
    private val block: (SQLiteConnection) -> Any?,
) : suspend (Transactor) -> Any? {
    override suspend fun invoke(connection: Transactor): Any? {
        // Non-transactional calls bypass the tracker entirely.
        if (!transactional) {
            return block.invoke((connection as RawConnectionAccessor).rawConnection)
        }

        val type = if (deferred) Transactor.SQLiteTransactionType.DEFERRED else Transactor.SQLiteTransactionType.IMMEDIATE

        // Tracker work runs only when this call opens the outermost transaction, so nested calls
        // neither sync nor refresh it again.
        if (!deferred) {
            val active = connection.inTransaction()
            // 尚未处于事务中时，先同步失效追踪器
            if (!active) {
                val tracker = database.invalidationTracker
                val trackedDatabase = tracker.database
                if (trackedDatabase.isOpen() && !trackedDatabase.inTransactionCheck()) {
                    tracker.triggerTracker.sync()
                }
            }
        }
        val result = connection.withTransaction(type, RawConnectionBlock(block))
        if (deferred) {
            return result
        }
        // Checked again after the block. If a transaction is still active, an enclosing one will
        // finish later and handle the refresh.
        val active = connection.inTransaction()
        // 事务结束后，安排一次异步刷新
        if (!active) {
            database.invalidationTracker.refreshAsync()
        }
        return result
    }
}
