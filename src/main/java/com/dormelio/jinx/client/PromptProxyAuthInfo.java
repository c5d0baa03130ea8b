/*
 * Collects proxy credentials per realm through a modal Swing dialog and caches the latest entry
 * for each realm in a map. getUser and getPass read the cache and call updateRealm to prompt when
 * the realm has no entry or the caller's serial is not below the stored one, meaning the caller
 * already holds that entry. updateRealm replaces an entry only after a non-blank name and password
 * are confirmed, raising its serial by one. A cancel leaves the map unchanged and yields null.
 */
package com.dormelio.jinx.client;

import com.dormelio.gui.CPasswordField;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * This class displays a dialog to collect proxy username and password
 * information from the user. It only remembers one username and password
 * per realm; each new entry for a realm increments that realm's serial number.
 */

public class PromptProxyAuthInfo implements ProxyAuthInfo {
  private I18n i18n = new I18n(this);
  private Component owner = null;
  /**
   * Maps realm name to its latest RealmInfo; entries are replaced, never removed.
   */
  private HashMap realms = new HashMap();

  private static class RealmInfo {
    /**
     * The first entry for a realm starts at 1, so getSerialNo's -1 for an unknown realm is always
     * below any stored serial.
     */
    int serial = 1;
    String user = null;
    String pass = null;
  }

  public PromptProxyAuthInfo () {

    this(null);
  }

  public PromptProxyAuthInfo (Component parent) {

    owner = parent;
  }

  public String getUser (String realm, int serial) {

    RealmInfo ri = (RealmInfo)realms.get(realm);
    // A serial at or above the stored one means the caller already used this entry; for example,
    // stored 1 and passed 1 prompts again and stores serial 2.
    if (ri == null || ri.serial <= serial) {
      ri = updateRealm(realm);
    }

    // Null here means the user cancelled the prompt.
    return ri == null ? null : ri.user;
  }

  public String getPass (String realm, int serial) {

    RealmInfo ri = (RealmInfo)realms.get(realm);
    if (ri == null || ri.serial <= serial) {
      ri = updateRealm(realm);
    }

    return ri == null ? null : ri.pass;
  }

  public int getSerialNo (String realm) {

    RealmInfo ri = (RealmInfo)realms.get(realm);
    return ri == null ? -1 : ri.serial;
  }

  private RealmInfo updateRealm (String realm) {

    Component parts[] = new Component[5];

    Properties props = System.getProperties();
    // Defaults the name to the user.name property; an existing entry's name overrides it below.
    JTextField user = new JTextField(props.getProperty("user.name"));
    CPasswordField pass = new CPasswordField();

    RealmInfo oldRI = (RealmInfo)realms.get(realm);
    if (oldRI != null) {
      user.setText(oldRI.user);
    }

    // The Enter key should be handled the same as hitting the OK button.
    user.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
    pass.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

    parts[0] = new JLabel(i18n.getString("PromptProxyAuthInfo.prompt", realm));
    parts[1] = new JLabel(i18n.getString("PromptProxyAuthInfo.userLabel"));
    parts[2] = user;
    parts[3] = new JLabel(i18n.getString("PromptProxyAuthInfo.passLabel"));
    parts[4] = pass;

    String nm, pw;
    while (true) {
      JOptionPane pane = new JOptionPane(parts,
          JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
          null, null, null);

      ModalDialog.showCustomDialog(owner,
          pane,
          i18n.getString("PromptProxyAuthInfo.title"),
          pass);

      // Closing the dialog without a button leaves a non-Integer value, so option stays -1 and
      // counts as cancel.
      int option = -1;
      Object selectedValue = pane.getValue();
      if (selectedValue instanceof Integer) {
        option = ((Integer)selectedValue).intValue();
      }

      if (option != JOptionPane.OK_OPTION) {
        return null;
      }

      nm = user.getText ().trim ();

      // The password is trimmed like the name, so surrounding spaces are not kept.
      pw = new String (pass.getPassword ()).trim ();
      if (nm.equals ("")) {
        ModalDialog.showMessageDialog (owner,
            i18n.getString("PromptProxyAuthInfo.blankNameMsg"),
            i18n.getString("PromptProxyAuthInfo.errorTitle"),
            JOptionPane.ERROR_MESSAGE);
      } else if (pw.equals ("")) {
        ModalDialog.showMessageDialog (owner,
            i18n.getString("PromptProxyAuthInfo.blankPassMsg"),
            i18n.getString("PromptProxyAuthInfo.errorTitle"),
            JOptionPane.ERROR_MESSAGE);
      } else {
        break;
      }
    }

    RealmInfo newRI = new RealmInfo();
    if (oldRI != null) {
      // The serial grows from the old entry, so callers holding the old serial no longer match and
      // will re-read.
      newRI.serial = oldRI.serial + 1;
    }
    newRI.user = nm;
    newRI.pass = pw;
    realms.put (realm, newRI);

    return newRI;
  }

}
