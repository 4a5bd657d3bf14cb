package com.nortetix.supercontainer.model;

import jakarta.servlet.http.HttpServletRequest;

/**
 * How to scale an image: the box to fit it in (null for no limit), the resolution in DPI (72 is
 * one pixel per point), the page (1 is the first) and whether the stored crop is left off because
 * the crop is being edited.
 */
public class ThumbnailParameters {
    private final Integer width;
    private final Integer height;
    private final Integer resolution;
    private final Integer page;
    private final boolean cropEnabled;
    private String cropBounds;

    /** Reads width, height, resolution, page and crop.enabled from the request. */
    public ThumbnailParameters(HttpServletRequest request) {
        width = integerParameter(request, "width");
        height = integerParameter(request, "height");
        resolution = integerParameter(request, "resolution");
        page = integerParameter(request, "page");
        cropEnabled = "true".equals(request.getParameter("crop.enabled"));
    }

    public ThumbnailParameters(Integer width, Integer height) {
        this.width = width;
        this.height = height;
        resolution = null;
        page = null;
        cropEnabled = false;
    }

    /** @return the request parameter as a whole number, or null when it is missing or not one */
    public static Integer integerParameter(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        try {
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getResolution() {
        return resolution;
    }

    public Integer getPage() {
        return page;
    }

    public boolean isCropEnabled() {
        return cropEnabled;
    }

    /** @return the crop as fractions "[x,y,w,h]" to apply, or null for the whole image */
    public String getCropBounds() {
        return cropBounds;
    }

    public void setCropBounds(String cropBounds) {
        this.cropBounds = cropBounds;
    }

    /** Names the cache folder of the images scaled with these parameters. */
    String getCacheKey() {
        return ImageResizerCache.KEY_PREFIX + "w" + width + "-h" + height + "-r" + resolution + "-p" + page
                + "-c" + (cropBounds == null ? "0" : Integer.toHexString(cropBounds.hashCode()));
    }
}
