package com.nortetix.supercontainer.server;

import java.awt.Frame;

/**
 * The options dialog as the admin panel opens it: packed and placed over the owner window, ready
 * for setVisible.
 */
public class LocalizedOptionsDialog extends OptionsDialog {

    public LocalizedOptionsDialog(final Frame owner, final AdminPanelController adminPanelController) {
        super(adminPanelController);
        // Packs before positioning so centering uses the final size.
        pack();
        setLocationRelativeTo(owner);
    }
}
