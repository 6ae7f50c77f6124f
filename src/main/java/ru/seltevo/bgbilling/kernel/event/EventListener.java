package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Слушатель событий класса E, регистрируется в EventProcessor.
 */
public interface EventListener<E extends Event>
{
	public void notify(E e, EventListenerContext ctx)
		throws BGException;
}
