package com.nortetix.supercontainer.model;

import java.io.File;
import java.io.IOException;

/**
 * Makes scaled images of resource files. A download hook may hand back its own implementation.
 */
public interface ImageResizerInterface {
    /** Writes the source, scaled and cropped as the parameters say, to the destination. */
    void generateThumbnail(File source, File destination, ThumbnailParameters parameters) throws IOException;

    /** @return the number of pages of the source, or null when it is not a readable image */
    Integer getPageCount(File source) throws IOException;
}
