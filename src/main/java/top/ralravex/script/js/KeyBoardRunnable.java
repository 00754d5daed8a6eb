/*
 * Defers a soft keyboard action on a KeyBoards instance so it can run later as a Runnable. Mode 0
 * shows the input, 1 hides it, 2 toggles it, and any other mode requests input focus, each through
 * the matching static KeyBoards helper.
 */
package top.ralravex.script.js;

public final class KeyBoardRunnable implements Runnable
{
    // Selects the handler that run() forwards to.
    public final int mode;
    public final KeyBoards boards;


    public KeyBoardRunnable(KeyBoards boards, int mode)
    {
        this.mode = mode;
        this.boards = boards;
    }


    @Override
    public final void run()
    {
        switch (this.mode) {
            case 0: {
                KeyBoards.showSoftInput(this.boards);
                return;
            }
            case 1: {
                KeyBoards.hideSoftInput(this.boards);
                return;
            }
            case 2: {
                KeyBoards.toggleSoftInput(this.boards);
                return;
            }
            default: {
                KeyBoards.requestInputFocus(this.boards);
                break;
            }
        }
    }
}
