package com.nortetix.supercontainer.model;

import com.nortetix.license.client.Registration;
import com.nortetix.shared.StringUtils;
import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.config.ResourceConfigCache;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;

/**
 * Where SuperContainer keeps its files and settings. The files root holds the resources; its parent,
 * the SC root, holds thumbnails, per-folder configuration, logs and the encryption key.
 */
public class Configuration {
    private static final Logger log = Logger.getLogger(Configuration.class.getName());

    public static final String VERSION_STRING = readVersion();
    /** Servlet context attribute that holds the current Registration. */
    public static final String REGISTRATION_KEY = Registration.class.getName();

    private static boolean standalone;
    private static long dateLaunched;
    private static FileHandler logFileHandler;

    private final ServletContext context;

    public Configuration(ServletContext context) {
        this.context = context;
    }

    private static String readVersion() {
        Properties properties = new Properties();
        try (InputStream in = Configuration.class.getResourceAsStream("/deployment.properties")) {
            if (in != null) properties.load(in);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not read the version", e);
        }
        return properties.getProperty("application.version", "unknown");
    }

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(Configuration.class);
    }

    /**
     * The filesFolder system property, else the stored filesFolder preference, else
     * SuperContainer/Files in the user's home.
     */
    public static String getFilesDirectory() {
        String folder = System.getProperty("filesFolder");
        if (folder == null) folder = preferences().get("filesFolder", null);
        if (folder == null) folder = new File(System.getProperty("user.home"), "SuperContainer" + File.separator + "Files").getPath();
        return folder;
    }

    public File getFilesRoot() {
        return new File(getFilesDirectory()).getAbsoluteFile();
    }

    public File getThumbnailsRoot() {
        return new File(getFilesRoot().getParentFile(), "Thumbnails");
    }

    /** Drops the cached per-folder configuration, which belongs to the old files folder. */
    public static void filesDirectoryDidChange() {
        ResourceConfigCache.sharedInstance().clearCache();
    }

    /** Warns when a filesFolder system property overrides the files folder stored in preferences. */
    public static void checkFilePathOverride() {
        String property = System.getProperty("filesFolder");
        String stored = preferences().get("filesFolder", null);
        if (property != null && stored != null && !property.equals(stored)) {
            log.warning("The filesFolder system property (" + property + ") overrides the stored files folder (" + stored + ")");
        }
    }

    public static Registration getRegistration(Preferences prefs) {
        return getRegistration(prefs.get("activationCode", null), prefs.get("registeredTo", null));
    }

    public static Registration getRegistration(String activationCode, String registeredTo) {
        return new Registration(activationCode, registeredTo);
    }

    public static void setStandalone(boolean standalone) {
        Configuration.standalone = standalone;
    }

    public static void setDateLaunched(long dateLaunched) {
        Configuration.dateLaunched = dateLaunched;
    }

    public static long getDateLaunched() {
        return dateLaunched;
    }

    public static ResourceConfig getResourceConfig(SCResource resource) {
        return resource.getResourceConfig();
    }

    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    /** Sends the com.nortetix loggers to Logs/SuperContainer.log in the SC root. */
    public void configureLogFile() throws LogFileException {
        File logFile = new File(getFilesRoot().getParentFile(), "Logs" + File.separator + "SuperContainer.log");
        Logger parent = Logger.getLogger("com.nortetix");
        synchronized (Configuration.class) {
            try {
                com.nortetix.io.IOUtils.mkdirs(logFile.getParentFile());
                FileHandler handler = new FileHandler(logFile.getPath(), true);
                handler.setFormatter(new SimpleFormatter());
                if (logFileHandler != null) {
                    parent.removeHandler(logFileHandler);
                    logFileHandler.close();
                }
                logFileHandler = handler;
                parent.addHandler(handler);
            } catch (IOException e) {
                throw new LogFileException("Could not open the log file " + logFile, e);
            }
        }
    }

    /** True when a user name or password is set, so file requests need credentials. */
    public static boolean isAuthRequired() {
        return !StringUtils.isEmpty(System.getProperty("username")) || !StringUtils.isEmpty(System.getProperty("password"));
    }

    /** Checks the credentials against the user name and password set in the Options dialog. */
    public boolean isValidAuth(String username, String password) {
        return isAuthRequired()
                && String.valueOf(System.getProperty("username", "")).equals(username)
                && String.valueOf(System.getProperty("password", "")).equals(password);
    }
}
