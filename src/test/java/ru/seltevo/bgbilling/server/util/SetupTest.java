/*
 * Tests Setup on a schema whose kernel config holds "k=1" and two path settings, with module 5
 * config "x=7". It covers reading kernel and module settings, caching of Config objects per
 * module, reloading on config-modified events, and folder path helpers. Methods run in name order,
 * so reloadOnConfigModifiedEvent, which rewrites config rows, runs after the tests that expect the
 * first values.
 */
package ru.seltevo.bgbilling.server.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Templates;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.seltevo.TestDb;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.common.ParameterMap;
import seltevo.billing.server.util.Config;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupTest {
    private static Connection con;
    private static Setup setup;

    /**
     * Built by getConfig. For a module it reads x from the module settings; for mid 0 moduleSetup
     * is null, so it reads k from the kernel settings.
     */
    public static class TestConfig extends Config {
        final String x;

        public TestConfig(int mid, ParameterMap moduleSetup, Setup setup) {
            x = moduleSetup == null ? setup.get("k", null) : moduleSetup.get("x", null);
        }
    }

    @BeforeClass
    public static void init() throws Exception {
        con = TestDb.connect();
        setup = TestDb.setup(con, "k=1\nf.dir=/b\np.dir=/c");
        TestDb.setConfig(con, 5, "x=7");
    }

    @AfterClass
    public static void clean() throws Exception {
        TestDb.dropSchema(con);
        con.close();
    }

    @Test
    public void moduleAndKernelSettings() {
        // db.url is not in the test config string; the expected value comes from the setup that
        // TestDb builds.
        assertEquals("jdbc:mariadb://127.0.0.1:3306/test", setup.get("db.url", null));
        assertEquals("1", setup.get("k", null));
        assertEquals("7", setup.getModuleSetup(5).get("x", null));
        // mid 0 has no module setup, so null comes back.
        assertNull(setup.getModuleSetup(0));
        TestConfig config = setup.getConfig(5, TestConfig.class);
        assertEquals("7", config.x);
        // getConfig caches per module and class, returning the same object on repeated calls.
        assertSame(config, setup.getConfig(5, TestConfig.class));
        assertEquals("1", setup.getConfig(0, TestConfig.class).x);
    }

    @Test
    public void reloadOnConfigModifiedEvent() throws Exception {
        // Both configs are built first, so the test can see which cached ones a reload replaces.
        setup.getConfig(5, TestConfig.class);
        TestConfig kernel = setup.getConfig(0, TestConfig.class);
        List<String> told = new ArrayList<>();
        setup.addActionListener(e -> told.add(e.getActionCommand()));
        // A stylesheet is compiled and cached by XSLManager before the events, so the kernel
        // reload can be seen to drop the cached Templates.
        File xsl = File.createTempFile("t3-", ".xsl");
        Files.write(xsl.toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'/>").getBytes());
        Templates templates = XSLManager.getInstance().getTemplates(xsl.getPath());
        TestDb.setConfig(con, 5, "x=8");
        TestDb.setConfig(con, 0, "k=2");

        // A module 5 event reloads that module's settings and config but leaves kernel settings,
        // the kernel config and the listeners untouched.
        EventProcessor.getInstance().request(new ModuleConfigModifiedEvent(5));
        assertEquals("8", setup.getModuleSetup(5).get("x", null));
        assertEquals("8", setup.getConfig(5, TestConfig.class).x);
        assertSame(kernel, setup.getConfig(0, TestConfig.class));
        assertEquals("1", setup.get("k", null));
        assertTrue(told.isEmpty());

        TestConfig module = setup.getConfig(5, TestConfig.class);
        // A mid 0 event reloads kernel settings (db.url survives) and rebuilds the mid 0 config.
        // It keeps the module config, tells listeners "reload" once, and makes XSLManager compile
        // the stylesheet again.
        EventProcessor.getInstance().request(new ModuleConfigModifiedEvent(0));
        assertEquals("2", setup.get("k", null));
        assertEquals("jdbc:mariadb://127.0.0.1:3306/test", setup.get("db.url", null));
        assertEquals("2", setup.getConfig(0, TestConfig.class).x);
        assertSame(module, setup.getConfig(5, TestConfig.class));
        assertEquals("[reload]", told.toString());
        assertNotSame(templates, XSLManager.getInstance().getTemplates(xsl.getPath()));
        xsl.delete();
    }

    @Test
    public void paths() {
        // Without temp.dir.path the temp dir is tmp under the working directory; every result here
        // ends with a separator.
        assertEquals(new File("tmp").getAbsolutePath() + File.separator, setup.getTempDirPath());
        assertEquals("/b/", setup.getFolderPathParam("f.dir", "/a"));
        assertEquals("/a/", setup.getFolderPathParam("no.dir", "/a/"));
        // A system property of the same name overrides the config value; it is cleared in finally
        // so later code reads the config again.
        assertEquals("/c/", setup.getPathProperty("p.dir", null));
        System.setProperty("p.dir", "/d");
        try {
            assertEquals("/d/", setup.getPathProperty("p.dir", null));
        } finally {
            System.clearProperty("p.dir");
        }
        setup.putObject("temp.dir.path", "/t");
        assertEquals("/t/", setup.getTempDirPath());
    }
}
