/*
 * Checks two pieces of the common bean layer. A transaction's string form must be one JSON-like
 * object that lists every field. The min/max sum helper must take each limit from preferences when
 * it is set and fall back to the given default when it is not.
 */
package ru.seltevo.bgbilling.common.bean;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import ru.seltevo.common.Preferences;

public class TransactionTest {

    @Test
    public void toStringIsOneObject() {
        BGAbstractTransaction t = new BGAbstractTransaction();
        t.setId(5);
        t.setContractId(7);
        t.setContractTitle("A-1");
        t.setSum(new BigDecimal("10.50"));
        // Unset fields come out as null, except paymentId, which shows -1. The sum keeps its scale
        // of "10.50" and is quoted as a string.
        assertEquals("{ \"id\" : 5, \"paymentId\" : -1, \"contractId\" : 7, \"contractTitle\" : \"A-1\", \"createDate\" : null,"
                + " \"transactionId\" : null, \"transactionDate\" : null, \"sum\" : \"10.50\", \"status\" : null }", t.toString());
    }

    @Test
    public void minMaxSumFromSettingsOrDefaults() {
        Map<String, Object> data = new HashMap<>();
        // Only "sum.max" is set, so max comes from settings as 7000 and min falls back to the
        // default 100. Both are written with two decimals under the constant keys.
        TransactionUtils.setMinMaxSum(new Preferences(Map.of("sum.max", "7000")), data, "sum.min", 100, "sum.max", 5000);
        assertEquals(Map.of(BGBaseConstants.KEY_SUM_MIN, "100.00", BGBaseConstants.KEY_SUM_MAX, "7000.00"), data);
    }
}
