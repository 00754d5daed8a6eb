/*
 * Decides whether a block needs its own transaction, then passes it to performTransaction as a
 * TransactionBlock.
 */
package dbutil

import androidx.sqlite.SQLiteConnection
import kotlinx.coroutines.CoroutineScope
import top.ralravex.script.database.BaseLogDatabase_Impl

/**
 * 决定是否需要事务后交给数据库执行 [TransactionBlock]
 */
class TransactionRunner(
    private val database: BaseLogDatabase_Impl,
    private val transactional: Boolean,
    private val deferred: Boolean,
    private val block: (SQLiteConnection) -> Any?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // 可写库已处于事务中时，不再另开事务
        val transactional =
            (!database.isOpen() ||
                    !database.isOpenInternal ||
                    !database.openHelper.writableDatabase.inTransaction()) &&
                    this.transactional
        val blockWrapper = TransactionBlock(transactional, deferred, database, block)
        return database.performTransaction(deferred, blockWrapper)
    }
}
