/*
 * Tests how ResourceConfigCache resolves a resource path against config files kept under
 * Config/<folder> beside the Files folder. A nearer folder's keys override farther ones, and keys
 * it lacks come from the folders above it. A result stays cached until clearCache is called, even
 * if the file on disk changes.
 */
package com.nortetix.supercontainer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceConfigCacheTest {
    @TempDir
    Path scRoot;

    /**
     * Writes the config file for one folder; an empty folder name means Config itself, the root
     * level.
     */
    private void config(String folder, String content) throws IOException {
        Path dir = scRoot.resolve("Config").resolve(folder);
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(ResourceConfigCache.CONFIG_FILE_NAME), content);
    }

    @Test
    void nearerFoldersOverrideAndReloadRereads() throws IOException {
        config("", "onLoad=root\nconvertToJPG=true\n");
        config("photos", "onLoad=photos\ncom.nortetix.supercontainer.encrypted=true\n");
        config("photos/12", "onLoad=twelve\n");
        // The instance is shared across tests, so the cache is cleared before this test relies on
        // it.
        ResourceConfigCache cache = ResourceConfigCache.sharedInstance();
        cache.clearCache();
        // Files itself is never created; the lookup finds the Config folder that sits beside it.
        Path filesRoot = scRoot.resolve("Files");

        ResourceConfig twelve = cache.getResourceConfig(filesRoot.toFile(), "photos/12");
        assertEquals("twelve", twelve.getProperty("onLoad"));
        // convertToJPG is set only at the root, yet photos/12 inherits it through photos.
        assertEquals("true", twelve.getProperty("convertToJPG"));
        assertTrue(twelve.isEncrypted());
        assertEquals("root", cache.getResourceConfig(filesRoot.toFile(), "docs").getProperty("onLoad"));
        // docs has no config of its own, so only root keys apply and the encrypted flag is absent.
        assertNull(cache.getResourceConfig(filesRoot.toFile(), "docs").getProperty("com.nortetix.supercontainer.encrypted"));

        config("photos/12", "onLoad=changed\n");
        // The file has changed but the cached value is still served until the cache is cleared
        // below.
        assertEquals("twelve", cache.getResourceConfig(filesRoot.toFile(), "photos/12").getProperty("onLoad"));
        cache.clearCache();
        assertEquals("changed", cache.getResourceConfig(filesRoot.toFile(), "photos/12").getProperty("onLoad"));
    }
}
