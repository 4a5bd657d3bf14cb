package com.nortetix.deployment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's deployment library, which cannot be had: the application's name and
 * version, read from the classpath resource /deployment.properties that the project ships
 * (keys application.name and application.version).
 */
public class DeploymentInfo {

    private static final String RESOURCE = "/deployment.properties";
    private static DeploymentInfo applicationInstance;

    private final String applicationName;
    private final String version;
    private final Integer majorVersion;

    private DeploymentInfo(Properties properties) {
        applicationName = properties.getProperty("application.name");
        version = properties.getProperty("application.version");
        Matcher m = Pattern.compile("^\\s*(\\d+)").matcher(version == null ? "" : version);
        if (!m.find()) {
            throw new IllegalStateException("No usable application.version in " + RESOURCE + ": " + version);
        }
        majorVersion = Integer.valueOf(m.group(1));
    }

    /** The deployment info of this application, read once from /deployment.properties. */
    public static synchronized DeploymentInfo getApplicationInstance() {
        if (applicationInstance == null) {
            Properties properties = new Properties();
            try (InputStream in = DeploymentInfo.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException("Missing classpath resource " + RESOURCE);
                }
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Could not read " + RESOURCE, e);
            }
            applicationInstance = new DeploymentInfo(properties);
        }
        return applicationInstance;
    }

    public String getApplicationName() {
        return applicationName;
    }

    /** The full version, e.g. "3.0". */
    public String getVersion() {
        return version;
    }

    /** The leading number of the version, e.g. 3 for "3.0". */
    public Integer getMajorVersion() {
        return majorVersion;
    }
}
