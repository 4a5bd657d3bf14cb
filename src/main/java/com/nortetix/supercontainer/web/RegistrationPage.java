package com.nortetix.supercontainer.web;

import com.nortetix.supercontainer.model.RegistrationModel;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The Registration page (<code>/Registration</code>): the registration state, the <code>msg</code>
 * request attribute and the form whose POST RegistrationFilter handles before this page is shown.
 * RegistrationFilter also forwards refused /Files requests here with status 402, which is kept.
 */
public class RegistrationPage extends HttpServlet {

    /** Shown instead of a stored activation code; RegistrationFilter does not store it back. */
    private static final String STORED_CODE_MASK = "****************";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        RegistrationModel registration = new RegistrationModel(getServletConfig(), request);
        Object msg = request.getAttribute("msg");

        response.setContentType("text/html; charset=UTF-8");
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        PrintWriter out = response.getWriter();
        out.write("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\"/>\n<title>SuperContainer Registration</title>\n</head>\n<body>\n");
        out.write("<h1>SuperContainer Registration</h1>\n");
        if (msg != null) {
            out.write("<p id=\"msg\" style=\"color:red;font-weight:bold;\">" + JSPModel.escapeHtml(msg.toString()) + "</p>\n");
        }
        out.write("<p id=\"registrationInfo\">" + JSPModel.escapeHtml(registration.getRegistrationInfo()) + "</p>\n");
        out.write("<form id=\"registration_form\" method=\"post\" action=\"\" accept-charset=\"UTF-8\">\n");
        out.write("<table>\n");
        out.write("<tr><td><label for=\"registeredTo\">Registered to</label></td><td><input type=\"text\" id=\"registeredTo\" name=\"registeredTo\" size=\"40\" value=\""
                + JSPModel.escapeHtml(registration.getRegisteredTo()) + "\"/></td></tr>\n");
        out.write("<tr><td><label for=\"activationCode\">Activation code</label></td><td><input type=\"text\" id=\"activationCode\" name=\"activationCode\" size=\"40\" value=\""
                + (registration.hasActivationCode() ? STORED_CODE_MASK : "") + "\"/></td></tr>\n");
        out.write("<tr><td></td><td><input type=\"submit\" value=\"Register\"/></td></tr>\n");
        out.write("</table>\n</form>\n</body>\n</html>\n");
        out.flush();
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    // RegistrationFilter forwards any refused /Files request here; answer it with the page too,
    // keeping its 402.
    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }
}
