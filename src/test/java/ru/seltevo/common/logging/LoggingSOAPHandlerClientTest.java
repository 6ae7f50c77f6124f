/*
 * Publishes a JAX-WS echo service on a free local port. It calls the service through a client
 * whose handler chain puts LoggingSOAPHandlerClient between two attacher handlers, with the log
 * captured in a StringWriter. Each call logs a header line naming the WSDL URL, service and
 * operation. The test checks which request and response bodies follow that line, with and without
 * attachments.
 */
package ru.seltevo.common.logging;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Set;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class LoggingSOAPHandlerClientTest {
    @WebService(targetNamespace = "urn:t5")
    public static class Echo {
        /**
         * Each operation appends its own character, so a return value shows which method ran.
         */
        public String echo(String s) {
            return s + "!";
        }

        public String getFile(String s) {
            return s + "?";
        }
    }

    /**
     * The name Echo ties this client interface to the port type of the published Echo class.
     */
    @WebService(targetNamespace = "urn:t5", name = "Echo")
    public interface EchoPort {
        String echo(String s);

        String getFile(String s);
    }

    /**
     * The attacher reads this flag on each message, so setting it mid-test affects only later
     * calls.
     */
    boolean attach;

    /** Adds an attachment to every message while attach is set. */
    final SOAPHandler<SOAPMessageContext> attacher = new SOAPHandler<SOAPMessageContext>() {
        public boolean handleMessage(SOAPMessageContext c) {
            if (attach) {
                c.getMessage().addAttachmentPart(c.getMessage().createAttachmentPart("x", "text/plain"));
            }
            return true;
        }

        public boolean handleFault(SOAPMessageContext c) {
            return true;
        }

        public void close(MessageContext c) {
        }

        public Set<QName> getHeaders() {
            return null;
        }
    };

    @Test
    public void logsClientMessages() throws Exception {
        StringWriter sw = new StringWriter();
        Logger log = Logger.getLogger("t5.soap");
        // Additivity is off, so the messages reach only the writer, one per line through %m%n.
        log.setAdditivity(false);
        log.setLevel(Level.INFO);
        log.addAppender(new WriterAppender(new PatternLayout("%m%n"), sw));
        String url;
        // Port 0 picks a free port, and the socket is closed again before the endpoint binds to
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + s.getLocalPort() + "/echo";
        }
        Endpoint ep = Endpoint.publish(url, new Echo());
        try {
            // EchoService is the default JAX-WS service name for the class Echo.
            Service svc = Service.create(new URL(url + "?wsdl"), new QName("urn:t5", "EchoService"));
            EchoPort port = svc.getPort(EchoPort.class);
            // outbound: attacher, logging, attacher; inbound the other way round
            ((BindingProvider) port).getBinding().setHandlerChain(
                Arrays.asList(attacher, new LoggingSOAPHandlerClient(svc, log, Level.INFO), attacher));
            String head = url + "?wsdl -> {urn:t5}EchoService:";

            assertEquals("hi!", port.echo("hi"));
            String[] lines = sw.toString().split("\n");
            assertEquals(head + "echo", lines[0]);
            assertTrue(lines[1], lines[1].contains("Envelope") && lines[1].contains("<arg0>hi</arg0>"));
            assertTrue(lines[2], lines[2].contains("<return>hi!</return>"));
            // A plain call logs three lines: the header, the request envelope with its argument,
            // and the response.
            assertEquals(3, lines.length);

            sw.getBuffer().setLength(0);
            assertEquals("f?", port.getFile("f"));
            attach = true;
            assertEquals("a!", port.echo("a"));
            lines = sw.toString().split("\n");
            assertEquals(head + "getFile", lines[0]);
            assertTrue(lines[1], lines[1].contains("<return>f?</return>"));
            assertEquals(head + "echo", lines[2]);
            // getFile logs only its header and response, and echo with an attachment logs only its
            // header.
            assertEquals(3, lines.length);
        } finally {
            ep.stop();
        }
    }
}
