/*
 * Carries a channel name and one of three state codes (UP, DOWN, UNAVAILABLE) from a source object
 * to listeners; toString turns the state into a readable message.
 */
package com.dormelio.jinx;

import java.util.EventObject;

public class ChannelEvent extends EventObject
{
   public static final int UP =               1;
   public static final int DOWN =             2;
   public static final int UNAVAILABLE =      3;
   
   String channel;
   int state;
   short addr;
   
   public ChannelEvent(Object source, String channel, int state)
   {
      super(source);
      this.channel = channel;
      this.state = state;
   }
   
   public String getChannel()
   {
      return(channel);
   }
   
   public int getState()
   {
      return(state);
   }
   
   public String toString()
   {
      // A state outside 1 to 3 falls to the default text instead of throwing, so a bad code still
      // prints.
      switch(state)
      {
         case UP:
            return("ChannelEvent - Channel '" + channel + "' up");
         
         case DOWN:
            return("ChannelEvent - Channel '" + channel + "' down");
         
         case UNAVAILABLE:
            return("ChannelEvent - Channel '" + channel + "' unavailable");
         
         default:
            return("Channel Event - Invalid state for channel '" + channel + "'");
      }
   }
}
