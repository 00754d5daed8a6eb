package editor.event

import android.view.inputmethod.EditorInfo
import io.github.rosemoe.sora.event.Event
import io.github.rosemoe.sora.widget.CodeEditor

/** Event fired when view requests a new EditorInfo. */
class EditorInfoEvent(
  editor: CodeEditor,
  /**
   * The target EditorInfo requested by Input method.
   */
  val editorInfo: EditorInfo,
) : Event(editor)
