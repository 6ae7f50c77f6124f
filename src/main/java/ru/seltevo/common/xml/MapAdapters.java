/*
 * Turns maps into entry lists that JAXB can bind, and back. MapAdapter keeps keys and values as
 * objects and reads them back in document order. StringMapAdapter writes String keys as attributes
 * and values as element text, so every value comes back as a String. Both adapters map a null map
 * to null, and null back to null.
 */
package ru.seltevo.common.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapters that write a Map as a list of key/value entries.
 */
public class MapAdapters {

    /**
     * One entry; key and value keep their types through xsi:type.
     */
    public static class Entry {
        /**
         * Declared as Object, so JAXB records the runtime type with xsi:type; that class must be
         * known to the JAXB context.
         */
        @XmlElement
        public Object key;
        @XmlElement
        public Object value;
    }

    /**
     * The entries of a map, as &lt;entry&gt; elements.
     */
    public static class Entries {
        /**
         * Initialised so that marshal can add to it directly, and an empty map gives an empty
         * list.
         */
        @XmlElement(name = "entry")
        public List<Entry> entry = new ArrayList<Entry>();
    }

    /**
     * A Map as &lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt; elements.
     */
    public static class MapAdapter extends XmlAdapter<Entries, Map<Object, Object>> {
        @Override
        public Map<Object, Object> unmarshal(Entries entries) {
            if (entries == null) {
                return null;
            }
            // A LinkedHashMap keeps document order; a repeated key keeps its last value, at the
            // position where it first appeared.
            Map<Object, Object> result = new LinkedHashMap<Object, Object>();
            for (Entry e : entries.entry) {
                result.put(e.key, e.value);
            }
            return result;
        }

        @Override
        public Entries marshal(Map<Object, Object> map) {
            if (map == null) {
                return null;
            }
            Entries result = new Entries();
            // Entries are written in the map's own iteration order.
            for (Map.Entry<Object, Object> e : map.entrySet()) {
                Entry entry = new Entry();
                entry.key = e.getKey();
                entry.value = e.getValue();
                result.entry.add(entry);
            }
            return result;
        }
    }

    /**
     * One text entry: &lt;entry key="k"&gt;value&lt;/entry&gt;.
     */
    public static class StringEntry {
        @XmlAttribute
        public String key;
        @XmlValue
        public String value;
    }

    /**
     * The text entries of a map.
     */
    public static class StringEntries {
        @XmlElement(name = "entry")
        public List<StringEntry> entry = new ArrayList<StringEntry>();
    }

    /**
     * A String-keyed map with its values written as text (toString); read back, the values are
     * Strings.
     */
    public static class StringMapAdapter extends XmlAdapter<StringEntries, HashMap<String, Object>> {
        @Override
        public HashMap<String, Object> unmarshal(StringEntries entries) {
            if (entries == null) {
                return null;
            }
            // A plain HashMap, so document order is lost; a repeated key keeps its last value.
            HashMap<String, Object> result = new HashMap<String, Object>();
            for (StringEntry e : entries.entry) {
                result.put(e.key, e.value);
            }
            return result;
        }

        @Override
        public StringEntries marshal(HashMap<String, Object> map) {
            if (map == null) {
                return null;
            }
            StringEntries result = new StringEntries();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                StringEntry entry = new StringEntry();
                entry.key = e.getKey();
                // A null value stays null; any other value becomes its String.valueOf text, so
                // Integer 5 is written as "5" and read back as the String "5".
                entry.value = e.getValue() == null ? null : String.valueOf(e.getValue());
                result.entry.add(entry);
            }
            return result;
        }
    }
}
