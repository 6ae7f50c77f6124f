/*
 * Registers an annotated probe object as a platform MBean through AnnotatedMBean. It then drives
 * the probe by name with the string-based get, set, invoke, info and query helpers, and checks the
 * server's errors. The After method unregisters every MBean in the test's domain, so the fixed
 * names can be registered again by the next test.
 */
package ru.seltevo.common.jmx;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.junit.After;
import org.junit.Test;

public class AnnotatedMBeanTest {

    /**
     * Exposes one attribute through an annotated getter with an unannotated setter, another
     * through an annotated public field, and one annotated operation.
     */
    public static class Probe {
        private int count = 1;

        @MBeanAttribute(description = "Count desc")
        public int getCount() {
            return count;
        }

        // no annotation: found through the annotated getter
        public void setCount(int count) {
            this.count = count;
        }

        // an overload of the getter is no getter
        public int getCount(int add) {
            return count + add;
        }

        @MBeanAttribute(description = "Label desc")
        public String label = "a";

        @MBeanOperation(description = "Reset desc")
        public String reset() {
            count = 0;
            return "done";
        }
    }

    private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    @After
    public void unregister() throws Exception {
        // The pattern matches every name in this domain, including the -1 copy made by the first
        // test.
        for (ObjectName n : mbs.queryNames(new ObjectName("ru.seltevo.common.jmx:*"), null)) {
            mbs.unregisterMBean(n);
        }
    }

    @Test
    public void registerGetSetInvokeInfoQueryMain() throws Exception {
        String name = "ru.seltevo.common.jmx:type=Probe";
        assertEquals(new ObjectName(name), AnnotatedMBean.register(new Probe()));
        // A second object of the same class gets the type name with -1 appended instead of
        // failing.
        assertEquals(new ObjectName(name + "-1"), AnnotatedMBean.register(new Probe()));

        assertEquals("1", AnnotatedMBean.mbeanGet(name, "count"));
        // The set helpers return the new value as text.
        assertEquals("7", AnnotatedMBean.mbeanSet(name, "count", "7"));
        assertEquals("b", AnnotatedMBean.mbeanSet(name, "label", "b"));
        assertEquals("1", AnnotatedMBean.mbeanGet(name + "-1", "count"));

        String info = AnnotatedMBean.mbeanInfo(name);
        // Info gives each attribute as name, type, current value, writable flag and description,
        // tab separated, then each operation with return type and description.
        assertEquals("MBean " + name + "\nAttributes:\n"
            + "  count\t\tint\t7\twritable, Count desc\n"
            + "  label\t\tjava.lang.String\tb\twritable, Label desc\n"
            + "Operations:\n  reset\t\tjava.lang.String\tReset desc", info);

        assertEquals("done", AnnotatedMBean.mbeanInvoke(name, "reset"));
        assertEquals("0", AnnotatedMBean.mbeanGet(name, "count"));

        String query = AnnotatedMBean.mbeanQuery("ru.seltevo.common.jmx:*");
        assertTrue(query, query.contains("MBean " + name + "\n") && query.contains("MBean " + name + "-1\n"));

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Captures standard output because main prints rather than returns; the finally block
        // restores it even if main throws.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            AnnotatedMBean.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String all = buf.toString("UTF-8");
        // With no arguments main lists every MBean on the server, the JVM's own Runtime bean
        // included.
        assertTrue(all.contains("MBean " + name + "\n") && all.contains("MBean java.lang:type=Runtime\n"));
    }

    @Test
    public void exactNameAndErrors() throws Exception {
        ObjectName name = new ObjectName("ru.seltevo.common.jmx:type=Probe,name=x");
        assertEquals(name, AnnotatedMBean.register(new Probe(), "name=x"));
        // A duplicate exact name yields null, as does an object with no annotations at all.
        assertNull(AnnotatedMBean.register(new Probe(), "name=x"));
        assertNull(AnnotatedMBean.register(new Object()));

        try {
            mbs.getAttribute(name, "missing");
            fail();
        } catch (AttributeNotFoundException e) {
        }
        try {
            mbs.invoke(name, "missing", new Object[0], new String[0]);
            fail();
        } catch (ReflectionException e) {
            assertTrue(e.getCause() instanceof NoSuchMethodException);
        }
    }
}
