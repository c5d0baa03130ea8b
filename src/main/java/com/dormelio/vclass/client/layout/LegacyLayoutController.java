/*
 * Builds and manages the classic set of desktop layouts, each created and configured under a fixed
 * number from 1 to 8. The two docking layouts exist only when the platform supports docking.
 * Content panes and component replacements are applied to every existing layout, so whichever
 * layout is chosen holds the same components. attach must run before layout(), because layout()
 * reads the toolbar from the attached application and moves it to match the chosen layout's
 * orientation before handing off to the superclass.
 */
package com.dormelio.vclass.client.layout;

import com.dormelio.platform.Platform;
import com.dormelio.vclass.client.AbstractModularApp;
import com.dormelio.vclass.client.VClass;
import com.dormelio.vclass.client.VClassToolPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.Icon;

/**
 * A VClassLayoutController subclass which defines and manages the
 * "classic view" layouts.
 */
public class LegacyLayoutController extends VClassLayoutController
{
    private VClassLayout stdLayout;
    private VClassLayout wideLayout;
    private VClassLayout tallLayout;
    private VClassLayout minLayout;
    private VClassLayout flatLayout;
    private VClassLayout dockLeftLayout;
    private VClassLayout dockRightLayout;
    private VClassLayout whiteboardLayout;

    private VClass vClass;

    public LegacyLayoutController()
    {
        super(0);
    }

    /**
     * Each layout is given the same number here that setLayout and setup later pair it with, so a
     * layout keeps one number throughout.
     */
    protected void init(int variant)
    {
        stdLayout = new VClassLayout();
        initLayout(stdLayout, 1);

        wideLayout = new VClassLayout();
        initLayout(wideLayout, 2);

        tallLayout = new VClassLayout();
        initLayout(tallLayout, 3);

        minLayout = new VClassLayout();
        initLayout(minLayout, 4);

        flatLayout = new VClassLayout();
        initLayout(flatLayout, 5);

        // The docking layouts are created only here, and the same platform check guards every
        // later use of these two fields.
        if (Platform.isDockingSupported())
        {
            dockLeftLayout = new VClassLayout();
            initLayout(dockLeftLayout, 6);

            dockRightLayout = new VClassLayout();
            initLayout(dockRightLayout, 7);
        }

        whiteboardLayout = new VClassLayout();
        initLayout(whiteboardLayout, 8);
    }

    /**
     * Ids are matched exactly and case-sensitively, so "Wide" falls through to the exception, and
     * a null id throws NullPointerException from equals.
     */
    public void setLayout(String layoutID)
    {
        if (layoutID.equals("std"))
        {
            setLayout(stdLayout, 1);
        }
        else if (layoutID.equals("wide"))
        {
            setLayout(wideLayout, 2);
        }
        else if (layoutID.equals("tall"))
        {
            setLayout(tallLayout, 3);
        }
        else if (layoutID.equals("min"))
        {
            setLayout(minLayout, 4);
        }
        else if (layoutID.equals("flat"))
        {
            setLayout(flatLayout, 5);
        }
        else if (layoutID.equals("dockLeft"))
        {
            setLayout(dockLeftLayout, 6);
        }
        else if (layoutID.equals("dockRight"))
        {
            setLayout(dockRightLayout, 7);
        }
        else if (layoutID.equals("whiteboard"))
        {
            setLayout(whiteboardLayout, 8);
        }
        else
        {
            throw new IllegalArgumentException("Invalid layout: " + layoutID);
        }
    }

    public String getDisplayName(String layoutID)
    {
        return super.getDisplayName(layoutID);
    }

    public String getToolTip(String layoutID)
    {
        return super.getToolTip(layoutID);
    }

    public Icon getIcon(String layoutID, int size)
    {
        return super.getIcon(layoutID, size);
    }

    /**
     * Configures each layout with the same layout and number pairs used in init.
     */
    protected void setup()
    {
        setupLayout(stdLayout, 1);
        setupLayout(wideLayout, 2);
        setupLayout(tallLayout, 3);
        setupLayout(minLayout, 4);
        setupLayout(flatLayout, 5);

        if (Platform.isDockingSupported())
        {
            setupLayout(dockLeftLayout, 6);
            setupLayout(dockRightLayout, 7);
        }

        setupLayout(whiteboardLayout, 8);
    }

    /**
     * Adding the child to every layout means a later switch of layouts still shows this pane.
     */
    protected void addContentPane(Component child)
    {
        stdLayout.addContentPane(child);
        wideLayout.addContentPane(child);
        tallLayout.addContentPane(child);
        minLayout.addContentPane(child);
        flatLayout.addContentPane(child);

        if (Platform.isDockingSupported())
        {
            dockLeftLayout.addContentPane(child);
            dockRightLayout.addContentPane(child);
        }

        whiteboardLayout.addContentPane(child);
    }

    /**
     * The swap is applied to every layout for the same reason as in addContentPane, so no layout
     * keeps a reference to the old component.
     */
    protected void replaceComponent(Component oldComp, Component newComp)
    {
        stdLayout.replaceComponent(oldComp, newComp);
        wideLayout.replaceComponent(oldComp, newComp);
        tallLayout.replaceComponent(oldComp, newComp);
        minLayout.replaceComponent(oldComp, newComp);
        flatLayout.replaceComponent(oldComp, newComp);

        if (Platform.isDockingSupported())
        {
            dockLeftLayout.replaceComponent(oldComp, newComp);
            dockRightLayout.replaceComponent(oldComp, newComp);
        }

        whiteboardLayout.replaceComponent(oldComp, newComp);
    }

    public void attach(AbstractModularApp app, Rectangle bounds)
    {
        super.attach(app, bounds);
        // The cast throws ClassCastException if app is not a VClass, and layout() needs this
        // field, so attach must be called before layout().
        vClass = (VClass)app;
    }

    public void layout()
    {
        //move the toolbar when the layout wants a different orientation
        VClassToolPanel tb = vClass.getToolBar();
        int toolBarOrientation = tb.getOrientation();
        int layoutTBOrientation = layout.getToolBarOrientation();

        // The toolbar is re-parented only when its orientation differs, which avoids a remove and
        // add on every layout pass.
        if (layoutTBOrientation != toolBarOrientation)
        {
            // The toolbar is removed before its orientation changes and then re-added at the
            // matching edge. For example, a layout orientation of 1 with a toolbar at 0 moves the
            // toolbar from NORTH to WEST, and any non-zero value also goes WEST.
            Container p = tb.getParent();
            p.remove(tb);
            tb.setOrientation(layoutTBOrientation);

            // 0 is horizontal
            if (layoutTBOrientation == 0)
                p.add(tb, BorderLayout.NORTH);
            else
                p.add(tb, BorderLayout.WEST);
        }

        // The superclass layout runs only after any toolbar move, so it works with the parent
        // container's updated contents.
        super.layout();
    }
}
