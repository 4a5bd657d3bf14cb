package com.nortetix.supercontainer.server;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Main admin panel for the admin console
 */
@SuppressWarnings("unused")
class AdminPanel extends JPanel {
    JButton toggleStartButton;
    JLabel statusLabel;
    JPanel mainPanel;
    JTextArea log;
    JButton optionsButton;

    /**
     * Adds mainPanel to fill the centre, then shrinks the log font and labels the buttons before
     * the panel is shown.
     */
    AdminPanel() {
        setLayout(new BorderLayout());
        add(mainPanel);

        // Keeps the log area's font family but forces plain style at 10 points.
        log.setFont(log.getFont().deriveFont(Font.PLAIN, 10.f));
        // A missing key in this bundle makes getString throw MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.server.scbundle");
        toggleStartButton.setText(bundle.getString("startServer"));
        optionsButton.setText(bundle.getString("optionsButtonLabel"));
    }
}
