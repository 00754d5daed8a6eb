package editor.event

import io.github.rosemoe.sora.event.Event
import io.github.rosemoe.sora.widget.CodeEditor

/**
 * Event carrying a boolean flag.
 */
class FlagEvent(
  editor: CodeEditor,
  val flag: Boolean,
) : Event(editor)
