package ru.seltevo.bgbilling.common.bean;

/**
 * Константы одинаковые для некоторых менеджеров самообслуживания.
 *
 */
public class BGBaseConstants {
    /**
     * Минимальная сумма транзакции
     */
    public static final int DEFAULT_SUM_MIN = 100;
    /**
     * Максимальная сумма транзакции
     */
    public static final int DEFAULT_SUM_MAX = 5000;
    /**
     * Подпись поля для адреса покупателя (email или телефон для ОФД) по умолчанию
     */
    public static final String DEFAULT_FISCALIZATION_CUSTOMER_ADDRESS_TITLE = "Укажите E-mail или номер сотового для отправки чека";

    // templates

    /**
     * Шаблон "CONTRACT_TITLE"
     */
    public static final String PATTERN_CONTRACT_TITLE = "{CONTRACT_TITLE}";
    /**
     * Шаблон "CONTRACT_COMMENT"
     */
    public static final String PATTERN_CONTRACT_COMMENT = "{CONTRACT_COMMENT}";
    /**
     * Шаблон "TRANSACTION_ID"
     */
    public static final String PATTERN_TRANSACTION_ID = "{TRANSACTION_ID}";
    /**
     * Шаблон "CARD"
     */
    public static final String PATTERN_CARD = "{CARD}";

    // autopayment

    /**
     * Режим автоплатежа: день недели по умолчанию
     */
    public static final int AUTOPAYMENT_MODE_WEEK_DAY_DEFAULT = 1;
    /**
     * Режим автоплатежа: день месяца по умолчанию
     */
    public static final int AUTOPAYMENT_MODE_MONTH_DAY_DEFAULT = 1;

    // common keys

    /**
     * Название параметра HTTP запроса, используемое для обработки pagination.
     */
    public static final String KEY_PAGE = "page";
    /**
     * Название параметра HTTP запроса, используемое для фильтрации данных на порции.
     */
    public static final String KEY_YEAR = "year";
    /**
     * Название параметра HTTP запроса, используемое для фильтрации данных на порции.
     */
    public static final String KEY_MONTH = "month";
    /**
     * Название параметра HTTP запроса, используемое для фильтрации данных на порции.
     */
    public static final String KEY_STATUS = "status";
    /**
     * Название параметра HTTP запроса, используемое для фильтрации данных на порции.
     */
    public static final String KEY_PERIOD = "period";
    /**
     * Название параметра HTTP запроса, используемое для фильтрации данных на порции.
     */
    public static final String KEY_SUM_MIN = "sumMin";
    /**
     * Название параметра HTTP запроса, используемое для фильтрации данных на порции.
     */
    public static final String KEY_SUM_MAX = "sumMax";
    /**
     * Уникальный ключ для записи в dataMap, используемый jsp страницей
     */
    public static final String KEY_STATUS_LIST = "statusList";
    /**
     * Уникальный ключ для записи в dataMap, используемый jsp страницей
     */
    public static final String KEY_TRANSACTIONS = "transactions";
    /**
     * Уникальный ключ для записи в dataMap, используемый jsp страницей
     */
    public static final String KEY_COMMISSION_TYPE = "commissionType";
    /**
     * Уникальный ключ для записи в dataMap, используемый jsp страницей
     */
    public static final String KEY_COMMISSION_PERCENT = "commissionPercent";

    /**
     * Уникальный ключ для записи в dataMap, используемый jsp страницей
     */
    public static final String KEY_CUSTOMER_EMAIL = "customerEmail";

    /**
     * Уникальный ключ для записи в dataMap, используемый jsp страницей
     */
    public static final String KEY_CUSTOMER_EMAIL_ENABLE = "customerEmailEnable";
    /**
     * Уникальный ключ для записи в dataMap, используемый jsp страницей
     */
    public static final String KEY_CUSTOMER_EMAIL_REQUIRED = "customerEmailRequired";

    /**
     * Уникальный ключ для записи в dataMap, используемый jsp страницей
     */
    public static final String KEY_CUSTOMER_ADDRESS = "customerAddress";
    /**
     * Уникальный ключ для записи в dataMap, используемый jsp страницей
     */
    public static final String KEY_CUSTOMER_ADDRESS_ENABLE = "customerAddressEnable";
    /**
     * Уникальный ключ для записи в dataMap, используемый jsp страницей
     */
    public static final String KEY_CUSTOMER_ADDRESS_TITLE = "customerAddressTitle";
    /**
     * Уникальный ключ для записи в dataMap, используемый jsp страницей
     */
    public static final String KEY_CUSTOMER_ADDRESS_REQUIRED = "customerAddressRequired";

    /**
     * Уникальный ключ конфигурации billing.name
     */
    public static final String KEY_BILLING_NAME = "billing.name";
    /**
     * Уникальный ключ конфигурации autopayment.enable
     */
    public static final String KEY_AUTOPAYMENT_ENABLE = "autopayment.enable";
    /**
     * Уникальный ключ конфигурации autopayment.mode
     */
    public static final String KEY_AUTOPAYMENT_MODE = "autopayment.mode";
    /**
     * Уникальный ключ конфигурации autopayment.mode.week.enable
     */
    public static final String KEY_AUTOPAYMENT_MODE_WEEK_ENABLE = "autopayment.mode.week.enable";
    /**
     * Уникальный ключ конфигурации autopayment.mode.week.day
     */
    public static final String KEY_AUTOPAYMENT_MODE_WEEK_DAY = "autopayment.mode.week.day";
    /**
     * Уникальный ключ конфигурации autopayment.mode.week.sum
     */
    public static final String KEY_AUTOPAYMENT_MODE_WEEK_SUM = "autopayment.mode.week.sum";
    /**
     * Уникальный ключ конфигурации autopayment.mode.week.sum.min
     */
    public static final String KEY_AUTOPAYMENT_MODE_WEEK_SUM_MIN = "autopayment.mode.week.sum.min";
    /**
     * Уникальный ключ конфигурации autopayment.mode.week.sum.max
     */
    public static final String KEY_AUTOPAYMENT_MODE_WEEK_SUM_MAX = "autopayment.mode.week.sum.max";
    /**
     * Уникальный ключ конфигурации autopayment.mode.month.enable
     */
    public static final String KEY_AUTOPAYMENT_MODE_MONTH_ENABLE = "autopayment.mode.month.enable";
    /**
     * Уникальный ключ конфигурации autopayment.mode.month.day
     */
    public static final String KEY_AUTOPAYMENT_MODE_MONTH_DAY = "autopayment.mode.month.day";
    /**
     * Уникальный ключ конфигурации autopayment.mode.month.sum
     */
    public static final String KEY_AUTOPAYMENT_MODE_MONTH_SUM = "autopayment.mode.month.sum";
    /**
     * Уникальный ключ конфигурации autopayment.mode.month.sum.min
     */
    public static final String KEY_AUTOPAYMENT_MODE_MONTH_SUM_MIN = "autopayment.mode.month.sum.min";
    /**
     * Уникальный ключ конфигурации autopayment.mode.month.sum.max
     */
    public static final String KEY_AUTOPAYMENT_MODE_MONTH_SUM_MAX = "autopayment.mode.month.sum.max";
    /**
     * Уникальный ключ конфигурации autopayment.mode.auto.enable
     */
    public static final String KEY_AUTOPAYMENT_MODE_AUTO_ENABLE = "autopayment.mode.auto.enable";
    /**
     * Уникальный ключ конфигурации autopayment.mode.auto.day.sum
     */
    public static final String KEY_AUTOPAYMENT_MODE_AUTO_DAY_SUM = "autopayment.mode.auto.day.sum";
    /**
     * Уникальный ключ конфигурации autopayment.mode.auto.day.sum.max
     */
    public static final String KEY_AUTOPAYMENT_MODE_AUTO_DAY_SUM_MAX = "autopayment.mode.auto.day.sum.max";
    /**
     * Уникальный ключ конфигурации autopayment.mode.auto.week.sum
     */
    public static final String KEY_AUTOPAYMENT_MODE_AUTO_WEEK_SUM = "autopayment.mode.auto.week.sum";
    /**
     * Уникальный ключ конфигурации autopayment.mode.auto.week.sum.max
     */
    public static final String KEY_AUTOPAYMENT_MODE_AUTO_WEEK_SUM_MAX = "autopayment.mode.auto.week.sum.max";
    /**
     * Уникальный ключ конфигурации autopayment.mode.auto.month.sum
     */
    public static final String KEY_AUTOPAYMENT_MODE_AUTO_MONTH_SUM = "autopayment.mode.auto.month.sum";
    /**
     * Уникальный ключ конфигурации autopayment.mode.auto.month.sum.max
     */
    public static final String KEY_AUTOPAYMENT_MODE_AUTO_MONTH_SUM_MAX = "autopayment.mode.auto.month.sum.max";

    // request params keys

    /**
     * Набор ключей параметров входящего HTTP запроса
     */
    public static final String REQUEST_PARAM_SUM = "sum";
    /**
     * Same string as KEY_YEAR, so the request parameter and the filter key stay in step only while
     * both are changed together.
     */
    public static final String REQUEST_PARAM_YEAR = "year";
    /**
     * Same string as KEY_MONTH.
     */
    public static final String REQUEST_PARAM_MONTH = "month";
    /**
     * Same string as KEY_STATUS.
     */
    public static final String REQUEST_PARAM_STATUS = "status";
    /**
     * Same string as REQUEST_ATTR_CONTENT_TYPE. One names a request parameter and the other a
     * request attribute.
     */
    public static final String REQUEST_PARAM_CONTENT_TYPE = "contentType";

    /**
     * Same string as KEY_CUSTOMER_ADDRESS, so a form field and its dataMap entry share one name.
     */
    public static final String REQUEST_PARAM_CUSTOMER_ADDRESS = "customerAddress";
    /**
     * Same string as KEY_CUSTOMER_EMAIL.
     */
    public static final String REQUEST_PARAM_CUSTOMER_EMAIL = "customerEmail";

    /**
     * Уникальный ключ поля performTransaction.paymentParams
     */
    public static final String REQUEST_PARAM_PAYMENT_EMAIL = "payment.email";
    /**
     * Уникальный ключ поля performTransaction.paymentParams
     */
    public static final String REQUEST_PARAM_PAYMENT_PHONE = "payment.phone";

    /**
     * Ключ атрибута HTTP запроса
     */
    public static final String REQUEST_ATTR_CONTENT_TYPE = "contentType";

    // forward strings

    /**
     * Знак =
     */
    public static final String STRING_EQUALS = "=";
    /**
     * Знак &
     */
    public static final String STRING_AMP = "&";
}
