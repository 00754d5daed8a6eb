/*
 * Event whose color scheme is read from the editor on each access, not stored.
 */
package editor.event

import io.github.rosemoe.sora.event.Event
import io.github.rosemoe.sora.widget.CodeEditor
import io.github.rosemoe.sora.widget.schemes.EditorColorScheme

class ColorSchemeEvent(
  editor: CodeEditor
) : Event(editor) {

  /** The new appearance of editor. */
  val colorScheme: EditorColorScheme
    get() = editor.colorScheme
}
