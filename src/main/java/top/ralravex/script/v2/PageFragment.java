/*
 * Hosts one v2 page inside a fragment. onViewCreated resolves the page id from the arguments or
 * the project's home page, binds it into the root layout through V2PageBinder to get a
 * V2Ui.Session, styles the activity toolbar and registers with V2LiveReload. Lifecycle callbacks
 * then activate the session, resume or pause its overlay, and forward phases to the page JS.
 * onDestroyView tears everything down in a fixed order. The session field is the shared state: a
 * live reload replaces it, and view destruction sets it to null.
 */
package top.ralravex.script.v2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import top.ralravex.script.R;
import top.ralravex.script.ScriptActivity;
import top.ralravex.script.project.Project;
import top.ralravex.script.project.json.RalravexScriptJson;

/**
 * v2：单页模式下的 Fragment。
 *
 * <p>按 pageId 渲染页面，并把生命周期事件（START / STOP / RESUME / PAUSE）转发给页面 JS。
 */
public class PageFragment extends Fragment implements V2LiveReload.Client
{
    /**
     * Key in the arguments Bundle, which the framework keeps when it re-creates the fragment, so
     * the page id survives re-creation.
     */
    private static final String ARG_PAGE_ID = "pageId";

    /**
     * Starts empty and is filled in onViewCreated. The LiveReload client methods report this
     * value.
     */
    private String pageId = "";
    private V2Ui.Session uiSession;

    /** 按 pageId 构造 Fragment。 */
    public static PageFragment newInstance(String pageId)
    {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PAGE_ID, pageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_tab_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // Reset first so that a re-created view never carries over an id from an earlier view.
        this.pageId = "";
        if (getArguments() != null)
        {
            this.pageId = getArguments().getString(ARG_PAGE_ID, "");
        }

        // 未指定 pageId 时使用项目首页
        if (this.pageId == null || this.pageId.isEmpty())
        {
            RalravexScriptJson info = Project.info(requireContext());
            // If project info can't be read, the id stays empty, and applyToolbar then skips
            // styling because it ignores empty ids.
            this.pageId = info != null ? info.resolveHomePage() : "";
        }

        LinearLayout root = view.findViewById(R.id.root);
        // Bound with an empty JSON object as params. paramsJson and applyLiveReload use the same
        // "{}", so a reload rebinds with identical input.
        this.uiSession = V2PageBinder.bind(root, requireContext(), pageId, "{}");

        applyToolbar();

        // 注册 LiveReload
        V2LiveReload.attach(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        V2Ui.activate(this.uiSession);
        // The toolbar is looked up on the activity, not inside this fragment's view, so it is
        // styled again on every resume as well as at creation.
        applyToolbar();
        V2PageBinder.resumeOverlay(this.uiSession);
        emit(V2PageJs.Phase.RESUME);
    }

    @Override
    public void onPause()
    {
        // Overlay pause and the PAUSE event run before super.onPause, the reverse of onResume,
        // where they run after super.
        V2PageBinder.pauseOverlay(this.uiSession);
        emit(V2PageJs.Phase.PAUSE);
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        emit(V2PageJs.Phase.START);
    }

    @Override
    public void onStop()
    {
        emit(V2PageJs.Phase.STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        V2LiveReload.detach(this);
        if (this.uiSession != null)
        {
            View v = getView();
            if (v != null)
            {
                View root = v.findViewById(R.id.root);
                // WebViews are destroyed here while getView still returns the view, which is
                // before super.onDestroyView.
                V2PageRenderer.destroyWebViews(root);
            }
            V2PageRenderer.destroyHost(this.uiSession.host);
        }
        // Called outside the null guards, so dropOverlay receives the session even when it is
        // already null.
        V2PageBinder.dropOverlay(this.uiSession);
        if (this.uiSession != null)
        {
            V2Include.closeTree(this.uiSession);  // 先关子板，再关宿主
            // When the session has page JS, closing that JS is the only detach step taken here.
            // V2Ui.detach is called directly only for sessions without page JS.
            if (this.uiSession.pageJs != null)
            {
                this.uiSession.pageJs.close();
            }
            else
            {
                V2Ui.detach(this.uiSession);
            }
        }
        // Cleared so that later emit and session() calls see no stale session.
        this.uiSession = null;
        super.onDestroyView();
    }

    // ---- V2LiveReload.Client ----

    @Override
    public String pageId()
    {
        return this.pageId;
    }

    @Override
    public String paramsJson()
    {
        return "{}";
    }

    @Override
    public Context context()
    {
        // Returns null once the fragment is no longer added, because requireContext throws in that
        // state.
        return isAdded() ? requireContext() : null;
    }

    @Override
    public V2Ui.Session session()
    {
        return this.uiSession;
    }

    @Override
    public boolean isPageResumed()
    {
        return isAdded() && isResumed();
    }

    @Override
    public boolean applyLiveReload()
    {
        // Returns false and leaves the current session untouched when there is no view, no root,
        // or the page can't be freshly loaded, so a failed reload keeps the old page on screen.
        View v = getView();
        if (v == null || !isAdded())
        {
            return false;
        }
        LinearLayout root = v.findViewById(R.id.root);
        if (root == null)
        {
            return false;
        }

        // The freshly loaded page is only used as a check here. bind loads the page again by id.
        V2Page page = V2PageLoader.loadFresh(requireContext(), pageId);
        if (page == null)
        {
            return false;
        }

        // 释放旧会话后重新绑定
        V2PageBinder.release(uiSession, root);
        // The old session is released before the new one is bound into the same root.
        this.uiSession = V2PageBinder.bind(root, requireContext(), pageId, "{}");
        applyToolbar();

        // 重渲染后若页面处于 resumed，重新激活并补发 RESUME
        if (isResumed())
        {
            V2Ui.activate(uiSession);
            V2PageBinder.resumeOverlay(uiSession);
            emit(V2PageJs.Phase.RESUME);
        }

        // True only when bind produced a session.
        return this.uiSession != null;
    }

    // ---- 工具方法 ----

    private void applyToolbar()
    {
        FragmentActivity activity = requireActivity();
        if (!(activity instanceof ScriptActivity))
        {
            return;
        }
        ScriptActivity scriptActivity = (ScriptActivity) activity;

        if (this.pageId == null || this.pageId.isEmpty())
        {
            return;
        }
        String currentPageId = this.pageId;

        Toolbar toolbar = scriptActivity.findViewById(R.id.toolbar);
        View divider = scriptActivity.findViewById(R.id.toolbar_divider);
        if (toolbar != null)
        {
            V2Page page = V2PageLoader.load(scriptActivity, currentPageId);
            RalravexScriptJson info = Project.info(scriptActivity);
            // Title is the project name, or empty when project info is missing.
            String title = info != null
                    ? info.getName()
                    : "";
            V2Theme.applyChrome(
                    scriptActivity,
                    toolbar,
                    divider,
                    page,
                    title,
                    V2PageRuntime.buildScope(scriptActivity, "{}")
            );
            // 隐藏导航图标与返回按钮
            toolbar.setNavigationIcon(null);
            // The navigation icon is cleared on the toolbar in every case. The action bar flags
            // are changed only when the activity has a support action bar.
            if (scriptActivity.getSupportActionBar() != null)
            {
                scriptActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                scriptActivity.getSupportActionBar().setHomeButtonEnabled(false);
            }
        }
    }

    /** 把生命周期事件转发给页面 JS；RESUME 时同时递归通知子板。 */
    private void emit(V2PageJs.Phase phase)
    {
        if (this.uiSession != null)
        {
            if (this.uiSession.pageJs != null)
            {
                this.uiSession.pageJs.emit(phase);
            }
        }
        // Only RESUME is passed down to included sub-pages. START, STOP and PAUSE reach this
        // page's own JS alone.
        if (phase == V2PageJs.Phase.RESUME)
        {
            V2Include.emitTree(this.uiSession, phase, true);
        }
    }
}
