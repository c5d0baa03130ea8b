package com.dormelio.groupware;

/**
 * A participant list column that the list can be sorted by.
 */
public interface SortableInfoColumn
    extends ParticipantInfoColumn
{
    /**
     * Returns the sort order of this column: 1 and up give the precedence of
     * the column among the sort columns, -1 means not sorted by it.
     */
    int getSortOrder();

    /**
     * Sets the sort order of this column.
     */
    void setSortOrder(int order);

    /**
     * Tells whether the list is sorted by this column by default.
     */
    boolean isDefaultSortColumn();

    /**
     * Tells whether sorting by this column is offered.
     */
    boolean isEnabled();

    /**
     * Returns a description of the sorting, used as the tooltip of the sort
     * menu item.
     */
    String getSortDescription();
}
