/*
 * Converts between ISO-8601 text in XML and java.time values for JAXB: each nested adapter parses
 * in unmarshal and prints with toString in marshal, so a written value reads back unchanged. Null
 * or blank text gives null, and a null value gives null text.
 */
package ru.seltevo.common.xml;

import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapters for java.time values as ISO text.
 */
public class XmlAdapters {

    /**
     * LocalDate as ISO text, e.g. 2024-01-31.
     */
    public static class LocalDateAdapter extends XmlAdapter<String, LocalDate> {
        @Override
        public LocalDate unmarshal(String value) {
            // Surrounding spaces are trimmed before parsing; text not in ISO form, such as
            // 31.01.2024, makes LocalDate.parse throw DateTimeParseException.
            return value == null || value.trim().isEmpty() ? null : LocalDate.parse(value.trim());
        }

        @Override
        public String marshal(LocalDate value) {
            return value == null ? null : value.toString();
        }
    }

    /**
     * LocalDateTime as ISO text, e.g. 2024-01-31T10:15:30.
     */
    public static class LocalDateTimeAdapter extends XmlAdapter<String, LocalDateTime> {
        @Override
        public LocalDateTime unmarshal(String value) {
            return value == null || value.trim().isEmpty() ? null : LocalDateTime.parse(value.trim());
        }

        @Override
        public String marshal(LocalDateTime value) {
            return value == null ? null : value.toString();
        }
    }
}
