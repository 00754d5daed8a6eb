/*
 * Maps an integer kind to one of many unrelated one-argument operations, so a single function type
 * can stand in for serializer lookups, coroutine dispatcher filters, editor event tests, character
 * checks, log-table queries and box sort keys. The kind is fixed at construction and picks the
 * branch on every call. Each branch casts its argument to the type it expects, so passing the
 * wrong type throws a ClassCastException. The log branches take an open SQLiteConnection and
 * always close the statement they prepare.
 */
package app.platform.serializers

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.savedstate.serialization.serializers.SparseArraySerializer
import com.paddle.ocr.model.OCRBox
import com.paddle.ocr.postprocess.BoxSorter
import io.github.rosemoe.sora.event.EditorFocusChangeEvent
import io.github.rosemoe.sora.event.SnippetEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.serializerOrNull
import top.ralravex.script.database.LogEntry
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass

/**
 * Single function object whose behaviour is selected by [kind].
 */
class DispatchFunction(val kind: Int) : (Any?) -> Any? {

    /**
     * The casts are unchecked because generic types are erased, so a wrong element type only fails
     * later, where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    @OptIn(InternalSerializationApi::class)
    override fun invoke(o: Any?): Any? {
        return when (kind) {
            // Receives the type-argument serializers of a SparseArray and uses the first as the
            // element serializer; an empty list throws NoSuchElementException.
            0 -> SparseArraySerializer((o as List<*>).first() as KSerializer<Any?>)
            1 -> {
                val element = o as CoroutineContext.Element
                // Yields null, rather than throwing, when the context element is not a dispatcher.
                element as? CoroutineDispatcher
            }
            2 -> {
                val element = o as CoroutineContext.Element
                // Narrower than kind 1: a plain dispatcher that is not executor-backed also gives
                // null.
                element as? ExecutorCoroutineDispatcher
            }
            3 -> {
                val kClass = o as KClass<Any>
                // Falls back to a polymorphic serializer for interfaces
                kClass.serializerOrNull()
                    ?: if (kClass.java.isInterface) PolymorphicSerializer(kClass) else null
            }
            4 -> {
                val kClass = o as KClass<Any>
                // Same lookup as kind 3, but the result is wrapped to also accept null values; it
                // stays null when neither lookup succeeds.
                val serializer = kClass.serializerOrNull()
                    ?: if (kClass.java.isInterface) PolymorphicSerializer(kClass) else null
                serializer?.nullable
            }
            5 -> {
                // Only checks the argument type and returns Unit; kind 6 behaves the same.
                o as ClassSerialDescriptorBuilder
                Unit
            }
            6 -> {
                o as ClassSerialDescriptorBuilder
                Unit
            }
            7 -> {
                // A non-Throwable argument ends in a ClassCastException instead of the intended
                // rethrow.
                throw o as Throwable
            }
            // True when the editor lost focus.
            8 -> !(o as EditorFocusChangeEvent).isGainFocus
            // True only when the snippet action code equals 2.
            9 -> (o as SnippetEvent).action == 2
            // 10 to 15 are the character checks of the stdlib's ISO instant parser, in its order.
            10 -> o as Char == '-'
            11 -> o as Char == '-'
            // Accepts the date-time separator in either case.
            12 -> o as Char == 'T' || o == 't'
            13 -> o as Char == ':'
            14 -> o as Char == ':'
            // Only ASCII digits pass; other Unicode digits are rejected.
            15 -> o as Char in '0'..'9'
            16 -> {
                val statement = (o as SQLiteConnection).prepare("SELECT COUNT(*) FROM logs")
                try {
                    // An empty result gives 0, and toInt truncates counts above Int.MAX_VALUE.
                    if (statement.step()) statement.getLong(0).toInt() else 0
                } finally {
                    statement.close()
                }
            }
            17 -> {
                // Fetches the row with the highest id, or null when the table is empty.
                val statement = (o as SQLiteConnection).prepare("SELECT * FROM logs ORDER BY id DESC LIMIT 1")
                try {
                    // Column indices are resolved before stepping, so a missing column throws even
                    // on an empty table.
                    val idIndex = getColumnIndexOrThrow(statement, "id")
                    val timestampIndex = getColumnIndexOrThrow(statement, "timestamp")
                    val levelIndex = getColumnIndexOrThrow(statement, "level")
                    val tagIndex = getColumnIndexOrThrow(statement, "tag")
                    val messageIndex = getColumnIndexOrThrow(statement, "message")
                    var entry: LogEntry? = null
                    if (statement.step()) {
                        entry = LogEntry()
                        // id and timestamp are read without null checks, while level, tag and
                        // message keep SQL NULL as null.
                        entry.id = statement.getLong(idIndex)
                        entry.timestamp = statement.getLong(timestampIndex)
                        if (statement.isNull(levelIndex)) {
                            entry.level = null
                        } else {
                            entry.level = statement.getText(levelIndex)
                        }
                        if (statement.isNull(tagIndex)) {
                            entry.tag = null
                        } else {
                            entry.tag = statement.getText(tagIndex)
                        }
                        if (statement.isNull(messageIndex)) {
                            entry.message = null
                        } else {
                            entry.message = statement.getText(messageIndex)
                        }
                    }
                    entry
                } finally {
                    statement.close()
                }
            }
            18 -> {
                // Mirrors kind 17 with the lowest id, giving the oldest entry.
                val statement = (o as SQLiteConnection).prepare("SELECT * FROM logs ORDER BY id ASC LIMIT 1")
                try {
                    val idIndex = getColumnIndexOrThrow(statement, "id")
                    val timestampIndex = getColumnIndexOrThrow(statement, "timestamp")
                    val levelIndex = getColumnIndexOrThrow(statement, "level")
                    val tagIndex = getColumnIndexOrThrow(statement, "tag")
                    val messageIndex = getColumnIndexOrThrow(statement, "message")
                    var entry: LogEntry? = null
                    if (statement.step()) {
                        entry = LogEntry()
                        entry.id = statement.getLong(idIndex)
                        entry.timestamp = statement.getLong(timestampIndex)
                        if (statement.isNull(levelIndex)) {
                            entry.level = null
                        } else {
                            entry.level = statement.getText(levelIndex)
                        }
                        if (statement.isNull(tagIndex)) {
                            entry.tag = null
                        } else {
                            entry.tag = statement.getText(tagIndex)
                        }
                        if (statement.isNull(messageIndex)) {
                            entry.message = null
                        } else {
                            entry.message = statement.getText(messageIndex)
                        }
                    }
                    entry
                } finally {
                    statement.close()
                }
            }
            19 -> {
                val statement = (o as SQLiteConnection).prepare("DELETE FROM logs")
                try {
                    // A single step runs the delete; the branch returns null whatever the outcome.
                    statement.step()
                } finally {
                    statement.close()
                }
                null
            }
            // Kinds 20 and 21 pass the box to BoxSorter and return its key unchanged.
            20 -> BoxSorter.firstSortKey(o as OCRBox)
            21 -> BoxSorter.secondSortKey(o as OCRBox)
            // Advances the statement once and returns whether a row was produced.
            22 -> (o as SQLiteStatement).step()
            else -> {
                // Any other kind, including negative ones, lands here: it collects the first
                // column of every row as an Int, and duplicate values collapse into one.
                val statement = o as SQLiteStatement
                buildSet {
                    while (statement.step()) {
                        add(statement.getLong(0).toInt())
                    }
                }
            }
        }
    }
}
