/*
 * Tests ImageResizer's size arithmetic and ImageResizerCache, which writes scaled copies of a
 * resource's image under Thumbnails beside Files. A test image with a red left half and a blue
 * right half shows whether a stored crop was applied. Making the source newer than its thumbnail
 * shows that the cache rebuilds stale entries.
 */
package com.nortetix.supercontainer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageResizerCacheTest {
    @TempDir
    Path scRoot;

    /** 400x200: left half red, right half blue. */
    private File image(String path) throws IOException {
        // 400x200 gives a 2:1 ratio, so a square bound shows whether proportions are kept.
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 200; y++)
                image.setRGB(x, y, x < 200 ? Color.RED.getRGB() : Color.BLUE.getRGB());
        // Placed under Files/<path>, where an SCResource for the parent folder finds it.
        File file = scRoot.resolve("Files").resolve(path).toFile();
        Files.createDirectories(file.getParentFile().toPath());
        ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    void fitWithinKeepsProportionsAndNeverEnlarges() {
        // Width alone limits: 100/400 = 0.25, so 400x200 becomes 100x50.
        assertEquals(new Dimension(100, 50), ImageResizer.fitWithin(new Dimension(400, 200), 100, null));
        // The width factor 300/400 = 0.75 and the height factor 100/200 = 0.5; the smaller one
        // wins, giving 200x100.
        assertEquals(new Dimension(200, 100), ImageResizer.fitWithin(new Dimension(400, 200), 300, 100));
        // Both factors would be 2.5 or more, but the image is never enlarged, so it stays 400x200.
        assertEquals(new Dimension(400, 200), ImageResizer.fitWithin(new Dimension(400, 200), 1000, 1000));
    }

    @Test
    void scalesAppliesStoredCropUnlessCropEnabledAndRemakesNewerFiles() throws IOException {
        // Set for the cache to locate Files; the finally block clears it so it cannot leak into
        // other tests.
        System.setProperty("filesFolder", scRoot.resolve("Files").toString());
        try {
            File source = image("a/1/pic.png");
            SCResource resource = new SCResource(scRoot.resolve("Files").toFile(), "a/1");
            ImageResizerCache cache = new ImageResizerCache(null, new ImageResizer());

            // A 100x100 bound gives 100x50, and the file lands under Thumbnails/a/1, mirroring the
            // resource id.
            File scaled = cache.getScaledImageFile(resource, new ThumbnailParameters(100, 100));
            BufferedImage image = ImageIO.read(scaled);
            assertEquals(100, image.getWidth());
            assertEquals(50, image.getHeight());
            assertTrue(scaled.toPath().startsWith(scRoot.resolve("Thumbnails/a/1")));

            // the right half only: all blue
            MetadataCache.sharedInstance().setResourceProperty(resource, "crop.bounds", "[0.5,0,0.5,1]");
            // The crop keeps a 200x200 square, which fits 100x100 exactly; pixel (5,50) then lies
            // in what was blue.
            BufferedImage cropped = ImageIO.read(cache.getScaledImageFile(resource, new ThumbnailParameters(100, 100)));
            assertEquals(100, cropped.getWidth());
            assertEquals(100, cropped.getHeight());
            assertTrue(new Color(cropped.getRGB(5, 50)).getBlue() > 200);

            long before = scaled.lastModified();
            // Dating the source 5 s after the thumbnail makes the cached copy stale, so the next
            // request writes a new one.
            assertTrue(source.setLastModified(before + 5000));
            assertNotEquals(before, cache.getScaledImageFile(resource, new ThumbnailParameters(100, 100)).lastModified());

            cache.deleteCache(resource);
            assertFalse(scaled.exists());
            // A PNG counts as one page; the metadata file, written by setResourceProperty above,
            // is no image and gives null.
            assertEquals(1, new ImageResizer().getPageCount(source));
            assertNull(new ImageResizer().getPageCount(scRoot.resolve("Files/a/1/" + SCResource.METADATA_FILE_NAME).toFile()));
        } finally {
            // Restored even when an assertion fails.
            System.clearProperty("filesFolder");
        }
    }
}
