/*
 * Shows one URL in an in-app browser screen. Callers launch it through start or startWithTitle,
 * which put the URL and an optional title into the intent. onCreate reads them back, sets up the
 * action bar and hands the WebView and progress bar to a WebViewHelper, which loads the page. A
 * page listener given to that helper enables or disables the back and forward menu items as pages
 * start and finish, using the items captured in onCreateOptionsMenu. Lifecycle calls forward to
 * the helper, and the Handler used for delayed refreshes is cleared on destroy.
 */
package com.ralrevio.support.ui.utils.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.common.BaseNotifActivity;

public class UIBrowserActivity extends BaseNotifActivity {

    @NonNull
    private static final String TAG = "UIBrowserActivity";

    @NonNull
    protected static final String URL_KEY = "com.ralrevio.support.ui.utils.web.browser_url_key";
    
    @NonNull
    protected static final String TITLE_KEY = "com.ralrevio.support.ui.utils.web.title";

    /**
     * Start the activity
     *
     * @param activity the source activity
     * @param url      the url to launch
     */
    public static void start(@NonNull Activity activity, @NonNull String url) {
        // A null title leaves the action bar's default title, because onCreate sets the title only
        // when the extra is non-null.
        startWithTitle(activity, url, null);
    }

    public static void startWithTitle(@NonNull Activity activity, @NonNull String url, @Nullable String title) {
        Intent intent = new Intent(activity, UIBrowserActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        activity.startActivity(intent);
    }

    /**
     * Both menu items stay null until onCreateOptionsMenu runs, and webView stays null if onCreate
     * bailed out, so each item is updated only when it and the WebView both exist.
     */
    private void updateNavigationButtons() {
        if (backItem != null && webView != null) {
            backItem.setEnabled(webView.canGoBack());
        }
        if (forwardItem != null && webView != null) {
            forwardItem.setEnabled(webView.canGoForward());
        }
    }
    
    /**
     * goBack and goForward do nothing when there is no history in that direction, so tapping an
     * item whose enabled state is stale is harmless.
     */
    public void goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void goForward() {
        if (webView != null && webView.canGoForward()) {
            webView.goForward();
        }
    }

    @Nullable
    private MenuItem backItem;

    @Nullable
    private MenuItem forwardItem;

    @Override
    public void finish() {
        final Window window = getWindow();
        // getWindow may return null, in which case finish goes ahead without clearing the decor
        // view's children.
        if (window != null) {
            ((ViewGroup) window.getDecorView()).removeAllViews();
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // The back key walks back through the WebView history first and leaves the activity only
        // from the first page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ui_browser_activity);

        Intent intent = getLaunchIntent();

        String url = intent.getStringExtra(URL_KEY); 
        // A launch without the URL extra logs and closes at once; the return skips the rest, so
        // webView and webViewHelper stay null and the null checks elsewhere cover that case.
        if (url == null) {
            Log2.error(TAG, "onCreate URL is null");
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            final String title = intent.getStringExtra(TITLE_KEY);
            if (title != null) actionBar.setTitle(title);
            // The up arrow becomes a cancel icon, and onOptionsItemSelected handles the home item
            // by finishing the activity.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        }

        webView = findViewById(R.id.uiba_webview);
        ProgressBar progressBar = findViewById(R.id.uiba_progressbar);

        webViewHelper = new WebViewHelper(this, webView, progressBar);
        // The listener must be set before loadUrl so the first page's start and finish events
        // reach this activity rather than the helper's no-op default.
        webViewHelper.setPageListener(listener);
        webViewHelper.loadUrl(url);
    }

    @Nullable
    private WebView webView;
    
    @Nullable
    private Handler handler = null;
    
    @NonNull
    private WebViewHelper.PageListener listener = new WebViewHelper.PageListener() {
        @Override
        public void onPageStarted2() {
            updateNavigationButtons();
            // The Handler is created lazily on the first page start; every start posts another
            // delayed refresh, and onDestroy removes any still pending.
            if (handler == null) handler = new Handler();
            // Refresh the navigation buttons again once the page has had time to settle
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateNavigationButtons();
                }
            }, 3000);
        }
        
        @Override
        public void onPageFinished2() {
            updateNavigationButtons();
        }
        
        @Override
        public boolean shouldOverrideUrl(String url) {
            // Returning false lets every URL other than mailto links load inside this WebView.
            return false;
        }
    };

    @Nullable
    private WebViewHelper webViewHelper;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ui_browser, menu);
        backItem = menu.findItem(R.id.action_browser_back);
        forwardItem = menu.findItem(R.id.action_browser_forward);
        return true;
    }
    
    @Override
    public void onDestroy() {
        if (handler != null) {
            // A null token removes every pending delayed refresh, so none runs after the WebView
            // is torn down.
            handler.removeCallbacksAndMessages(null);
        }
        if (webViewHelper != null) {
            webViewHelper.destroy();
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.action_browser_back) {
            goBack();
            return true;
        } else if (itemId == R.id.action_browser_forward) {
            goForward();
            return true;
        } else if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webViewHelper != null) {
            webViewHelper.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webViewHelper != null) {
            webViewHelper.resume();
        }
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }
}
