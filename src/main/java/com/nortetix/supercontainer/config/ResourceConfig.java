package com.nortetix.supercontainer.config;

import com.nortetix.supercontainer.extensions.SuperContainerExtension;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The settings of one resource folder: the properties files found under Config/ in the SC root for
 * that folder and each of its parents, the nearer folder's value winning.
 */
public class ResourceConfig {
    private static final Logger log = Logger.getLogger(ResourceConfig.class.getName());

    private final Properties properties;

    ResourceConfig(Properties properties) {
        this.properties = properties;
    }

    /** @return the value, or null when no folder up the chain sets it */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    /** The configured value, else the request parameter of that name, else the default. */
    public String getPropertyOrRequestParameter(String name, HttpServletRequest request, String defaultValue) {
        String value = getProperty(name);
        if (value == null) value = request.getParameter(name);
        return value == null ? defaultValue : value;
    }

    public boolean isEncrypted() {
        return "true".equals(getProperty("com.nortetix.supercontainer.encrypted"));
    }

    public List<SuperContainerExtension> getUploadHooks() {
        return hooks("com.nortetix.supercontainer.upload-hooks");
    }

    public List<SuperContainerExtension> getDeleteHooks() {
        return hooks("com.nortetix.supercontainer.delete-hooks");
    }

    public List<SuperContainerExtension> getDownloadHooks() {
        return hooks("com.nortetix.supercontainer.download-hooks");
    }

    /** Creates one instance of each class named, comma-separated, by the property. */
    private List<SuperContainerExtension> hooks(String propertyName) {
        List<SuperContainerExtension> hooks = new ArrayList<>();
        String classNames = getProperty(propertyName);
        if (classNames == null) return hooks;
        for (String className : classNames.split(",")) {
            if (className.trim().isEmpty()) continue;
            try {
                hooks.add((SuperContainerExtension) Class.forName(className.trim()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                log.log(Level.WARNING, "Could not load hook " + className.trim(), e);
            }
        }
        return hooks;
    }
}
