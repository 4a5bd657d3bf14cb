/*
 * Log handler that does not write to a stream. Instead it hands each accepted record to the Swing
 * event thread for display in the controller's panel. Acceptance checks the level, rejects two
 * known Tomcat web.xml messages, and then applies any filter.
 */
package com.nortetix.supercontainer.server;

import java.text.DateFormat;
import java.text.Format;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import javax.swing.SwingUtilities;

class AdminPanelLogHandler extends StreamHandler{
    private final int offValue = Level.OFF.intValue();
    Format dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    final AdminPanelController controller;

    AdminPanelLogHandler(final AdminPanelController controller) {
        super();
        this.controller = controller;
        setLevel(Level.CONFIG);
        setFormatter(new AdminPanelLogFormatter(this));
    }

    @Override
    public synchronized void publish(LogRecord record) {
        // Records whose message starts with "Missing application web.xml" are dropped; a record
        // with no message (only an exception) is kept.
        if (isLoggable(record) && !String.valueOf(record.getMessage()).startsWith("Missing application web.xml")) {
            // invokeLater lets publish be called from any thread, and the record is appended later
            // on the event thread.
            SwingUtilities.invokeLater(new AdminPanelLogAppender(this,record));
        }
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        final int levelValue = getLevel().intValue();
        // Records below the handler level are dropped, and a level of OFF drops everything, even
        // OFF-level records.
        if (record.getLevel().intValue() < levelValue || levelValue == offValue) {
            return false;
        }
        // Only this exact message is dropped here, compared as the raw unformatted text.
        if ("No default web.xml".equals(record.getMessage())) return false;
        Filter filter = getFilter();
        if (filter == null) {
            return true;
        }
        return filter.isLoggable(record);
    }
}
