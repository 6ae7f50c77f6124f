/*
 * JAX-WS client handler that writes SOAP traffic to the given logger at the given level. For an
 * outgoing message it logs a line naming the WSDL location, service and operation, then the
 * message body. For an incoming message it logs only the body. Bodies with attachments are not
 * written, and neither are outgoing bodies whose operation name contains "File". handleMessage
 * returns true after logging or after a caught serialisation error, so the message continues on
 * its way.
 */
package ru.seltevo.common.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.ws.Service;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggingSOAPHandlerClient
    implements SOAPHandler<SOAPMessageContext>
{
    private final Service service;
    private final Logger logger;
    private final Level level;

    
    public LoggingSOAPHandlerClient( final Service service, final Logger logger, final Level level )
    {
        this.service = service;
        this.logger = logger;
        this.level  = level;
    }
    
    
    @Override
    public Set<QName> getHeaders()
    {
        // Null here means the handler claims no SOAP header blocks.
        return null;
    }
    
    
    @Override
    public void close( final MessageContext context )
    {}
    
    
    @Override
    public boolean handleFault( final SOAPMessageContext context )
    {
        return true;
    }
    
    
    @Override
    public boolean handleMessage( final SOAPMessageContext context )
    {
        // Checking the level first avoids serialising a message that would not be logged.
        if( !logger.isEnabledFor( level ) )	{
            // уровень level отключен для данного логгера, уходим без действий
            return true;
        }

        try {
            // The outbound flag tells a request being sent apart from a response being received.
            final boolean outbound = (Boolean)context.get( MessageContext.MESSAGE_OUTBOUND_PROPERTY );
            if( outbound ) {
                final QName operation = (QName)context.get( MessageContext.WSDL_OPERATION );
                // Example line: "<wsdl location> -> {ns}Service:getItem". The part from the colon
                // on is left out when no operation is known.
                logger.log( level, service.getWSDLDocumentLocation() + " -> " + context.get( MessageContext.WSDL_SERVICE ) + (operation != null ? ":" + operation.getLocalPart() : "") );
                // сообщения с вложениями и файловые операции не логируются
                if( context.getMessage().countAttachments() == 0 && (operation == null || ( ! operation.getLocalPart().contains( "File" ))) ) {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream( 500 );
                    context.getMessage().writeTo( out );
                    // The serialised bytes are decoded as UTF-8.
                    logger.log( level, new String( out.toByteArray(), "UTF-8" ) );
                }
            } else {
                // сообщения с вложениями не логируются
                if( context.getMessage().countAttachments() == 0 ) {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream( 500 );
                    context.getMessage().writeTo( out );
                    logger.log( level, new String( out.toByteArray(), "UTF-8" ) );
                }
            }
            
        } catch( SOAPException e ) {
            // Serialisation errors are logged at error level instead of the message body.
            logger.error(e.getMessage(), e );
        } catch( IOException e ) {
            logger.error(e.getMessage(), e );
        }
        
        return true;
    }
}
