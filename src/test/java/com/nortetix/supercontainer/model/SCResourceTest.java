/*
 * Tests SCResource's mapping of a path under a root to a resource id and its file, its
 * root-containment check, its moveTo, and MetadataCache storing properties in the resource's
 * metadata file. Each test builds its own tree in a fresh temporary root.
 */
package com.nortetix.supercontainer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SCResourceTest {
    @TempDir
    Path root;

    /**
     * Creates any missing parent folders, writes the text and returns the file.
     */
    private File write(String path, String content) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content).toFile();
    }

    @Test
    void selectsTheVisibleFileOrTheNamedOne() throws IOException {
        // The folder holds a metadata file, one visible file and a subfolder; only pic.jpg may be
        // picked as the resource file.
        write("photos/12/" + SCResource.METADATA_FILE_NAME, "x-supercontainer-a=1");
        File pic = write("photos/12/pic.jpg", "jpg");
        write("photos/12/13/nested.txt", "nested");

        // Leading and trailing slashes are dropped, so the id is photos/12.
        SCResource byFolder = new SCResource(root.toFile(), "/photos/12/");
        assertEquals("photos/12", byFolder.getResourceId());
        assertEquals(pic, byFolder.getResourceFile());

        // A path naming a file resolves to its folder's id and to that very file.
        SCResource byFile = new SCResource(root.toFile(), "/photos/12/pic.jpg");
        assertEquals("photos/12", byFile.getResourceId());
        assertEquals(pic, byFile.getResourceFile());
        assertEquals("1", byFile.getMetadata().getProperty("x-supercontainer-a"));

        // photos has only a subfolder and no file of its own, so there is no resource file; a
        // missing folder gives null as well.
        assertNull(new SCResource(root.toFile(), "/photos").getResourceFile());
        assertNull(new SCResource(root.toFile(), "/missing/1").getResourceFile());
    }

    @Test
    void checkWithinRootRefusesPathsLeavingTheRoot() throws IOException {
        // a/../b stays inside the root, so no exception is thrown.
        SCResource.checkWithinRoot(root.toFile(), new File(root.toFile(), "a/../b/c.txt"));
        // Two levels up leaves the root.
        assertThrows(IOException.class, () -> SCResource.checkWithinRoot(root.toFile(), new File(root.toFile(), "a/../../c.txt")));
        // A sibling whose name starts with the root's name is still refused, so the check is not a
        // plain prefix match on the path text.
        assertThrows(IOException.class, () -> SCResource.checkWithinRoot(root.toFile(), new File(root.toFile() + "-sibling", "c.txt")));
    }

    @Test
    void moveReplacesTheDestinationFileAndCarriesMetadata() throws IOException {
        File source = write("a/1/pic.jpg", "new");
        write("a/1/" + SCResource.METADATA_FILE_NAME, "crop.bounds=[0,0,1,1]");
        File old = write("b/2/old.jpg", "old");

        // false moves the file: the destination's existing file is removed, the file takes the
        // given name, and the metadata goes with it.
        new SCResource(root.toFile(), "a/1").moveTo(new SCResource(root.toFile(), "b/2"), false, "renamed.jpg");

        assertFalse(source.exists());
        assertFalse(old.exists());
        SCResource moved = new SCResource(root.toFile(), "b/2");
        assertEquals("renamed.jpg", moved.getResourceFile().getName());
        assertEquals("[0,0,1,1]", moved.getMetadata().getProperty("crop.bounds"));

        // true copies instead: the source stays in place and c/3 gets the same name and content.
        moved.moveTo(new SCResource(root.toFile(), "c/3"), true, null);
        assertTrue(moved.getResourceFile().exists());
        assertEquals("new", Files.readString(root.resolve("c/3/renamed.jpg")));
    }

    @Test
    void renamingInPlaceKeepsTheFile() throws IOException {
        write("a/1/pic.jpg", "data");
        SCResource resource = new SCResource(root.toFile(), "a/1");
        // Destination and source are the same folder, so the move only renames the file and the
        // data survives.
        resource.moveTo(new SCResource(root.toFile(), "a/1"), false, "other.jpg");
        assertEquals("data", Files.readString(root.resolve("a/1/other.jpg")));
        assertFalse(root.resolve("a/1/pic.jpg").toFile().exists());
    }

    @Test
    void metadataPropertiesAreStoredAndCleared() throws IOException {
        write("a/1/pic.jpg", "data");
        SCResource resource = new SCResource(root.toFile(), "a/1");
        MetadataCache cache = MetadataCache.sharedInstance();
        cache.setResourceProperty(resource, "crop.bounds", "[0.1,0.1,0.5,0.5]");
        // A new SCResource reads the value back, so it was written to disk and not just kept in
        // the cache.
        assertEquals("[0.1,0.1,0.5,0.5]", new SCResource(root.toFile(), "a/1").getMetadata().getProperty("crop.bounds"));
        // A null value removes the property.
        cache.setResourceProperty(resource, "crop.bounds", null);
        assertNull(cache.getResourceProperty(resource, "crop.bounds"));
        // With no properties left, the metadata file is deleted.
        cache.clearResourceProperties(resource);
        assertFalse(root.resolve("a/1/" + SCResource.METADATA_FILE_NAME).toFile().exists());
    }
}
