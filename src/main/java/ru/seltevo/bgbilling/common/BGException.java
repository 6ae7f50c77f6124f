package ru.seltevo.bgbilling.common;

/**
 * Базовое исключение биллинга; может нести тэг локализации сообщения.
 */
public class BGException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    private String localizationTag;

    public BGException()
    {
        super();
    }

    public BGException(String message)
    {
        super(message);
    }

    /**
     * @param message сообщение.
     * @param localizationTag тэг локализации (не причина).
     */
    public BGException(String message, String localizationTag)
    {
        super(message);
        this.localizationTag = localizationTag;
    }

    public BGException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public BGException(Throwable cause)
    {
        super(cause);
    }

    public String getLocalizationTag()
    {
        return localizationTag;
    }
}
