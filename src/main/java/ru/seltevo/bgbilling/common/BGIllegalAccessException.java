package ru.seltevo.bgbilling.common;

import javax.xml.ws.WebFault;

/**
 * Исключение для неверного доступа
 *
 */
@WebFault(name="BGIllegalAccessException")
public class BGIllegalAccessException
    extends BGException
{
    /**
     * Конструктор.
     */
    public BGIllegalAccessException()
    {
        // No message and no cause. It is exposed as a web fault named BGIllegalAccessException.
        super();
    }

    /**
     * Конструктор.
     *
     * @param message сообщение.
     * @param cause исключение.
     */
    public BGIllegalAccessException(String message, Throwable cause)
    {
        // Keeps the cause chained so its stack trace stays with this exception.
        super(message, cause);
    }

    /**
     * Конструктор.
     *
     * @param message сообщение.
     */
    public BGIllegalAccessException(String message)
    {
        super(message);
    }

    /**
     * Конструктор.
     *
     * @param cause причина.
     */
    public BGIllegalAccessException(Throwable cause)
    {
        super(cause);
    }
}
