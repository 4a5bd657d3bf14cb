package com.nortetix.license.client;

/**
 * Stand-in for the maker's license client, which cannot be had. A license key can only be
 * verified by the maker's license server, which cannot be reached, so checkLicense() refuses
 * every key and there is never a License.
 */
public class Registration {

    private final String licenseKey;
    private final String registeredTo;

    public Registration(String licenseKey, String registeredTo) {
        this.licenseKey = licenseKey;
        this.registeredTo = registeredTo;
    }

    /** Always throws: no key can be verified. */
    public void checkLicense() throws InvalidLicenseException {
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            throw new InvalidLicenseException("No license key entered");
        }
        throw new InvalidLicenseException("The license key could not be verified: the license server cannot be reached");
    }

    /** Always null: no license is ever verified. */
    public License getLicense() {
        return null;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getRegisteredTo() {
        return registeredTo;
    }
}
