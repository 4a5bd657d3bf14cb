package com.nortetix.supercontainer.model;

import com.nortetix.io.IOUtils;
import com.nortetix.supercontainer.crypt.CipherFactory;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Keeps scaled images under Thumbnails/&lt;resourceId&gt;/&lt;one folder per parameter set&gt;/ in the
 * SC root, and makes one again when the resource file is newer.
 */
public class ImageResizerCache {
    static final String KEY_PREFIX = "scaled-";

    private final File thumbnailsRoot;
    private final ImageResizerInterface resizer;

    public ImageResizerCache(ServletContext context, ImageResizerInterface resizer) {
        this.thumbnailsRoot = new Configuration(context).getThumbnailsRoot();
        this.resizer = resizer;
    }

    /** @return the resource's image scaled by the parameters, with its stored crop unless crop.enabled */
    public File getScaledImageFile(SCResource resource, ThumbnailParameters parameters) throws IOException {
        File source = resource.getResourceFile();
        if (source == null) throw new IOException(resource.getResourceId() + " has no file");
        if (!parameters.isCropEnabled()) {
            parameters.setCropBounds(resource.getMetadata().getProperty("crop.bounds"));
        }
        File folder = new File(new File(thumbnailsRoot, resource.getResourceId()), parameters.getCacheKey());
        File scaled = new File(folder, FilenameUtils.getBaseName(source.getName()) + ".jpg");
        if (!scaled.exists() || scaled.lastModified() < source.lastModified()) {
            IOUtils.mkdirs(folder);
            File plain = resource.plainCopy(source, folder);
            File partial = File.createTempFile(".scaling", ".jpg", folder);
            try {
                resizer.generateThumbnail(plain, partial, parameters);
                if (plain != source) {
                    // kept encrypted like the resource file, since RawData decrypts what it sends
                    CipherFactory.copy(thumbnailsRoot.getParentFile(), resource.getResourceConfig(), true, partial, plain);
                    Files.move(plain.toPath(), partial.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(partial.toPath(), scaled.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(partial.toPath());
                if (plain != source) Files.deleteIfExists(plain.toPath());
            }
        }
        return scaled;
    }

    /** Deletes every scaled image of the resource (not those of resources nested below it). */
    public void deleteCache(SCResource resource) throws IOException {
        File[] folders = new File(thumbnailsRoot, resource.getResourceId()).listFiles(
                f -> f.isDirectory() && f.getName().startsWith(KEY_PREFIX));
        if (folders == null) return;
        for (File folder : folders) {
            FileUtils.deleteDirectory(folder);
        }
    }
}
