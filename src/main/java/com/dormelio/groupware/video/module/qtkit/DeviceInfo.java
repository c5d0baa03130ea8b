package com.dormelio.groupware.video.module.qtkit;

import com.dormelio.util.StringUtils;

/**
 * DeviceInfo
 * <p>
 * Information about a known video device
 * </p>
 */
public class DeviceInfo
{
   /**
    * Separates the escaped name from the escaped ID in the multiplexed form "name$id".
    */
   private static final String DELIMITER = "$";
   private static final char ESCAPE = '\\';

   private String name = null;
   private String model = null;
   private String id = null;

   /**
    * Create a DeviceInfo from known values
    * 
    * @param name
    *           the display name
    * @param model
    *           the device model
    * @param id
    *           the unique ID
    */
   DeviceInfo(String name, String model, String id)
   {
      this.name = name;
      this.model = model;
      this.id = id;
   }

   /**
    * Create a DeviceInfo from a multiplexed representation
    * 
    * @param multiplexed
    *           the multiplexed representation previously returned by
    *           {@link #getMultiplexed()}
    */
   DeviceInfo(String multiplexed)
   {
      // Only an unescaped delimiter counts as the split point, so an escaped "$" inside the name
      // stays part of the name.
      int pos = StringUtils.indexOfEscaped(multiplexed, DELIMITER, ESCAPE);
      if (pos < 0)
      {
         // With no unescaped delimiter, the whole string is both name and ID and is not unescaped.
         name = multiplexed;
         id = multiplexed;
         model = "";
      }
      else
      {
         name = StringUtils.unescape(multiplexed.substring(0, pos), ESCAPE);
         id = StringUtils.unescape(multiplexed.substring(pos + 1), ESCAPE);
         // The model never appears in the multiplexed form, so after parsing it is always empty.
         model = "";
      }
   }

   /**
    * Get the name suitable for display to users
    * 
    * @return the display name
    */
   public String getDisplayName()
   {
      return name;
   }

   /**
    * Get the unique ID that can be used to open this device
    * 
    * @return a unique ID
    */
   public String getDeviceUID()
   {
      return id;
   }

   /**
    * Get the multiplexed representation of this device info
    * 
    * @return a string that is easy to parse into its constituent parts
    */
   public String getMultiplexed()
   {
      return new StringBuffer().append(StringUtils.escape(name, DELIMITER, ESCAPE)).append(DELIMITER).append(
               StringUtils.escape(id, DELIMITER, ESCAPE)).toString();
   }

   /**
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      return getDisplayName();
   }
}
