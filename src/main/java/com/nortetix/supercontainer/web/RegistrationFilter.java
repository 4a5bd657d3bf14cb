/*
 * Keeps a license registration in a servlet-context attribute and checks it on requests to two
 * servlet paths. init loads the registration once: from web.xml init parameters when both are
 * non-empty, or else from user preferences, and it records the launch time. doFilter first applies
 * any non-multipart POST carrying registration fields, which can replace the stored registration.
 * It then checks the license for the two matched paths and forwards to the registration page with
 * status 402 when the check fails or a demo has run too long.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.supercontainer.model.Configuration;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.apache.commons.fileupload.FileUploadBase;

public class RegistrationFilter implements Filter {

  /**
   * This field is set in init and cleared in destroy. The private methods read it, so they need
   * init to have run.
   */
  private ServletContext servletContext;
  private static final Logger log = Logger.getLogger(RegistrationFilter.class.getName());


  @Override
  public void init(FilterConfig config) throws ServletException {
    this.servletContext = config.getServletContext();
    // These are the preferences for Configuration's package in the current user's tree, where a
    // registration entered through the form is stored.
    Preferences prefs = Preferences.userNodeForPackage(Configuration.class);
    // The launch time is where the demo period checked in doFilter starts.
    Configuration.setDateLaunched(System.currentTimeMillis());
    try {
      writeRegistrationToServletContextAttribute(prefs);
    } catch (InvalidLicenseException e) {
      // A failed registration is only logged and the filter still starts, but no registration
      // attribute is set by this call.
      log.log(Level.SEVERE, "Could not register SuperContainer during startup", e);
    }
  }

  @Override
  public void destroy() {
    this.servletContext = null;
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws ServletException, IOException {
    HttpServletRequest httpRequest = (HttpServletRequest) req;
    String servletPath = httpRequest.getServletPath();
    // This attribute marks the request as having passed through this filter.
    httpRequest.setAttribute(RegistrationFilter.class.getName(), Boolean.TRUE);
    // Multipart POSTs are not checked for registration fields.
    if (httpRequest.getMethod().equals("POST") && !FileUploadBase.isMultipartContent(new JakartaServletRequestContext(httpRequest))) {
      handleRegistrationFormData(httpRequest, (HttpServletResponse)resp);
    }
    // Only these two servlet path values are license-checked. All other requests go straight down
    // the chain.
    if ("/Files".equals(servletPath) || "RawData".equals(servletPath)) {
      //Read the registration from servlet context
      com.nortetix.license.client.Registration registration = (com.nortetix.license.client.Registration) this.servletContext.getAttribute(Configuration.REGISTRATION_KEY);
      try {
        registration.checkLicense();
        // A license whose variant is 0 marks the request as a demo and is time-limited.
        if (registration.getLicense() != null && registration.getLicense().getVariant() == 0) {
          httpRequest.setAttribute("isdemo", Boolean.TRUE);
          // 1000 * 120 * 60 is 7,200,000 ms, two hours after init. After that, every checked
          // request is forwarded to registration.
          if (Configuration.getDateLaunched() + (1000 * 120 * 60) < System.currentTimeMillis()) {
            httpRequest.setAttribute("msg", "Your demo license has timed out! Restart SuperContainer or enter another license key.");
            doLicenseExpiredRedirect(resp, httpRequest);
            return;
          }
        }
      } catch (Exception e) {
        // Any exception from the check leads to the same 402 forward, with this message instead of
        // the demo one.
        httpRequest.setAttribute("msg", "Invalid or expired license!  Enter another license key, or restart SuperContainer.");
        doLicenseExpiredRedirect(resp, httpRequest);
        return;
      }

      chain.doFilter(httpRequest, resp);
    } else {
      chain.doFilter(req, resp);
    }
  }

  private com.nortetix.license.client.Registration writeRegistrationToServletContextAttribute(Preferences prefs) throws InvalidLicenseException {
    // The web.xml values win only when both are non-empty. Otherwise the stored preferences are
    // used.
    String xmlActivationCode = servletContext.getInitParameter("activationCode");
    String xmlRegisteredTo = servletContext.getInitParameter("registeredTo");
    com.nortetix.license.client.Registration reg;
    if (xmlActivationCode != null && xmlActivationCode.length() > 0 &&
        xmlRegisteredTo != null && xmlRegisteredTo.length() > 0)
      reg = Configuration.getRegistration(xmlActivationCode, xmlRegisteredTo);
    else
      reg = Configuration.getRegistration(prefs);
    this.servletContext.setAttribute(Configuration.REGISTRATION_KEY, reg);
    return reg;
  }

  private void doLicenseExpiredRedirect(ServletResponse resp, HttpServletRequest httpRequest) throws ServletException, IOException {
    HttpServletResponse httpServletResponse = (HttpServletResponse) resp;
    httpServletResponse.setStatus(HttpServletResponse.SC_PAYMENT_REQUIRED);
    // A forward keeps the request attributes, so the Registration page can read msg.
    httpRequest.getRequestDispatcher("/Registration").forward(httpRequest, resp);
  }

  private void handleRegistrationFormData(HttpServletRequest request,
                                          HttpServletResponse response) {
    String activationCode = request.getParameter("activationCode");
    String registeredTo = request.getParameter("registeredTo");

    if (activationCode != null && activationCode.length() > 0 &&
        registeredTo != null && registeredTo.length() > 0) {
      String xmlLicenseKey = servletContext.getInitParameter("licenseKey");
      // Only a warning is logged when web.xml sets a licenseKey; the form data is still saved and
      // applied.
      if (xmlLicenseKey != null && xmlLicenseKey.length() > 0)
        log.log(Level.WARNING, "Registration entered via website, but the " +
            "registration will not be valid upon restart, because licenseKey and registeredTo are entered " +
            "in the web.xml file!");

      Preferences prefs = Preferences.userNodeForPackage(Configuration.class);
      prefs.put("registeredTo", registeredTo);
      // When the submitted code equals this fixed asterisk string, the stored activation code is
      // kept and only registeredTo changes.
      if (!"****************".equals(activationCode))
        prefs.put("activationCode", activationCode);

      com.nortetix.license.client.Registration reg;
      try {
        // When web.xml supplies both activationCode and registeredTo, those win over the form
        // values, so the context keeps the web.xml registration.
        reg = writeRegistrationToServletContextAttribute(prefs);
      } catch (InvalidLicenseException e) {
        log.log(Level.WARNING, "Invalid license while handling registration form data", e);
        return;
      }

      try {
        // A valid license gets a 302 to the same request URI, turning the POST into a GET, yet
        // doFilter still continues with the chain afterwards. On an invalid license no redirect is
        // set, and the new registration stays in the context.
        reg.checkLicense();
        response.setHeader("Location", request.getRequestURI());
        response.setStatus(HttpServletResponse.SC_FOUND);
      } catch (InvalidLicenseException e) {
        log.log(Level.WARNING, "Invalid license");        
      }
    }
  }
}
