package com.nortetix.supercontainer.config;

import com.nortetix.supercontainer.model.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and keeps the per-folder configuration. The settings of folder photos/12 are read from
 * Config/config.properties, Config/photos/config.properties and Config/photos/12/config.properties
 * in the SC root (the parent of the files root); a nearer folder overrides a farther one.
 * The cache holds them until clearCache, which a request with a reload parameter calls.
 */
public class ResourceConfigCache {
    private static final Logger log = Logger.getLogger(ResourceConfigCache.class.getName());
    public static final String CONFIG_FILE_NAME = "config.properties";

    private static ResourceConfigCache sharedInstance = new ResourceConfigCache();

    private final Map<String, ResourceConfig> cache = new ConcurrentHashMap<>();

    public static void init(Configuration configuration) {
        sharedInstance = new ResourceConfigCache();
        log.config("Per-folder configuration is read from " + new File(configuration.getFilesRoot().getParentFile(), "Config"));
    }

    public static ResourceConfigCache sharedInstance() {
        return sharedInstance;
    }

    public void clearCache() {
        cache.clear();
    }

    /**
     * @param filesRoot  the files root the resource lies in
     * @param resourceId the folder path below it, "" for the root
     */
    public ResourceConfig getResourceConfig(File filesRoot, String resourceId) {
        File configRoot = new File(filesRoot.getParentFile(), "Config");
        return cache.computeIfAbsent(configRoot.getPath() + "|" + resourceId, key -> {
            Properties properties = new Properties();
            File folder = configRoot;
            read(new File(folder, CONFIG_FILE_NAME), properties);
            for (String part : resourceId.split("/")) {
                if (part.isEmpty()) continue;
                folder = new File(folder, part);
                read(new File(folder, CONFIG_FILE_NAME), properties);
            }
            return new ResourceConfig(properties);
        });
    }

    private static void read(File file, Properties into) {
        if (!file.isFile()) return;
        try (InputStream in = new FileInputStream(file)) {
            into.load(in);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not read " + file, e);
        }
    }
}
