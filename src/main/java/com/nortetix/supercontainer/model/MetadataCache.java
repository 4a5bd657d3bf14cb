package com.nortetix.supercontainer.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each resource's metadata, the properties file .supercontainer_meta.properties in its
 * folder, in memory once read.
 */
public class MetadataCache {
    private static final MetadataCache sharedInstance = new MetadataCache();

    private final Map<File, Properties> cache = new ConcurrentHashMap<>();

    public static MetadataCache sharedInstance() {
        return sharedInstance;
    }

    /** @return a copy of the resource's metadata, empty when it has none */
    synchronized Properties getProperties(SCResource resource) throws IOException {
        File file = resource.getMetadataFile();
        Properties properties = cache.get(file);
        if (properties == null) {
            properties = new Properties();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                }
            }
            cache.put(file, properties);
        }
        return (Properties) properties.clone();
    }

    void forget(SCResource resource) {
        cache.remove(resource.getMetadataFile());
    }

    public String getResourceProperty(SCResource resource, String key) throws IOException {
        return getProperties(resource).getProperty(key);
    }

    /** Stores the value in the resource's metadata file; a null value removes the key. */
    public synchronized void setResourceProperty(SCResource resource, String key, String value) throws IOException {
        Properties properties = getProperties(resource);
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        File file = resource.getMetadataFile();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "SuperContainer metadata");
        }
        cache.put(file, properties);
    }

    /** Deletes the resource's metadata file. */
    public synchronized void clearResourceProperties(SCResource resource) throws IOException {
        forget(resource);
        Files.deleteIfExists(resource.getMetadataFile().toPath());
    }
}
