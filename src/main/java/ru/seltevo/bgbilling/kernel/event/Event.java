package ru.seltevo.bgbilling.kernel.event;

/**
 * Событие, передаваемое через EventProcessor слушателям его класса.
 */
public abstract class Event
{
}
