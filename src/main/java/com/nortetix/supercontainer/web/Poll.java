/*
 * Answers a GET in three steps: it counts the poll with the PollingLoadBalancer singleton, then
 * looks up the resource file through the JSPModel request attribute, then writes that file's
 * last-modified time in milliseconds as plain text. A client can compare successive answers to
 * notice a change.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.supercontainer.model.PollingLoadBalancer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;

/**
 * Answers the polls of poll.js (<code>/Poll/&lt;resourceId&gt;</code>) with the modification time of
 * the resource file as plain text, "0" when there is none.
 */
public class Poll extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        PollingLoadBalancer.getInstance().recordPoll();

        // The attribute is keyed by the JSPModel class name; without it the answer is 0.
        JSPModel model = (JSPModel) request.getAttribute(JSPModel.class.getName());
        File file = model == null ? null : model.getResource().getResourceFile();
        // A file that has gone away also reads as 0, the same as no file.
        long lastModified = (file != null && file.exists()) ? file.lastModified() : 0;

        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        // Keeps caches from replaying an old timestamp, so each poll reaches this servlet.
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.getWriter().write(String.valueOf(lastModified));
    }
}
