/*
 * Stand-in server (stubs/): one local server on 127.0.0.1 that answers every path the app calls,
 * in the request and response shapes the app's own code builds and parses. The app reaches it
 * when the system property briveren.endpoints points at it (app.ui.net.Endpoints). Each route
 * computes its answer from the request; see the route classes beside this one.
 *
 * Run: mvn -q exec:java -Dexec.mainClass=com.briveren.stubs.StandInServer -Dexec.classpathScope=test -Dexec.args=8765
 */
package com.briveren.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public final class StandInServer extends Dispatcher {
    /** One answer per path; the path is matched without its query. */
    interface Route {
        MockResponse answer(RecordedRequest request) throws Exception;
    }

    private final Map<String, Route> routes = new LinkedHashMap<>();

    StandInServer() {
        routes.put("/get", new MyMemoryRoute());
        ChatRoute chat = new ChatRoute();
        routes.put("/compatible-mode/v1/chat/completions", chat);
        routes.put("/chat/completions", chat);
        routes.put("/api/paas/v4/chat/completions", chat);
        routes.put("/api-ws/v1/realtime", new RealtimeRoute());
        routes.put(FeedbackRoute.PATH, new FeedbackRoute());
        routes.put(MetricsRoute.PATH, new MetricsRoute());
        UpdateRoute.register(routes);
        DashScopeRoute dashScope = new DashScopeRoute();
        routes.put(DashScopeRoute.PATH, dashScope);
        routes.put(DashScopeRoute.AUDIO_PATH, dashScope::audio);
    }

    @Override public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
        Route route = routes.get(path);
        if (route == null) return error(404, "not_found", "no stand-in for " + path);
        try {
            return route.answer(request);
        } catch (Exception e) {
            return error(500, "stand_in_error", String.valueOf(e));
        }
    }

    static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    /** An error in the shape the providers use: {"error":{"code":…,"message":…}}. */
    static MockResponse error(int status, String code, String message) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody("{\"error\":{\"code\":" + JSONObject.quote(code) + ",\"message\":" + JSONObject.quote(message) + "}}");
    }

    /** The bearer key of a request, or "" without one. */
    static String bearer(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
    }

    /** Starts the server on 127.0.0.1 at port (0 picks a free one). */
    public static MockWebServer start(int port) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new StandInServer());
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    public static void main(String[] args) throws Exception {
        MockWebServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort()
                + " (start the app with -Dbriveren.endpoints=http://127.0.0.1:" + server.getPort() + ")");
        Thread.currentThread().join();
    }
}
