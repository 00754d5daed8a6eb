/*
 * WebChromeClient for a WebPayPage that intercepts JavaScript prompts, drives the page's progress
 * bar and copies page titles into the title bar. The prompt and title callbacks lock the page's
 * WebPayContext while they use it. The prompt callback sends its follow-up work through the
 * activity's runOnUiThread.
 */
package app.webpay;

import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import tasks.UiTask;

public final class PayWebChromeClient extends WebChromeClient {

    public final WebPayPage view;

    public PayWebChromeClient(WebPayPage view) {
        this.view = view;
    }

    @Override
    public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
        WebPayContext state = (WebPayContext) this.view.context;
        synchronized (state) {
            // Only a message that starts with <head> and contains sdk_result_code: triggers UiTask
            // 24. Every prompt, matching or not, is cancelled and true is returned, so WebView
            // never shows its own prompt dialog.
            if (message.startsWith("<head>") && message.contains("sdk_result_code:")) {
                Runnable task = new UiTask(state, 24);
                state.activity.runOnUiThread(task);
            }
            jsPromptResult.cancel();
        }
        return true;
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        WebPayPage page = this.view;
        // The progress bar appears only when flags.showProgress is set; otherwise it stays GONE.
        if (page.flags.showProgress) {
            // Example: progress 95 hides the bar but keeps its space, as INVISIBLE. A later 10
            // from a new load makes it VISIBLE again at 10. Exactly 90 still shows the bar.
            if (newProgress > 90) {
                page.progressBar.setVisibility(View.INVISIBLE);
            } else {
                if (page.progressBar.getVisibility() == View.INVISIBLE) {
                    page.progressBar.setVisibility(View.VISIBLE);
                }
                page.progressBar.setProgress(newProgress);
            }
        } else {
            page.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        WebPayPage webPage = this.view;
        WebPayContext state = (WebPayContext) webPage.context;
        synchronized (state) {
            // Titles that look like URLs are skipped: one that starts with http, or one that the
            // current URL ends with, such as pay.html for a URL ending in /pay.html.
            if (!title.startsWith("http") && !webPage.getUrl().endsWith(title)) {
                state.titleBar.getTitle().setText(title);
            }
        }
    }
}
