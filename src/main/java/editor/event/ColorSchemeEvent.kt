package editor.event

import app.editor.theme.EditorColors
import io.github.rosemoe.sora.widget.CodeEditor

/**
 * The scheme is read from the editor on every access, not stored when constructed.
 */
class ColorSchemeEvent(
  editor: CodeEditor
) : EditorEvent(editor) {

  /** The new appearance of editor. */
  val colorScheme: EditorColors
    get() = editor.colorScheme
}
