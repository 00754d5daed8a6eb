/*
 * One click listener class serves many ImeService buttons: the mode index given at construction
 * selects which static ImeService handler receives the service and the clicked view.
 */
package top.ralravex.script.service;

import android.view.View;

public final class ImeClickListener implements View.OnClickListener {

    public final ImeService imeService;
    public final int mode;

    public ImeClickListener(ImeService imeService, int mode) {
        this.mode = mode;
        this.imeService = imeService;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {

            case 0 -> ImeService.onFirstButtonClick(imeService, v);
            case 1 -> ImeService.onSecondButtonClick(imeService, v);
            case 2 -> ImeService.onThirdButtonClick(imeService, v);
            case 3 -> ImeService.onFourthButtonClick(imeService, v);
            case 4 -> ImeService.onFifthButtonClick(imeService, v);
            case 5 -> ImeService.onSixthButtonClick(imeService, v);
            case 6 -> ImeService.onSeventhButtonClick(imeService, v);
            case 7 -> ImeService.onEighthButtonClick(imeService, v);
            case 8 -> ImeService.onNinthButtonClick(imeService, v);
            // Modes 0 to 8 map one-to-one; 9 and every other value, including negatives, fall
            // through to the tenth handler.
            default -> ImeService.onTenthButtonClick(imeService, v);
        }
    }
}
