package ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one of the app's fixed toasts, chosen by code; post it to the main thread.
 * (code=5 a main script is already running, code=7 the project has no home page).
 */
public final class ToastTask implements Runnable {
    public final Context context;
    public final int code;

    public ToastTask(Context context, int code) {
        this.context = context;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (code) {
            case 5:
                Toast.makeText(context, "当前有主任务在执行，不能再开启新任务", Toast.LENGTH_SHORT).show();
                break;
            case 7:
                Toast.makeText(context, "当前项目未配置首页", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
