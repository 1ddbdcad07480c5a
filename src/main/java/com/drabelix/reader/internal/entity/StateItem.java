/*
 * Wraps any object with a selection flag that starts unselected.
 */
package com.drabelix.reader.internal.entity;

public class StateItem
{
    public boolean isSelected;
    public Object item;

    public StateItem(Object item)
    {
        this.item = item;
        isSelected = false;
    }
}
