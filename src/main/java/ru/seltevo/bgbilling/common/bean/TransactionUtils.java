package ru.seltevo.bgbilling.common.bean;

import java.math.BigDecimal;
import java.util.Map;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Класс-утилита
 *
 */
public class TransactionUtils {

    /**
     * Установить максимальную и минимальную разрешенную сумму транзакции.
     *
     * @param moduleSetup конфигурация модуля.
     * @param dataMap контейнер для данных.
     * @param keyModuleSumMin ключ для мин суммы.
     * @param moduleSumMin мин сумма по умолчанию.
     * @param keyModuleSumMax ключ для макс суммы.
     * @param moduleSumMax макс сумма по умолчанию.
     */
    public static void setMinMaxSum(ParameterMap moduleSetup, Map<String, Object> dataMap, String keyModuleSumMin, int moduleSumMin, String keyModuleSumMax, int moduleSumMax) {
        // The configured value wins, and the int default is used only when the key is absent.
        // Results are always stored under KEY_SUM_MIN and KEY_SUM_MAX, whatever module key was
        // read. For example, with no keys set and defaults 100 and 5000, the map gets those two
        // sums formatted.
        dataMap.put(BGBaseConstants.KEY_SUM_MIN, Utils.formatBigDecimalSumm(moduleSetup.getBigDecimal(keyModuleSumMin, new BigDecimal(moduleSumMin))));
        dataMap.put(BGBaseConstants.KEY_SUM_MAX, Utils.formatBigDecimalSumm(moduleSetup.getBigDecimal(keyModuleSumMax, new BigDecimal(moduleSumMax))));
    }
}
