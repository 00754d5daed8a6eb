/*
 * Sorts migrations by startVersion, then by endVersion: 1→3 comes before 2→3, and 1→2 comes before
 * 1→3.
 */
package dbutil

class SchemaMigration(
    val from: String,
    val startVersion: Int,
    val endVersion: Int,
    val to: String,
) : Comparable<SchemaMigration> {
    override fun compareTo(other: SchemaMigration): Int {
        val diff = startVersion - other.startVersion
        return if (diff == 0) {
            endVersion - other.endVersion
        } else {
            diff
        }
    }
}
