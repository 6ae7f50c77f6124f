package ru.seltevo.common.model;

import java.util.List;

/**
 * Узел дерева: дочерние узлы и код родителя.
 */
public interface Node<N>
{
    public List<N> getChildren();

    public void setChildren( List<N> children );

    public int getParentId();
}
