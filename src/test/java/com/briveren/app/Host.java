package com.briveren.app;

import app.ui.net.Endpoints;

import com.briveren.stubs.AndroidKeyStoreProvider;
import com.briveren.stubs.StandInServer;

import java.io.IOException;

import okhttp3.mockwebserver.MockWebServer;

/**
 * The host's side for tests: installs the AndroidKeyStore stand-in and starts the stand-in server
 * once per Robolectric sandbox, with briveren.endpoints pointing at it.
 */
final class Host {
    private static MockWebServer server;

    static synchronized MockWebServer start() throws IOException {
        AndroidKeyStoreProvider.install();
        if (server == null) server = StandInServer.start(0);
        System.setProperty(Endpoints.PROPERTY, "http://127.0.0.1:" + server.getPort());
        return server;
    }

    private Host() {}
}
