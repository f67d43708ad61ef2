package com.valvazo.Autowash.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Points the app at this machine (a setting, not a code change): every https URL, whatever its
 * host, is opened as http on the loopback address at the stand-in's port, with the same path and
 * query. Volley, Picasso and URL.openStream then reach the stand-in. Other protocols keep the
 * JDK's handlers.
 */
final class LocalHosts {
    private static final String PORT = "standin.port";

    private LocalHosts() {
    }

    /**
     * Installs the handler once per JVM (the JDK allows one factory). The port is kept in a system
     * property and read on each connection, so a stand-in started from another class loader (a
     * second Robolectric sandbox) takes over the same handler.
     */
    static void install(int port) {
        boolean installed = System.getProperty(PORT) != null;
        System.setProperty(PORT, String.valueOf(port));
        if (installed) return;
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                return "https".equals(protocol) ? new LocalHandler() : null;
            }
        });
    }

    private static final class LocalHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            return new URL("http", host, Integer.getInteger(PORT), url.getFile()).openConnection();
        }
    }
}
