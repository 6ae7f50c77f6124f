package ru.seltevo.common;

import java.math.BigDecimal;
import java.util.List;

/**
 * Набор текстовых параметров с типизированным чтением; подклассы дают get(key, def).
 */
public abstract class ParameterMap {

    /**
     * The value of key, or def when there is none.
     */
    public abstract String get(String key, String def);

    /**
     * def when the key is missing or its value is not a number.
     */
    public int getInt(String key, int def) {
        return Utils.parseInt(get(key, null), def);
    }

    public long getLong(String key, long def) {
        String value = get(key, null);
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * 1/0 or true/false; def for anything else.
     */
    public boolean getBoolean(String key, boolean def) {
        return Utils.parseBoolean(get(key, null), def);
    }

    public BigDecimal getBigDecimal(String key, BigDecimal def) {
        String value = get(key, null);
        try {
            return new BigDecimal(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * A comma list of ints; def when the key is missing or blank.
     */
    public List<Integer> getIntegerList(String key, List<Integer> def) {
        String value = get(key, null);
        return Utils.isBlankString(value) ? def : Utils.toIntegerList(value);
    }
}
