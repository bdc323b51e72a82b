/*
 * Configures a supplied WebView for in-app browsing and relays its events. The constructor
 * installs a chrome client and a view client and enables JavaScript, DOM storage, a wide viewport
 * and zoom. Page start and finish events go to the current PageListener, a no-op until
 * setPageListener replaces it. Mailto links become an email send intent before the listener is
 * asked about other URLs. The owner calls pause, resume and destroy from its lifecycle; destroy
 * tears down the WebView and nulls the view references.
 */
package com.ralrevio.support.ui.utils.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

/**
 * Silences the lint warning raised by setJavaScriptEnabled(true) in the constructor.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewHelper {

    @NonNull
    private static final String TAG = "UIWebView";

    @Nullable
    private Context context;
    
    @Nullable
    private WebView  webView;

    @Nullable
    private ProgressBar progressBar;

    @NonNull
    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        // A new WebView on the stored context is handed back through the transport message so the
        // requested window loads into it; it is not added to any layout, and returning true
        // reports that a window was supplied.
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            final WebView newWebView = view;
            if (newWebView == null) {
                return false;
            }

            final WebView youtubeWebview = new WebView(context);
            final WebView.WebViewTransport wvt = (WebView.WebViewTransport) resultMsg.obj;

            if (wvt != null) {
                wvt.setWebView(youtubeWebview);
            }
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress runs from 0 to 100, so the bar is hidden from 51 onward, and nothing in
            // this class shows it again.
            if (progress > 50) {
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    @NonNull
    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log2.infoDetail(TAG, "Load resource", url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            listener.onPageFinished2();
            Log2.infoDetail(TAG, "Loaded URL", url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            listener.onPageStarted2();
            Log2.infoDetail(TAG, "Loading URL", url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log2.errorDetail(TAG, "Received error", description);
            // The error description is shown to the user as a short toast as well as being logged.
            final Toast toast = Toast.makeText(context, description, Toast.LENGTH_SHORT);
            if (toast != null) toast.show();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default implementation cancels the load, so a page with a certificate error is
            // not shown; this override only adds logging.
            super.onReceivedSslError(view, handler, error);
            Log2.errorDetail(TAG, "Received SSL error", error.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A link such as mailto with subject=Hi yields an email intent whose subject extra is
            // "Hi"; with no cc part the CC extra is null. The reload keeps the current page in
            // view, and returning true stops the WebView from navigating to the mailto URL.
            if (url.startsWith("mailto:")) {
                final MailTo mt = MailTo.parse(url);
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ mt.getTo() });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                emailIntent.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{ mt.getCc() });
                emailIntent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                context.startActivity(emailIntent);
                view.reload();
                return true;
            } else if (listener.shouldOverrideUrl(url)) {
                return true;
            }
            return false;
        }
    };
    
    public WebViewHelper(@NonNull Context context, @NonNull WebView webView, @NonNull ProgressBar progressBar) {
        this.context = context;
        this.webView = webView;
        this.progressBar = progressBar;
        
        // Both clients are installed before any load so that the first page's events are already
        // caught.
        this.webView.setWebChromeClient(chromeClient);
        this.webView.setWebViewClient(webViewClient);

        final WebSettings settings = this.webView.getSettings();
        if (settings != null) {
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setBuiltInZoomControls(true);
            settings.setSupportMultipleWindows(false);
        } else {
            Log2.error(TAG, "constructor, webview settings is null");
        }

        Log2.info(TAG, "Created");
    }
    
    /**
     * Returns whichever listener is current, which is the no-op default until setPageListener is
     * called.
     */
    @NonNull
    public PageListener getListener() {
        return listener;
    }

    public void loadUrl(@NonNull String url) {
        Log2.infoDetail(TAG, "Load", url);
        if (webView != null) {
            // Asking for the URL already shown reloads it instead of starting a new load of the
            // same address.
            if (url.equals(webView.getUrl())) {
                webView.reload();
            } else {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Loading is stopped and the history and cache are cleared, then both clients are detached so
     * no further callbacks reach the listener before the view is destroyed. With webView null
     * afterwards, loadUrl, pause, resume and a second destroy only log.
     */
    public void destroy() {
        if (webView != null) {
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
            progressBar = null;
        }
        
        Log2.info(TAG, "Destroyed");
    }

    public void pause() {
        if (webView != null) {
            webView.onPause();
            // pauseTimers is global, pausing JavaScript timers and layout for every WebView in the
            // app, not only this one.
            webView.pauseTimers();
            Log2.info(TAG, "Paused");
        }
    }

    public void resume() {
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
            Log2.info(TAG, "Resumed");
        }
    }
    
    /**
     * The no-op default lets the client callbacks call the listener without a null check before
     * setPageListener is called.
     */
    @NonNull
    private PageListener listener = new PageListener() {
        @Override
        public void onPageStarted2() {
            
        }
        @Override
        public void onPageFinished2() {
            
        }
        @Override
        public boolean shouldOverrideUrl(String url) {
            return false;
        }
    };
    
    public void setPageListener(@NonNull PageListener listener) {
        this.listener = listener;
    }
    
    public interface PageListener {
        void onPageStarted2();
        void onPageFinished2();
        boolean shouldOverrideUrl(String url);
    }
}
