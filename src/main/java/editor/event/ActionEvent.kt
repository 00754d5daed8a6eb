package editor.event

import android.os.Bundle
import io.github.rosemoe.sora.event.Event
import io.github.rosemoe.sora.widget.CodeEditor

/**
 * Event carrying an action name and optional data.
 */
class ActionEvent(
  editor: CodeEditor,
  /**
   * action name to fire.
   */
  val action: String,
  /**
   * data of the event, can be used to implement your function.
   */
  val data: Bundle?,
) : Event(editor)
