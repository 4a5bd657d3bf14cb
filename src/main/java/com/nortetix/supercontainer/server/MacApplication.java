package com.nortetix.supercontainer.server;

import java.awt.Desktop;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

/**
 * Mac application hooks: the application menu's Quit goes through the controller's quit check.
 * SuperContainerServer creates it by reflection, only on a Mac.
 */
public class MacApplication {

    public MacApplication(final AdminPanelController controller) {
        if (!Desktop.isDesktopSupported()) return;
        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) return;
        desktop.setQuitHandler(new QuitHandler() {
            @Override
            public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
                // doQuit exits the JVM itself when the quit goes ahead; reaching the next line
                // means the user refused, so the system quit is cancelled.
                controller.doQuit();
                response.cancelQuit();
            }
        });
    }
}
