/*
 * Event carrying two text sizes, the old one and the new one.
 */
package editor.event

import io.github.rosemoe.sora.event.Event
import io.github.rosemoe.sora.widget.CodeEditor

class TextSizeEvent(
  editor: CodeEditor,
  val oldTextSize: Float,
  val newTextSize: Float,
) : Event(editor)
