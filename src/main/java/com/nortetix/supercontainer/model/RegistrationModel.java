package com.nortetix.supercontainer.model;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.Registration;
import com.nortetix.shared.StringUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServletRequest;

/**
 * The registration state that the pages show, from the Registration that RegistrationFilter keeps
 * in the servlet context.
 */
public class RegistrationModel {
    private final Registration registration;

    public RegistrationModel(ServletConfig config, HttpServletRequest request) {
        registration = (Registration) config.getServletContext().getAttribute(Configuration.REGISTRATION_KEY);
    }

    /** @return the edition (Enterprise, Standard or Demo) when the license checks out, else why not */
    public String getRegistrationInfo() {
        if (registration == null) {
            return "Not registered";
        }
        try {
            registration.checkLicense();
            License license = registration.getLicense();
            int variant = license == null ? 0 : license.getVariant();
            String edition = variant >= 2 ? "Enterprise" : variant == 1 ? "Standard" : "Demo";
            return "Registered to " + registration.getRegisteredTo() + ": " + edition + " edition";
        } catch (InvalidLicenseException e) {
            return "Not registered: " + e.getMessage();
        }
    }

    public String getRegisteredTo() {
        return registration == null ? null : registration.getRegisteredTo();
    }

    public boolean hasActivationCode() {
        return registration != null && !StringUtils.isEmpty(registration.getLicenseKey());
    }
}
