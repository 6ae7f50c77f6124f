/*
 * Checks that getSQLOrder turns sort entries into an ORDER BY clause over mapped columns, drops
 * keys absent from the field map, and gives an empty string for null.
 */
package ru.seltevo.common.dao;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class AbstarctDaoConstantTest {

    @Test
    public void sqlOrderTakesOnlyKnownFields() {
        AbstarctDaoConstant dao = new AbstarctDaoConstant();
        Map<String, String> fields = Map.of("a", "t.a", "b", "t.b");
        assertEquals(" ORDER BY t.b DESC, t.a", dao.getSQLOrder(new String[] {"b:2", "x:0", "a", "a:0:1", "a:0"}, fields));
        assertEquals("", dao.getSQLOrder(null, fields));
    }
}
