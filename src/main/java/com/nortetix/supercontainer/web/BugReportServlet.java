/*
 * Accepts a posted problem-report form and emails it through a BugReportSender, then answers with
 * a short HTML page. doPost copies the form fields onto the sender and parses an optional log
 * date. It picks recipients based on whether a support address is configured in AppSettings. It
 * calls send() once and turns the outcome into a success page or one of two failure pages.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.aws.exception.ServerClockMismatchException;
import com.nortetix.bugreport.BugReportSender;
import com.nortetix.core.AppSettings;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.shared.StringUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BugReportServlet extends HttpServlet {
   private static final Logger log = 
           Logger.getLogger(BugReportServlet.class.getName());
   
    @Override
    public void init(ServletConfig config) throws ServletException {
            super.init(config);
            
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        
        // The session id is only logged here; it is not passed to the sender.
        String sessionId = request.getParameter("sessionId");
        log.info("Sending bug report; sessionId is " + sessionId);
        String supportEmailAddress = AppSettings.getSharedInstance().getProperty("supportEmailAddress");
        String userEmailAddress = request.getParameter("email");
        String logDateString = request.getParameter("logDate");
        
        BugReportSender sender = new BugReportSender();
        try {
            Date logDate;
            // A missing or empty logDate means now; otherwise it must match month/day/four-digit
            // year, with the month first.
            if (StringUtils.isEmpty(logDateString)) {
                logDate = new Date();
            } else {
                logDate = new SimpleDateFormat("MM/dd/yyyy")
                        .parse(logDateString);
            }
            sender.setLogDate(logDate);
        } catch (Exception e) {
            log.log(Level.WARNING, "Could not parse log date from string '"
                    + logDateString + "'", e);
            log.log(Level.WARNING, "All request parameters: " 
                    + ServletUtil.dumpRequestParameters(
                        request.getParameterMap()));
        }
        
        // The application URL is derived from the request URL and the /SubmitBugReport marker, so
        // the sender gets the application's base address rather than this servlet's own path.
        String applicationUrl = StringUtils.textBefore(
                request.getRequestURL().toString(), "/SubmitBugReport", true);
        sender.setApplicationUrl(applicationUrl);
        sender.setDeploymentInfo(DeploymentInfo.getApplicationInstance());
        sender.setName(request.getParameter("name"));
        sender.setPhone(request.getParameter("phone"));
        sender.setSummary(request.getParameter("summary"));
        sender.setSupportLevel(request.getParameter("supportLevel"));
        // With no configured support address, the user's own address is the report's email. An
        // explicit recipient list is set only when supportProvider is exactly "splash"; otherwise
        // no To list is set here.
        if (StringUtils.isEmpty(supportEmailAddress, true)) {
            sender.setEmail(userEmailAddress);
            if ("splash".equals(request.getParameter("supportProvider"))) {
                sender.setToAddress(Arrays.asList(
                        "support@partner.example", "plugins@vendor.example"));
            }        
        } else {
            log.info("Including supportEmailAddress as a recipient: "
                    + supportEmailAddress);
            // The configured support address comes first and a fixed vendor address second.
            // Because the report's email becomes the support address, the user's address is kept
            // as a labelled extra value.
            List<String> toAddresses = new ArrayList<String>(2);
            toAddresses.add(supportEmailAddress);
            toAddresses.add("plugins@vendor.example");
            sender.setToAddress(toAddresses);
            sender.setEmail(supportEmailAddress);
            sender.addOtherValue("User email address", userEmailAddress);
        }
        sender.setErrorMessage(request.getParameter("error"));
        sender.setInstructionsToReproduce(request.getParameter("description"));
        StringBuilder html = new StringBuilder();
        try {
            sender.send();
            html.append("<html><head><title>Your problem report "
                    + "has been sent</title></head><body>"
                    + "Your problem report has been emailed. We will "
                    + "respond to your report as soon "
                    + "as we are able.</body></html>");
        } catch (ServerClockMismatchException e) {
            // A clock-skew failure gets its own advice page. Every other failure, including Errors
            // since Throwable is caught, falls to the generic page below. Both pages embed
            // e.toString().
            html.append("<html><head><title>Problem report failed</title></head>"
                    + "<body>The problem report could not be sent, because "
                    + "the server where MirrorSync is running is more than "
                    + "5 minutes off from the correct time. Correct the clock "
                    + "on the server and please try again."
                    + "<br><br>Detailed error message: " 
                    + e.toString() + "</body></html>");
        } catch (Throwable e) {
            html.append("<html><head><title>Problem report failed</title></head>"
                    + "<body>The problem report could not be sent: "
                    + e.toString() + "</body></html>");
        }

        // The page is always written with the default status, even when sending failed, so a
        // caller can tell success from failure only by the page text.
        response.setContentType("text/html");
        response.getWriter().write(html.toString());
        
        
    }
}
