package com.ralrevio.boltcompanion.webserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.httpd.HttpServer;
import app.log.Log2;
import app.webserver.HtmlPage;

/**
 * HTML page that BacaWebServer registers on top of the default endpoints of the base web server.
 */
class CfgWebPage extends HtmlPage {

    @NonNull
    private static final String TAG = "BCWebServerHtmlPage_BCCfgManager";

    public CfgWebPage() {
        super("BACA Cfg", "BCCfgManager");
    }

    @Override
    @Nullable
    public HttpServer.Response serve(@NonNull HttpServer.Session session, @NonNull String uri, @NonNull HttpServer.Method method) {
        Log2.error(TAG, "onWebRequest no implemented yet", uri);
        return null;
    }
}
