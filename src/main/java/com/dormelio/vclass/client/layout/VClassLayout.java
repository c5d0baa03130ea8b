package com.dormelio.vclass.client.layout;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.vclass.VClassFlags;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JInternalFrame;
import javax.swing.SwingConstants;

/**
 * Implements a simple layout for the virtual classroom window.  The class
 * operates by sizing the window vertically and horizontally.  Vertically,
 * the heigth of the user or presentation area is parameterized by height.
 * The remaining vertical space is distributed to the panels that contain
 * interactive controls.
 */

public class VClassLayout
    {
    /**
     *  Defines a set of values that can be used when packing the layout
     *  for the tool bar or 'agenda''
     **/

    private static class SizeSpec
        {
        /**
         * The sign passed to either constructor picks the anchor, and the magnitude is kept. For
         * example, new SizeSpec(-200) means size 200 grown from the far edge. Zero counts as
         * positive.
         */
        private static final byte POSITIVE_GROWTH = 1;
        private static final byte NEGATIVE_GROWTH = -1;

        public float weight = 0.0F;
        public int size = 0;
        public byte anchor = POSITIVE_GROWTH;

        /**
         * A float spec sets only weight, and size stays 0. sizeColumns treats any size above 0 as
         * fixed, so a weight spec is used only while size is 0.
         */
        public SizeSpec(float w)
            {
            weight = Math.abs(w);
            if (w < 0)
                anchor = NEGATIVE_GROWTH;
            else
                anchor = POSITIVE_GROWTH;
            }


        /**
         * An int spec sets only size, and weight stays 0.
         */
        public SizeSpec(int s)
            {
            size = Math.abs(s);
            if (s < 0)
                anchor = NEGATIVE_GROWTH;
            else
                anchor = POSITIVE_GROWTH;
            }

        public String toString()
            {
            return getClass().getName()+"#"+hashCode()+
                " size="+size+" wt="+weight+" anchor="+
                (anchor == POSITIVE_GROWTH ? "+" : "-");
            }
        }

    /**
     * A column is made up of a set of horizontal and vertical size
     * specifications.
     **/

    private static class Column
        {
        /** This column's vertical sizing specs. **/
        SizeSpec vertical = null;

        /** This column's horizontal sizing specs. **/
        SizeSpec horizontal = null;

        /**
         * Flag indicating whether columns are occupied by an interaction
         * pane.
         **/
        boolean interaction = false;

        /** Sum of vertical allocation for this column. **/
        float allocWeight = 0.0F;

        /**
         * Sum of the fixed heights allocated in this column.
         **/
        int allocHeight = 0;

        /** The computed height of this column. **/
        int height = 0;

        /**
         * The x-coordinate for this column; computed from the horizontal
         * spec.
         **/
        int x = 0;

        /**
         * The y-coordinate for this column.
         **/
        int y = 0;

        /** The next y-coordinate for placing the next pane. **/
        int nexty = 0;

        /**
         * The width of this column; computed from the horizontal spec.
         **/
        int width = 0;

        /**
         * Creates a new column
         *
         * @param hWt  the column's horizontal weight
         * @param vWt  the column's vertical weight
         **/

        public Column(float hWt, float vWt)
            {
            // Which overload runs depends on the argument types. Addition of 0.5F gives a weighted
            // spec, and 200 gives a fixed one.
            horizontal = new SizeSpec(hWt);
            vertical = new SizeSpec(vWt);
            }

        /**
         * Creates a new column
         *
         * @param hWt  the column's horizontal weight
         * @param vSz  the column's vertical size
         **/

        public Column(float hWt, int vSz)
            {
            horizontal = new SizeSpec(hWt);
            vertical = new SizeSpec(vSz);
            }

        /**
         * Creates a new column
         *
         * @param hSz  the column's horizontal size
         * @param vWt  the column's vertical weight
         **/

        public Column(int hSz, float vWt)
            {
            horizontal = new SizeSpec(hSz);
            vertical = new SizeSpec(vWt);
            }

        /**
         * Creates a new column
         *
         * @param hSz  the column's horizontal size
         * @param vSz  the column's vertical size
         **/

        public Column(int hSz, int vSz)
            {
            horizontal = new SizeSpec(hSz);
            vertical = new SizeSpec(vSz);
            }

        /** Returns a text representation of the Column object **/

        public String toString()
            {
            return getClass().getName()+"#"+hashCode()+
                " h=["+horizontal+"]"+
                " v=["+vertical+"]";
            }
        }


    /**
     * A constraint is used to track the placement requirements of
     * individual UI components.
     **/

    private static class Constraint
        {
        /** Component that must be placed **/
        Component comp = null;

        /** The starting column occupied by this component. **/
        int fromCol = 0;

        /** The ending column occupied by this component. **/
        int toCol = 0;

        /** The specified height of the component. **/
        int height = 0;

        /** The vertical height weight allocated for this component. **/
        float weight = 0.0F;

        /** Identifies content and pane component **/
        boolean content = false;

        /** Assigned location of this component after layout pass **/
        Rectangle loc = null;

        /**
         * Creates a constraint for an interactive component.
         *
         * @param cmp   the component to place.
         * @param from  the starting column for the component.
         * @param to    the ending column for the component.
         * @param ht    the height of the component.
         **/

        public Constraint(Component cmp, int from, int to, int ht)
            {
            comp = cmp;
            fromCol = from;
            toCol = to;
            height = ht;
            }

        /**
         * Creates a constraint for an interactive component.
         *
         * @param cmp   the component to place.
         * @param from  the starting column for the component.
         * @param to    the ending column for the component.
         * @param wt    the height weight of the component.
         **/

        public Constraint(Component cmp, int from, int to, float wt)
            {
            comp = cmp;
            fromCol = from;
            toCol = to;
            weight = wt;
            }

        /**
         * Creates a constraint for the content component
         *
         * @param cmp   the component to place.
         **/

        public Constraint(Component cmp)
            {
            comp = cmp;
            content = true;
            }
        }

    /** List of Column instances describing the layout. **/
    private ArrayList columns = new ArrayList();

    /** List of all constraints in this layout. **/
    private ArrayList constraints = new ArrayList();

    /** Map of components to their constraints **/
    private HashMap components = new HashMap();

    /** The total horizontal weight assigned. **/
    private float hWeight = 0.0F;

    /** The total horizontal size assigned. **/
    private int hSize = 0;

    /** The orientation of the tool bar for this window. **/
    private int toolOrientation = SwingConstants.HORIZONTAL;

    /**
     * Flag indicating whether the content area should be hidden (true)
     * or not.
     **/
    private boolean hideContentArea = false;

    /**
     * Flag indicating whether the interaction area should be moved to remove
     * empty space when the content area is hidden (true).
     **/
    private boolean moveable = true;

    /**
     * Horizontal translation applied to the interaction area during the
     * last layout.
     **/
    private int xTranslate = 0;

    /**
     * Vertical translation applied to the interaction area during the
     * last layout.
     **/
    private int yTranslate = 0;

    /** Area where the content panes should go. **/
    private Rectangle contentArea = null;

    /** Returns a text representation of instance. **/

    public String toString()
        {
        return getClass().getName()+"#"+hashCode()+
            " cols="+columns+
            " hWt="+hWeight+
            " hSize="+hSize+
            " orient="+(toolOrientation == SwingConstants.HORIZONTAL ? "H" : "V")+
            " hideContent="+hideContentArea+
            " moveable="+moveable+
            " dx="+xTranslate+
            " dy="+yTranslate+
            " contentArea="+contentArea;
        }

    /**
     * Called to add a column to the layout.
     */

    public void addColumn(float hWt, float vWt)
        {
        // Only weighted columns add to hWeight, and only fixed columns add to hSize. sizeColumns
        // divides the width left after hSize by hWeight.
        Column c = new Column(hWt, vWt);
        hWeight += c.horizontal.weight;
        columns.add(c);
        }

    /**
     * Called to add a column to the layout.
     */

    public void addColumn(int width, float vWt)
        {
        Column c = new Column(width, vWt);
        hSize += c.horizontal.size;
        columns.add(c);
        }

    /**
     * Called to add a column to the layout.
     */

    public void addColumn(float hWt, int vSz)
        {
        Column c = new Column(hWt, vSz);
        hWeight += c.horizontal.weight;
        columns.add(c);
        }

    /**
     * Called to add a column to the layout.
     */

    public void addColumn(int width, int height)
        {
        Column c = new Column(width, height);
        hSize += c.horizontal.size;
        columns.add(c);
        }


    /**
     * Sets the toolbar orientation for the tool chooser.
     *
     * @param orient  the orientation to set
     **/

    public void setToolBarOrientation(int orient)
        {
        toolOrientation = orient;
        }


    /**
     * Returns the current toolbar orientation
     *
     * @return  the orientation; either VERTICAL or HORIZONTAL
     **/

    public int getToolBarOrientation()
        {
        return toolOrientation;
        }

    /**
     * Sets the moveable flag; if false, then the interaction area will
     * not be translated to remove empty space when the content area is
     * hidden.
     *
     * @param  mv  the moveable flag
     **/

    public void setMoveable(boolean mv)
        {
        moveable = mv;
        }

    /**
     * Returns the moveable flag
     *
     * @return  the moveable flag
     **/

    public boolean isMoveable()
        {
        return moveable;
        }


    /**
     * Sets the hide content area flag
     *
     * @param hide  the hide content area flag
     **/

    public void setHideContentArea(boolean hide)
        {
        hideContentArea = hide;
        }

    /**
     * Returns the state of the hide content area flag
     *
     * @return  the state of the flag.
     **/

    public boolean getHideContentArea()
        {
        return hideContentArea;
        }

    /**
     * Adds a new interaction pane to the layout.  The height of the
     * pane will be based on the preferred height of the component.
     *
     * @param c          the component to add
     * @param firstCol   the first column the component manages
     * @param lastCol    the last column the component manages
     */

    public void addInteractionPane(Component c, int firstCol, int lastCol)
        {
        // The pane gets a fixed height taken from its preferred size at the time it is added.
        // Later changes to the preferred size are not picked up.
        int h = c.getPreferredSize().height;

        // When Platform.getLAF() reports 503, the pane is made 4 pixels shorter.
        if (Platform.getLAF() == 503)
            h -= 4;

        addInteractionPane(c, firstCol, lastCol, h);
        }

    /**
     * Adds a new interaction pane to the layout.
     *
     * @param c          the component to add
     * @param firstCol   the first column the component manages
     * @param lastCol    the last column the component manages
     * @param weight     allocation of height relative to other panes.
     */

    public void addInteractionPane(Component c, int firstCol, int lastCol,
        float weight)
        {
        // Columns must be added before panes. columns.get throws IndexOutOfBoundsException for an
        // index not yet added. If firstCol > lastCol, no column is touched, but the pane is still
        // listed.
        Constraint constraint = new Constraint(c, firstCol, lastCol, weight);

        for (int i=firstCol; i<=lastCol; i++)
            {
            Column col = (Column) columns.get(i);

            col.allocWeight += weight;
            col.interaction = true;
            }

        // The list order is the stacking order within a column. The map is keyed by component, so
        // adding the same component twice replaces the map entry while the list keeps both
        // constraints.
        constraints.add(constraint);
        components.put(c, constraint);
        }


    /**
     * Adds a new interaction pane to the layout.
     *
     * @param c          the component to add
     * @param firstCol   the first column the component manages
     * @param lastCol    the last column the component manages
     * @param height     the specified height of the component
     */

    public void addInteractionPane(Component c, int firstCol, int lastCol,
        int height)
        {
        Constraint constraint = new Constraint(c, firstCol, lastCol, height);

        for (int i=firstCol; i<=lastCol; i++)
            {
            Column col = (Column) columns.get(i);

            col.allocHeight += height;
            col.interaction = true;
            }

        constraints.add(constraint);
        components.put(c, constraint);
        }


    /**
     * Adds a content pane.
     *
     * @param c   the component to place.
     **/

    public void addContentPane(Component c)
        {
        Constraint constraint = new Constraint(c);

        constraints.add(constraint);
        components.put(c, constraint);
        }


    /**
     * Finds a constraint with the key of 'from' and replaces it with
     * a constraint containing the component 'to'.
     *
     * @param from  the original component
     * @param to    the replacement component
     **/

    public void replaceComponent(Component from, Component to)
        {
        // The constraint keeps its list position and the column allocations made for it. Only the
        // component changes. If 'from' is unknown, nothing happens.
        Constraint constraint = (Constraint) components.remove(from);

        if (constraint != null)
            {
            constraint.comp = to;
            components.put(to, constraint);
            }
        }


    /**
     * Invoked to layout components in a resized window.
     *
     * @param origin   the origin for placing components; defines the
     *                 upper left hand corner of the client window.
     * @param rect     the bounding rectangle for the area we have to
     *                 work in.
     * @param offset   the offset of a content component from the point
     *                 where it is to be placed (not applied to all
     *                 components)
     * @return  the rectangle of the region where the interaction area
     *          AFTER translation by the default translation (the
     *          translation point is tracked and can be requested
     *          via {@link #getTranslation}.
     */

    public Rectangle execute(Point origin, Rectangle rect, Point offset)
        {
        Rectangle r = rect;

        if (VClassFlags.LAYOUT.show())
            Debug.message(this, "execute",
                "Perform layout - origin = "+origin+
                ", region="+rect);

        // Clear the translation

        xTranslate = 0;
        // The translation is reset so that getTranslation reports 0,0 after a layout that did not
        // hide the content area.
        yTranslate = 0;

        // Build the column data

        sizeColumns(rect);

        // Place the interaction panes

        placeInteractionPanes(origin, rect);

        // Place the content panes

        contentArea = placeContentPanes(origin, rect);

        // If we are hiding the content area, the interaction area has
        // to be adjusted, by 'subtracting' the offset where it was placed
        // and then adding the origin again when it is placed.  Components
        // lying before the translation point get the additional offset.

        if (hideContentArea)
            {
            if (VClassFlags.LAYOUT.show())
                Debug.message(this, "execute",
                    "Translating coordinates: offset="+offset+
                    ", origin="+origin);

            translateCoordinates(origin, offset);

            // if the interaction area area 'snapped' to the top
            // and left of the window, return the diminished region

            r = getInteractionRegion();
            // null when there are no interaction panes; the caller then restores the normal
            // bounds. Otherwise the region is measured after translation. The content area is
            // shifted by the same translation.
            contentArea.x -= xTranslate;
            contentArea.y -= yTranslate;
            }

        if (VClassFlags.LAYOUT.show())
            Debug.message(this, "execute", "Returned region = "+r);

        return r;
        }


    /**
     *
     * Returns the translation that was used to move the interaction area.
     * This is equivalent to the upper left corner of the interaction area
     * when the layout was executed.  It is only accurate if 'moveable' is
     * true.
     *
     * @return  the translation point for the interaction area.
     **/

    public Point getTranslation()
        {
        return new Point(xTranslate, yTranslate);
        }


    /**
     * Returns the area to which the content panes are to be placed.
     **/

    public Rectangle getContentArea()
        {
        return new Rectangle(contentArea);
        }


    /**
     * In some modes of operations, components are moved to the upper
     * left corner of the client region when the layout was executed.  The
     * translation point is tracked and can be retrieved by calling
     * {@link #getTranslation}.
     **/

    private void translateCoordinates(Point origin, Point offset)
        {
        // Returns null when there are no interaction panes. In that case nothing moves and the
        // translation stays 0,0.
        Rectangle visible = getInteractionRegion();

        if (visible == null)
            return;

        int dx = visible.x;
        int dy = visible.y;

        // The shift moves the interaction region's upper-left corner to 0,0. It is recorded even
        // when it is zero.
        xTranslate = dx;
        yTranslate = dy;

        if (VClassFlags.LAYOUT.show())
            Debug.message(this, "translateCoordinates", "Translating by "+
                dx+", "+dy);

        if ((dx != 0) || (dy != 0))
            {
            Iterator i = constraints.iterator();

            while (i.hasNext())
                {
                Constraint constraint = (Constraint) i.next();

                // A coordinate before the translation point also loses the offset. With dx=200 and
                // offset.x=10, x=0 becomes -210 and x=250 becomes 50. The loc rectangles are
                // changed in place.
                if (constraint.loc.x < dx)
                    constraint.loc.x -= dx+offset.x;
                else
                    constraint.loc.x -= dx;

                if (constraint.loc.y < dy)
                    constraint.loc.y -= dy+offset.y;
                else
                    constraint.loc.y -= dy;

                if (VClassFlags.LAYOUT.show())
                    Debug.message(this, "translateCoordinates",
                        "Placing at "+constraint.loc);

                // A dialog gets the shift added back, so it keeps its position apart from any
                // offset. Its stored loc is changed as well, because rect is that same object.
                if (constraint.comp instanceof Dialog)
                    {
                    Rectangle rect = constraint.loc;

                    rect.translate(dx, dy);
                    place(origin, constraint.comp, rect);
                    }
                else
                    place(origin, constraint.comp, constraint.loc);
                }
            }
        }



    /**
     * Sets the vertical positions and heights of all the columns
     * with the vertical size specification.
     *
     * @param rect  the region for the columns.
     */

    private void sizeColumns(Rectangle rect)
        {
        int x = rect.x;
        int w = rect.width;
        int xr = x+w; // ALERT: Could be overflow!

        Iterator i = columns.iterator();

        while (i.hasNext())
            {
            Column column = (Column) i.next();

            if (column.horizontal.size > 0)
                column.width = column.horizontal.size;
            else if (column.horizontal.weight > 0.0F)
                {
                // A weighted column shares the width left after fixed columns. With w=1000,
                // hSize=200, weight 0.5 and hWeight 1.0, it gets 400. If fixed columns use the
                // whole width, each weighted column gets 30.
                if (hSize >= w)
                    column.width = 30;
                else
                    column.width =
                        (int)((w-hSize)*column.horizontal.weight/hWeight);
                }
            else
                column.width = 0;

            // Positive columns are packed left to right from rect.x. Negative columns are packed
            // right to left from the right edge, in the order they were added.
            if (column.horizontal.anchor == SizeSpec.POSITIVE_GROWTH)
                {
                column.x = x;
                x += column.width;
                }
            else
                {
                column.x = xr-column.width;
                xr -= column.width;
                }

            // A vertical weight is a fraction of the whole height, not relative to other columns.
            // With height 600 and weight 0.25, the column gets 150.
            if (column.vertical.size > 0)
                column.height = column.vertical.size;
            else
                column.height = (int)(rect.height*column.vertical.weight);

            // A negative vertical anchor aligns the column with the bottom of rect.
            if (column.vertical.anchor == SizeSpec.POSITIVE_GROWTH)
                column.y = rect.y;
            else
                column.y = rect.y+rect.height-column.height;

            // nexty is reset so that each layout stacks panes from the column top again.
            column.nexty = column.y;
            }
        }

    /**
     * Place all stacks that can be placed according to the current
     * column width allocation
     * @param origin   the origin for placing components; defines the
     *                 upper left hand corner of the client window.
     * @param desk     the bounding rectangle of the desktop for recalculation
     */

    public void placeInteractionPanes(Point origin, Rectangle desk)

        {
        // This relies on sizeColumns having run for the same region.
        Iterator i = constraints.iterator();

        while (i.hasNext())
            {
            Constraint constraint = (Constraint) i.next();

            if (!constraint.content)
                {
                int x = 0;
                int w = 0;

                // x and y come from the first spanned column only. The other spanned columns'
                // nexty values are not read.
                Column column = (Column)columns.get(constraint.fromCol);
                x = column.x;

                int y = column.nexty;
                int h;
                int ch;

                // Verify that the stack will fit vertically

                if (column.vertical.size > 0)
                    ch = column.vertical.size;
                else
                    ch = (int)(desk.height*column.vertical.weight);

                if (constraint.height > 0)
                    h = constraint.height;
                else if (constraint.weight > 0)
                    {
                    // A weighted pane shares what fixed heights leave in its first column. With
                    // ch=500, allocHeight=100, weight 1 and allocWeight 2, it gets 200. If fixed
                    // heights already exceed the column, it gets 25.
                    if (column.allocHeight > ch)
                        h = 25;
                    else
                        h = (int)((ch - column.allocHeight)*
                            constraint.weight/column.allocWeight);
                    }
                else
                    h = 0;

                // If there is no next item in a stack (and therefore
                // no more items in a column) and the calculated stack
                // height is not what it is supposed to be, then assign
                // the remaining column height

                if (!i.hasNext() &&
                        (y+h != column.y+ch))
                    h = column.y+ch-y;

                // Every spanned column continues below this pane, and the width is the sum of
                // their widths.
                for (int c=constraint.fromCol; c<=constraint.toCol; c++)
                    {
                    column = (Column)columns.get(c);
                    column.nexty = y+h;
                    w += column.width;
                    }

                constraint.loc = new Rectangle(x, y, w, h);
                place(origin, constraint.comp, constraint.loc);
                }
            }
        }


    /**
     * Place any content areas that can be place in the unoccupied
     * areas of the panel.
     *
     * @param origin   the origin for placing components; defines the
     *                 upper left hand corner of the client window.
     * @param desk     the bounding rectangle of the desktop for recalculation
     * @return  the largest empty rectangle
     **/

    private Rectangle placeContentPanes(Point origin, Rectangle desk)
        {
        // The free area starts as the whole desk and has each interaction pane cut out of it. desk
        // itself is removed from the list but is not changed.
        LinkedList rects = new LinkedList();

        int w = desk.width;
        int h = desk.height;

        rects.add(desk);

        Iterator i = constraints.iterator();

        while (i.hasNext())
            {
            Constraint constraint = (Constraint) i.next();

            if (!constraint.content)
                rects = excludeArea(rects, constraint.loc);
            }

        // Find the largest empty rectangle

        Rectangle largest = null;
        long area = 0;

        Iterator rectIter = rects.iterator();

        while (rectIter.hasNext())
            {
            Rectangle nrect = (Rectangle) rectIter.next();

            if (largest == null)
                {
                largest = nrect;
                area = largest.height*largest.width;
                }
            else
                {
                long narea = nrect.height*nrect.width;

                // The strict > keeps the first of equal areas.
                if (narea > area)
                    {
                    largest = nrect;
                    area = narea;
                    }
                }
            }

        // When panes cover everything, content gets a 100-wide strip just left of x=0.
        if (largest == null)
            largest = new Rectangle(-100, 0, 100, desk.height);

        // Place components in the rectangles

        Iterator constraintIter = constraints.iterator();

        while (constraintIter.hasNext())
            {
            Constraint constraint = (Constraint) constraintIter.next();

            if (constraint.content)
                {
                // Each content pane gets its own copy of the same rectangle, so later changes to
                // one loc do not move the others.
                constraint.loc = new Rectangle(largest);
                place(origin, constraint.comp, constraint.loc);
                }
            }

        return largest;
        }


    /**
     * Places a layout component in the specified position.  This
     * routine 'corrects' the boundary if it contains a 0-width or
     * 0-height.
     *
     * @param origin   the origin for placing components; defines the
     *                 upper left hand corner of the client window.
     * @param comp    the component to place
     * @param bounds  the component boundaries to set
     **/

    private void place(Point origin, Component comp, Rectangle bounds)
        {
        if (comp == null)
            return;

        // A zero-sized pane is moved to -10000,-10000 and keeps its current size, so it is out of
        // view rather than collapsed. The caller's rectangle is changed as well.
        if ((bounds.width == 0) || (bounds.height == 0))
            {
            bounds.x = -10000;
            bounds.y = -10000;
            bounds.width = comp.getWidth();
            bounds.height = comp.getHeight();
            }

        String nm = null;

        if (comp instanceof JInternalFrame)
            {
            JInternalFrame iFrm = (JInternalFrame) comp;

            try
                {
                // The frame is restored from maximized or iconified so that setBounds takes
                // effect. Vetoes are ignored, and the bounds are set anyway.
                iFrm.setMaximum(false);
                }
            catch (PropertyVetoException ignored)
                {;}

            try
                {
                iFrm.setIcon(false);
                }
            catch (PropertyVetoException ignored)
                {;}

            nm = iFrm.getTitle();
            }
        else if (comp instanceof Dialog)
            {
            // A Dialog is placed in screen coordinates, so origin is added. A new rectangle keeps
            // the caller's loc relative.
            bounds = new Rectangle(bounds.x+origin.x, bounds.y+origin.y,
                bounds.width, bounds.height);
            nm = ((Dialog) comp).getTitle();
            }
        else
            nm = "unknown("+System.identityHashCode(comp)+")";

        if (VClassFlags.LAYOUT.show())
            Debug.message("  Placing component '"+nm+"' at "+bounds);

        comp.setBounds(bounds);
        comp.validate();
        }


    /**
     * Takes a list of available rectangles and splits those that
     * intersect the specified rectangle around it.
     *
     * @param list  the list of rectangles
     * @param rect  the rectangle to exclude.
     * @return  the updated list
     **/

    private LinkedList excludeArea(LinkedList list, Rectangle rect)
        {
        LinkedList append = null;
        Iterator i = list.iterator();

        while (i.hasNext())
            {
            Rectangle avail = (Rectangle) i.next();

            if (avail.intersects(rect))
                {
                int above = rect.y-avail.y;
                int left = rect.x-avail.x;
                int below = avail.y+avail.height-(rect.y+rect.height);
                int right = avail.x+avail.width-(rect.x+rect.width);

                // Each intersecting rectangle is replaced by up to four strips. With avail
                // 0,0,100,100 and rect 20,30,10,10, they are above 0,0,100,30, below 0,40,100,60,
                // left 0,0,20,100 and right 30,0,70,100. The strips overlap at the corners.
                i.remove();

                if (append == null)
                    append = new LinkedList();

                if (above > 0)
                    {
                    Rectangle temp = new Rectangle(avail.x, avail.y,
                        avail.width, above);

                    append.add(temp);
                    }

                if (below > 0)
                    {
                    Rectangle temp = new Rectangle(avail.x, rect.y+rect.height,
                        avail.width, below);

                    append.add(temp);
                    }

                if (left > 0)
                    {
                    Rectangle temp = new Rectangle(avail.x, avail.y,
                        rect.x-avail.x, avail.height);

                    append.add(temp);
                    }

                if (right > 0)
                    {
                    Rectangle temp = new Rectangle(rect.x+rect.width, avail.y,
                        right, avail.height);

                    append.add(temp);
                    }
                }
            }

        // New strips are appended after the loop, so they are not tested against rect again in
        // this call. The same list is changed and returned.
        if (append != null)
            list.addAll(append);

        return list;
        }


    /**
     * Returns the region desktop pane that contains the interaction
     * area.  This is the union of all the interaction areas of each
     * component.
     *
     * @return  the largest region containing the interaction pane.
     **/

    private Rectangle getInteractionRegion()
        {
        Rectangle rect = null;

        Iterator i = constraints.iterator();

        while (i.hasNext())
            {
            Constraint constraint = (Constraint) i.next();

            if (!constraint.content)
                {
                // With a single pane, the returned rectangle is that pane's own loc object. A
                // union produces a new rectangle.
                if (rect == null)
                    rect = constraint.loc;
                else
                    rect = rect.union(constraint.loc);
                }
            }

        return rect;
        }
    }
