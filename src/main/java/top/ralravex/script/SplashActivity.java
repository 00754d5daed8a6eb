/*
 * Launch screen that prepares shared state before opening the script UI. It creates helpers, loads
 * config, opens ScriptDb, sets the storage directory and stores the real display size in
 * ScriptUtils. When Project.info returns a project it starts MainActivity or ScriptActivity and
 * finishes itself; otherwise it stays on the splash layout.
 */
package top.ralravex.script;

import helpers.ServiceHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import splash.SplashInstaller;

import androidx.appcompat.app.AppCompatActivity;

import top.ralravex.script.func.ScriptDb;
import top.ralravex.script.func.ScriptFiles;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.project.Project;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        SplashInstaller.install(this);

        final String goto_ = getIntent().getStringExtra("goto");

        new ServiceHelper(getApplicationContext());


        // MainActivity is chosen only for the pro version when goto is not "ScriptActivity". Pro
        // with goto null gives MainActivity, while pro with goto "ScriptActivity" or any non-pro
        // build gives ScriptActivity.
        final boolean mainActivity = ScriptFiles.isProVersion() && (goto_ == null || !goto_.equals("ScriptActivity"));
        ScriptUtils.loadConfig(this);
        new ScriptDb(this, "");

        ScriptUtils.setStorageDir(this);

        WindowManager wm2 = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display2 = wm2.getDefaultDisplay();
        Point size2 = new Point();     //创建一个Point用于存储长宽
        // getRealSize includes system decorations such as the navigation bar, so the stored height
        // and width are the full display in pixels.
        display2.getRealSize(size2);   //获取长宽传给size
        ScriptUtils.height = size2.y;

        WindowManager wm3 = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display3 = wm3.getDefaultDisplay();
        Point size3 = new Point();      //创建一个Point用于存储长宽
        display3.getRealSize(size3);    //获取长宽传给size
        ScriptUtils.width = size3.x;

        if (Project.info(this) != null) {
            // 按版本与 goto 选择启动 MainActivity 或 ScriptActivity
            Intent mainIntent = new Intent(SplashActivity.this, mainActivity ? MainActivity.class : ScriptActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }
}
