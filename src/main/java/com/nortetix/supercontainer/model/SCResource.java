package com.nortetix.supercontainer.model;

import com.nortetix.io.IOUtils;
import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.config.ResourceConfigCache;
import com.nortetix.supercontainer.crypt.CipherFactory;
import com.nortetix.supercontainer.extensions.ExtensionInvoker;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * A resource: a folder below the files root, named by its path (photos/12), holding at most one
 * visible file. Names starting with "." are hidden, so the metadata file is never the resource file.
 * A path that names an existing file means that file and its folder.
 */
public class SCResource {
    public static final String METADATA_FILE_NAME = ".supercontainer_meta.properties";

    private final File filesRoot;
    private final String resourceId;
    private final File resourceDir;
    /** The file found first; kept so that an upload can still tell the old file from the new. */
    private File resourceFile;

    /** The resource named by the request's decodedPath attribute. */
    public SCResource(Configuration configuration, HttpServletRequest request) {
        this(configuration.getFilesRoot(), (String) request.getAttribute("decodedPath"));
    }

    public SCResource(File filesRoot, String path) {
        this.filesRoot = filesRoot;
        String id = path == null ? "" : path.replaceAll("^/+|/+$", "");
        File target = id.isEmpty() ? filesRoot : new File(filesRoot, id);
        if (target.isFile()) {
            resourceFile = target;
            resourceDir = target.getParentFile();
            id = id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : "";
        } else {
            resourceDir = target;
        }
        resourceId = id;
    }

    public String getResourceId() {
        return resourceId;
    }

    public File getResourceDir() {
        return resourceDir;
    }

    /** @return the resource's visible file, or null when the folder holds none */
    public File getResourceFile() {
        if (resourceFile == null || !resourceFile.exists()) {
            File[] files = resourceDir.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
            resourceFile = files == null || files.length == 0 ? null
                    : Arrays.stream(files).min(Comparator.comparing(File::getName)).get();
        }
        return resourceFile;
    }

    public ResourceConfig getResourceConfig() {
        return ResourceConfigCache.sharedInstance().getResourceConfig(filesRoot, resourceId);
    }

    File getMetadataFile() {
        return new File(resourceDir, METADATA_FILE_NAME);
    }

    /** @return the metadata stored with the resource; empty when there is none */
    public Properties getMetadata() throws IOException {
        return MetadataCache.sharedInstance().getProperties(this);
    }

    /** Drops the cached metadata, so the next read sees what is on disk. */
    public void refreshMetadata() {
        MetadataCache.sharedInstance().forget(this);
    }

    /**
     * Copies or moves the file and its metadata into the destination resource, replacing the file
     * it held.
     *
     * @param newName the name at the destination, or null to keep the name
     */
    public void moveTo(SCResource destination, boolean copy, String newName) throws IOException {
        File source = getResourceFile();
        if (source == null) {
            throw new IOException(resourceId + " has no file to " + (copy ? "copy" : "move"));
        }
        File target = new File(destination.getResourceDir(), newName != null ? newName : source.getName());
        IOUtils.mkdirs(destination.getResourceDir());
        File replaced = destination.getResourceFile();
        if (replaced != null && !replaced.equals(source) && !replaced.equals(target) && !replaced.delete()) {
            throw new IOException("Could not replace " + replaced);
        }
        transfer(source, target, copy);
        File metadata = getMetadataFile();
        File targetMetadata = destination.getMetadataFile();
        if (!metadata.equals(targetMetadata)) {
            if (metadata.exists()) {
                transfer(metadata, targetMetadata, copy);
            } else {
                Files.deleteIfExists(targetMetadata.toPath());
            }
        }
        refreshMetadata();
        destination.refreshMetadata();
        if (!copy) resourceFile = null;
    }

    private static void transfer(File source, File target, boolean copy) throws IOException {
        if (copy) {
            FileUtils.copyFile(source, target);
        } else {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** @throws IOException when the file does not lie inside the root */
    public static void checkWithinRoot(File root, File file) throws IOException {
        String rootPath = root.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
            throw new IOException(file + " is outside of the files root " + root);
        }
    }

    /** Deletes the resource file. */
    public void delete() throws IOException {
        File file = getResourceFile();
        if (file != null && !file.delete()) {
            throw new IOException("Could not delete " + file);
        }
        resourceFile = null;
    }

    /** @return the hex MD5 digest of the resource file, or null when there is none */
    public String getMD5() throws IOException {
        File file = getResourceFile();
        if (file == null) return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (InputStream in = new DigestInputStream(new FileInputStream(file), digest)) {
                in.transferTo(OutputStream.nullOutputStream());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * @param folder where a decrypted copy is made; null for the system's temporary folder
     * @return the file itself, or for an encrypted folder a decrypted copy that the caller deletes
     */
    File plainCopy(File file, File folder) throws IOException {
        if (!getResourceConfig().isEncrypted()) return file;
        File plain = File.createTempFile(".plain", "." + FilenameUtils.getExtension(file.getName()), folder);
        try {
            CipherFactory.copy(filesRoot.getParentFile(), getResourceConfig(), false, file, plain);
        } catch (IOException e) {
            Files.delete(plain.toPath());
            throw e;
        }
        return plain;
    }

    /** @return the pixel size of the resource's image, or null when it is not a readable image */
    public Dimension getDimensions() {
        File file = getResourceFile();
        if (file == null) return null;
        File plain = null;
        try {
            plain = plainCopy(file, null);
            try (ImageInputStream in = ImageIO.createImageInputStream(plain)) {
                Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
                if (readers == null || !readers.hasNext()) return null;
                ImageReader reader = readers.next();
                try {
                    reader.setInput(in);
                    return new Dimension(reader.getWidth(0), reader.getHeight(0));
                } finally {
                    reader.dispose();
                }
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (plain != null && plain != file) plain.delete();
        }
    }

    /** @return the number of pages, through the resizer that the download hooks hand back */
    public Integer getPageCount(ServletContext context, HttpServletRequest request, HttpServletResponse response) throws IOException {
        File file = getResourceFile();
        if (file == null) return null;
        ImageResizerInterface resizer = new ExtensionInvoker(getResourceConfig().getDownloadHooks())
                .createImageResizerInterface(this, request, context, response, new ImageResizer());
        File plain = plainCopy(file, null);
        try {
            return resizer.getPageCount(plain);
        } finally {
            if (plain != file) Files.delete(plain.toPath());
        }
    }

    @Override
    public String toString() {
        return resourceId;
    }
}
