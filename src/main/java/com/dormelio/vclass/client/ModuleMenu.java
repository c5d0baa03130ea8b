package com.dormelio.vclass.client;

import com.dormelio.gui.CMenu;
import com.dormelio.util.Debug;
import com.dormelio.util.StringComparator;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

//------------------------------------------------------------------------------
/**
 * Extended menu that can contain "partitions" -- sections that can be added
 * and removed and whose contents can be shown as submenus.
 *
 */
public class ModuleMenu
    extends CMenu
{
    //--------------------------------------------------------------------------
    /*
     * Per-owner menu info.
     */
    class MMOwner
    {
        /** Menu partition owner (like a module). */
        public Object owner = null;
        /** Menu partition label. */
        public String label = null;
        /** Menu partition mnemonic, if any. */
        public Character mnemonic = null;
        /** Submenu for this partition, if non-null. */
        public JMenu submenu = null;
        /** Number of menu items added to this partition. */
        public int count = 0;

        public MMOwner() {
        } // end of MMOwner()
        public MMOwner(Object o) {
            owner = o;
        } // end of MMOwner(Object)
        public MMOwner(Object o, String l) {
            owner = o;
            label = l;
        } // end of MMOwner(Object, String)
    }
    /** Menu partitions. */
    private ArrayList partitions = new ArrayList();
    /** String comparator. */
    private StringComparator compare = new StringComparator(true,
        1);

    //--------------------------------------------------------------------------
    /**
     * Create a new menu instance.
     */
    public ModuleMenu()
    {
        // Every constructor seeds a partition with null owner and null label. It holds items added
        // through the plain menu API and catches items with unknown owners in doAdd and remove;
        // without it such adds return false.
        partitions.add(new MMOwner());
    } // end of ModuleMenu()

    //--------------------------------------------------------------------------
    /**
     * Create a new labeled menu instance.
     *
     * @param  label  The menu label.
     */
    public ModuleMenu(String label)
    {
        super(label);
        partitions.add(new MMOwner());
    } // end of ModuleMenu(String)

    //--------------------------------------------------------------------------
    /**
     * Create a new labeled menu instance.
     *
     * @param  label   The menu label.
     * @param  status  Whether to enable status feedback.
     */
    public ModuleMenu(String label, boolean status)
    {
        super(label, status);
        partitions.add(new MMOwner());
    } // end of ModuleMenu(String, boolean)

    //--------------------------------------------------------------------------
    /**
     * Add a new menu partition.  Partitions with null names are not shown
     * as submenus.
     *
     * @param  owner  The owner of the partition.
     */
    public void addPartition(Object owner) {
        // Partitions are kept in label order by insert. An owner added twice gets two entries, and
        // lookups by owner use the first.
        insert(new MMOwner(owner));
    } // end of addPartition(Object)

    //--------------------------------------------------------------------------
    /**
     * Add a new menu partition.  Partitions with null names are not shown
     * as submenus.
     *
     * @param  owner  The owner of the partition.
     * @param  name   The name of the partition.
     */
    public void addPartition(Object owner, String name) {
        insert(new MMOwner(owner, name));
    } // end of addPartition(Object, String)

    //--------------------------------------------------------------------------
    /**
     * Change the name of the partition associated with the given owner.
     *
     * @param  owner  The partition owner.
     * @param  label  The new label for the partition.
     */
    public void changePartition(Object owner, String label)
    {
        // Owners are matched by identity, not equals.
        for(int i = 0; i < partitions.size(); i++) {
            MMOwner o = (MMOwner)partitions.get(i);
            if(o.owner == owner) {
                if(o.submenu != null) o.submenu.setText(label);
                // A label the comparator treats as equal keeps the partition where it is; only the
                // stored text changes.
                if(compare.compare(o.label, label) == 0) {
                    o.label = label;
                    return;
                }
                // A partition with items cannot switch between named and unnamed, because its
                // items live either directly in this menu or in its submenu. Such a rename throws.
                if(o.count > 0) {
                    if(o.label == null || label == null) {
                        throw new RuntimeException("Rename partition from " +
                            o.label + " to " + label + " with " +
                            o.count + " children");
                    } else {
                        // The submenu leaves the menu here, and insert puts it back at the slot
                        // for the new label.
                        if(o.submenu != null) super.remove(o.submenu);
                    }
                }
                partitions.remove(i);
                o.label = label;
                insert(o);
                break;
            }
        }
    } // end of changePartition(Object, String)

    //--------------------------------------------------------------------------
    /**
     * Set a mnemonic to be used for the partition with the given owner.
     *
     * @param  owner     The owner of the partition.
     * @param  mnemonic  The mnemonic for the partition name.
     */
    public void setPartitionMnemonic(Object owner, char mnemonic)
    {
        // Every partition with this owner is updated. The mnemonic is kept so that a submenu
        // created later in doAdd also gets it.
        for(int i = 0; i < partitions.size(); i++) {
            MMOwner o = (MMOwner)partitions.get(i);
            if(o.owner == owner) {
                o.mnemonic = new Character(mnemonic);
                if(o.submenu != null) o.submenu.setMnemonic(o.mnemonic.charValue());
            }
        }
    } // end of setPartitionMnemonic(Object, char)

    //--------------------------------------------------------------------------
    /*
     * Insert a new MMOwner into the partitions array in the correct place based
     * on the comparator.
     */
    private void insert(MMOwner owner)
    {
        // index counts the menu positions taken by partitions before the insertion point. An
        // unnamed partition takes one per item; a named one takes a single slot once its submenu
        // exists. Example: an unnamed partition with 3 items, then "A" with 2, puts the next
        // partition at position 4. An equal label goes after existing ones, since only a strictly
        // smaller label inserts earlier.
        int index = 0;
        for(int i = 0; i < partitions.size(); i++) {
            MMOwner o = (MMOwner)partitions.get(i);
            if(compare.compare(owner.label, o.label) < 0) {
                partitions.add(i, owner);
                if(owner.count > 0 && owner.submenu != null) {
                    super.insert(owner.submenu, index);
                }
                return;
            } else {
                if(o.label == null) {
                    index += o.count;
                } else if(o.count > 0) {
                    ++index;
                }
            }
        }
        partitions.add(owner);
        if(owner.count > 0 && owner.submenu != null) {
            super.insert(owner.submenu, index);
        }
    } // end of insert(MMOwner)

    //--------------------------------------------------------------------------
    /**
     * Remove the menu partition with the given owner.
     *
     * @param  owner  The partition owner to remove.
     */
    public void removePartition(Object owner)
    {
        // Only the partition entry is dropped; no component is removed from the menu here.
        for(int i = 0; i < partitions.size(); i++) {
            MMOwner o = (MMOwner)partitions.get(i);
            if(o.owner == owner) {
                partitions.remove(i);
                break;
            }
        }
    } // end of removePartition(Object)

    //--------------------------------------------------------------------------
    /**
     * Add a menu item for the given owner.
     *
     * @param  owner  The partition owner.
     * @param  item   The menu item to add.
     *
     * @return  The new menu item.
     */
    public JMenuItem add(Object owner, JMenuItem item)
    {
        doAdd(owner, item);
        return item;
    } // end of add(Object, JMenuItem)

    //--------------------------------------------------------------------------
    /**
     * Add a menu item for the given owner.
     *
     * @param  owner  The partition owner.
     * @param  item   The menu item to add.
     *
     * @return  The new menu item.
     */
    public Component add(Object owner, Component item)
    {
        doAdd(owner, item);
        return item;
    } // end of add(Object, Component)

    //--------------------------------------------------------------------------
    /**
     * Add a menu item for the given owner.
     *
     * @param  owner  The partition owner.
     * @param  item   The menu item to add.
     *
     * @return  true if successful.
     */
    public boolean doAdd(Object owner, Component item)
    {
        // Positions are counted the same way as in insert, so index ends at the first menu
        // position of the owner's partition.
        int index = 0;
        for(int i = 0; i < partitions.size(); i++) {
            MMOwner o = (MMOwner)partitions.get(i);
            if(o.owner == owner) {
                if(o.label == null) {
                    // An unnamed partition's items sit directly in this menu, so a new one goes
                    // right after its existing items at index + count. It is appended when that is
                    // at or past the end.
                    if(index + o.count >= getItemCount()) {
                        if(item instanceof JMenuItem) {
                            super.add(item);
                        } else if(item instanceof JSeparator) {
                            super.addSeparator();
                        } else {
                            Debug.error(this, "doAdd", "Unable to add " +
                                item.getClass() + " to " + getText());
                        }
                    } else {
                        if(item instanceof JMenuItem) {
                            super.insert((JMenuItem)item, index + o.count);
                        } else if(item instanceof JSeparator) {
                            super.insertSeparator(index + o.count);
                        }
                    }
                } else {
                    // A named partition gets its submenu with its first item, inserted at the
                    // partition's slot, so an empty named partition takes no room in the menu.
                    if(o.count == 0) {
                        o.submenu = new JMenu();
                        o.submenu.setText(o.label);
                        if(o.mnemonic != null) {
                            o.submenu.setMnemonic(o.mnemonic.charValue());
                        }
                        if(index >= getItemCount()) {
                            super.add(o.submenu);
                        } else {
                            super.insert(o.submenu, index);
                        }
                    }
                    o.submenu.add(item);
                }
                // count drives the menu position of every later partition.
                ++o.count;
                return true;
            } else {
                if(o.label == null) {
                    index += o.count;
                } else if(o.count > 0) {
                    ++index;
                }
            }
        }
        // An unknown non-null owner falls back to the null-owner partition. The retry cannot
        // recurse further because its owner is null.
        if(owner != null) {
            if(!doAdd(null, item)) {
                Debug.error(this, "doAdd", "Unknown partition owner: " + owner);
                return false;
            } else {
                return true;
            }
        }
        return false;
    } // end of doAdd(Object, Component)

    //--------------------------------------------------------------------------
    /**
     * Add a menu item for the given owner.
     *
     * @param  owner  The partition owner.
     * @param  item   The item with this label to add.
     *
     * @return  The new menu item.
     */
    public JMenuItem add(Object owner, String item) {
        return add(owner, new JMenuItem(item));
    } // end of add(Object, String)

    //--------------------------------------------------------------------------
    /**
     * Remove a menu item for the given owner, returning whether removal or
     * found.
     *
     * @param  owner  The partition owner.
     * @param  item   The item to remove.
     *
     * @return  true if item removed, false otherwise.
     */
    public boolean remove(Object owner, Component item)
    {
        int offset = 0;
        for(int i = 0; i < partitions.size(); i++) {
            MMOwner o = (MMOwner)partitions.get(i);
            if(o.owner == owner) {
                // Items of an unnamed partition are removed from this menu directly.
                if(o.label == null) {
                    super.remove(item);
                    --o.count;
                } else {
                    if(o.count > 0) {
                        o.submenu.remove(item);
                        --o.count;
                        // When a named partition's last item goes, its submenu leaves the menu and
                        // is dropped. The next add builds a new one.
                        if(o.count == 0) {
                            super.remove(o.submenu);
                            o.submenu = null;
                        }
                    }
                }
                // true means the owner's partition was found, not that the item was present.
                return true;
            } else {
                if(o.label == null) {
                    offset += o.count;
                } else if(o.count > 0) {
                    ++offset;
                }
            }
        }
        // An unknown owner falls back to the null-owner partition, as in doAdd.
        if(owner != null) {
            if(remove((Object)null, item)) {
                return true;
            }
            Debug.error(this, "doRemove", "Remove component with unknown owner: " + owner);
        }
        return false;
    } // end of remove(Object, Component)

    //--------------------------------------------------------------------------
    /**
     * Add a menu item to the menu, associated with no specific partition.
     *
     * @param  string  Menu item text.
     *
     * @return  The new menu item.
     */
    public JMenuItem add(String string)
    {
        // The inherited add methods are overridden to go through the null-owner partition. Plain
        // additions are then counted, and the positions of other partitions stay correct.
        JMenuItem item = new JMenuItem(string);
        doAdd(null, item);
        return item;
    } // end of add(String)

    //--------------------------------------------------------------------------
    /**
     * Add a menu item to the menu, associated with no specific partition.
     *
     * @param  item  The menu item to add.
     *
     * @return  The new menu item.
     */
    public JMenuItem add(JMenuItem item)
    {
        doAdd(null, item);
        return item;
    } // end of add(JMenuItem)

    //--------------------------------------------------------------------------
    /**
     * Add a menu item to the menu, associated with no specific partition.
     *
     * @param  c  The menu item to add.
     *
     * @return  The new menu item.
     */
    public Component add(Component c)
    {
        doAdd(null, c);
        return c;
    } // end of add(Component)

    //--------------------------------------------------------------------------
    /**
     * Remove the given menu item from the menu, without regard to its
     * partition.
     *
     * @param  item  The menu item to remove.
     */
    public void remove(JMenuItem item)
    {
        // Removal by item goes through the null-owner partition only.
        remove((Object)null, item);
    } // end of remove(JMenuItem)

    //--------------------------------------------------------------------------
    /**
     * Not supported; always throws.
     *
     * @param  c  The menu item to remove.
     */
    public void remove(Component c)
    {
        // Code here that needs a component removed calls super.remove, which bypasses this
        // override.
        throw new RuntimeException();
    } // end of remove(Component)

} // end of ModuleMenu
