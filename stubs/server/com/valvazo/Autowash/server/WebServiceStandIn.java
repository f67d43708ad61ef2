// Stand-in for the app's web service, which can't be had here: one local HTTP server answers
// every call the app makes, with state kept in memory (see the class comment).
package com.valvazo.Autowash.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for the app's web service, which can't be had here. One HTTP server on the loopback
 * address (port chosen at start) answers every host the app names, routing by path alone, e.g.
 * "/ws/mobile/getappcontent.php". GET calls carry a query, POST calls a JSON body. State is kept in
 * {@link Store}, seeded from stubs/server/data/. {@link LocalHosts} sends the app's https URLs here.
 *
 * Each feature keeps its endpoints in its own class with {@code static void register(Map<String,
 * Endpoint> routes)}; {@link #start()} calls them all. A route key ending in "/*" answers every
 * path in that folder that has no route of its own.
 */
public final class WebServiceStandIn {
    private static final Map<String, Endpoint> routes = new HashMap<String, Endpoint>();
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static final AtomicInteger inFlight = new AtomicInteger();
    private static HttpServer server;

    private WebServiceStandIn() {
    }

    private static void registerFeatures() {
        // One line per feature module.
        StartEndpoints.register(routes);
        Images.register(routes);
        PaymentEndpoints.register(routes);
        OnboardingEndpoints.register(routes);
        AccountEndpoints.register(routes);
        FeedEndpoints.register(routes);
        LoyaltyEndpoints.register(routes);
        OrderEndpoints.register(routes);
        WashEndpoints.register(routes);
        MembershipEndpoints.register(routes);
        MemberClubEndpoints.register(routes);
        BalanceEndpoints.register(routes);
        PetWashEndpoints.register(routes);
        MemberClubWashEndpoints.register(routes);
    }

    /** Starts the server once per JVM (later calls return the same port) and points https here. */
    public static synchronized int start() {
        if (server == null) {
            try {
                registerFeatures();
                final HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                created.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        WebServiceStandIn.handle(exchange);
                    }
                });
                created.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "web-service-stand-in");
                        thread.setDaemon(true);
                        return thread;
                    }
                }));
                // The server's dispatcher thread takes the daemon state of the thread that starts
                // it, so a daemon thread starts it and the JVM can end without stopping it.
                Thread starter = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        created.start();
                    }
                });
                starter.setDaemon(true);
                starter.start();
                starter.join();
                server = created;
                LocalHosts.install(port());
            } catch (Exception e) {
                throw new IllegalStateException("The web-service stand-in could not start", e);
            }
        }
        return port();
    }

    public static synchronized int port() {
        return server == null ? 0 : server.getAddress().getPort();
    }

    /** Every call made so far, as "path {params}", oldest first. Tests may clear it. */
    public static List<String> requests() {
        return requests;
    }

    /** True while a call is being answered. */
    public static boolean busy() {
        return inFlight.get() > 0;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        inFlight.incrementAndGet();
        try {
            int status = 200;
            Object reply;
            try {
                Request req = Request.read(exchange);
                requests.add(req.toString());
                Endpoint endpoint = routes.get(req.path);
                if (endpoint == null) endpoint = routes.get(req.path.substring(0, req.path.lastIndexOf('/') + 1) + "*");
                if (endpoint == null) {
                    status = 404;
                    reply = error("Not found");
                } else {
                    synchronized (Store.get()) {
                        reply = endpoint.handle(req);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                reply = error(String.valueOf(e.getMessage()));
            }
            byte[] bytes;
            String type;
            if (reply instanceof PlainText) {
                status = ((PlainText) reply).status;
                bytes = ((PlainText) reply).text.getBytes("UTF-8");
                type = "text/plain; charset=utf-8";
            } else if (reply instanceof byte[]) {
                bytes = (byte[]) reply;
                type = URLConnection.guessContentTypeFromName(exchange.getRequestURI().getPath());
                if (type == null) type = "application/octet-stream";
            } else {
                bytes = String.valueOf(reply).getBytes("UTF-8");
                type = "application/json; charset=utf-8";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } finally {
            exchange.close();
            inFlight.decrementAndGet();
        }
    }

    /** An answer with its own HTTP status and a plain-text body (e.g. a payment page's decline). */
    public static final class PlainText {
        final int status;
        final String text;

        public PlainText(int status, String text) {
            this.status = status;
            this.text = text;
        }
    }

    /** The answer the app reads as a failure: {"error":true,"errorMessage":message}. */
    public static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", true).put("errorMessage", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain success answer {"error":false}. */
    public static JSONObject ok() {
        try {
            return new JSONObject().put("error", false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
