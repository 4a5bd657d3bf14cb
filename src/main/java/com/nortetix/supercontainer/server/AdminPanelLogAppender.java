/*
 * Runs on the Swing event thread to add one log record to the panel's log text area. It writes the
 * formatted line, then a tab-indented line with the exception's message, or the exception's
 * toString when that message is null. It keeps the area bounded and scrolls to the end.
 */
package com.nortetix.supercontainer.server;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.text.BadLocationException;

class AdminPanelLogAppender implements Runnable {
    final LogRecord record;
    final AdminPanelLogHandler handler;

    AdminPanelLogAppender(final AdminPanelLogHandler handler, final LogRecord record) {
        this.record=record;
        this.handler = handler;
    }

    public void run() {
        handler.controller.panel.getLog().append(handler.getFormatter().format(record));
        if (record.getThrown() != null) {
            String exceptionString = record.getThrown().getMessage();
            if (exceptionString == null) {
                exceptionString = record.getThrown().toString();
            }
            handler.controller.panel.getLog().append("\t");
            handler.controller.panel.getLog().append(exceptionString);
            handler.controller.panel.getLog().append("\n");
        }

        // Once the text exceeds 100000 characters, the oldest 10000 are cut, so 100005 becomes
        // 90005. The cut can split a line.
        if (handler.controller.panel.getLog().getDocument().getLength() > 100000) {
            try {
                handler.controller.panel.getLog().getDocument().remove(0, 10000);
            } catch (BadLocationException e) {
                AdminPanelController.log.log(Level.SEVERE, "Failed clearing log", e);
            }
        }

        // Moving the caret to the end keeps the newest entry in view.
        handler.controller.panel.getLog().setCaretPosition(handler.controller.panel.getLog().getDocument().getLength());
    }
}
