package ru.seltevo.bgbilling.common;

import javax.xml.ws.WebFault;

/**
 * Исключение с кодом локализации
 *
 */
@WebFault(name="BGMessageException")
public class BGMessageException
    extends BGException
{
    /**
     * Конструктор.
     */
    public BGMessageException()
    {
        super();
    }

    /**
     * Конструктор.
     *
     * @param message сообщение.
     */
    public BGMessageException(String message)
    {
        super(message);
    }

    /**
     * Конструктор.
     *
     * @param message сообщение.
     * @param localizationTag тэг локализации.
     */
    public BGMessageException(String message, String localizationTag)
    {
        // Both arguments are Strings. The second is a localization tag, not a cause, unlike the
        // cause-taking constructors.
        super(message, localizationTag);
    }
}
