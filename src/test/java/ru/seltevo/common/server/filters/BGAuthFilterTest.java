/*
 * Starts the whole server in a daemon thread against a test database and drives its web auth
 * filter with real HTTP GET requests. Each test checks the replies, the session attributes held by
 * Tomcat's session manager, and the logon tables. The class setup writes the settings (port, admin
 * password digest, denied statuses, closed-period deny, a lock after 3 failures within 5, and the
 * client address header). It also seeds eleven contracts and one one-time password, and records
 * each ContractWebLoginEvent as the contract id plus whether the thread context was a
 * ServerContext. The instance field sid carries the session cookie between get calls; JUnit makes
 * a new instance per test, so each test starts without a cookie, and setting sid to null acts as a
 * fresh client.
 */
package ru.seltevo.common.server.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.TestDb;
import ru.seltevo.bgbilling.server.Server;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractWebLoginEvent;
import ru.seltevo.common.worker.ThreadContext;

/**
 * The filter in the server (Server.main) on /webexecuter in front of the Executer, driven over
 * HTTP to 127.0.0.1 with the session cookie kept.
 */
public class BGAuthFilterTest {
    /**
     * The listener adds to this list from request handling while tests read it, hence a concurrent
     * list; entries look like "1 true".
     */
    private static final List<String> events = new CopyOnWriteArrayList<>();
    private static Connection con;
    private static Context context;
    private static Path tmp;
    private static int port;
    private static String url;
    private String sid;

    @BeforeClass
    public static void start() throws Exception {
        con = TestDb.connect();
        tmp = Files.createTempDirectory("web");
        // Binding to port 0 borrows a free port; the socket is closed at once so the server can
        // bind that number itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        TestDb.setup(con, "web.port=" + port + "\ntemp.dir.path=" + tmp + "\nweb.admin.password=" + md5("adminpw") + "\nweb.auth.deny.statuses=2,3\n"
            + "web.auth.deny.periodClose=1\nweb.logon.lock.count=3\nweb.logon.lock.time=5\nweb.ip.header=X-Real-IP\n");
        try (Statement st = con.createStatement();
            PreparedStatement ps = con.prepareStatement("INSERT INTO contract (id, title, pswd, status, date2, super_id, is_super) VALUES"
                + " (1,'c1','pw1',0,NULL,0,0), (2,'c2',?,0,NULL,0,0), (3,'c3','x',0,NULL,0,0),"
                + " (4,'c4','x',0,NULL,0,0), (5,'lk','pw',0,NULL,0,0), (6,'st','pw',3,NULL,0,0),"
                + " (7,'cl','pw',0,CURDATE() - INTERVAL 1 DAY,0,0), (8,'sup','pw',0,NULL,0,1),"
                + " (9,'sa','pw',0,NULL,8,0), (10,'sb','pw',0,NULL,8,0), (11,'s2','pw',2,NULL,0,0)")) {
            // Contract 2 stores only the MD5 hex digest of its password, so logging in with pw2
            // exercises digest comparison.
            ps.setString(1, md5("pw2"));
            ps.executeUpdate();
            st.executeUpdate("INSERT INTO contract_password_once (pswd, cid) VALUES ('otp4', 4)");
        }
        EventProcessor.getInstance().addListener((e, ctx) -> events.add(e.getContractId() + " "
            + (ThreadContext.get() instanceof ServerContext)), ContractWebLoginEvent.class);

        Thread server = new Thread(() -> {
            try {
                Server.main(new String[] {"start"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        Field field = Server.class.getDeclaredField("tomcat");
        field.setAccessible(true);
        // Polls every 100 ms for up to 60 seconds; once the port accepts a connection, the root
        // context is read from the private static tomcat field by reflection, and a refused
        // connection just retries.
        for (int i = 0; i < 600 && context == null; i++) {
            Thread.sleep(100);
            try (Socket socket = new Socket("127.0.0.1", port)) {
                context = (Context) ((Tomcat) field.get(null)).getHost().findChild("");
            } catch (IOException e) {
            }
        }
        url = "http://127.0.0.1:" + port + "/webexecuter";
    }

    @AfterClass
    public static void stop() throws Exception {
        Server.exit();
        TestDb.dropSchema(con);
        con.close();
        // Reverse order visits the deepest paths first, so each directory is empty by the time it
        // is deleted.
        Files.walk(tmp).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    @Test
    public void contractPasswordOpensSession() throws Exception {
        // The login stores clientid in the session, and the following empty request is accepted on
        // the cookie alone.
        assertTrue(get("user=c1&pswd=pw1").contains("status=\"ok\""));
        assertEquals(1, attr("clientid"));
        assertTrue(get("").contains("status=\"ok\""));
        // The true half proves the listener ran with a ServerContext as the thread context.
        assertTrue(events.toString(), events.contains("1 true"));
        // The address is the X-Real-IP value that get always sends, picked up because
        // web.ip.header names that header.
        assertEquals("10.1.2.3 c", q("SELECT CONCAT(ip, ' ', pswd_type) FROM contract_logon_ok WHERE cid=1"));
        assertEquals("1 0 10.1.2.3", q("SELECT CONCAT_WS(' ', ok, error, ip) FROM contract_logon_last WHERE cid=1"));
        // Dropping the cookie makes the next request anonymous, and with no credentials the filter
        // replies parameterLoginAndPasswordNotFound.
        sid = null;
        assertTrue(get("").contains("error=\"parameterLoginAndPasswordNotFound\""));
    }

    @Test
    public void digestAdminAndOneTimePasswords() throws Exception {
        get("user=c2&pswd=pw2");
        assertEquals(2, attr("clientid"));
        // a request refused before login is remembered and redirected to after it
        sid = null;
        assertTrue(get("x=1").contains("error=\"parameterLoginAndPasswordNotFound\""));
        String before = sid;
        // get returns the Location of a 302, so this shows that the admin password logs in as c3
        // and then redirects to the query refused earlier.
        assertEquals(url + "?x=1", get("user=c3&pswd=adminpw"));
        assertEquals(3, attr("clientid"));
        // the login takes a new session id, and its event goes out before the redirect
        assertNull(context.getManager().findSession(before));
        assertTrue(events.toString(), events.contains("3 true"));
        sid = null;
        get("passwordOnce=otp4");
        assertEquals(4, attr("clientid"));
        // Ordered by cid, this shows that the digest password of contract 2 is logged as c, the
        // admin password for 3 as a, and the one-time password for 4 as p.
        assertEquals("c a p", q("SELECT GROUP_CONCAT(pswd_type ORDER BY cid SEPARATOR ' ') FROM contract_logon_ok"
            + " WHERE cid IN (2, 3, 4)"));
        sid = null;
        // The one-time password row is usable once; the second try opens no session.
        assertFalse(get("passwordOnce=otp4").contains("status=\"ok\""));
        assertNull(attr("clientid"));
    }

    @Test
    public void failedLogonsLockTheLogin() throws Exception {
        // good logons never count toward the lock (web.logon.lock.count=3, web.logon.lock.time=5)
        for (int i = 0; i < 5; i++) {
            sid = null;
            assertTrue(get("user=lk&pswd=pw").contains("status=\"ok\""));
        }
        sid = null;
        // A wrong password reports passwordInvalid together with the login it was tried for.
        String xml = get("user=lk&pswd=bad");
        assertTrue(xml, xml.contains("error=\"passwordInvalid\"") && xml.contains("userName=\"lk\""));
        // After only two failures the JSON reply has no lockTime yet.
        assertFalse(new JSONObject(get("user=lk&pswd=bad&ct=json")).has("lockTime"));
        // A correct password between failures still logs in and does not clear them, since the
        // next failure is the one that locks.
        assertTrue(get("user=lk&pswd=pw").contains("status=\"ok\""));
        // the third failure within the window locks the login, the right password and another case too
        sid = null;
        JSONObject json = new JSONObject(get("user=lk&pswd=bad&ct=json"));
        assertEquals("passwordInvalid", json.get("errorCode"));
        assertTrue(json.has("lockTime"));
        assertEquals("accountLock", error("user=lk&pswd=pw"));
        assertEquals("accountLock", error("user=LK&pswd=pw"));
        assertNull(attr("clientid"));
        // An unknown login reports loginNotFound rather than the lock.
        assertEquals("loginNotFound", error("user=nobody&pswd=pw"));
        // Six successes (five from the loop plus one between the failures), three errors, and all
        // three failures kept as rows under cid 5 with login lk.
        assertEquals("6 3 3", q("SELECT CONCAT_WS(' ', ok, error, (SELECT COUNT(*)"
            + " FROM contract_logon_error WHERE cid=5 AND login='lk')) FROM contract_logon_last WHERE cid=5"));
        // the lock ends when the oldest failure leaves the window
        Thread.sleep(5100);
        // The 5.1 s wait just passes the window of web.logon.lock.time=5 counted from the oldest
        // failure, so the right password works again.
        assertTrue(get("user=lk&pswd=pw").contains("status=\"ok\""));
    }

    @Test
    public void deniedStatusAndClosedContract() throws Exception {
        // Contract 6 has denied status 3, but a wrong password is reported first as
        // passwordInvalid.
        assertEquals("passwordInvalid", error("user=st&pswd=bad"));
        // Status 2 is also in web.auth.deny.statuses, so the right password is still refused.
        assertEquals("denyStatus", error("user=s2&pswd=pw"));
        // Contract 7's date2 was the day before, so web.auth.deny.periodClose=1 refuses it as
        // closed.
        assertEquals("denyClosedPeriod", error("user=cl&pswd=pw"));
        assertNull(attr("clientid"));
        // Refused logins leave no success row.
        assertEquals("0", q("SELECT COUNT(*) FROM contract_logon_ok WHERE cid IN (6, 7, 11)"));
    }

    @Test
    public void switchingContracts() throws Exception {
        get("user=sup&pswd=pw");
        get("contractId=9");
        // Contract 8 is a super contract, and it may switch to its sub-contract 9 and back.
        assertEquals(9, attr("clientid"));
        get("contractId=8");
        assertEquals(8, attr("clientid"));
        String old = sid;
        // Contract 1 is not linked to 8, so the switch ends the session, the old id disappears
        // from the manager, and the reply asks for a login.
        assertTrue(get("contractId=1").contains("error=\"parameterLoginAndPasswordNotFound\""));
        assertNull(context.getManager().findSession(old));
        sid = null;
        get("user=sa&pswd=pw");
        get("contractId=8");
        // A sub-contract may switch up to its super 8 and from there to its sibling 10.
        assertEquals(8, attr("clientid"));
        get("contractId=10");
        assertEquals(10, attr("clientid"));
    }

    /** The answer's body, or the target of a redirect; keeps the session cookie. */
    private String get(String query) throws Exception {
        // Redirects are not followed, so the Location of a 302 can be returned to the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url + (query.isEmpty() ? "" : "?" + query)).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("X-Real-IP", "10.1.2.3");
        if (sid != null) {
            c.setRequestProperty("Cookie", "JSESSIONID=" + sid);
        }
        // getInputStream throws for error status codes, so every reply read here must be a success
        // or a redirect.
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String cookie = c.getHeaderField("Set-Cookie");
        if (cookie != null) {
            // Replaces sid whenever the server sets a cookie, as a login does with a new session
            // id; the regex keeps the text between JSESSIONID= and the first semicolon.
            sid = cookie.replaceAll("JSESSIONID=([^;]*).*", "$1");
        }
        return c.getResponseCode() == 302 ? c.getHeaderField("Location") : body;
    }

    private Object error(String query) throws Exception {
        // Adding ct=json asks for a JSON reply; a reply without errorCode makes get throw.
        return new JSONObject(get(query + "&ct=json")).get("errorCode");
    }

    private Object attr(String name) throws Exception {
        // Reads straight from Tomcat's session manager and gives null when there is no cookie or
        // the session is gone.
        Session session = sid != null ? context.getManager().findSession(sid) : null;
        return session != null ? session.getSession().getAttribute(name) : null;
    }

    private static String q(String sql) throws Exception {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Gives the first column of the first row, or null when there is no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Zero-padding to 32 hex digits keeps the full length for digests that start with zero
        // bytes.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
