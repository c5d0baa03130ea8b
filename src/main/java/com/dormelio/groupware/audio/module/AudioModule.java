package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.jinx.Client;
import com.dormelio.util.I18n;

import java.awt.Frame;

/**
 * The module that joins the audio protocol to the client. It shows the audio backlog reported for
 * the session.
 */
public class AudioModule extends ModuleAdapter {
    private final I18n i18n = new I18n(this);

    private AudioBean audioBean = null;

    /**
     * Creates the module, named "Audio" as the client's module list names it.
     */
    public AudioModule() {
        super("Audio");

        // An interaction module, laid out in the interaction columns beside the chat.
        registerModuleType(5);
        registerTitleAndMnemonic(i18n.getString("AudioModule.title"));
    }

    public void configure() throws ModuleInapplicableException {
        // Only the client-aware configure applies. This variant always refuses.
        throw new ModuleInapplicableException("The Audio module is only relevant when online.");
    }

    /**
     * Configures the module for a session: the bean joins the audio protocol on the client.
     * 
     * @param client the client of the session.
     * @param top the frame that owns the module's dialogs.
     */
    public void configure(Client client, Frame top) {
        audioBean = new AudioBean();
        audioBean.setClient(client);
        setBean(audioBean);
    }

    public void unconfigure() {
        if (audioBean != null) {
            // Leaves the audio channel and stops the receive queue.
            audioBean.setClient(null);
            audioBean = null;
            setBean(null);
        }
    }
}
