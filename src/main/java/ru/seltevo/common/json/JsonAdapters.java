/*
 * Jackson serializer and deserializer pairs that carry LocalDateTime and LocalTime as JSON
 * strings. Each serializer writes the value's toString text, and each deserializer passes the
 * token text to the matching parse method, so values round-trip. The classes hold no state and can
 * be registered on a mapper or named in annotations.
 */
package ru.seltevo.common.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;

public class JsonAdapters
{
    public static class LocalDateTimeSerializer
        extends JsonSerializer<LocalDateTime>
    {
        @Override
        public void serialize( final LocalDateTime value, final JsonGenerator generator, final SerializerProvider provider )
            throws IOException
        {
            // The text is ISO-8601 and leaves out trailing zero seconds and fractions.
            generator.writeString( value.toString() );
        }
    }
    
    public static class LocalDateTimeDeserializer
        extends JsonDeserializer<LocalDateTime>
    {
        @Override
        public LocalDateTime deserialize( final JsonParser parser, final DeserializationContext context )
            throws IOException
        {
            // Text that is not ISO-8601 makes parse throw the unchecked DateTimeParseException,
            // not an IOException.
            return LocalDateTime.parse( parser.getText() );
        }
    }
    
    public static class LocalTimeSerializer
        extends JsonSerializer<LocalTime>
    {
        @Override
        public void serialize( final LocalTime value, final JsonGenerator generator, final SerializerProvider provider )
            throws IOException
        {
            // For example, 09:30:00 is written as "09:30", a form that LocalTime.parse accepts
            // again.
            generator.writeString( value.toString() );
        }
    }
    
    public static class LocalTimeDeserializer
        extends JsonDeserializer<LocalTime>
    {
        @Override
        public LocalTime deserialize( final JsonParser parser, final DeserializationContext context )
            throws IOException
        {
            return LocalTime.parse( parser.getText() );
        }
    }
}
