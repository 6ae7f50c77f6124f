/*
 * Runs the server as a separate JVM from a temporary copy of the runnable folder, against a test
 * database schema, and talks to it over HTTP. Class setup creates the schema, copies the app with
 * Stopper in classes/, picks a free port, writes it as web.port into config mid 0 and waits until
 * the port accepts connections. Teardown destroys the process, drops the schema and deletes the
 * copy. All tests share this one server, except exitThroughBootStopsServer, which starts its own
 * through Stopper on another port.
 */
package ru.seltevo.bgbilling.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.TestDb;
import ru.seltevo.common.bootstrap.Boot;
import ru.seltevo.common.bootstrap.BootIT;

/** Boot ru.seltevo.bgbilling.server.Server start in a copy of target/app, web.port from config mid 0. */
public class ServerIT {

    /** Main class that starts the server through Boot and stops it by Boot.exit() on a line of input. */
    public static class Stopper {
        public static void main(String[] args) throws Exception {
            // Boot runs on its own thread so that main can block on stdin; a line written by the
            // test releases the read, and Boot.exit is called.
            new Thread(() -> Boot.main(new String[] {Server.class.getName(), "start"})).start();
            System.in.read();
            Boot.exit();
        }
    }

    private static final String TEMP = "/pubexecuter?module=util&action=Temp";

    private static Connection con;
    private static Path app;
    private static Process server;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        con = TestDb.connect();
        TestDb.createSchema(con);
        app = BootIT.app(Stopper.class);
        // BootIT.app skips the contents of modules/, so the util folder is made here;
        // tempActionOkForModuleFolder expects ok for checkedModule=util.
        Files.createDirectories(app.resolve("modules/util"));
        // The port comes from a ServerSocket briefly bound to port 0 and closed again before the
        // server binds it.
        port = freePort();
        server = startServer(port, Boot.class.getName(), Server.class.getName(), "start");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
        TestDb.dropSchema(con);
        con.close();
        BootIT.delete(app);
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Boot with args, web.port set to port in config mid 0; returns once the port answers. */
    private static Process startServer(int port, String... args) throws Exception {
        // Config must be written before the process starts so the server reads this port; a second
        // call overwrites the mid 0 config row.
        TestDb.setConfig(con, 0, "web.port=" + port);
        Process p = BootIT.java(app, args);
        // Polls every 100 ms. After about 600 failed tries (roughly a minute), or once the process
        // has exited, it kills the process and fails with the captured out.txt as the message.
        for (int i = 0; ; i++) {
            // A successful connect is the only sign of readiness, and the socket is closed at
            // once.
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (IOException e) {
                if (!p.isAlive() || i > 600) {
                    p.destroy();
                    fail(BootIT.out(app));
                }
                Thread.sleep(100);
            }
        }
    }

    private static String get(String query) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + query).openConnection();
        // Responses with status 400 or above are read from the error stream, so the body can be
        // inspected instead of the call throwing an IOException.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void serverAnswersOnPortWithLoginFilterOnWebexecuter() throws Exception {
        // /pubexecuter with no module answers ok, while a webexecuter request without a login gets
        // an error status in JSON.
        assertTrue(get("/pubexecuter").contains("status=\"ok\""));
        String json = get("/webexecuter?ct=json&module=util&action=Temp&checkedModule=util");
        assertTrue(json, json.contains("\"status\":\"error\""));
    }

    @Test
    public void tempActionOkForModuleFolder() throws Exception {
        String xml = get(TEMP + "&checkedModule=util");
        assertTrue(xml, xml.contains("<data status=\"ok\"/>"));
    }

    @Test
    public void tempActionErrors() throws Exception {
        // Each case must give an error status: an unknown folder, a parent-directory name, no
        // checkedModule at all, and an unknown action.
        for (String q : new String[] {TEMP + "&checkedModule=none", TEMP + "&checkedModule=..", TEMP,
            "/pubexecuter?module=util&action=Nothing"}) {
            assertTrue(q, get(q).contains("status=\"error\""));
        }
    }

    @Test
    public void exitThroughBootStopsServer() throws Exception {
        // A fresh port leaves the shared server alone; Stopper is passed to Boot as the main
        // class.
        Process p = startServer(freePort(), Boot.class.getName(), Stopper.class.getName());
        try {
            // The newline ends Stopper's System.in.read, which then calls Boot.exit. Exit code 0
            // and the "Server stopped" line show that the server shut down through Boot.
            p.getOutputStream().write('\n');
            p.getOutputStream().flush();
            assertTrue(BootIT.out(app), p.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
            assertTrue(BootIT.out(app).contains("Server stopped"));
        } finally {
            // Destroying the process in finally leaves no process running if an assertion fails.
            p.destroy();
        }
    }
}
