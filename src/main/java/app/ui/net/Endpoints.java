package app.ui.net;

import java.net.URI;

/**
 * The one place every service URL passes through. When the system property briveren.endpoints
 * holds a base such as http://127.0.0.1:8765, its scheme, host and port replace the URL's and the
 * path and query stay; a wss:// or ws:// URL then uses ws://. Without the property a URL is
 * returned unchanged.
 */
public final class Endpoints {
    public static final String PROPERTY = "briveren.endpoints";

    public static String buildUrl(String url) {
        String base = System.getProperty(PROPERTY, "").trim();
        if (base.isEmpty()) return url;
        URI target = URI.create(url), override = URI.create(base);
        String scheme = target.getScheme().startsWith("ws") ? "ws" : override.getScheme();
        String authority = override.getHost() + (override.getPort() < 0 ? "" : ":" + override.getPort());
        return scheme + "://" + authority + (target.getRawPath() == null ? "" : target.getRawPath())
                + (target.getRawQuery() == null ? "" : "?" + target.getRawQuery());
    }

    private Endpoints() {}
}
