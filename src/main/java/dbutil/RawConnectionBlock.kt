package dbutil

import connections.ConnectionScope
import connections.RawConnectionAccessor
import sqlite.RawConnection

/**
 * 以连接的原始连接执行 block
 */
class RawConnectionBlock(
    private val block: (RawConnection) -> Any?,
) : suspend (ConnectionScope) -> Any? {
    override suspend fun invoke(connection: ConnectionScope): Any? {
        return block.invoke((connection as RawConnectionAccessor).rawConnection)
    }
}
