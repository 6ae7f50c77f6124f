/*
 * Renders the FO document from FOUtilsIT to PDF while FOUtils comes from the classes folder,
 * checking only the PDF header, as the counterpart of the jar case.
 */
package ru.seltevo.common;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Surefire puts target/classes, a plain folder, on the class path. */
public class FOUtilsTest {

    @Test
    public void foToPdfFromClassesFolder() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FOUtils.render(FOUtilsIT.src(FOUtilsIT.FO), out, FOUtils.RENDER_PDF);
        assertTrue(out.toString(StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }
}
