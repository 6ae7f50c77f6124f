/*
 * Base for tree nodes that hold a parent id and a list of child nodes of the same concrete type.
 * JAXB writes the parent id as an attribute and the children inside a "children" element, one
 * "child" element per node. toList flattens a subtree depth-first by recursion.
 */
package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;

public abstract class AbstractTreeNode<N extends AbstractTreeNode<N>>
    extends IdTitle
    implements Node<N>
{
    /** Родительский узел дерева */
    @XmlTransient
    protected int parentId;
    
    /** Дочерние узлы дерева */
    @XmlTransient
    protected List<N> children;
    
    /**
     * Дочерние узлы дерева.
     */
    @Override
    @XmlElementWrapper( name = "children" )
    @XmlElements( @XmlElement( name = "child" ) )
    public List<N> getChildren()
    {
        return children;
    }
    
    @Override
    public void setChildren( List<N> children )
    {
        this.children = children;
    }
    
    /**
     * Родительский узел дерева.
     */
    @Override
    @XmlAttribute
    public int getParentId()
    {
        return parentId;
    }
    
    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }
    
    /**
     * Представление дерева в виде списка - элементы перечисляются последовательно всё дерево.
     * @return список
     */
    public List<N> toList()
    {
        // The order is pre-order: a root with children A (which holds A1) and B gives root, A, A1,
        // B.
        final List<N> resultList = new ArrayList<N>();
        getInternalItems( this, resultList );
        return resultList;
    }
    
    @SuppressWarnings("unchecked")
    private void getInternalItems( AbstractTreeNode<N> item, List<N> resultList )
    {
        // The cast relies on N being the node's own concrete type, as the self-bounded type
        // parameter requires. A null or empty child list makes the node a leaf.
        resultList.add( (N)item );
        final List<N> children  = item.getChildren();
        if( children != null && ! children.isEmpty() ) {
            for( N child : children ) {
                getInternalItems( child, resultList );
            }
        }
    }
}
