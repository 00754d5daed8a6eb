/*
 * Loads the ralravexScript.json project configuration once and keeps it in a static cache. info
 * returns that cache until clear or reloadInfo resets it. readProjectFile chooses the source by
 * build: the non-pro build reads the file under the js base directory through TextFileLoader, and
 * the pro build reads it from the external storage directory. info parses the text with Gson into
 * RalravexScriptJson, and clear also drops the V2PageLoader page cache.
 */
package top.ralravex.script.project;

import Messages.ErrorFormatter;

import helpers.TextFileLoader;
import helpers.TypefaceProvider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Objects;

import top.ralravex.script.func.ScriptFiles;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.func.SettingsRunnable;
import top.ralravex.script.project.json.RalravexScriptJson;
import top.ralravex.script.v2.V2PageLoader;

public class Project {

    /**
     * 内容
     */
    private static RalravexScriptJson ralravexScriptJson;

    /**
     * 清除
     */
    public static void clear(){
        ralravexScriptJson = null;
        // The page cache is emptied together with the config, so reloadInfo resets both.
        V2PageLoader.clearCache();
    }

    /**
     * 获取配置文件信息
     */
    public static RalravexScriptJson info(Context context){
        // The cached result is returned until clear(). A missing or empty file gives an empty
        // RalravexScriptJson. On a parse error, the non-pro build reports through the main thread and
        // returns null without caching, so the next call retries. The pro build shows a message
        // and caches an empty object.
        Log.d("debug","开始解析内容");

        // 已解析过则直接返回缓存
        if (ralravexScriptJson != null)  return ralravexScriptJson;

        Log.d("debug","解析");

        // 创建对象
        Gson gson = new Gson();

        // 创建内容
        try {
            // 读取内容
            String data = readProjectFile(context, "ralravexScript.json");
            if (data == null || data.isEmpty()) {
                // 文件不存在或为空，返回一个未初始化对象
                ralravexScriptJson = new RalravexScriptJson();
                return ralravexScriptJson;
            }

            // Gson returns null for text that parses to JSON null, and the next check turns that
            // into an empty object.
            ralravexScriptJson = gson.fromJson(data, RalravexScriptJson.class);

            // 检查内置对象
            if (ralravexScriptJson == null) ralravexScriptJson = new RalravexScriptJson();

            return ralravexScriptJson;
        }
        catch (JsonSyntaxException e) {
            if (!ScriptFiles.isProVersion()){
                String errinfo = "配置文件有问题："+ e.getMessage();
                // The error text goes to SettingsRunnable through the main looper, so info can be
                // called from a background thread.
                new Handler(Looper.getMainLooper()).post(new SettingsRunnable(context ,2 , errinfo));
                Log.d("debug", "配置文件有问题："+e.getMessage());
                return null;
            }
            // After the message, execution falls through and caches an empty config. Later calls
            // therefore do not read the broken file again until clear.
            TypefaceProvider.showMessage(
                    context, "配置文件格式出错，原因："+ e.getMessage());
        }
        catch (Exception e){
            if (!ScriptFiles.isProVersion()){
                // The prefix builder is passed to ErrorFormatter to produce the reported text.
                String errinfo =  ErrorFormatter.appendMessage(e, new StringBuilder("配置文件有问题："));
                new Handler(Looper.getMainLooper()).post(new SettingsRunnable(context , 2 ,errinfo));
                return null;
            }
            Log.d("debug", Objects.requireNonNull(e.getMessage()));
        }

        // 初始化
        ralravexScriptJson = new RalravexScriptJson();

        return ralravexScriptJson;
    }

    /**
     * 读取项目根目录下文件（如 ralravexScript.json）。
     * 普通版从 js 根目录读取；Pro 版从外置存储目录读取。
     */
    public static String readProjectFile(Context context, String fileName) {
        if (!ScriptFiles.isProVersion()) {
            // The base directory is joined to the name with no separator added, so it must already
            // end with one.
            String path = ScriptFiles.getJsBaseDir() + fileName;
            String content = TextFileLoader.readText(context, path);
            if (content == null) return null;
            content = content.trim();
            // Content that is only whitespace counts as missing, and info then caches an empty
            // config.
            return content.isEmpty() ? null : content;
        }

        // 外置脚本目录下的 fileName
        File externalFile = new File(ScriptUtils.getStorageDir(), fileName);
        if (!externalFile.exists()) {
            return null;
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader(externalFile));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are appended without their line breaks. For valid JSON, where newlines
                // only separate tokens, the parsed result is the same.
                sb.append(line);
            }
            reader.close();
            String content = sb.toString().trim();
            return content.isEmpty() ? null : content;
        } catch (IOException e) {
            Log.d("debug", Objects.requireNonNull(e.getMessage()));
            return null;
        }
    }

    /**
     * Clearing first makes info read and parse the file again, and empties the page cache as well.
     */
    public static RalravexScriptJson reloadInfo(Context context) {
        clear();
        return info(context);
    }
}
