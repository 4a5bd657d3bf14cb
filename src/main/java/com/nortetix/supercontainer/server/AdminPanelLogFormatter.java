/*
 * Formats each record as the handler's timestamp (short date, medium time), a dash, the message
 * with its parameters substituted, and a newline.
 */
package com.nortetix.supercontainer.server;

import java.util.Date;
import java.util.logging.LogRecord;

class AdminPanelLogFormatter extends java.util.logging.Formatter{
    final AdminPanelLogHandler handler;

    AdminPanelLogFormatter(final AdminPanelLogHandler handler) { this.handler = handler;}

    @Override
    public String format(LogRecord record) {
        return handler.dateFormat.format(new Date(record.getMillis())) + " - " + formatMessage(record) + '\n';
    }
}
