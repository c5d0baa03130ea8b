package com.dormelio.vclass.client;

import com.dormelio.gui.CMenuButton;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.platform.Platform;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MenuComponent;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolBarSeparatorUI;

/**
 * Provides a window panel housing that accepts toolbar instances to display
 * within the toolbar area.
 */

public class VClassToolPanel extends JPanel implements SwingConstants {


  /** Fixed tool-size to set for dynamically added buttons **/
  private static final int TOOL_SIZE = 28;

  /** The internationalization helper class used for this instance */
  private I18n branding = null;

  /** The JToolBar created by this object */
  private JToolBar toolBar = new ToolBar();

  /** The JToolBar housing the website access button */
  private JToolBar siteBar = new ToolBar();

  /** The button used for website access */
  private JButton siteBtn = null;

  /** Custom icon for web site button **/
  private ImageIcon siteIcon = null;

  /**
   * Maps each toolbar button to the preferred size it had before setSize first changed it.
   */
  private HashMap sizes = new HashMap();

  /**
   * A counter for the number of tools that have been added by VClass
   * sessions.
   */
  private int nSessionTools = 0;

  /** Expose file menu items */
  public CMenuButton newButton;
  public CMenuButton openButton;
  public CMenuButton saveButton;
  public CMenuButton printButton;

  /**
   * Constructs a new VClassToolPanel object.
   *
   * @param br The string localization class instance
   */
  public VClassToolPanel(I18n br)
  {
    super();

    branding = br;
    setLayout(new BorderLayout(0, 0));
    toolBar.setFloatable(false);
    toolBar.setOrientation(VERTICAL);
    siteBar.setFloatable(false);
    siteBar.setOrientation(VERTICAL);
    // super.add is required here, since this class's add(Component, Object) places components into
    // toolBar rather than into the panel.
    super.add(toolBar, BorderLayout.CENTER);
    super.add(siteBar, BorderLayout.SOUTH);

    MainMenuBar mb = (MainMenuBar)VClass.getInstance().getMenuBar();

    newButton = new MenuButton(this, mb.menuNew, mb.itemNew);
    newButton.setIcon(br.getIcon("VClass.newIcon"));
    newButton.setActionCommand("toolBarNew");
    newButton.setToolTipText(br.getString("VClass.newButtonTip"));
    newButton.setPreferredSize(new Dimension(TOOL_SIZE, TOOL_SIZE));
    add(newButton, null, true);

    openButton = new MenuButton(this, mb.menuOpen, mb.itemOpen);
    openButton.setIcon(br.getIcon("VClass.openIcon"));
    openButton.setActionCommand("toolBarOpen");
    openButton.setToolTipText(br.getString("VClass.openButtonTip"));
    openButton.setPreferredSize(new Dimension(TOOL_SIZE, TOOL_SIZE));
    add(openButton, null, true);

    saveButton = new MenuButton(this, mb.menuSave, mb.itemSave);
    saveButton.setIcon(br.getIcon("VClass.saveIcon"));
    saveButton.setActionCommand("toolBarSave");
    saveButton.setToolTipText(br.getString("VClass.saveButtonTip"));
    saveButton.setPreferredSize(new Dimension(TOOL_SIZE, TOOL_SIZE));
    add(saveButton, null, true);

    if (VClass.getInstance().canPrint())
    {
      printButton = new MenuButton(this, mb.menuPrint, mb.itemPrint);
      printButton.setIcon(br.getIcon("VClass.printIcon"));
      printButton.setActionCommand("toolBarPrint");
      printButton.setToolTipText(br.getString("VClass.printButtonTip"));
      printButton.setPreferredSize(new Dimension(TOOL_SIZE, TOOL_SIZE));
      add(printButton, null, true);
    }

    siteIcon = br.getIcon("VClass.webSiteIcon");
    siteBtn = new JButton(siteIcon);
    siteBtn.setActionCommand("toolBarDormelioCom");
    siteBtn.setToolTipText(br.getString("VClass.webSiteTip"));
    siteBtn.setPreferredSize(new Dimension(TOOL_SIZE, TOOL_SIZE));
    siteBtn.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        siteBtn_actionPerformed(e);
      }
    });

    siteBar.add(siteBtn);

    setOrientation(HORIZONTAL);
  }

  public void setOrientation(int orientation)
  {
    Object myConstraint = BorderLayout.NORTH;
    Object siteBarConstraint = BorderLayout.EAST;
    int i;
    Component c;
    Border brdr = null;
    int laf;

    // Returns early when the orientation is unchanged. The constructor builds the toolbars
    // vertical and then asks for HORIZONTAL so that this full setup runs at least once.
    if (getOrientation() == orientation)
      return;

    laf = Platform.getLAF();

    switch (orientation)
    {
      case HORIZONTAL:
        myConstraint = BorderLayout.NORTH;
        siteBarConstraint = BorderLayout.EAST;
        // For LAF 502 a one-pixel grey matte line is drawn on the edge facing the content.
        // Otherwise the negative empty insets pull an etched border 2 pixels outward on the other
        // sides.
        if (laf == 502)
          brdr = BorderFactory.createMatteBorder(0, 0, 1, 0,
                  new Color(0x9f, 0x9f, 0x9f));
        else
          brdr = BorderFactory.createCompoundBorder(
                 BorderFactory.createEmptyBorder(-2, -2, 0, -2),
                 BorderFactory.createEtchedBorder());
        break;

      case VERTICAL:
        myConstraint = BorderLayout.WEST;
        siteBarConstraint = BorderLayout.SOUTH;
        if (laf == 502)
          brdr = BorderFactory.createMatteBorder(0, 0, 0, 1,
                  new Color(0x9f, 0x9f, 0x9f));
        else
          brdr = BorderFactory.createCompoundBorder(
                 BorderFactory.createEmptyBorder(-2, -2, -2, 0),
                 BorderFactory.createEtchedBorder());
        break;
    }

    // super is used because this class's own add and remove are redirected to toolBar. The site
    // bar must instead be moved within the panel itself.
    super.remove(siteBar);
    super.add(siteBar, siteBarConstraint);
    setBorder(brdr);
    toolBar.setOrientation(orientation);
    siteBar.setOrientation(orientation);
    // Every existing tool is resized, because each button's fixed axis swaps with the orientation.
    for (i = 0; i < toolBar.getComponentCount(); i++)
    {
      c = toolBar.getComponentAtIndex(i);
      setSize(c);
    }
    revalidate();
    repaint();
    return;
  }

  public int getOrientation()
  {
    return toolBar.getOrientation();
  }

  public void add(Action a)
  {
    toolBar.add(a);
  }

  public Component add(Component c)
  {
    setSize(c);
    return toolBar.add(c);
  }

  public void add(Component c, Object constraint)
  {
    setSize(c);
    toolBar.add(c, constraint);
  }

  public void add(Component c, Object constraint, int idx)
  {
    setSize(c);
    toolBar.add(c, constraint, idx);
  }

  public Component add(Component c, int idx)
  {
    setSize(c);
    return toolBar.add(c, idx);
  }

  public void add(PopupMenu p)
  {
    toolBar.add(p);
  }

  public Component add(String nm, Component c)
  {
    setSize(c);
    return toolBar.add(nm, c);
  }

  public void remove(Component c)
  {
    toolBar.remove(c);
  }

  public void remove(MenuComponent p)
  {
    toolBar.remove(p);
  }

  public void removeAt(int idx)
  {
    toolBar.remove(idx);
  }

  public void addSeparator()
  {
    addSeparator(-1);
  }

  public int getToolCount()
  {
    return toolBar.getComponentCount();
  }

  public synchronized void addSeparator(int idx)
  {
    Dimension s;
    JToolBar.Separator sep;

    // The separator size from the look and feel is given for a horizontal toolbar. Its width and
    // height are swapped for a vertical one. A null size is passed through unchanged.
    s = (Dimension)UIManager.get("ToolBar.separatorSize");
    if (s != null && getOrientation() == VERTICAL)
      s = new Dimension(s.height, s.width);
    sep = new JToolBar.Separator(s);
    // A separator's line runs across the toolbar, so its orientation is the opposite of the
    // toolbar's.
    if (getOrientation() == VERTICAL)
      sep.setOrientation(HORIZONTAL);
    else
      sep.setOrientation(VERTICAL);

    add(sep, idx);
  }

  void siteBtn_actionPerformed(ActionEvent e)
  {
    try
    {
      BrowserUtil.gotoURL(branding.getString("VClass.webSiteURL"));
    } catch (IOException ex)
    {
      Debug.exception(this, "siteBtn_actionPerformed", ex, true);
    }
  }

  /**
   * Buttons are sized to the toolbar's current orientation: the cross-axis size is fixed at
   * TOOL_SIZE and the length is kept from the button's first-seen preferred size. For example, a
   * 40x20 button becomes 40x28 when horizontal and 28x20 when vertical. Non-button components only
   * have their alignment centred.
   */
  private void setSize(Component c)
  {
    if (c instanceof AbstractButton)
    {
      AbstractButton btn = (AbstractButton)c;
      Dimension orig;
      int w, h;

      // The first preferred size seen is cached and reused, so repeated orientation switches never
      // build on an already forced size.
      if (!sizes.containsKey(btn))
      {
        orig = new Dimension(btn.getPreferredSize());
        sizes.put(btn, orig);
      } else
        orig = (Dimension)sizes.get(btn);
      w = orig.width;
      h = orig.height;
      if (getOrientation() == VERTICAL)
        w = TOOL_SIZE;
      else
        h = TOOL_SIZE;
      btn.setPreferredSize(new Dimension(w, h));
      btn.setMaximumSize(new Dimension(w, h));
      btn.setMinimumSize(new Dimension(w, h));
    } else if (c instanceof JToolBar.Separator)
    {
      if (getOrientation() == VERTICAL)
        ((JToolBar.Separator)c).setOrientation(HORIZONTAL);
      else
        ((JToolBar.Separator)c).setOrientation(VERTICAL);
    }
    if (c instanceof JComponent)
    {
      ((JComponent)c).setAlignmentX(0.5f);
      ((JComponent)c).setAlignmentY(0.5f);
    }
  }

  /**
   * Adds an item to the tool bar. Session items are added first, followed
   * by module items, in the order in which they were loaded.
   *
   * @param item
   *          the item to add to the tool bar (may be a tool button or a
   *          separator)
   * @param info
   *          the module information for the module adding the item
   * @param isSessionItem
   *          if <CODE>true</CODE>, indicates that a session is adding the
   *          item
   */
  public void add(Component item, ModInfo info, boolean isSessionItem)
  {
    class AddItemUI implements Runnable
    {

      private Component item;
      private int where;

      public AddItemUI(Component item, int where)
      {
        this.item = item;
        this.where = where;
      }

      public AddItemUI(int where)
      {
        this(null, where);
      }

      @Override
      public void run()
      {
        // An index outside the current range, including -1, appends to the end instead of
        // inserting.
        if (item != null)
        {
          if (where >= 0 && where < getToolCount())
            add(item, where);
          else
            add(item);
        } else
          addSeparator(where);
        revalidate();
        repaint();
      }
    }

    if (isSessionItem)
    {
      int idx;

      // Session tools always occupy the front of the toolbar. The separator between session and
      // module tools is created only with the first session tool, and only if module tools already
      // exist.
      idx = nSessionTools;
      moduleRun(new AddItemUI(item, idx));
      if (nSessionTools == 0 && getModuleToolCount() != 0)
      {

        // add the separator after the first session tool, if there are
        // modules with tools too
        idx++;
        moduleRun(new AddItemUI(idx));
      }
      nSessionTools++;
    } else
    {
      int idx;
      boolean addSeparatorAfter = false;

      // Index math uses the counters as they will be once every earlier queued change has run. The
      // counters are updated right away, so this relies on queued tasks running in the order they
      // were queued.
      idx = getModuleToolIndex(info);
      if (info.nToolbarItems == 0)
      {
        // add the new module
        if (idx > 0)
        {
          moduleRun(new AddItemUI(idx));
          idx++;
        } else
        {
          if (getModuleToolCount() > 0)
            addSeparatorAfter = true;
        }
      } else
      {
        // increase the starting index position
        if (idx > 0)
          idx++;
        idx += info.nToolbarItems;
      }
      moduleRun(new AddItemUI(item, idx));
      info.nToolbarItems++;
      if (addSeparatorAfter)
        moduleRun(new AddItemUI(idx + 1));
    }
  }

  /**
   * Removes an item from the tool bar.
   *
   * @param item
   *          the item to removed from the tool bar (may be a tool button or a
   *          separator)
   * @param info
   *          the module information for the module removing the item
   * @param isSessionItem
   *          if <CODE>true</CODE>, indicates that a session is removing the
   *          item
   */
  public void remove(Component item, ModInfo info, boolean isSessionItem)
  {
    class RemoveItemUI implements Runnable
    {

      private Component item;
      private int where;

      public RemoveItemUI(Component item)
      {
        init(item, -1);
      }

      public RemoveItemUI(int where)
      {
        init(null, where);
      }

      private void init(Component item, int where)
      {
        this.item = item;
        this.where = where;
      }

      @Override
      public void run()
      {
        if (item != null)
          remove(item);
        else
          removeAt(where);
        revalidate();
        repaint();
      }
    }

    if (isSessionItem)
    {
      moduleRun(new RemoveItemUI(item));

      // The counter drops at once, while the removal itself runs later on the UI thread.
      nSessionTools--;
      if (nSessionTools == 0)
        // removing the separator, which is always 0
        moduleRun(new RemoveItemUI(0));
    } else
    {
      int idx;

      // The index is taken before the counter drops. The item is removed before the separator, so
      // the separator at idx keeps its position.
      idx = getModuleToolIndex(info);
      moduleRun(new RemoveItemUI(item));
      info.nToolbarItems--;
      if (info.nToolbarItems == 0)
      {
        if (idx > 0)
          // remove the separator before this module's tools
          moduleRun(new RemoveItemUI(idx));
        else
        {
          // at position zero, make sure there are other modules with
          // items in the toolbar first, so the separator needs to be
          // removed
          if (getModuleToolCount() > 0)
            moduleRun(new RemoveItemUI(0));
        }
      }
    }
  }

  /**
   * Counts the toolbar items contributed by all modules.
   *
   * @return the total number of module toolbar items
   */
  private int getModuleToolCount()
  {
    int count = 0;
    ModInfo[] infos;
    ModInfo inf;
    int i;

    infos = VClass.getInstance().getModuleInfos();
    for (i = 0; i < infos.length; i++)
    {
      inf = infos[i];
      // Modules with no toolbar items add nothing to the total.
      if (inf.nToolbarItems > 0)
        count += inf.nToolbarItems;
    }
    return count;
  }

  /**
   * Searches the toolbar for the last position of an existing module that
   * is ordered after another. This requires a counting process of items
   * contributed by sessions and other modules loaded earlier.
   *
   * @param info
   *          the module information for the module to start searching after
   * @return the index into the toolbar that corresponds to the index of the
   *         last item which is less than the <CODE>ModInfo</CODE> object
   *         passed in, or <CODE>0</CODE> if no match was made
   */
  private int getModuleToolIndex(ModInfo info)
  {
    // The returned index is the slot of the separator before this module's group. For example,
    // with 2 session tools and one earlier module holding 4 tools, idx is (2+1) + (4+1) - 1 = 7.
    // The layout is s0 s1 sep a0..a3 sep, so the separator is at 7. The result is 0 when nothing
    // precedes the module.
    int idx = 0;
    ModInfo[] infos;
    ModInfo inf;
    int i;

    if (nSessionTools > 0)
    {
      // add the number of contributed session tools, plus the separator
      // between the session and module tools
      idx++;
      idx += nSessionTools;
    }
    infos = VClass.getInstance().getModuleInfos();
    for (i = 0; i < infos.length; i++)
    {
      inf = infos[i];
      if (inf.loadOrder < info.loadOrder)
      {
        // see if this has tools to add
        if (inf.nToolbarItems > 0)
        {
          // add the number of contributed tools, plus one for the
          // separator that must appear before it
          idx++;
          idx += inf.nToolbarItems;
        }
      }
    }
    // the first group of tools has no separator before it
    if (idx > 0)
      --idx;
    return idx;
  }

  /**
   * Runs the tool bar modification later on the Swing event thread.
   *
   * @param action
   *          the <CODE>Runnable</CODE> object to invoke
   */
  private void moduleRun(Runnable action)
  {
    try
    {
      Debug.swingInvokeLater(action);
    } catch (Exception ex)
    {
      Debug.exception(this, "moduleRun", ex, true);
    }
  }

  private static Method setFocusableMethod = null;
  private static Class componentClass;
  private static Class aquaToolBarSeparatorUIClass;

  /**
   * The checked exception is rethrown as an unchecked error, so this can be called inside static
   * initialiser expressions.
   */
  private static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  private static class ToolBar extends JToolBar implements ContainerListener
  {

    private static final Color AQUA_BACKGROUND = new Color(0xff, 0xff, 0xff, 120);
    private boolean paintAquaBackground;

    /**
     * Swing resolves ToolBarSeparatorUI by class name and calls its static createUI. That is why
     * AquaToolBarSeparatorUI is public and static and is registered by getName().
     */
    static
    {
      String clss;

      // Aqua look and feel before Mac OS X 10.5 or Java 1.5
      if (Platform.getLAF() == 502
              && (!Platform.checkOSVersion(202, "10.5+")
              || !Platform.checkJavaVersion("1.5+")))
      {
        clss = (String)UIManager.get("ToolBarSeparatorUI");
        if (clss.equals("javax.swing.plaf.basic.BasicToolBarSeparatorUI"))
        {
          UIManager
                  .put(
                  "ToolBarSeparatorUI",
                  (aquaToolBarSeparatorUIClass == null ? 
						  aquaToolBarSeparatorUIClass = classForName(
                          "com.dormelio.vclass.client.VClassToolPanel$AquaToolBarSeparatorUI")
                          : aquaToolBarSeparatorUIClass)
                  .getName());
          UIManager.put("ToolBar.separatorSize",
                  AquaToolBarSeparatorUI.SEPARATOR_SIZE);
        }
      }
    }

    public ToolBar()
    {
      super();
      addContainerListener(this);
      paintAquaBackground = (Platform.getLAF() == 502
              && (!Platform.checkOSVersion(202, "10.5+")
              || !Platform.checkJavaVersion("1.5+")));
    }

    @Override
    protected void paintComponent(Graphics g)
    {
      Dimension s;

      super.paintComponent(g);
      // Draws a translucent white layer (alpha 120) over the normal background.
      if (paintAquaBackground)
      {
        s = getSize();
        g.setColor(AQUA_BACKGROUND);
        g.fillRect(0, 0, s.width, s.height);
      }
    }

    public void componentAdded(ContainerEvent e)
    {
      Component comp;

      comp = e.getChild();
      // Buttons become non-opaque with rollover painting, except when LAF is 503 and OS is 208.
      if (comp instanceof AbstractButton
              && (Platform.getLAF() != 503
              || Platform.getOS() != 208))
      {
        ((AbstractButton)comp).setOpaque(false);
        RollOverBehavior.install((AbstractButton)comp);
      }
      // setFocusable is reached through reflection so this class still runs on older runtimes that
      // lack it. The Method is cached statically. Any failure is ignored and leaves the component
      // focusable.
      if (Platform.checkJavaVersion("1.4+"))
      {
        if (setFocusableMethod == null)
          try
          {
            setFocusableMethod = (componentClass == null ? 
				componentClass = classForName("java.awt.Component")
                    : componentClass).getMethod("setFocusable",
                    new Class[]{Boolean.TYPE});
          } catch (Exception ex)
          {
          }
        if (setFocusableMethod != null)
          try
          {
            setFocusableMethod.invoke(comp,
                    new Object[]{Boolean.FALSE});
          } catch (Exception ex)
          {
          }
      }
      invalidate();
    }

    public void componentRemoved(ContainerEvent e)
    {
      invalidate();
    }
  }

  /**
   * Custom UI that paints a dotted line in the center of the separator.
   */
  public static class AquaToolBarSeparatorUI extends BasicToolBarSeparatorUI
  {

    public static final Dimension SEPARATOR_SIZE = new Dimension(9, TOOL_SIZE);
    private static final Color COLOR = new Color(128, 128, 128);

    public static ComponentUI createUI(JComponent c)
    {
      return new AquaToolBarSeparatorUI();
    }

    @Override
    public void paint(Graphics g, JComponent c)
    {
      JToolBar.Separator sep;
      Dimension s;
      int x, y;

      sep = (JToolBar.Separator)c;
      s = c.getSize();
      g.setColor(COLOR);
      if (sep.getOrientation() == VERTICAL)
      {
        // Draws one-pixel dots every 3 pixels along the centre line. For example, a 9-wide
        // vertical separator gets dots at x = 4, y = 0, 3, 6.
        x = s.width / 2;
        for (y = 0; y < s.height; y += 3)
          g.drawLine(x, y, x, y);
      } else
      {
        y = s.height / 2;
        for (x = 0; x < s.width; x += 3)
          g.drawLine(x, y, x, y);
      }
    }

  }

  private static class MenuButton extends CMenuButton implements PropertyChangeListener
  {

    private JMenu menu;
    private final VClassToolPanel owner;

    public MenuButton(VClassToolPanel owner, JMenu menu, JMenuItem menuItem)
    {
      this.owner = owner;
      this.menu = menu;
      menuItem.addPropertyChangeListener("enabled", this);
    }

    @Override
    public void populateMenu()
    {
      // The first two entries of the menu are skipped. Only visible, enabled items that are not
      // submenus are copied into the popup.
      for (int i = 2; i < menu.getItemCount(); i++)
      {
        JMenuItem mi = menu.getItem(i);

        if (mi.isVisible() && mi.isEnabled() && !(mi instanceof JMenu))
        {
          add(new MenuButtonItem(mi));
        }
      }
    }

    @Override
    public void clearMenu()
    {
      removeAll();
    }

    /**
     * Keeps this button's enabled state in step with the menu item it was built from.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
      setEnabled((Boolean)e.getNewValue());
    }
  }

  private static class MenuButtonItem extends CMenuItem implements ActionListener
  {

    private JMenuItem menuItem;

    public MenuButtonItem(JMenuItem menuItem)
    {
      String text;

      this.menuItem = menuItem;
      text = menuItem.getText();
      setText(text);
      addActionListener(this);
    }

    /**
     * Clicking forwards to the original menu item, so that item's own listeners do the work.
     */
    public void actionPerformed(ActionEvent e)
    {
      menuItem.doClick();
    }
  }
}
