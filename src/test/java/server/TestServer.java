package server;

import java.io.IOException;

/**
 * Holds the stand-in server for the whole test JVM (the test runner leaves this package outside
 * Robolectric's sandbox). FinalData reads its base URL once, so every test gets a fresh server on
 * the same port.
 */
public final class TestServer {
    private static StubServer server;
    private static int port;

    private TestServer() {
    }

    public static synchronized StubServer fresh() throws IOException {
        if (server != null) {
            server.stop();
        }
        server = StubServer.start(port);
        if (port == 0) {
            port = server.getPort();
            System.setProperty("inpar.baseUrl", server.baseUrl());
        }
        return server;
    }
}
