package com.dormelio.jinx.client;

import com.dormelio.gui.ModalDialog;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.I18n;

import java.security.cert.X509Certificate;

import javax.swing.JOptionPane;

/**
 * This class asks the user whether to go on with a TLS connection whose
 * server certificate is not trusted or not made for the host called,
 * showing the certificate's subject and issuer.
 */

public class PromptSSLTargetQuery implements SSLTargetQuery {
  private I18n i18n = new I18n(this);

  public boolean acceptTarget (String host, X509Certificate[] chain, boolean trusted, boolean hostMatches) {

    String why = i18n.getString(trusted ? "PromptSSLTargetQuery.otherHost" : "PromptSSLTargetQuery.untrusted");
    int option = ModalDialog.showConfirmDialog(null,
        i18n.getString("PromptSSLTargetQuery.prompt", host, why,
            chain[0].getSubjectX500Principal().getName(), chain[0].getIssuerX500Principal().getName()),
        i18n.getString("PromptSSLTargetQuery.title"),
        JOptionPane.YES_NO_OPTION);

    return option == JOptionPane.YES_OPTION;
  }
}
