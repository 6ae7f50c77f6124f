package ru.seltevo.bgbilling.kernel.container.web.action;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Кэш скомпилированных XSL-шаблонов по имени файла.
 */
public class XSLManager
{
	private static final XSLManager instance = new XSLManager();

	private final ConcurrentHashMap<String, Templates> templates = new ConcurrentHashMap<String, Templates>();

	public static XSLManager getInstance()
	{
		return instance;
	}

	/**
	 * Compiles the file on first use and keeps it until reloadConfig.
	 */
	public Templates getTemplates(String xslFile)
		throws TransformerConfigurationException
	{
		Templates result = templates.get(xslFile);
		if (result == null)
		{
			result = TransformerFactory.newInstance().newTemplates(new StreamSource(new File(xslFile)));
			templates.put(xslFile, result);
		}
		return result;
	}

	/**
	 * Drops the kept templates, so each is compiled again on its next use.
	 */
	public void reloadConfig()
	{
		templates.clear();
	}
}
