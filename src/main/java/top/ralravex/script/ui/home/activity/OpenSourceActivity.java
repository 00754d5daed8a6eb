/*
 * Shows a fixed page of third-party components with their licences. onCreate fills eight
 * description views with built-in text. It then makes the web addresses in seven of them tappable
 * and tints them with the theme's primary colour; the eighth has no address. The toolbar's
 * navigation button and the home menu item both close the screen.
 */
package top.ralravex.script.ui.home.activity;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import top.ralravex.script.R;

import app.util.ActivityUtils;

public class OpenSourceActivity extends AppCompatActivity {

    public TextView rhinoText;
    public TextView openCvText;
    public TextView materialText;
    public TextView androidxText;
    public TextView gradleText;
    public TextView kotlinText;
    public TextView logbackText;
    public TextView agpText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source);

        rhinoText = findViewById(R.id.text_rhino_desc);
        openCvText = findViewById(R.id.text_opencv_desc);
        materialText = findViewById(R.id.text_material_desc);
        androidxText = findViewById(R.id.text_androidx_desc);
        gradleText = findViewById(R.id.text_gradle_desc);
        kotlinText = findViewById(R.id.text_kotlin_desc);
        logbackText = findViewById(R.id.text_logback_desc);
        agpText = findViewById(R.id.text_agp_desc);

        // Each entry has the same lines: version and licence, purpose, then a web address that the
        // loop below turns into a link; the Kotlin and Logback entries leave out the version.
        rhinoText.setText(
                "版本  1.8    ·    许可证  MPL 2.0\n" +
                "用途  JavaScript 脚本执行与 Java 互操作\n" +
                "https://github.com/mozilla/rhino"
        );
        openCvText.setText(
                "版本  4.8.0    ·    许可证  Apache 2.0\n" +
                "用途  图像处理、特征检测与计算机视觉\n" +
                "https://opencv.org/"
        );
        materialText.setText(
                "版本  1.11.0    ·    许可证  Apache 2.0\n" +
                "用途  Material Design 界面组件\n" +
                "https://github.com/material-components/material-components-android"
        );
        androidxText.setText(
                "版本  1.7.0    ·    许可证  Apache 2.0\n" +
                "用途  Android 版本兼容与基础 UI 支持\n" +
                "https://developer.android.com/jetpack/androidx"
        );
        gradleText.setText(
                "版本  8.0+    ·    许可证  Apache 2.0\n" +
                "用途  项目构建、依赖管理与任务执行\n" +
                "https://gradle.org/"
        );
        kotlinText.setText(
                "许可证  Apache 2.0\n" +
                "用途  Android 组件及依赖使用\n" +
                "https://kotlinlang.org/"
        );
        logbackText.setText(
                "许可证  EPL 1.0 / LGPL 2.1\n" +
                "用途  应用日志记录、输出与归档\n" +
                "https://logback.qos.ch/"
        );
        // This entry lists tools with no web address, which is why agpText is left out of the link
        // loop.
        agpText.setText(
                "Android Gradle Plugin  ·  应用构建与打包\n" +
                "Android SDK Tools  ·  Android 开发工具链\n" +
                "其他 AndroidX 组件  ·  生命周期、数据库与兼容支持"
        );

        // 让各项文本中的链接可以点击
        for (TextView tv : new TextView[]{rhinoText, openCvText, materialText, androidxText, gradleText, kotlinText, logbackText}) {
            // The autolink mask only affects text set later, so Linkify.addLinks is also called to
            // link the text already in place.
            tv.setAutoLinkMask(Linkify.WEB_URLS);
            tv.setLinksClickable(true);
            // The link colour is looked up for each view from the theme's colorPrimary attribute.
            tv.setLinkTextColor(ActivityUtils.resolveColor(androidx.appcompat.R.attr.colorPrimary, tv));
            Linkify.addLinks(tv, Linkify.WEB_URLS);
            // Without LinkMovementMethod the links would be drawn but tapping them would do
            // nothing.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }

        Toolbar toolbar = findViewById(R.id.toolbar_open_source);
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The home item closes the screen just like the toolbar's navigation listener; any other
        // item goes to the superclass.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
