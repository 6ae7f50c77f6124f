/*
 * Turns XSL-FO into output through Apache FOP, using one FopFactory shared by all calls. The
 * static block loads the FOP configuration and the font location from the classpath. Any failure
 * there breaks class initialisation, so no method of the class can run. Each render method pipes a
 * JAXP transformation into FOP. With a stylesheet, the XML is turned into FO on the way; without
 * one, an identity transform passes the FO through unchanged. Output goes either to a stream in
 * the format named by a MIME constant, or to a caller's Renderer set as override on the user
 * agent.
 */
package ru.seltevo.common;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.Renderer;
import org.apache.fop.render.java2d.Java2DRendererConfigurator;
import org.w3c.dom.Node;

public class FOUtils {

    public static final String RENDER_PDF = "application/pdf";
    public static final String RENDER_RTF = "application/rtf";
    public static final String RENDER_AWT = "application/X-fop-awt-preview";
    public static final String RENDER_PRINT = "application/X-fop-print";

    private static FopFactory fopFactory = null;
    static {
        try {
            fopFactory = FopFactory.newInstance();
            // The leading slash makes the path absolute on the classpath seen by the loader of the
            // FOP factory class.
            try (InputStream in = fopFactory.getClass().getResourceAsStream("/fop-conf/fop.xconf");) {
                if (in == null) {
                    throw new RuntimeException("fop config not available");
                }
                DefaultConfigurationBuilder dcb = new DefaultConfigurationBuilder();
                Configuration cfg = dcb.build(in);
                fopFactory.setUserConfig(cfg);
                // The whole URL of the fonts resource: jar:file:/a.jar!/ru/seltevo/fonts inside a
                // jar, file:/.../classes/ru/seltevo/fonts in a classes folder. A missing fonts
                // resource fails initialisation.
                fopFactory.getFontManager().setFontBaseURL(fopFactory.getClass().getResource("/ru/seltevo/fonts").toExternalForm());
            }
        } catch (Exception e) {
            // Thrown from a static initialiser, this surfaces as ExceptionInInitializerError on
            // the first use of the class and as NoClassDefFoundError on later ones.
            throw new RuntimeException("fop library initialization error", e);
        }
    }

    public static FOUserAgent newFOUserAgent() {
        return fopFactory.newFOUserAgent();
    }

    /**
     * FOP writes to the stream as SAX events arrive from the transformer; the stream is not closed
     * here.
     */
    public static SAXResult renderSAXResult(OutputStream outputStream, String outputFormat) throws FOPException {
        Fop fop = fopFactory.newFop(outputFormat, outputStream);
        return new SAXResult(fop.getDefaultHandler());
    }

    /**
     * No stream is given here; output goes to whatever the user agent is set up to render with, as
     * the Renderer overloads below arrange.
     */
    public static SAXResult renderSAXResult(FOUserAgent userAgent, String outputFormat) throws FOPException {
        Fop fop = fopFactory.newFop(outputFormat, userAgent);
        return new SAXResult(fop.getDefaultHandler());
    }

    private static Transformer newTransformer(Source xslt) throws TransformerConfigurationException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        return transformerFactory.newTransformer(xslt);
    }

    /**
     * The identity transformer copies its input unchanged, so FO source is fed as is into FOP.
     */
    private static Transformer newTransformer() throws TransformerConfigurationException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        return transformerFactory.newTransformer();
    }

    public static void render(Source xml, Source xslt, OutputStream outputStream, String outputFormat) throws FOPException, TransformerException {
        newTransformer(xslt).transform(xml, renderSAXResult(outputStream, outputFormat));
    }

    public static void render(Source fo, OutputStream outputStream, String outputFormat) throws FOPException, TransformerException {
        newTransformer().transform(fo, renderSAXResult(outputStream, outputFormat));
    }

    /**
     * Reuses the renderer's own user agent when it has one and links renderer and agent both ways.
     * The override makes FOP send its layout to this renderer instead of choosing one from
     * outputFormat. The configurator is built on the same agent, so the renderer is set up from
     * the configuration loaded in the static block.
     */
    public static void render(Source xml, Source xslt, Renderer renderer, String outputFormat) throws FOPException, TransformerException {
        FOUserAgent fua = (renderer.getUserAgent() != null) ? renderer.getUserAgent() : newFOUserAgent();
        renderer.setUserAgent(fua);
        fua.setRendererOverride(renderer);
        Java2DRendererConfigurator rc = new Java2DRendererConfigurator(fua);
        rc.configure(renderer);
        newTransformer(xslt).transform(xml, renderSAXResult(fua, outputFormat));
    }

    /**
     * Same steps as the stylesheet overload, but the source must already be FO.
     */
    public static void render(Source fo, Renderer renderer, String outputFormat) throws FOPException, TransformerException {
        FOUserAgent fua = (renderer.getUserAgent() != null) ? renderer.getUserAgent() : newFOUserAgent();
        renderer.setUserAgent(fua);
        fua.setRendererOverride(renderer);
        Java2DRendererConfigurator rc = new Java2DRendererConfigurator(fua);
        rc.configure(renderer);
        newTransformer().transform(fo, renderSAXResult(fua, outputFormat));
    }

    public static void render(Node fo, Renderer renderer, String outputFormat) throws FOPException, TransformerException {
        render(new DOMSource(fo), renderer, outputFormat);
    }

}
