/*
 * Like ServiceRunnable but carrying a second object: mode selects the job, target is the receiver
 * or first parameter, and argument is cast to the type that job takes.
 */
package top.ralravex.script.service;

import android.content.Context;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import top.ralravex.script.service.struct.SocketServer;

public final class ServiceTaskRunnable implements Runnable {

    public final Object target;
    public final Object argument;
    public final int mode;

    /**
     * Mode comes first here, unlike ServiceRunnable, which takes mode last.
     */
    public ServiceTaskRunnable(int mode, Object target, Object argument) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0 -> ((FloatService.TimeLogTask) target).updateTimeText((TextView) argument);
            case 1 -> ((SocketServerService.SocketWebSocketServer) target).runScript((SocketServer) argument);
            case 2 -> ((FloatService) target).showSingleTextDialog((String) argument);
            case 3 -> ((FloatService) target).startScriptAndCountDown((CountDownLatch) argument);
            case 4 -> ((FloatService) target).removeToastView((TextView) argument);
            case 5 -> ImeService.handleTextInput((ImeService) target, (String) argument);
            // Mode 6 and any other unlisted value pass argument uncast to insertDbNow, with target
            // cast to a Context.
            default -> QueueService.insertDbNow((Context) target, argument);
        }
    }
}
