/*
 * Registers the JsonAdapters serializers and deserializers for LocalDateTime and LocalTime in a
 * Jackson module. It checks that both types are written as ISO text and read back unchanged.
 */
package ru.seltevo.common.json;

import static org.junit.Assert.assertEquals;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

public class JsonAdaptersTest {

    @Test
    public void isoTextAndBack() throws Exception {
        SimpleModule module = new SimpleModule()
                .addSerializer(LocalDateTime.class, new JsonAdapters.LocalDateTimeSerializer())
                .addDeserializer(LocalDateTime.class, new JsonAdapters.LocalDateTimeDeserializer())
                .addSerializer(LocalTime.class, new JsonAdapters.LocalTimeSerializer())
                .addDeserializer(LocalTime.class, new JsonAdapters.LocalTimeDeserializer());
        ObjectMapper json = new ObjectMapper().registerModule(module);
        LocalDateTime time = LocalDateTime.of(2024, 2, 29, 10, 15, 30);
        // Inside a list the date-time keeps its seconds, while the time with zero seconds comes
        // out as hours and minutes only.
        assertEquals("[\"2024-02-29T10:15:30\",\"10:15\"]", json.writeValueAsString(List.of(time, LocalTime.of(10, 15))));
        assertEquals(time, json.readValue("\"2024-02-29T10:15:30\"", LocalDateTime.class));
        assertEquals(LocalTime.of(10, 15), json.readValue("\"10:15\"", LocalTime.class));
    }
}
