/*
 * Renders XSL-FO through FOUtils loaded from the packaged jar: straight to PDF, after an XSLT step
 * to PDF, and to a print renderer that counts pages. The constants build one FO document with a
 * single Cyrillic page. The stylesheet wraps that same page in a for-each over the i elements, so
 * the two-item XML yields two pages.
 */
package ru.seltevo.common;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.render.print.PageableRenderer;
import org.junit.Test;
import org.xml.sax.InputSource;

/** Failsafe puts the packaged jar, not target/classes, on the class path. */
public class FOUtilsIT {
    /**
     * Page body used as-is in FO and, through replace, inside the stylesheet's loop.
     */
    static final String PAGE = "<fo:page-sequence master-reference='A4'><fo:flow flow-name='xsl-region-body'>"
        + "<fo:block font-family='DejaVu Sans'>Счёт №1</fo:block></fo:flow></fo:page-sequence>";
    static final String FO = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
        + "<fo:simple-page-master master-name='A4' page-height='297mm' page-width='210mm'><fo:region-body/>"
        + "</fo:simple-page-master></fo:layout-master-set>" + PAGE + "</fo:root>";
    /** One page per item of the XML. */
    static final String XSLT = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
        + " xmlns:fo='http://www.w3.org/1999/XSL/Format'><xsl:template match='/'>"
        + FO.replace(PAGE, "<xsl:for-each select='//i'>" + PAGE + "</xsl:for-each>")
        + "</xsl:template></xsl:stylesheet>";
    static final String XML = "<r><i/><i/></r>";

    static Source src(String s) {
        return new StreamSource(new StringReader(s));
    }

    /** Job 16: FO to PDF from the jar, Cyrillic text in the embedded DejaVu font. */
    @Test
    public void foToPdf() throws Exception {
        // Protocol "jar" shows FOUtils was loaded from the jar, so the fonts are found from inside
        // it.
        assertEquals("jar", FOUtils.class.getResource("FOUtils.class").getProtocol());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FOUtils.render(src(FO), out, FOUtils.RENDER_PDF);
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text.
        String pdf = out.toString(StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        // "+DejaVuSans" names an embedded subset of the font and /FontFile2 holds TrueType font
        // data, so the font was embedded rather than referenced.
        assertTrue(pdf.contains("+DejaVuSans") && pdf.contains("/FontFile2"));
    }

    @Test
    public void xmlXsltToPdfAndJava2D() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FOUtils.render(src(XML), src(XSLT), out, FOUtils.RENDER_PDF);
        // "/Count 2" in the page tree means one page for each of the two i items.
        assertTrue(out.toString(StandardCharsets.ISO_8859_1).contains("/Count 2"));

        PageableRenderer r = new PageableRenderer();
        FOUtils.render(src(XML), src(XSLT), r, FOUtils.RENDER_PRINT);
        assertEquals(2, r.getNumberOfPages());

        r = new PageableRenderer();
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // The parser is namespace aware so the fo: elements keep their namespace in the DOM; the
        // plain FO gives one page.
        FOUtils.render(f.newDocumentBuilder().parse(new InputSource(new StringReader(FO))), r, FOUtils.RENDER_PRINT);
        assertEquals(1, r.getNumberOfPages());
    }
}
