/*
 * Shows the script project's working directory as a browsable file list and keeps the project
 * name, icon and last-update label in step with the files on disk. Each navigation goes through
 * showDirectory, which clamps the requested folder to the storage root with resolveWorkDir, stores
 * it in currentPath and rebuilds the adapter; onResume calls it again with that path. Importing
 * and packaging run on BackgroundExecutor behind non-cancelable dialogs, and the two launchers
 * registered in onCreate deliver their results to PackagerResultCallback. Static helpers
 * canonicalize paths, delete recursively, format sizes and zip a project while skipping
 * @ralravexScript directories.
 */
package app.account;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ui.ActionClickListener;
import app.dialog.PackagerDownloadRunnable;
import executor.BackgroundExecutor;
import app.panel.FileItem;
import app.report.BackgroundTask;
import app.ui.FileListAdapter;
import app.util.ActivityUtils;
import app.util3.AppUtils;
import app.util3.AppUtils2;
import top.ralravex.script.R;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.project.Project;
import top.ralravex.script.project.ProjectConfig;
import top.ralravex.script.project.json.RalravexScriptJson;
import top.ralravex.script.v2.V2Drawables;

public class HomeFragment extends Fragment {
    /**
     * Rebuilt on every non-empty showDirectory call; when a directory turns out empty, the
     * existing adapter is cleared but kept.
     */
    public FileListAdapter adapter;
    public ListView listView;
    public ArrayList items;

    public boolean initialLoad = true;
    
    // 日期格式化工具
    public static final SimpleDateFormat dateFormat = 
        new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
    
    /** 文件选择结果的 launcher */
    public ActivityResultLauncher pickFileLauncher;
    public ActivityResultLauncher pickDirLauncher;

    public HomeFragment() {
        // Passing 0 gives the Fragment no content layout id, so onCreateView inflates
        // fragment_home itself.
        super(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity result launchers must be registered before the fragment is started, so this
        // cannot move to onViewCreated or a click handler. pickFileLauncher opens the membership
        // screen, whose OK result re-runs the import (mode 1); pickDirLauncher runs the packager,
        // whose result mode 0 handles.
        pickFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PackagerResultCallback(this, 1));
        pickDirLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PackagerResultCallback(this, 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.d("debug", "onViewCreated");

        Context context = requireContext();
        ScriptUtils.setStorageDir(context);
        Log.d("debug", context.getExternalFilesDir(ScriptUtils.baseDir) + "");
        File tempFile = new File(context.getExternalFilesDir(ScriptUtils.baseDir) + "");
        if(!tempFile.exists()){
            Log.d("debug", "文件不存在");
            if(!tempFile.mkdirs()){
                Log.d("debug", "文件夹创建失败");
                Log.d("debug", "文件创建失败");
                // If the directory cannot be created the method stops here, so no list is shown,
                // no button gets a listener and the file-change receiver is not registered.
                return;
            }else{
                Log.d("debug", "文件夹创建成功");
            }
        }else{
            Log.d("debug", "文件夹存在");
        }

        // 初始化显示
        showDirectory(ScriptUtils.getStorageDir());

        View root = getView();
        if (root != null) {
            // 绑定文件夹工具栏点击
            root.findViewById(R.id.view_folder_toolbar).setOnClickListener(new ButtonClickListener(this, 2));

            // 刷新项目
            root.findViewById(R.id.view_project_refresh).setOnClickListener(new ActionClickListener(3, this, root));

            // 初始化项目信息显示
            refreshProjectInfo();

            // 初始化最后更新时间显示
            updateLastUpdateTime();

            // 导入项目按钮
            Context ctx = requireContext();
            root.findViewById(R.id.project_import).setOnClickListener(new ActionClickListener(4, this, ctx));

            // 虚拟手机按钮
            root.findViewById(R.id.view_mobile_device).setOnClickListener(new ButtonClickListener(this, 3));

            // 模拟工程化按钮
            View mockEngineeringButton = root.findViewById(R.id.mock_engineering_button);

            // The hot-update and packager buttons are wired only when the layout has the mock
            // engineering button; otherwise none of the three gets a listener.
            if (mockEngineeringButton != null) {
                mockEngineeringButton.setOnClickListener(new ButtonClickListener(this, 4));
                root.findViewById(R.id.hot_update_button).setOnClickListener(new ButtonClickListener(this, 0));
                root.findViewById(R.id.packager_button).setOnClickListener(new ButtonClickListener(this, 1));
            }
        }

        // 获取LocalBroadcastManager实例
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireContext());
        // 创建IntentFilter
        IntentFilter filter = new IntentFilter("top.ralravex.script.PROJECT_FILE_CHANGED");
        // 注册广播接收器
        broadcastManager.registerReceiver(fileChangeReceiver, filter);
    }

    public File currentFile;
    /**
     * Set only by showDirectory, always to resolveWorkDir's result, and read back by onResume to
     * reopen the same folder.
     */
    public String currentPath;

    @Override
    public void onResume() {
        Log.d("debug", "HomeFragment onResume");
        super.onResume();


        // Skipped when the storage directory was never set or the view is gone, since the steps
        // below read both.
        if (ScriptUtils.getStorageDir() == null || getView() == null) {
            return;
        }
        
        // 更新最后修改时间
        updateLastUpdateTime();
        
        // 每次 onResume 都刷新
        refreshProjectInfo();
        // currentPath is clamped again because the folder may have been deleted or moved while the
        // fragment was paused; resolveWorkDir then falls back to the storage root.
        showDirectory(resolveWorkDir(currentPath));
    }

    /** getCanonicalPath 的轻量包装 */
    public static String canonicalPath(String path) throws IOException {
        // Resolves '.' and '..' segments and symbolic links, so different spellings of one folder
        // compare equal; throws IOException when the file system cannot resolve the path.
        return new File(path).getCanonicalPath();
    }

    /** 递归删除文件或目录 */
    public static void deleteRecursively(File file) {
        // Children are deleted before their directory because File.delete fails on a non-empty
        // directory. A null listing, from an I/O error, skips straight to deleting the entry
        // itself.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    /**
     * 判断目录是否为存储根目录
     */
    public static boolean isStorageRoot(String path) {
        // Compares canonical forms, so with a storage root of /s the path /s/./ also counts as the
        // root.
        if (path == null) return false;
        try {
            return canonicalPath(ScriptUtils.getStorageDir()).equals(
                    canonicalPath(path));
        } catch (IOException e) {
            // getCanonicalPath 失败时回退到字符串对比
            String storage = ScriptUtils.getStorageDir();
            // The fallback is an exact string match, so a trailing separator or a relative
            // spelling then gives false.
            return storage != null && storage.equals(path);
        }
    }

    /** 存储目录未设置或为空时返回 true */
    public static boolean isStorageEmpty() {
        String storage = ScriptUtils.getStorageDir();
        // The literal string "null" is treated like an unset directory, as are null and the empty
        // string.
        if (storage == null || storage.isEmpty() || "null".equals(storage)) return true;
        File f = new File(storage);
        File[] files = f.listFiles();
        // listFiles returns null when the path is not a readable directory, which also counts as
        // empty.
        return files == null || files.length == 0;
    }

    /** 格式化文件大小 */
    public static String formatSize(long size) {
        // Thresholds are binary: 512 gives "512 B", 1536 gives 1536/1024 = 1.5 and so "1.5 KB",
        // and 1048576 gives "1.0 MB". Zero and negative sizes both give "0 B", and the decimal
        // separator follows the default locale.
        if (size <= 0) return "0 B";
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format(Locale.getDefault(), "%.1f KB", size / 1024.0);
        return String.format(Locale.getDefault(), "%.1f MB", size / (1024.0 * 1024.0));
    }

    /**
     * 校正目录：若不在存储根目录内，则使用存储根目录
     */
    public static String resolveWorkDir(String target) {
        // With no storage directory the target is passed through untouched, so paths are clamped
        // only once storage is known.
        String storageDir = ScriptUtils.getStorageDir();
        if (storageDir == null || storageDir.isEmpty()) {
            return target;
        }
        if (target == null || target.isEmpty()) {
            return storageDir;
        }
        File cur = new File(target);
        // A missing folder or a plain file falls back to the root rather than raising an error.
        if (!cur.exists() || !cur.isDirectory()) {
            return storageDir;
        }
        try {
            String workCanon = canonicalPath(ScriptUtils.getStorageDir());
            String curCanon = canonicalPath(target);
            // Appending the separator stops prefix matches on siblings: with root /s, the target
            // /s/a returns /s/a but /sx returns /s, because "/sx" does not start with "/s/".
            if (curCanon.equals(workCanon) || curCanon.startsWith(workCanon + File.separator)) {
                return curCanon;
            }
        } catch (IOException ignored) {
        }
        // Inside the root the canonical path is returned, while every fallback returns the storage
        // string as configured, so callers may see either form.
        return storageDir;
    }

    /** 将工程目录打包为 zip 文件 */
    public static void zipProject(File projectDir, File zipFile) throws IOException {
        // Parent directories of the archive are created first; if that fails, an IOException is
        // thrown before any file is opened.
        File parentFile = zipFile.getParentFile();
        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
            throw new IOException("无法创建目录：" + parentFile.getAbsolutePath());
        }
        // try-with-resources closes the ZipOutputStream, and closing is what writes the archive's
        // central directory.
        try (ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            zipDirectory(projectDir, projectDir, zipStream);
        }
    }

    /** 递归写入目录内容，跳过 @ralravexScript 开头的目录，条目名为相对工程目录的路径 */
    public static void zipDirectory(File projectDir, File dir, ZipOutputStream zipStream) throws IOException {
        // projectDir stays fixed through the recursion and only dir changes, so entry names are
        // always relative to the project top.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Only regular files become entries, so empty directories leave no trace in the archive.
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                // The @ralravexScript skip applies at every depth, but only to directories; files
                // with that prefix are archived.
                if (!name.startsWith("@ralravexScript")) {
                    zipDirectory(projectDir, file, zipStream);
                }
            } else if (file.isFile()) {
                String projectCanonical = projectDir.getCanonicalPath();
                String fileCanonical = file.getCanonicalPath();
                // The canonical prefix check rejects a file that resolves outside the project, for
                // example through a symbolic link, and aborts the whole archive with IOException.
                if (!fileCanonical.startsWith(projectCanonical)) {
                    throw new IOException("文件不在工程目录内：".concat(fileCanonical));
                }
                // Example: project /p and file /p/src/a.js give "/src/a.js", then "src/a.js" after
                // the leading separator is cut; the platform separator is turned into '/' for the
                // entry name.
                String relativePath = fileCanonical.substring(projectCanonical.length());
                if (relativePath.startsWith(File.separator)) {
                    relativePath = relativePath.substring(1);
                }
                String entryName = relativePath.replace(File.separatorChar, '/');
                ZipEntry entry = new ZipEntry(entryName);
                entry.setTime(file.lastModified());
                zipStream.putNextEntry(entry);
                try (FileInputStream input = new FileInputStream(file)) {
                    // Copies in 8 KB chunks and writes only the count actually read, so the last
                    // partial buffer is not padded.
                    byte[] buffer = new byte[8192];
                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        zipStream.write(buffer, 0, read);
                    }
                }
                // closeEntry must follow each putNextEntry before the next entry starts.
                zipStream.closeEntry();
            }
        }
    }


    /**
     * Lists a folder under the storage root, sets the path label, chooses between the list, the
     * empty-folder view and the no-project view, and installs a fresh adapter and click listener.
     */
    public void showDirectory(String targetDir) {

        // 校正 targetDir：若文件夹不在存储根目录内，则使用存储根目录
        currentPath = resolveWorkDir(targetDir);

        // 刷新时顺便更新最后更新时间
        updateLastUpdateTime();

        File directory = new File(currentPath);
        // The listing is taken before the @ralravexScript filter, so the emptiness test below also
        // counts those hidden entries.
        File[] files = directory.listFiles();
        
        // Decides both the path label and whether an empty listing means no project at all or just
        // an empty subfolder.
        boolean isWorkDirPage = isStorageRoot(currentPath);

        String path = currentPath;
        String displayPath;
        TextView text_current_path = requireActivity().findViewById(R.id.text_current_path);
        
        if (isWorkDirPage) {
            displayPath = "项目文件";
            text_current_path.setText(displayPath);
        } else {
            try {
                String storageDir = canonicalPath(ScriptUtils.getStorageDir());
                String currentDir = canonicalPath(path);
                String relativePath;
                // Example: root /s and current /s/a/b leave "/a/b", then "a/b", so the label reads
                // 项目文件 / a/b.
                if (currentDir.startsWith(storageDir)) {
                    relativePath = currentDir.substring(storageDir.length());
                } else {
                    relativePath = currentDir;
                }
                String normalizedPath = relativePath.replace(File.separatorChar, '/');
                if (normalizedPath.startsWith("/")) {
                    normalizedPath = normalizedPath.substring(1);
                }
                displayPath = "项目文件";
                if (!normalizedPath.isEmpty()) {
                    displayPath += " / " + normalizedPath;
                }
                text_current_path.setText(displayPath);
            } catch (IOException e) {
                // If canonicalization fails, only the last folder name is shown after the prefix.
                text_current_path.setText("项目文件 / " + new File(path).getName());
            }
        }

        View emptyState = requireActivity().findViewById(R.id.view_empty_state);
        View projectListContainer = requireActivity().findViewById(R.id.project_list_container);

        if (files == null || files.length == 0) {
            // An empty root means there is no project: setProjectWorkspaceVisible(false) hides the
            // project panels and shows engineering_empty_view, while the list and the folder empty
            // state stay hidden.
            if (isWorkDirPage) {
                setProjectWorkspaceVisible(false);
                projectListContainer.setVisibility(View.GONE);
                emptyState.setVisibility(View.GONE);
                // 空态时隐藏工作区，并刷新项目信息显示
                refreshProjectInfo();
            } else {
                // An empty subfolder keeps the workspace and the folder toolbar visible and swaps
                // the list for the folder empty state.
                setProjectWorkspaceVisible(true);
                requireActivity().findViewById(R.id.engineering_empty_view).setVisibility(View.GONE);
                requireActivity().findViewById(R.id.view_folder_toolbar).setVisibility(View.VISIBLE);
                projectListContainer.setVisibility(View.GONE);
                emptyState.setVisibility(View.VISIBLE);
            }
            // The old adapter is emptied so the hidden list holds no stale entries; adapter stays
            // null until the first non-empty listing.
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
            return;
        }

        setProjectWorkspaceVisible(true);
        projectListContainer.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);
        // The folder toolbar appears only below the root.
        requireActivity().findViewById(R.id.view_folder_toolbar).setVisibility(isWorkDirPage ? View.GONE : View.VISIBLE);

        // 排序文件列表
        Arrays.sort(files, new FileSortComparator(this));

        // 添加到列表
        listView = requireActivity().findViewById(R.id.project_list_container);
        // The array was sorted by FileSortComparator above, and items keeps that order minus the
        // @ralravexScript entries, which are hidden whether they are files or directories.
        items = new ArrayList<>();
        for (File file : files) {
            String fileName = file.getName();
            
            if (fileName.startsWith("@ralravexScript")) {
                continue;
            }

            int iconRes;
            if (file.isDirectory()) {
                iconRes = R.drawable.ic_file_folder;
            } else {
                iconRes = R.drawable.ic_file_item;
            }

            // 构建文件的完整路径
            StringBuilder fullPathBuilder = new StringBuilder();
            // The full path joins currentPath and the name with '/', so it follows currentPath's
            // form, whether canonical or not.
            fullPathBuilder.append(currentPath).append("/").append(fileName);

            items.add(new FileItem(file, iconRes, fileName, !file.isDirectory(), fullPathBuilder.toString()));
        }

        // A new adapter is built on each call rather than updating the old one, with a
        // DelayedRunnable in mode 1 as its callback.
        adapter = new FileListAdapter(requireActivity(), items, new DelayedRunnable(this, 1));
        listView.setOnItemClickListener(new FileItemClickListener(this));
        listView.setAdapter(adapter);
    }

    /**
     * Shows the project panels and the no-project view as opposites; any view missing from the
     * layout is skipped, and nothing happens without a root view.
     */
    private void setProjectWorkspaceVisible(boolean visible) {
        View root = getView();
        if (root == null) {
            return;
        }
        int workVisibility = visible ? View.VISIBLE : View.GONE;
        int emptyVisibility = visible ? View.GONE : View.VISIBLE;
        View workDir = root.findViewById(R.id.project_info);
        View header = root.findViewById(R.id.project_header);
        View manualNavRow = root.findViewById(R.id.project_listener_row);
        View emptyStateWidget = root.findViewById(R.id.engineering_empty_view);
        if (workDir != null) workDir.setVisibility(workVisibility);
        if (header != null) header.setVisibility(workVisibility);
        if (manualNavRow != null) manualNavRow.setVisibility(workVisibility);
        if (emptyStateWidget != null) emptyStateWidget.setVisibility(emptyVisibility);
    }

    /** 准备导出目录并显示打包进度，在后台执行打包 */
    public void buildPackager() {
        // Packaging works in pack-export under the app cache directory; if that folder cannot be
        // created, an error dialog is shown instead of the progress dialog and nothing runs.
        Context ctx = requireContext();
        File workDir = new File(ctx.getCacheDir(), "pack-export");
        if (!workDir.exists() && !workDir.mkdirs()) {
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(ctx, 0).setTitle(R.string.packager_progress_title).setMessage(R.string.packager_export_failed).setPositiveButton(R.string.confirm, null).show();
            return;
        }

        File apkFile = new File(workDir, "packager-release.apk");

        View progressView = LayoutInflater.from(ctx).inflate(R.layout.bottom_sheet_packager_progress, null);
        ProgressBar progressBar = progressView.findViewById(R.id.packager_progress);
        TextView progressHint = progressView.findViewById(R.id.packager_progress_hint);
        // The bar starts out indeterminate; the bar and hint views go to the background task along
        // with the dialog.
        progressBar.setIndeterminate(true);
        progressHint.setText(R.string.packager_progress_hint);

        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(ctx, 0);
        builder.setTitle(R.string.packager_progress_title);
        builder.setView(progressView);
        // Not cancelable, so neither back nor an outside tap can close it while the task runs.
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.show();

        BackgroundExecutor.execute(new PackagerDownloadRunnable(this, apkFile, ctx, dialog, progressBar, progressHint, 2));
    }

    /** 导入项目：未登录时先提示登录 */
    public void importProject() {
        // Without a login, the login dialog is shown and no import starts.
        if (!AppUtils2.isLoggedIn(requireContext())) {
            String editTitle = getString(R.string.dialog_edit_title);
            AppUtils.showLoginDialog(this,
                    new DelayedRunnable(this, 0), editTitle);
            return;
        }
        final Context context = requireContext();
        com.google.android.material.dialog.MaterialAlertDialogBuilder loadingBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(context, 0);
        loadingBuilder.setMessage(R.string.import_project_loading);
        loadingBuilder.setCancelable(false);
        Dialog loadingDialog = loadingBuilder.create();
        loadingDialog.show();
        // The background task gets the application context, which outlives the fragment, alongside
        // the fragment and the loading dialog.
        final Context appContext = context.getApplicationContext();
        BackgroundExecutor.execute(new BackgroundTask(7, this,
                appContext, loadingDialog));
    }

    /**
     * Registered in onViewCreated for the PROJECT_FILE_CHANGED local broadcast and unregistered in
     * onDestroyView, so it listens only while the view exists.
     */
    public final FileChangeReceiver fileChangeReceiver = new FileChangeReceiver(this);

    @Override
    public void onDestroyView() {
         // 取消注册广播接收器
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(fileChangeReceiver);
        super.onDestroyView();
    }

    /**
     * 刷新项目信息显示的内容
     */
    public void refreshProjectInfo() {
        // With no project files the name falls back to the no-project text, the time label is
        // hidden, the icon resets to the default and Project.clear() is called.
        if (isStorageEmpty()) {
            TextView projectName = requireActivity().findViewById(R.id.engineering_display_content);
            TextView updateTimeText = requireActivity().findViewById(R.id.text_project_update_time);

            projectName.setText(R.string.no_engineering);
            updateTimeText.setVisibility(View.GONE);
            loadProjectIcon(null);
            Project.clear();
            return;
        }

        TextView updateTime = requireActivity().findViewById(R.id.text_project_update_time);
        updateTime.setVisibility(View.VISIBLE);

        // When Project.info returns null, the name and icon keep whatever they showed before,
        // while the time label is still made visible.
        RalravexScriptJson info = Project.info(getContext());
        if (info != null) {
            TextView projectName = requireActivity().findViewById(R.id.engineering_display_content);
            projectName.setText(info.getName());

            loadProjectIcon(info.getIcon());
        }
    }

    /** 显示项目最后更新时间：优先取记录的更新时间，否则取配置文件的修改时间 */
    public void updateLastUpdateTime() {
        // Returns early without a view, so calls from showDirectory during onViewCreated still
        // proceed but calls after the view is destroyed do nothing.
        if (getView() == null) {
            return;
        }
        TextView updateTime = requireActivity().findViewById(R.id.text_project_update_time);
        if (isStorageEmpty()) {
            updateTime.setVisibility(View.GONE);
            return;
        }
        updateTime.setVisibility(View.VISIBLE);
        // A stored time of 0, the default when the key is missing, means no recorded update and
        // falls through to the config file.
        long lastUpdate = requireContext().getSharedPreferences("ralravex_project", 0).getLong("last_update_time", 0L);
        if (lastUpdate > 0L) {
            updateTime.setText("更新于 " + dateFormat.format(new Date(lastUpdate)));
            return;
        }
        File configFile = ProjectConfig.findConfigFile(new File(ScriptUtils.getStorageDir()));
        // Without a config file the label reads 更新于 --; the format carries month, day and time but
        // no year.
        updateTime.setText("更新于 " + (configFile != null ? dateFormat.format(new Date(configFile.lastModified())) : "--"));
    }

    /** 缺省图标内边距 */
    public int getIconPaddingPx() {
        // Converts 11 dp to pixels: at density 2.75, 11 × 2.75 = 30.25, which rounds to 30 px.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(11 * density);
    }

    /** 加载项目图标，加载失败或未设置时使用缺省图标 */
    public void loadProjectIcon(String iconSrc) {
        ImageView iconView = requireActivity().findViewById(R.id.view_ralravex_icon);
        // The default look is applied first, so a failed or skipped load never leaves the previous
        // project's icon showing.
        iconView.setImageResource(R.drawable.ic_project_default);
        iconView.setImageTintList(ColorStateList.valueOf(
                ActivityUtils.resolveThemeColor(R.attr.appTextAssist, iconView)));
        iconView.setPadding(getIconPaddingPx(), getIconPaddingPx(), getIconPaddingPx(), getIconPaddingPx());
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Null, blank and the literal value 图标 all keep the default icon.
        if (iconSrc != null && !iconSrc.trim().isEmpty() && !"图标".equals(iconSrc.trim())) {
            try {
                Drawable drawable = V2Drawables.load(requireContext(), iconSrc, 72);
                if (drawable != null) {
                    // A loaded icon drops the tint and padding and fills the view with center
                    // crop.
                    iconView.setImageTintList(null);
                    iconView.setPadding(0, 0, 0, 0);
                    iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iconView.setImageDrawable(drawable);
                }
            } catch (Exception e) {
                // Load errors are logged and swallowed, and the default icon set above stays.
                Log.w("HomeFragment", "项目图标加载失败，使用默认图标: " + iconSrc, e);
            }
        }
    }

}
