/*
 * Event naming the module whose settings changed. It reaches only listeners registered on this
 * exact class.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.Event;

/**
 * Изменены настройки модуля moduleId (0 - ядра).
 */
public class ModuleConfigModifiedEvent
	extends Event
{
	private final int moduleId;

	public ModuleConfigModifiedEvent(int moduleId)
	{
		this.moduleId = moduleId;
	}

	public int getModuleId()
	{
		return moduleId;
	}
}
