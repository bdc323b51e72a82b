/*
 * Sets up the shared web server under the name "BACA" on port 8080 and adds the config page to the
 * default endpoints.
 */
package com.ralrevio.boltcompanion.webserver;

import android.content.Context;

import androidx.annotation.NonNull;

import app.webserver.WebServerManager;

public class BacaWebServer extends WebServerManager {

    public BacaWebServer(@NonNull Context context) {
        super(context, "BACA", 8080);
    }

    @Override
    protected void registerDefaultEndpoints() {
        // Calling super first keeps the base endpoints and adds the config page after them.
        super.registerDefaultEndpoints();

        registerEndpoint(new CfgWebPage());
    }
}
