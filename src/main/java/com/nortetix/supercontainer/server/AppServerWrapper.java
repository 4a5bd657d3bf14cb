/*
 * Builds, starts and stops an embedded Tomcat whose settings come from user preferences and system
 * properties. Each start assembles a fresh server: an optional LDAP realm from ldap.properties,
 * the main webapp at /SuperContainer and a root webapp served by the default servlet, both rooted
 * in the base folder, then the connector on the stored port. After Tomcat starts, the servlet
 * context is handed to Configuration. setBaseFolder must be called before start, and stop must
 * only follow a successful start, because stop uses and then clears the Tomcat instance. Username,
 * password and files folder are stored through setParameter, and port changes apply on the next
 * start.
 */
package com.nortetix.supercontainer.server;

import com.nortetix.supercontainer.model.Configuration;
import com.nortetix.supercontainer.model.LogFileException;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.realm.JNDIRealm;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.apache.tomcat.util.descriptor.web.WebXml;
import org.apache.tomcat.util.descriptor.web.WebXmlParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Wrapper around the embedded Tomcat app server
 */
public class AppServerWrapper {

    /**
     * Non-null only between start and stop.
     */
    Tomcat embedded = null;

    private File baseFolder;
    /**
     * Kept as text and parsed to an int only when the connector is configured.
     */
    private String portNumber = "8020";

    private static final Logger log = Logger.getLogger(AppServerWrapper.class.getName());
    public static final String PORT_NUMBER = "com.nortetix.supercontainer.portnumber";

    /** App-specific resources */
    private ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.server.scbundle");

    /**
     * Copies the stored username and password into system properties and loads the preferred port number
     */
    public AppServerWrapper() {
        if (getUsername() != null) System.setProperty("username", getUsername());
        if (getPassword() != null) System.setProperty("password", getPassword());

        // A stored port replaces the 8020 default; with no stored port the default stays.
        Preferences preferences = Preferences.userNodeForPackage(Configuration.class);
        String preferredPortNumber = preferences.get(PORT_NUMBER, null);
        if (preferredPortNumber != null) {
            portNumber = preferredPortNumber;
        }
    }

    public void setBaseFolder(File baseFolder) {
        if (baseFolder == null) {
            throw new NullPointerException("baseFolder must not be null.");
        }
        this.baseFolder = baseFolder;
        log.log(Level.INFO, "SuperContainer Server baseFolder=" + baseFolder.getAbsolutePath());
    }

    @SuppressWarnings({"ResultOfMethodCallIgnored", "Convert2Diamond", "ConstantConditions"})
    public void start() throws IOException, LifecycleException, SAXException, LogFileException {
        log.log(Level.INFO, bundle.getString("log.startingServer"));
        long millis = System.currentTimeMillis();

        // Both Tomcat base paths point at the base folder. A null baseFolder fails here with
        // NullPointerException.
        System.setProperty("catalina.home", baseFolder.getAbsolutePath());
        System.setProperty("catalina.base", baseFolder.getAbsolutePath());

        embedded = new Tomcat();
        // No default web.xml is merged into the webapps; the MIME mappings are added by hand below
        // instead.
        embedded.setAddDefaultWebXmlToWebapp(false);
        Engine engine = embedded.getEngine();
        engine.setName("SuperContainer");

        String hostName;
        try {
            // The machine's host name names the Tomcat host. If the local host cannot be resolved,
            // the loopback address is used.
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.log(Level.WARNING,"could not determine valid hostname", e);
            log.info("Setting hostname to 127.0.0.1, could not determine actual hostname");
            hostName = "127.0.0.1";
        }

        // Checked after the Tomcat object is built but before anything is started, so a missing
        // folder leaves no running server.
        if (!baseFolder.exists()) {
            throw new IOException("Base folder does not exist: " + baseFolder.getAbsolutePath());
        }

        System.out.println(baseFolder.getAbsolutePath());
        File ldapProperties = new File(baseFolder, "ldap.properties");
        // The realm is installed only when the file exists, and any key missing from the file is
        // passed on as null. Subtree search is on for both users and roles.
        if (ldapProperties.exists()) {
            System.out.println("Using " + ldapProperties + " for LDAP authentication settings.");
            Properties properties = new Properties();
            try (FileInputStream in = new FileInputStream(ldapProperties)) {
                properties.load(in);
            }
            JNDIRealm realm = new JNDIRealm();
            realm.setConnectionURL(properties.getProperty("ldapUrl"));
            realm.setConnectionName(properties.getProperty("connectionName"));
            realm.setConnectionPassword(properties.getProperty("connectionPassword"));
            realm.setUserBase(properties.getProperty("userBase"));
            realm.setUserSearch(properties.getProperty("userSearch"));
            realm.setUserSubtree(true);
            realm.setRoleBase(properties.getProperty("roleBase"));
            realm.setRoleSubtree(true);
            realm.setRoleName(properties.getProperty("roleName"));
            realm.setRoleSearch(properties.getProperty("roleSearch"));
            engine.setRealm(realm);
        }

        Host host = embedded.getHost();
        host.setName(hostName);

        host.setAppBase(baseFolder.getAbsolutePath());
        engine.setDefaultHost(host.getName());

        // The main app serves the base folder itself. Its parameters, work directory and MIME
        // mappings are all set before embedded.start.
        StandardContext context = (StandardContext)embedded.addWebapp("/SuperContainer", baseFolder.getAbsolutePath());
        context.addParameter("embedded", "true");
        context.setSessionTimeout(120*60);

        // The work directory lives under the JVM temp directory, not the base folder.
        context.setWorkDir(new File(System.getProperty("java.io.tmpdir"), "SuperContainer").getAbsolutePath());

        // The root context is served from the rootContext subfolder and sends 404s to its
        // /index.html.
        Context rootContext = embedded.addWebapp("", new File(baseFolder, "rootContext").getAbsolutePath());
        ErrorPage errorPage = new ErrorPage();
        errorPage.setErrorCode(HttpServletResponse.SC_NOT_FOUND);

        errorPage.setLocation("/index.html");
        rootContext.addErrorPage(errorPage);

        WebXml webXml;
        try (InputStream in = getClass().getResourceAsStream("default_web.xml")) {
            webXml = new WebXml();
            WebXmlParser parser = new WebXmlParser(true, true, true);
            // Only MIME mappings are taken from the bundled default_web.xml, and only when parsing
            // succeeds. A failed parse leaves the context without them, but start continues.
            if (parser.parseWebXml(new InputSource(in), webXml, false)) {
                for (Map.Entry<String, String> entry : webXml.getMimeMappings().entrySet()) {
                    context.addMimeMapping(entry.getKey(), entry.getValue());
                }
            }
        }

        // The default servlet is created through the main context but added to and mapped in the
        // root context, with directory listings off and loaded at startup.
        Wrapper servlet = context.createWrapper();
        servlet.setName("default");
        servlet.setServletClass(DefaultServlet.class.getName());
        servlet.addInitParameter("debug", "0");
        servlet.addInitParameter("listings", "false");
        servlet.setLoadOnStartup(1);
        rootContext.addChild(servlet);
        rootContext.addServletMappingDecoded("/", servlet.getName());

        Connector connector = embedded.getConnector();
        // A non-numeric stored port makes parseInt throw NumberFormatException before Tomcat
        // starts.
        connector.setPort(Integer.parseInt(getPortNumber()));
        connector.setProperty("disableUploadTimeout","false");
        // With disableUploadTimeout false, uploads use this separate timeout of 3600000 ms, which
        // is one hour.
        connector.setProperty("connectionUploadTimeout","3600000");

        embedded.start();
        // The servlet context exists only after start, so the token list and the Configuration
        // setup must come after it.
        ServletContext servletContext = context.getServletContext();
        servletContext.setAttribute("urlTokenList", new ArrayList<String>());

        Configuration config = new Configuration(servletContext);
        // Configuration is built on the live servlet context, and then its log file is configured.
        config.configureLogFile();

        millis = System.currentTimeMillis() - millis;
        // The elapsed milliseconds are passed as the single parameter to the bundle's log pattern.
        log.log(Level.INFO, bundle.getString("log.timeElapsedToStart"), millis);
        log.log(Level.INFO, "\tSuperContainer URL: http://" + getHostName() + ":" + getPortNumber()
                                + "/SuperContainer");

        log.log(Level.INFO, "\t" + bundle.getString("LocalizedOptionsDialog.filesFolderLabel.text") + " " + getFilesDirectory());

    }

    private String getHostName(){
        try{
            // The logged URL uses the canonical name, which can differ from the host name given to
            // the Tomcat host. If the lookup fails, it falls back to localhost.
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException ex){
            return "localhost";
        }        
    }

    public void stop() throws LifecycleException {
        log.log(Level.INFO, bundle.getString("log.stoppingServer"));
        long millis = System.currentTimeMillis();
        // Stopping and then destroying releases the server, and clearing the field makes the next
        // start build a new one.
        embedded.stop();
        embedded.destroy();
        embedded = null;
        millis = System.currentTimeMillis() - millis;
        log.log(Level.INFO, "SuperContainer Server stopped in " + millis + " milliseconds.");
    }


    private String getParameter(String parameterName, String defaultValue) {
        // The preference wins. The system property is consulted only when no preference exists and
        // the default is null; for example, getParameter("username", null) with no stored username
        // returns the username system property.
        String result = Preferences.userNodeForPackage(Configuration.class).get(parameterName,
            defaultValue);
        if (result == null) {
            result = System.getProperty(parameterName);
        }
        return result;
    }

    private void setParameter(String paramName, String value) {
        // An empty string counts as clearing the setting.
        if (value != null && value.length() == 0) value = null;
        String oldValue = System.getProperty(paramName);
        boolean didChange;
        // Change detection compares against the system property, not the stored preference, so
        // when the property already matches, nothing is written.
        if (oldValue == null) {
            didChange = value != null;
        } else {
            didChange = !oldValue.equals(value);
        }
        if (didChange) {
            // The logged password is masked with one asterisk per character, capped at 16. A
            // 6-character password logs 6 asterisks, and a 20-character one logs 16.
            String logValue = ("password".equals(paramName) && value != null) ? "*****************".substring(0, Math.min(value.length(), 16)) : value;
            String localizedParamName;
            if ("filesFolder".equals(paramName)) {
                localizedParamName = bundle.getString("LocalizedOptionsDialog.filesFolderLabel.text");
            } else if ("password".equals(paramName)) {
                localizedParamName = bundle.getString("LocalizedOptionsDialog.passwordLabel.text");
            } else if ("username".equals(paramName)) {
                localizedParamName = bundle.getString("LocalizedOptionsDialog.usernameLabel.text");
            } else {
                localizedParamName = paramName;
            }
            log.log(Level.CONFIG, bundle.getString("log.settingParamToValue"), new Object[]{localizedParamName, logValue});
            // The preference and the system property are kept in step: both are set, or both are
            // removed.
            if (value != null) {
                Preferences.userNodeForPackage(Configuration.class).put(paramName, value);
                System.getProperties().put(paramName, value);
            } else {
                Preferences.userNodeForPackage(Configuration.class).remove(paramName);
                System.getProperties().remove(paramName);
            }
        }
    }

    public String getFilesDirectory() {
        return Configuration.getFilesDirectory();
    }

    public void setFilesDirectory(String folder) {
        // The old folder is read before the change. Configuration is told only when a previously
        // known folder differs from the new one, so a null old value never triggers it.
        String oldValue = getFilesDirectory();
        setParameter("filesFolder", folder);
        if (oldValue != null && !oldValue.equals(folder)) {
            Configuration.filesDirectoryDidChange();
        }
    }

    public String getUsername() {
        return getParameter("username", null);
    }

    public void setUsername(String username) {
        setParameter("username", username);
    }

    public String getPassword() {
        return getParameter("password", null);
    }

    public void setPassword(String password) {
        setParameter("password", password);
    }

    public String getPortNumber() {
        // Falls back to 8020 if the field is ever null.
        return portNumber == null ? "8020" : portNumber;
    }

    public void setPortNumber(String portNumber) {
        if (portNumber == null) {
            portNumber = "8020";
        }
        // A null argument has already become 8020, so clearing the port stores the default. Only a
        // real change is logged and saved, and the running connector keeps its port until the next
        // start.
        if (!this.portNumber.equals(portNumber)) {
            String portLabel = bundle.getString("LocalizedOptionsDialog.portLabel.text");
            log.log(Level.CONFIG, bundle.getString("log.settingParamToValue"), new Object[]{portLabel, portNumber});
            log.log(Level.INFO, bundle.getString("log.portChangeWarning"));
            Preferences preferences = Preferences.userNodeForPackage(Configuration.class);
            preferences.put(PORT_NUMBER, portNumber);
        }
        this.portNumber = portNumber;
    }
}
