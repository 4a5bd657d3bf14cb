/*
 * Turns an image file into a JPEG thumbnail, and counts its pages, using whichever ImageIO reader
 * accepts the file. generateThumbnail reads one page through the read and reader helpers, crops it
 * with crop and parseCropBounds, sizes it with fitWithin and the resolution factor, then paints it
 * onto a white RGB canvas. A file that no reader accepts raises UnreadableImageException, which
 * getPageCount turns into null and generateThumbnail lets propagate.
 */
package com.nortetix.supercontainer.model;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Scales images with ImageIO: reads the requested page, applies the crop, fits the result within
 * the width and height (never enlarging it), multiplies it by resolution/72 and writes a JPEG.
 */
public class ImageResizer implements ImageResizerInterface {

    @Override
    public void generateThumbnail(File source, File destination, ThumbnailParameters parameters) throws IOException {
        // Pages in the parameters count from 1 while the reader counts from 0: page 3 reads index
        // 2, and a null, 0 or negative page reads the first.
        BufferedImage image = read(source, parameters.getPage() == null ? 0 : Math.max(0, parameters.getPage() - 1));
        // Stored crop bounds apply only when crop.enabled is off; ImageResizerCache fills them
        // from the resource's metadata in that case.
        if (parameters.getCropBounds() != null && !parameters.isCropEnabled()) {
            image = crop(image, parameters.getCropBounds());
        }
        Dimension size = fitWithin(new Dimension(image.getWidth(), image.getHeight()), parameters.getWidth(), parameters.getHeight());
        if (parameters.getResolution() != null && parameters.getResolution() > 0) {
            double factor = parameters.getResolution() / 72.0;
            // The fitted size is multiplied by resolution/72 but capped at the source's pixels: a
            // 1000x800 image fitted to width 200 gives 200x160, resolution 144 doubles that to
            // 400x320, and resolution 720 stops at 1000x800.
            size = new Dimension((int) Math.min(image.getWidth(), Math.round(size.width * factor)),
                    (int) Math.min(image.getHeight(), Math.round(size.height * factor)));
        }
        BufferedImage scaled = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // The canvas has no alpha channel, so filling it white first makes transparent source
        // pixels come out white.
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, scaled.getWidth(), scaled.getHeight());
        graphics.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        graphics.dispose();
        // ImageIO.write returns false, rather than throwing, when it finds no writer for the
        // format.
        if (!ImageIO.write(scaled, "jpg", destination)) {
            throw new IOException("No JPEG writer available");
        }
    }

    @Override
    public Integer getPageCount(File source) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(source)) {
            ImageReader reader = reader(in, source);
            try {
                return reader.getNumImages(true);
            } finally {
                reader.dispose();
            }
        } catch (UnreadableImageException e) {
            // Only an unreadable format yields null; other I/O errors still propagate.
            return null;
        }
    }

    private static BufferedImage read(File source, int pageIndex) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(source)) {
            ImageReader reader = reader(in, source);
            try {
                return reader.read(pageIndex);
            } finally {
                reader.dispose();
            }
        }
    }

    private static ImageReader reader(ImageInputStream in, File source) throws IOException {
        // createImageInputStream returns null when it cannot open a stream for the file, and that
        // case is treated like a file no reader accepts.
        Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
        if (readers == null || !readers.hasNext()) {
            throw new UnreadableImageException("Not a readable image: " + source);
        }
        ImageReader reader = readers.next();
        reader.setInput(in);
        return reader;
    }

    /**
     * @param bounds "[x,y,w,h]" as fractions of the image's width and height
     */
    static BufferedImage crop(BufferedImage image, String bounds) throws IOException {
        double[] fractions = parseCropBounds(bounds);
        if (fractions == null) throw new IOException("Invalid crop bounds: " + bounds);
        // Offsets are clamped into the image and the size to what remains, at least 1 pixel: on a
        // 1000-pixel-wide image, x 0.9 and w 0.5 give x 900 and width 100.
        int x = Math.max(0, Math.min((int) Math.round(fractions[0] * image.getWidth()), image.getWidth() - 1));
        int y = Math.max(0, Math.min((int) Math.round(fractions[1] * image.getHeight()), image.getHeight() - 1));
        int w = (int) Math.round(fractions[2] * image.getWidth());
        int h = (int) Math.round(fractions[3] * image.getHeight());
        return image.getSubimage(x, y, Math.max(1, Math.min(w, image.getWidth() - x)), Math.max(1, Math.min(h, image.getHeight() - y)));
    }

    /**
     * @param bounds "[x,y,w,h]" as fractions of the image's width and height
     * @return the four fractions, or null when the text is not four finite numbers
     */
    public static double[] parseCropBounds(String bounds) {
        // Brackets and whitespace are stripped before splitting, so "[0.1, 0.2, 0.5, 0.5]" yields
        // four parts; NaN and Infinity parse but are rejected below.
        String[] parts = bounds.replaceAll("[\\[\\]\\s]", "").split(",");
        if (parts.length != 4) return null;
        double[] fractions = new double[4];
        try {
            for (int i = 0; i < 4; i++) {
                fractions[i] = Double.parseDouble(parts[i]);
                if (!Double.isFinite(fractions[i])) return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return fractions;
    }

    /**
     * @return the size scaled down to fit within the width and height, keeping its proportions; a
     * null limit is no limit, and a size that fits already is kept
     */
    public static Dimension fitWithin(Dimension size, Integer width, Integer height) {
        double scale = 1;
        // The scale starts at 1 and only shrinks, so nothing is enlarged: 1000x800 within 200x100
        // takes min(1, 0.2, 0.125) = 0.125, giving 125x100.
        if (width != null && width > 0) scale = Math.min(scale, width / (double) size.width);
        if (height != null && height > 0) scale = Math.min(scale, height / (double) size.height);
        return new Dimension((int) Math.max(1, Math.round(size.width * scale)), (int) Math.max(1, Math.round(size.height * scale)));
    }

    private static class UnreadableImageException extends IOException {
        UnreadableImageException(String message) {
            super(message);
        }
    }
}
