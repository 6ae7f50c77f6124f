/*
 * Checks three logging helpers: reading log4j.xml at start, the MDC filter keyed by NestedContext,
 * and the compressing rolling appender. NestedContext keeps a per-thread stack whose top is
 * mirrored into the MDC, and a new thread starts from its parent's top. The appender gzips rolled
 * files into numbered archives.
 */
package ru.seltevo.common.logging;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Log4jTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Job 14: the working folder's log4j.xml is read at start. */
    @Test
    public void readsLog4jXml() {
        Log4j.init();
        CompressingRollingFileAppender file = (CompressingRollingFileAppender) Logger.getRootLogger().getAppender("file");
        // 10 << 20 is 10 MB, 10485760 bytes.
        assertEquals(10 << 20, file.getMaximumFileSize());
    }

    /**
     * Builds an INFO event with message m for the named logger, the input the filter decides on.
     */
    static LoggingEvent event(String logger) {
        return new LoggingEvent("", Logger.getLogger(logger), Level.INFO, "m", null);
    }

    @Test
    public void nestedContextInMdcAndFilter() throws Exception {
        Log4JMDCFilter f = new Log4JMDCFilter();
        f.setKey(NestedContext.KEY);
        f.setValue("a, b;c");
        assertNull(NestedContext.get());
        assertEquals(Filter.NEUTRAL, f.decide(event("t5")));
        NestedContext.push("x");
        // With x on top of the context, the filter denies events from logger t5, yet an event from
        // a logger named exactly as the filter's value passes.
        assertEquals(Filter.DENY, f.decide(event("t5")));
        assertEquals(Filter.NEUTRAL, f.decide(event("a, b;c")));
        NestedContext.push("b");
        assertEquals("b", MDC.get(NestedContext.KEY).toString());
        assertEquals(Filter.NEUTRAL, f.decide(event("t5")));
        NestedContext.push("a, b;c");
        assertEquals(Filter.NEUTRAL, f.decide(event("t5")));
        NestedContext.pop();
        String[] child = new String[2];
        Thread t = new Thread(() -> {
            child[0] = NestedContext.get();
            NestedContext.push("y");
            child[1] = MDC.get(NestedContext.KEY).toString();
        });
        t.start();
        t.join();
        // The child thread starts with the parent's top, b, and its push changes only its own
        // context, as the next assertion shows.
        assertArrayEquals(new String[] {"b", "y"}, child);
        assertEquals("b", NestedContext.get());
        NestedContext.pop();
        assertEquals("x", MDC.get(NestedContext.KEY).toString());
        NestedContext.pop();
        // A pop on an already empty context is tolerated and leaves it null.
        NestedContext.pop();
        assertNull(NestedContext.get());
    }

    /**
     * Reads a whole archive back as text in the platform's default charset.
     */
    static String gunzip(String file) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void rollsIntoNumberedGz() throws Exception {
        String name = tmp.getRoot() + "/t.log";
        CompressingRollingFileAppender a = new CompressingRollingFileAppender(new PatternLayout("%m%n"), name, false);
        a.setMaxFileSize("1KB");
        a.setMaxBackupIndex(2);
        char[] pad = new char[1022];
        Arrays.fill(pad, '.');
        String[] line = new String[6];
        for (int i = 1; i <= 5; i++) {
            line[i] = i + new String(pad);
            if (i == 5) {
                a.setMaxBackupIndex(0);
            }
            a.doAppend(new LoggingEvent("", Logger.getLogger("t5"), Level.INFO, line[i], null));
        }
        a.close();
        assertEquals(0, new File(name).length());
        assertEquals(line[4] + "\n", gunzip(name + ".1.gz"));
        assertEquals(line[3] + "\n", gunzip(name + ".2.gz"));
        assertFalse(new File(name + ".3.gz").exists());
    }

    @Test
    public void logThatCannotBeArchivedIsKept() throws Exception {
        String name = tmp.getRoot() + "/t.log";
        // a folder in the archive's place: the gzip cannot be written
        assertTrue(new File(name + ".1.gz/x").mkdirs());
        CompressingRollingFileAppender a = new CompressingRollingFileAppender(new PatternLayout("%m%n"), name, false);
        a.setMaxFileSize("1KB");
        char[] line = new char[1100];
        Arrays.fill(line, '.');
        for (String m : new String[] {new String(line), "next"}) {
            a.doAppend(new LoggingEvent("", Logger.getLogger("t5"), Level.INFO, m, null));
        }
        a.close();
        // The failed roll leaves the 1100-character line in place, and the next message is
        // appended after it.
        assertEquals(new String(line) + "\nnext\n", new String(Files.readAllBytes(Paths.get(name))));
    }
}
