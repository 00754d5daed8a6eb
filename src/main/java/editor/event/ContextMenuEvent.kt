package editor.event

import android.view.ContextMenu
import io.github.rosemoe.sora.event.Event
import io.github.rosemoe.sora.text.CharPosition
import io.github.rosemoe.sora.widget.CodeEditor

/**
 * Event fired when the editor building context menu.
 */
class ContextMenuEvent(
  editor: CodeEditor,
  /**
   * The context menu object wrapped, add items to it to implement your function.
   */
  val menu: ContextMenu,
  /**
   * The position in the editor the menu is built for.
   */
  val position: CharPosition,
) : Event(editor)
