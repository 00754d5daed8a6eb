/*
 * Opens the file named by the intent's filePath extra in a code editor, autosaves one second after
 * the last edit, and can run .js files as scripts. contentLoaded gates every save, so a file that
 * failed to load is never overwritten with the editor's empty text. Pause, back, home and run
 * cancel any pending autosave and save at once. Destroy only cancels the pending autosave before
 * releasing the editor.
 */
package top.ralravex.script.ui.editor

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.util.AppUtils

import com.google.android.material.appbar.MaterialToolbar

import io.github.rosemoe.sora.event.ContentChangeEvent
import io.github.rosemoe.sora.widget.CodeEditor

import java.io.File

import top.ralravex.script.R
import top.ralravex.script.js.Engines
import top.ralravex.script.js.Files
import top.ralravex.script.service.FloatService

open class FileEditorActivity : AppCompatActivity() {

    companion object {
        const val DEFAULT_INT = 0
    }

    private var editor: CodeEditor? = null
    private var filePath: String? = null
    /**
     * One shared Runnable, so removeCallbacks matches and drops the pending post.
     */
    @JvmField
    var autoSaveTask: Runnable? = null
    @JvmField
    val handler: Handler = Handler(Looper.getMainLooper())
    private var isScript = false
    /**
     * Set only after a successful read; it stays false when the read returns null or throws.
     */
    private var contentLoaded = false
    @JvmField
    var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_editor)

        filePath = getIntent().getStringExtra("filePath")
        // A missing or empty path ends the activity. onPause and onDestroy still run, and saveFile
        // returns early because nothing was loaded.
        if (filePath == null || filePath!!.isEmpty()) {
            Toast.makeText(this, "文件路径为空", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        // The check ignores case, so "main.JS" also counts as a script.
        isScript = filePath!!.lowercase().endsWith(".js")

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
            getSupportActionBar()!!.setTitle(File(filePath).getName())
        }

        editor = findViewById<CodeEditor>(R.id.editor)
        editor!!.setTypefaceText(Typeface.MONOSPACE)
        editor!!.setTextSize(14f)
        editor!!.setLineSpacing(2f, 1.1f)
        editor!!.setTabWidth(4)
        editor!!.setLineNumberEnabled(true)
        editor!!.setPinLineNumber(true)
        editor!!.setWordwrap(false)
        editor!!.setEditable(true)

        val scheme = editor!!.getColorScheme()
        scheme.setColor(4, Color.WHITE)
        scheme.setColor(3, 0xFFF0F0F0.toInt())
        scheme.setColor(2, Color.GRAY)
        scheme.setColor(5, Color.BLACK)        

        // The finally block resets this flag even when reading throws.
        isLoading = true
        try {
            val content = Files(this).read(filePath)
            if (content != null) {
                editor!!.setText(content)
                contentLoaded = true
            } else {
                Toast.makeText(this, "读取文件失败", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "读取文件出错："+e.message, Toast.LENGTH_SHORT).show()
        } finally {
            isLoading = false
        }

        autoSaveTask = Runnable { saveFile() }

        // Reschedule the autosave after each edit, except while the file is being loaded
        editor!!.subscribeEvent(ContentChangeEvent::class.java) { _, _ ->
            if (!isLoading) {
                // Each edit cancels the pending save and posts a new one, so edits at 0 ms and 600
                // ms produce a single save at 1600 ms.
                autoSaveTask?.let {
                    handler.removeCallbacks(it)
                    handler.postDelayed(it, 1000L)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        getMenuInflater().inflate(R.menu.menu_file_editor, menu)
        // Non-script files hide the run action.
        if (!isScript) {
            val runScriptItem = menu!!.findItem(R.id.action_run_script)
            if (runScriptItem != null) {
                runScriptItem.setVisible(false)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        if (id == android.R.id.home) {
            // Routes through onBackPressed so that leaving via the toolbar also saves.
            onBackPressed()
            return true            
        }

        if (id == R.id.action_undo) {
            if (editor != null && editor!!.canUndo()) {
                editor!!.undo()
            } else {
                Toast.makeText(this, "无法撤销", Toast.LENGTH_SHORT).show()
            }
            return true            
        }

        if (id == R.id.action_redo) {
            if (editor != null && editor!!.canRedo()) {
                editor!!.redo()
            } else {
                Toast.makeText(this, "无法重做", Toast.LENGTH_SHORT).show()
            }
            return true            
        }

        if (id == R.id.action_run_script) {
            // Cancels the pending autosave and saves now, so the run uses the current text and no
            // second save follows.
            autoSaveTask?.let { handler.removeCallbacks(it) }
            saveFile()
            val seq = AppUtils.checkAccessibilityPermissions(this)
            // Only when permissions are granted does the float service get the file and start,
            // after which the engine executes it.
            if (seq) {
                FloatService.floatService.setJsFile(File(filePath))
                FloatService.floatService.startScript()
                val engines = Engines(this)
                engines.execScript(File(filePath), true)
                Toast.makeText(this, "脚本已启动", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "请先授予必要权限", Toast.LENGTH_SHORT).show()
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        autoSaveTask?.let { handler.removeCallbacks(it) }
        saveFile()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels first so that no autosave reaches the editor after it is released.
        autoSaveTask?.let { handler.removeCallbacks(it) }
        if (editor != null) {
            editor!!.release()
        }
    }

    override fun onBackPressed() {
        autoSaveTask?.let { handler.removeCallbacks(it) }
        saveFile()
        super.onBackPressed()
    }

    fun saveFile() {
        if (!contentLoaded) return
        try {
            val files = Files(this)
            // editor is set here, because contentLoaded only becomes true after onCreate assigned
            // it.
            val content = editor!!.getText().toString()
            files.write(filePath, content)
        } catch (e: Exception) {
            // On failure only a toast appears, and the text stays in the editor for a later save.
            Toast.makeText(this, "保存失败：" + e.message, Toast.LENGTH_SHORT).show()
        }
    }
}
