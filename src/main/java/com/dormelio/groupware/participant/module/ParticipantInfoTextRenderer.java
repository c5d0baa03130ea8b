/*
 * Renders each cell of a participant table by taking the JLabel from a DefaultTableCellRenderer
 * and restyling it for the client or group in that row of the ParticipantTableModel. Client rows
 * get a foreground colour and font based on the away, audio-setup, chair and local-client states,
 * plus a member icon; in the last column their text also gets parenthesized qualifiers from
 * getAnnotatedName. The constructor calls updateColors once to fit the "me" and "away" colours to
 * the look-and-feel backgrounds. Changing myColor or awayColor through the setters has no visible
 * effect until updateColors runs again.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class ParticipantInfoTextRenderer
   implements TableCellRenderer
{
   private I18n i18n = new I18n(this);
   /**
    * Delegate renderer; its component is fetched and restyled on every render call.
    */
   private TableCellRenderer parent;
   /**
    * Stays null until setModeratorDescription is called, so chair members get no qualifier text by
    * default.
    */
   private String chairDesc = null;
   private String myDesc = null;
   private String audioSetupDesc = null;
   private String awayDesc = null;
   private String bridgeDesc = null;
   private String profileDesc = null;
   private Font chairFont;
   private Font awayFont;
   private Font chairAwayFont;
   private Color myColor = Color.blue;
   private Color awayColor = Color.gray;
   private ImageIcon groupIcon = null;
   private ImageIcon memberIcon = null;
   private ImageIcon lastMemberIcon = null;

   private ProfileDataAPI profile = null;

   /**
    * Cached by updateColors; render calls read these instead of myColor and awayColor directly.
    */
   private Color normalFG;
   private Color selectFG;
   private Color normalME;
   private Color selectME;
   private Color normalAway;
   private Color selectAway;
   
   public ParticipantInfoTextRenderer()
   {
      parent = new DefaultTableCellRenderer();
      myDesc = i18n.getString("ParticipantInfoTextRenderer.me");
      audioSetupDesc = i18n.getString("ParticipantInfoTextRenderer.audioSetup");
      awayDesc = i18n.getString("ParticipantInfoTextRenderer.away");
      bridgeDesc = i18n.getString("ParticipantInfoTextRenderer.bridge");
      profileDesc = i18n.getString("ParticipantInfoTextRenderer.profile");
      groupIcon = i18n.getIcon("ParticipantInfoTextRenderer.group");
      memberIcon = i18n.getIcon("ParticipantInfoTextRenderer.member");
      lastMemberIcon = i18n.getIcon("ParticipantInfoTextRenderer.lastMember");

      Font f = UIManager.getFont("Table.font");

      // These fonts share the table font's face and size and differ only in style, so marked rows
      // keep the row height.
      chairFont = new Font(f.getName(), Font.BOLD, f.getSize());
      awayFont = new Font(f.getName(), Font.ITALIC, f.getSize());
      chairAwayFont = new Font(f.getName(), Font.ITALIC + Font.BOLD, f.getSize());

      updateColors();
   }

   public void setModeratorDescription(String desc)
   {
      chairDesc = desc;
   }

   public String getModeratorDescription()
   {
      return chairDesc;
   }

   public void setModeratorFont(Font fnt)
   {
      chairFont = fnt;
   }

   public Font getModeratorFont()
   {
      return chairFont;
   }

   public void setMyDescription(String desc)
   {
      myDesc = desc;
   }

   public String getMyDescription()
   {
      return myDesc;
   }

   /**
    * Only stores the colour; normalME and selectME are recomputed by updateColors, not here.
    */
   public void setMyColor(Color c)
   {
      myColor = c;
   }

   public Color getMyColor()
   {
      return myColor;
   }

   public void setAwayFont(Font fnt)
   {
      awayFont = fnt;
   }

   public Font getAwayFont()
   {
      return awayFont;
   }

   public void setAwayDescription(String desc)
   {
      awayDesc = desc;
   }

   public String getAwayDescription()
   {
      return awayDesc;
   }

   public void setAwayColor(Color c)
   {
      awayColor = c;
   }

   public Color getAwayColor()
   {
      return awayColor;
   }

   /**
    * Reads the table background and foreground colours from the current look and feel. Call this
    * again after a look-and-feel change or after setMyColor or setAwayColor.
    */
   public void updateColors()
   {
      Color normalBG;
      Color selectBG;

      normalBG = UIManager.getColor("Table.background");
      selectBG = UIManager.getColor("Table.selectionBackground");
      normalFG = UIManager.getColor("Table.foreground");
      selectFG = UIManager.getColor("Table.selectionForeground");

      normalME = deriveColor(myColor, normalBG);
      selectME = deriveColor(myColor, selectBG);
      normalAway = deriveColor(awayColor, normalBG);
      selectAway = deriveColor(awayColor, selectBG);
   }

   /**
    * Returns fg, or an altered copy, that stands out from bg. If brightness or channel contrast is
    * too low under the three thresholds, fg is inverted first. Then channels are stepped until the
    * brightness gap reaches 125000. Example: blue (0,0,255) on black gives deltaB 29070 and deltaC
    * 255, so the third clause inverts it to (255,255,0). That has brightness 225930, so the loop
    * is skipped. Blue on white gives deltaB 225930 and deltaC 510, matches no clause and is kept.
    */
   private Color deriveColor(Color fg, Color bg)
   {
      int fgB;
      int bgB;
      int r;
      int g;
      int b;
      int deltaB;
      int deltaC;
      int adjust;

      fgB = brightness(fg);
      bgB = brightness(bg);

      r = fg.getRed();
      g = fg.getGreen();
      b = fg.getBlue();

      deltaB = Math.abs(fgB - bgB);
      deltaC = colorContrast(fg, bg);

      if (    ((deltaB > 150000) && (deltaC < 250))
           || ((deltaB > 125000) && (deltaC < 350))
           || ((deltaB <= 125000) && (deltaC < 500))    ) {
         // Invert the color
         r = 255 - r;
         g = 255 - g; 
         b = 255 - b;

         fgB = brightness(r, g, b);
         deltaB = Math.abs(fgB - bgB);
      }

      // bgB below 127500, half the brightness maximum, means a dark background, so channels rise
      // by 10. Otherwise they fall by 10. Each step is clamped to 0..255.
      while (deltaB < 125000) {
         if (bgB < 127500) adjust = 10; else adjust = -10;

         r = Math.min(255, Math.max(0, r + adjust));
         g = Math.min(255, Math.max(0, g + adjust));
         b = Math.min(255, Math.max(0, b + adjust));

         fgB = brightness(r, g, b);
         deltaB = Math.abs(fgB - bgB);
      }

      return new Color(r, g, b);
   }
   
   public void setProfileDataAPI(ProfileDataAPI api)
   {
      profile = api;
   }

   public ProfileDataAPI getProfileDataAPI()
   {
      return profile;
   }

   private int brightness(Color c)
   {
      return brightness(c.getRed(), c.getGreen(), c.getBlue());
   }

   private int brightness(int r, int g, int b)
   {
      // The weights sum to 1000, so results range from 0 to 255000.
      return (r * 299) + (g * 587) + (b * 114);
   }

   private int colorContrast(Color fg, Color bg)
   {
      int[] ac = {fg.getRed(), fg.getGreen(), fg.getBlue()};
      int[] bc = {bg.getRed(), bg.getGreen(), bg.getBlue()};
      int diff = 0;

      for (int i = 0; i < 3; i++) {
         // Adds the absolute per-channel difference, giving 0..765.
         diff += Math.max(ac[i], bc[i]) - Math.min(ac[i], bc[i]);
      }

      return diff;
   }
   
   /**
    * Builds "base (q1, q2, ...)" from the qualifiers in this order: away (or audio setup when not
    * away), chair, me, bridge. Example: an away chair member "Ann" with descriptions "away" and
    * "chair" yields "Ann (away, chair)". Without qualifiers the base is returned unchanged.
    */
   String getAnnotatedName(String base, ClientInfo ci)
   {
      String name = base;
      String qualifiers = null;
   
      ClientList clients = ci.getClientList();
      Chair chair = ChairProtocol.getChair(clients);
   
      boolean isChair = false;
      boolean isAway = false;
      boolean isSettingUpAudio = false;
      boolean me = false;
      boolean isBridge = false;
   
      isChair = chair.contains(ci.getAddress());
      isAway = ci.getProperty("participant.steppedAway", false); 
      isSettingUpAudio = ci.getProperty("participant.settingUpAudio", false);
      me = ci.isMe();
   
      TelephonyAPI telephony;
      // If no TelephonyAPI is found, isBridge stays false and the bridge qualifier is never added.
      telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);
      if (telephony != null) {
         isBridge = telephony.isBridge(ci.getAddress());
      }
   
      // Away wins over audio setup, so only one of the two descriptions appears.
      if (isAway && (awayDesc != null)) qualifiers = awayDesc;
      else if (isSettingUpAudio) qualifiers = audioSetupDesc;
   
      if (isChair && (chairDesc != null)) {
         if (qualifiers != null) {
            qualifiers += ", " + chairDesc;
         } else {
            qualifiers = chairDesc;
         }
      }
   
      if (me && (myDesc != null)) {
         if (qualifiers != null) {
            qualifiers += ", " + myDesc;
         } else {
            qualifiers = myDesc;
         }
      }
   
      if (isBridge && (bridgeDesc != null)) {
         if (qualifiers != null) {
            qualifiers += ", " + bridgeDesc;
         } else {
            qualifiers = bridgeDesc;
         }
      }
   
      if (qualifiers != null) {
         name += " (" + qualifiers + ")";
      }
   
      return name;
   }

   /**
    * Renderer interface method
    */
   public Component getTableCellRendererComponent(JTable tbl, Object value,
                                                  boolean sel, boolean focus,
                                                  int row, int col)
   {
      // The cast requires the table to use a ParticipantTableModel. A row holds either a
      // ClientInfo or a ClientGroup.
      ParticipantTableModel model = (ParticipantTableModel)tbl.getModel();
      Object obj = model.getClientOrGroup(row);
      // A non-zero placeholder, so a row that is neither a client nor a group still reaches
      // setIcon with a null icon.
      short groupID = -32767;
      boolean isChair = false;
      boolean isAway = false;
      boolean isSettingUpAudio = false;
      boolean me = false;
      boolean isBridge = false;
      String name = (String)value;
      ImageIcon icon = null; 

      if (obj instanceof ClientInfo) {
         ClientInfo ci = (ClientInfo)obj;
         Chair chair = ChairProtocol.getChair(ci.getClientList());

         isChair = chair.contains(ci.getAddress());
         isAway = ci.getProperty("participant.steppedAway", false);
         isSettingUpAudio = ci.getProperty("participant.settingUpAudio", false);
         me = ci.isMe();
         groupID = ci.getGroupID();

         // If we're matching the last column, adjust the display name to
         // reflect any differentiators (e.g., away)
         //
         if (col == (tbl.getColumnCount() - 1)) {
            name = getAnnotatedName(name, ci);
         }
         
         // A client whose next row holds no client is the last member shown, so it gets the
         // distinct last-member icon.
         if (model.getClient(row + 1) == null) {
            icon = lastMemberIcon;
         } else {
            icon = memberIcon;
         }
      } else if (obj instanceof ClientGroup) {
         ClientGroup cg = (ClientGroup)obj;

         groupID = cg.getGroupID();
         icon = groupIcon;
      }

      // The parent returns the same JLabel, already reset for this cell, so the colour and font
      // set below apply to this cell only.
      JLabel c = (JLabel)parent.getTableCellRendererComponent(
         tbl, name, sel, focus, row, col);

      // The away and audio-setup colour takes priority over the "me" colour. Each has a selected
      // and an unselected variant.
      if (isAway || isSettingUpAudio) {
         if (sel) {
            c.setForeground(selectAway);
         } else {
            c.setForeground(normalAway);
         }
      } else if (me) {
         if (sel) {
            c.setForeground(selectME);
         } else {
            c.setForeground(normalME);
         }
      } else if (sel) {
         c.setForeground(selectFG);
      } else {
         c.setForeground(normalFG);
      }

      // Chair rows are bold and away rows italic, with bold-italic for both. Other rows keep the
      // font the parent renderer set.
      if (isChair) {
         if (isAway || isSettingUpAudio) {
            c.setFont(chairAwayFont);
         } else {
            c.setFont(chairFont);
         }
      } else if (isAway || isSettingUpAudio) {
         c.setFont(awayFont);
      }

      // A group ID of 0 suppresses the icon for both clients and groups.
      if (groupID != 0) {
         c.setIcon(icon);
      } else {
         c.setIcon(null); 
      }

      return c;
   }
}
