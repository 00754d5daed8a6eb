/*
 * Adapts a block over SQLiteConnection into a suspend function over TransactionScope, casting the
 * scope to RawConnectionAccessor to get its raw connection.
 */
package dbutil

import androidx.room.TransactionScope
import androidx.sqlite.SQLiteConnection
import connections.RawConnectionAccessor

/**
 * 以连接的原始连接执行 block
 */
class RawConnectionBlock(
    private val block: (SQLiteConnection) -> Any?,
) : suspend (TransactionScope<Any?>) -> Any? {
    override suspend fun invoke(connection: TransactionScope<Any?>): Any? {
        return block.invoke((connection as RawConnectionAccessor).rawConnection)
    }
}
