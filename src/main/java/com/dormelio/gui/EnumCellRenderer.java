package com.dormelio.gui;

import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * <code>EnumCellRenderer</code> is table cell renderer that displays
 * non-string values, Strings, and Icons.
 */
public class EnumCellRenderer extends DefaultTableCellRenderer
{
   private HashMap mapping = new HashMap();
   
   /**
    * Add a mapping from a particular Object to the appropriate String or Icon.
    * 
    * @param value value to translate
    * @param display String or Icon resulting from translation
    */
   public void addMapping( Object value, Object display )
   {
      mapping.put(value, display);
   }

   public void removeMapping( Object value )
   {
      mapping.remove(value);
   }

   protected void setValue( Object value )
   {
      // containsKey is checked, not the result of get, so a value mapped to null shows blank.
      // Unmapped values are displayed as they are.
      if( mapping.containsKey(value) )
         value = mapping.get(value);

      // Null, whether mapped or passed in, renders as an empty cell with no icon.
      if( value == null )
      {
         setIcon(null);
         setText("");
      }
      else if( value instanceof Icon )
      {
         setIcon((Icon)value);
         setText("");
      }
      else if( value instanceof String )
      {
         setIcon(null);
         setText((String)value);
      }
      else
      {
         setIcon(null);
         setText(value.toString());
      }
   }
}
