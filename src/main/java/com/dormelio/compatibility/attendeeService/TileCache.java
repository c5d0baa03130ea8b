package com.dormelio.compatibility.attendeeService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The current tiles of a logical image by tile number, with an index of the tile numbers that
 * share a CRC, so tiles with the same pixels can be sent once and referred to.
 */
class TileCache
{
    private HashMap tiles = new HashMap();
    private HashMap tilesByCRC = new HashMap();

    /**
     * Adds a tile, replacing the tile of the same number.
     */
    public void addTile(Tile tile)
    {
        Tile old = (Tile)tiles.put(tile.getTileNumber(), tile);

        if (old != null)
        {
            removeFromCRCSet(old);
        }

        if (tile.getTileCRC() != null)
        {
            Set numbers = (Set)tilesByCRC.get(tile.getTileCRC());

            if (numbers == null)
            {
                numbers = new HashSet();
                tilesByCRC.put(tile.getTileCRC(), numbers);
            }
            numbers.add(tile.getTileNumber());
        }
    }

    public boolean contains(Integer tileNumber)
    {
        return (tiles.containsKey(tileNumber));
    }

    public Tile getTile(Integer tileNumber)
    {
        return ((Tile)tiles.get(tileNumber));
    }

    /**
     * Gets the numbers of the tiles whose pixels have the given CRC.
     *
     * @return a copy of the set, or null when no tile has that CRC.
     */
    public Set getTileSet(Integer crc)
    {
        Set numbers = (crc != null) ? (Set)tilesByCRC.get(crc) : null;

        return ((numbers != null) ? new HashSet(numbers) : null);
    }

    public void clear()
    {
        tiles.clear();
        tilesByCRC.clear();
    }

    private void removeFromCRCSet(Tile tile)
    {
        if (tile.getTileCRC() == null)
        {
            return;
        }

        Set numbers = (Set)tilesByCRC.get(tile.getTileCRC());

        if (numbers != null)
        {
            numbers.remove(tile.getTileNumber());
            if (numbers.isEmpty())
            {
                tilesByCRC.remove(tile.getTileCRC());
            }
        }
    }
}
