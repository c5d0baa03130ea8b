package com.dormelio.groupware.appshare;

import java.util.HashMap;

/**
 * The tile history shared by an encoder and its decoders. Definitions are
 * stored in a ring of slots in the order they are added, so that both sides
 * give the same tile the same slot as long as they add the same tiles in the
 * same order.
 */
public class TileCache {

    private AppShareTileDefn[] slots;
    private int next = 0;
    /** Pixel hash to the newest slot holding pixels with that hash. */
    private HashMap byHash = new HashMap();

    /**
     * Creates a history.
     *
     * @param size the number of slots; 0 keeps nothing
     */
    public TileCache(int size) {
        slots = new AppShareTileDefn[Math.max(0, size)];
    }

    /**
     * @return the number of slots
     */
    public int getSize() {
        return slots.length;
    }

    /**
     * Changes the number of slots, dropping every stored tile.
     *
     * @param size the new number of slots
     */
    public void setSize(int size) {
        slots = new AppShareTileDefn[Math.max(0, size)];
        clear();
    }

    /**
     * Drops every stored tile.
     */
    public void clear() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }

        next = 0;
        byHash.clear();
    }

    /**
     * Stores a copy of a definition in the next slot.
     *
     * @param defn the definition to keep
     * @return the slot used, or -1 when the history has no slots
     */
    public int add(AppShareTileDefn defn) {
        if (slots.length == 0) {
            return -1;
        }

        int slot = next;
        AppShareTileDefn old = slots[slot];

        if (old == null) {
            old = new AppShareTileDefn();
            slots[slot] = old;
        }
        else {
            Integer oldHash = Integer.valueOf(old.pixelHash());
            Integer at = (Integer)byHash.get(oldHash);

            if (at != null && at.intValue() == slot) {
                byHash.remove(oldHash);
            }
        }

        old.copyFrom(defn);
        byHash.put(Integer.valueOf(old.pixelHash()), Integer.valueOf(slot));
        next = (next + 1) % slots.length;
        return slot;
    }

    /**
     * Returns the definition in a slot.
     *
     * @param slot the slot
     * @return the definition, or null when the slot is empty or out of range
     */
    public AppShareTileDefn get(int slot) {
        if (slot < 0 || slot >= slots.length) {
            return null;
        }

        return slots[slot];
    }

    /**
     * Finds a stored tile with the same pixels.
     *
     * @param defn the definition to look for
     * @return its slot, or -1 when no stored tile has these pixels
     */
    public int lookupDuplicate(AppShareTileDefn defn) {
        if (defn == null) {
            return -1;
        }

        Integer at = (Integer)byHash.get(Integer.valueOf(defn.pixelHash()));

        if (at == null) {
            return -1;
        }

        AppShareTileDefn found = slots[at.intValue()];

        return (found != null && found.samePixels(defn)) ? at.intValue() : -1;
    }
}
