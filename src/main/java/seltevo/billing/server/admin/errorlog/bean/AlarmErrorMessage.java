package seltevo.billing.server.admin.errorlog.bean;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Сообщение об аварии: ключ (вид аварии), заголовок, текст и, если есть, исключение.
 */
public class AlarmErrorMessage
{
	private final String key;
	private final String title;
	private final String text;
	private final Throwable throwable;
	private boolean dumpStackTrace;

	public AlarmErrorMessage(String key, String title, String text)
	{
		this(key, title, text, null);
	}

	public AlarmErrorMessage(String key, String title, String text, Throwable throwable)
	{
		this.key = key;
		this.title = title;
		this.text = text;
		this.throwable = throwable;
	}

	public String getKey()
	{
		return key;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Добавлять к тексту стеки всех потоков.
	 */
	public void setDumpStackTrace(boolean dumpStackTrace)
	{
		this.dumpStackTrace = dumpStackTrace;
	}

	/**
	 * The text, then the exception's stack trace if any, then, when set, the stack traces of all
	 * threads as they are now.
	 */
	public String getText()
	{
		StringWriter out = new StringWriter();
		PrintWriter pw = new PrintWriter(out);
		pw.println(text);
		if (throwable != null)
		{
			pw.println();
			throwable.printStackTrace(pw);
		}
		if (dumpStackTrace)
		{
			pw.println();
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			{
				pw.println("\"" + e.getKey().getName() + "\" " + e.getKey().getState());
				for (StackTraceElement element : e.getValue())
					pw.println("\tat " + element);
				pw.println();
			}
		}
		pw.flush();
		return out.toString();
	}
}
