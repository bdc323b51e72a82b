/*
 * A web page endpoint titled "BACA Cfg" with the name "BCCfgManager". For every method and URI it
 * logs the request URI as an error and returns null instead of a response.
 */
package com.ralrevio.boltcompanion.webserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.iki.elonen.NanoHTTPD;
import app.log.Log2;
import app.webserver.HtmlPage;

class CfgWebPage extends HtmlPage {

    @NonNull
    private static final String TAG = "BCWebServerHtmlPage_BCCfgManager";

    public CfgWebPage() {
        super("BACA Cfg", "BCCfgManager");
    }

    @Override
    @Nullable
    public NanoHTTPD.Response serve(@NonNull NanoHTTPD.Method method, @NonNull String uri, @NonNull NanoHTTPD.IHTTPSession session) {
        Log2.error(TAG, "onWebRequest no implemented yet", uri);
        return null;
    }
}
