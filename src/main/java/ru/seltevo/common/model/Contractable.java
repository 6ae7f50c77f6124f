package ru.seltevo.common.model;

/**
 * Объект, относящийся к договору.
 */
public interface Contractable
{
    public int getContractId();
}
