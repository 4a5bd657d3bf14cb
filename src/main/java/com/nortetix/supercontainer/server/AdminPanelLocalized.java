package com.nortetix.supercontainer.server;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * The admin panel as the controller and the log appender use it: the form's components, reached
 * through getters.
 */
class AdminPanelLocalized extends AdminPanel {

    JLabel getStatusLabel() {
        return statusLabel;
    }

    JButton getToggleStartButton() {
        return toggleStartButton;
    }

    JButton getOptionsButton() {
        return optionsButton;
    }

    JTextArea getLog() {
        return log;
    }
}
