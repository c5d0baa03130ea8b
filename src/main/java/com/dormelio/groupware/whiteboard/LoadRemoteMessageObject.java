package com.dormelio.groupware.whiteboard;

import java.io.Serializable;
import java.net.URL;

/**
 * Class for performing load requests over data channels.
 *
 */
public class LoadRemoteMessageObject implements Serializable
{
   //////////////////////////////
   //  VARIABLE AND CONSTANTS  //
   //////////////////////////////

   private int action;
   /**
    * Every field travels through default Java serialization, and URL is itself Serializable. No
    * serialVersionUID is declared, so renaming a field or changing its type changes the serialized
    * form the other end expects.
    */
   private short clientId;
   private int sequenceNumber;
   private URL fileURL;

   //////////////////////
   //  PUBLIC METHODS  //
   //////////////////////

   /**
    * Simple constructor sets default values.
    */
   public LoadRemoteMessageObject()
   {
      // -1 and null mark a field whose setter was never called. A receiver can then tell an
      // unassigned message from a filled one.
      action = -1;
      clientId = -1;
      sequenceNumber = -1;
      fileURL = null;
   }

   /**
    * Retrieve the action attribute from this object.
    */
   public int getAction()
   {
      return action;
   }

   /**
    * Retrieve the clientId attribute from this object.
    */
   public short getClientId()
   {
      return clientId;
   }

   /**
    * Retrieve the sequenceNumber attribute from this object.
    */
   public int getSequenceNumber()
   {
      return sequenceNumber;
   }

   /**
    * Retrieve the fileURL attribute from this object.
    */
   public URL getFileURL()
   {
      return fileURL;
   }

   /**
    * Assign the action attribute to this object.
    */
   public void setAction(int act)
   {
      action = act;
   }

   /**
    * Assign the clientId attribute to this object.
    */
   public void setClientId(short id)
   {
      clientId = id;
   }

   /**
    * Assign the sequenceNumber attribute to this object.
    */
   public void setSequenceNumber(int seq)
   {
      sequenceNumber = seq;
   }

   /**
    * Assign the fileURL attribute to this object.
    */
   public void setFileURL(URL url)
   {
      fileURL = url;
   }
}
