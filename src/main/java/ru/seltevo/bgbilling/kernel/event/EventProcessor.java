package ru.seltevo.bgbilling.kernel.event;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Рассылка событий: request вызывает в потоке вызывающего каждого слушателя, зарегистрированного
 * на класс события.
 */
public class EventProcessor
{
	private static final EventProcessor instance = new EventProcessor();

	private final ConcurrentHashMap<Class<?>, List<EventListener<?>>> listeners = new ConcurrentHashMap<Class<?>, List<EventListener<?>>>();

	public static EventProcessor getInstance()
	{
		return instance;
	}

	public <E extends Event> void addListener(EventListener<E> listener, Class<E> eventClass)
	{
		listeners.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<EventListener<?>>()).add(listener);
	}

	/**
	 * A listener's exception stops the call and goes to the caller.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void request(Event e)
		throws BGException
	{
		List<EventListener<?>> list = listeners.get(e.getClass());
		if (list != null)
		{
			for (EventListener listener : list)
				listener.notify(e, new EventListenerContext());
		}
	}
}
