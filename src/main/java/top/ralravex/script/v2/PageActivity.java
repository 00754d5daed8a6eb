/*
 * Hosts one V2 page, identified by the intent's pageId extra, with the params extra as JSON.
 * onCreate loads the page, applies title bar and safe-area chrome, binds the page into page_root
 * and registers for live reload. Lifecycle callbacks then forward the START, RESUME, PAUSE and
 * STOP phases to the session's page script and, for RESUME and PAUSE, to included pages.
 * applyLiveReload rebuilds the session in place. onDestroy tears down web views, the overlay,
 * includes and the script before detaching from the tab bar and navigator.
 */
package top.ralravex.script.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;

import com.google.gson.JsonObject;

import app.callbacks.PermissionActivity;

import top.ralravex.script.R;
import top.ralravex.script.project.Project;
import top.ralravex.script.project.json.RalravexScriptJsonPageRef;

public class PageActivity extends PermissionActivity implements V2LiveReload.Client
{
    /**
     * Defaults that onCreate falls back to when the extras are absent. paramsJson also replaces an
     * empty string with "{}".
     */
    private String pageId = "";
    private String paramsJson = "{}";
    /**
     * Null before onCreate binds it and after onDestroy clears it.
     */
    private V2Ui.Session uiSession;

    /**
     * Forwards to finishPage, which finishes the activity.
     */
    public static void onNavigationClick(PageActivity page, View ignored) {
        page.finishPage(ignored);
    }

    /**
     * Returns false without touching the current session when page_root is absent or the page
     * cannot be loaded fresh. Otherwise, the old session is released from root before the new one
     * is bound into the same root. Chrome and title are then reapplied from the fresh page, the
     * new session is activated, its overlay is resumed and RESUME is emitted. The result reports
     * whether binding produced a session.
     */
    @Override
    public boolean applyLiveReload() {
        LinearLayout root = findViewById(R.id.page_root);
        if (root == null) {
            return false;
        }
        V2Page fresh = V2PageLoader.loadFresh(this, pageId);
        if (fresh == null) {
            return false;
        }
        V2PageBinder.release(uiSession, root);
        Toolbar topBar = findViewById(R.id.page_top_bar);
        JsonObject scope = V2PageRuntime.buildScope(this, paramsJson);
        V2Theme.applyChrome(this, topBar, findViewById(R.id.page_safe), fresh,
                resolveTitle(pageId, fresh), scope);
        uiSession = V2PageBinder.bind(root, this, pageId, paramsJson);
        V2Ui.activate(uiSession);
        V2PageBinder.resumeOverlay(uiSession);
        emit(V2PageJs.Phase.RESUME);
        return uiSession != null;
    }

    @Override
    public Context context() {
        return this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Gives V2Focus every touch before normal dispatch. The superclass result is returned
        // unchanged.
        V2Focus.onTouch(this, event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Sends the phase to the session's page script when there is one. RESUME and PAUSE also go
     * down the include tree, with true for RESUME and false for PAUSE, while START and STOP reach
     * only the top-level script.
     */
    private void emit(V2PageJs.Phase phase)
    {
        if (uiSession != null && uiSession.pageJs != null) {
            uiSession.pageJs.emit(phase);
        }
        if (phase == V2PageJs.Phase.RESUME) {
            V2Include.emitTree(uiSession, phase, true);
        } else if (phase == V2PageJs.Phase.PAUSE) {
            V2Include.emitTree(uiSession, phase, false);
        }
    }

    private void finishPage(View ignored)
    {
        finish();
    }

    /**
     * True only while the lifecycle is RESUMED, so it is false between onPause and the next
     * onResume.
     */
    @Override
    public boolean isPageResumed() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results that V2ImagePick claims stop here. Any other request falls through to the
        // superclass.
        if (V2ImagePick.deliver(requestCode, resultCode, data, this)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registers with the navigator before the layout is set.
        V2Navigator.attach(this);
        setContentView(R.layout.activity_page);
        pageId = getIntent().getStringExtra("pageId");
        paramsJson = getIntent().getStringExtra("params");
        if (pageId == null) {
            pageId = "";
        }
        if (paramsJson == null || paramsJson.isEmpty()) {
            paramsJson = "{}";
        }
        Toolbar topBar = findViewById(R.id.page_top_bar);
        V2Page page = V2PageLoader.load(this, pageId);
        topBar.setNavigationOnClickListener(new ClickDispatcher(this, 0));
        JsonObject scope = V2PageRuntime.buildScope(this, paramsJson);
        V2Theme.applyChrome(this, topBar, findViewById(R.id.page_safe), page,
                resolveTitle(pageId, page), scope);
        LinearLayout root = findViewById(R.id.page_root);
        // Binding happens here without V2Ui.activate. Activation and the first RESUME come from
        // onResume.
        uiSession = V2PageBinder.bind(root, this, pageId, paramsJson);
        // Registered only after the first bind, so a reload always finds pageId and paramsJson
        // already resolved.
        V2LiveReload.attach(this);
    }

    @Override
    public void onDestroy()
    {
        // Teardown order: leave live reload, destroy the web views and the renderer host, drop the
        // overlay and close the include tree. Then close the page script or, if there is none,
        // detach the session from V2Ui. Finally, detach the tab bar and navigator and clear the
        // session.
        V2LiveReload.detach(this);
        if (uiSession != null) {
            LinearLayout root = findViewById(R.id.page_root);
            V2PageRenderer.destroyWebViews(root);
            V2PageRenderer.destroyHost(uiSession.host);
        }
        V2PageBinder.dropOverlay(uiSession);
        if (uiSession != null) {
            V2Include.closeTree(uiSession);
            if (uiSession.pageJs != null) {
                uiSession.pageJs.close();
            } else {
                V2Ui.detach(uiSession);
            }
        }
        V2TabBar.detach(this);
        V2Navigator.detach(this);
        uiSession = null;
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // PAUSE is emitted before super.onPause, and STOP before super.onStop, mirroring START and
        // RESUME, which are emitted after their super calls.
        emit(V2PageJs.Phase.PAUSE);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The session is activated before RESUME is emitted, the same order applyLiveReload uses.
        V2Ui.activate(uiSession);
        emit(V2PageJs.Phase.RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        emit(V2PageJs.Phase.START);
    }

    @Override
    public void onStop() {
        emit(V2PageJs.Phase.STOP);
        super.onStop();
    }

    @Override
    public String pageId() {
        return pageId;
    }

    /**
     * Picks the first non-empty value among the page's own title, the title of the project's page
     * entry for pageId, and pageId itself. For example, an empty page title with a project entry
     * titled "Home" gives "Home", and with no project info the result is pageId.
     */
    private String resolveTitle(String pageId, V2Page page)
    {
        if (page != null && !page.getTitle().isEmpty()) {
            return page.getTitle();
        }
        RalravexScriptJsonPageRef project = null;
        if (Project.info(this) != null) {
            project = Project.info(this).findPage(pageId);
        }
        if (project != null && !project.getTitle().isEmpty()) {
            return project.getTitle();
        }
        return pageId;
    }

    @Override
    public String paramsJson() {
        return paramsJson;
    }

    @Override
    public V2Ui.Session session() {
        return uiSession;
    }
}
