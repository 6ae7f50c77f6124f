/*
 * Compiles and runs a Java script from a temporary source directory through an XSL template,
 * checking how DynCodeExecuter dispatches calls. The setup writes Calc.java, whose execute method
 * queries the database and whose add method joins its arguments, and points dynamic.src.dir at
 * that directory. The test compiles a stylesheet through XSLManager, transforms a dummy document
 * and compares the joined text output.
 */
package seltevo.billing.server.util.exslt;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.seltevo.TestDb;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;

public class DynCodeExecuterTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static Connection con;

    @BeforeClass
    public static void setUp() throws Exception {
        // The class rule deletes this folder, source included, after all tests.
        File dyn = tmp.newFolder("dyn");
        Files.writeString(new File(dyn, "Calc.java").toPath(), "import java.sql.*;\n"
            + "public class Calc extends ru.seltevo.bgbilling.kernel.script.server.dev.DynCodeXslt {\n"
            + "  public Object execute(ru.seltevo.bgbilling.server.util.Setup s, Connection c, Object[] a) throws Exception {\n"
            + "    ResultSet r = c.createStatement().executeQuery(\"SELECT 40 + 2\"); r.next(); return a[0] + \":\" + r.getInt(1); }\n"
            + "  public String add(Integer n, String t) { return t + \"/\" + n; }\n}\n");
        con = TestDb.connect();
        TestDb.setup(con, "dynamic.src.dir=" + dyn);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDb.dropSchema(con);
        con.close();
    }

    /** Job 13: a template calls execute(), a named method (number, text) and a missing script. */
    @Test
    public void templateRunsScripts() throws Exception {
        File xsl = tmp.newFile("t.xsl");
        Files.writeString(xsl.toPath(), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
            + " xmlns:d='xalan://seltevo.billing.server.util.exslt.DynCodeExecuter'>"
            + "<xsl:output method='text'/><xsl:template match='/'><xsl:variable name='e' select='d:new()'/>"
            + "<xsl:value-of select=\"d:execute($e, 'Calc', 'execute', 'a')\"/>|"
            + "<xsl:value-of select=\"d:execute($e, 'Calc', 'add', 3.7, 'n')\"/>|"
            + "<xsl:value-of select=\"d:execute($e, 'Calc', 'add', 1, 5)\"/>|"
            + "<xsl:value-of select=\"d:execute($e, 'Nope', 'execute', 'a')\"/>|"
            + "</xsl:template></xsl:stylesheet>");
        StringWriter out = new StringWriter();
        // getTemplates compiles the stylesheet from its file path, and a new Transformer runs it
        // once.
        XSLManager.getInstance().getTemplates(xsl.getPath()).newTransformer()
            .transform(new StreamSource(new StringReader("<r/>")), new StreamResult(out));
        // Trace: execute returns a plus the query's 42; 3.7 for the Integer parameter arrives as
        // 3; 1 and 5 give 5.0/1 because the number 5 reaches the String parameter as a double's
        // text; the missing Nope script yields empty text.
        assertEquals("a:42|n/3|5.0/1||", out.toString());
    }
}
