/*
 * Describes one client to listeners by address and name, with a flag marking whether it is the
 * local client; all three values are fixed at construction.
 */
package com.dormelio.jinx;

import java.util.EventObject;

public class ClientEvent extends EventObject
{
   private short addr;
   private String name;
   private boolean me;
   
   
   public ClientEvent(Object source, short addr, String name, boolean me)
   {
      super(source);
      this.addr = addr;
      this.name = name;
      this.me = me;
   }
   
   public short getAddress()
   {
      return(addr);
   }
   
   public String getName()
   {
      return(name);
   }
   
   public boolean isMe()
   {
      return(me);
   }
   
   public String toString()
   {
      return(getClass().getName() + ": " + name + "(" + addr + ")");
   }
}
