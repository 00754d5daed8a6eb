/*
 * Packs one view and a mode index into a Runnable, so one class can queue twelve different static
 * ImeService view tasks; run() calls the task chosen by mode with the stored view.
 */
package top.ralravex.script.service;

import android.view.View;

public final class ImeViewRunnable implements Runnable {

    /**
     * 0 to 10 select their own task; 11 and any out-of-range value run the twelfth.
     */
    public final int mode;

    public final View view;

    public ImeViewRunnable(int mode, View view) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0 -> ImeService.runFirstViewTask(view);
            case 1 -> ImeService.runSecondViewTask(view);
            case 2 -> ImeService.runThirdViewTask(view);
            case 3 -> ImeService.runFourthViewTask(view);
            case 4 -> ImeService.runFifthViewTask(view);
            case 5 -> ImeService.runSixthViewTask(view);
            case 6 -> ImeService.runSeventhViewTask(view);
            case 7 -> ImeService.runEighthViewTask(view);
            case 8 -> ImeService.runNinthViewTask(view);
            case 9 -> ImeService.runTenthViewTask(view);
            case 10 -> ImeService.runEleventhViewTask(view);
            default -> ImeService.runTwelfthViewTask(view);
        }
    }
}
