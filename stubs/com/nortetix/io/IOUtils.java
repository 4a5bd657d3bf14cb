package com.nortetix.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the maker's shared I/O library, which cannot be had:
 * the folder creation and stream copy that ActionFilter uses, handed on to commons-io.
 */
public class IOUtils {

    /** Creates the folder and its parents; IOException when it cannot. */
    public static void mkdirs(File folder) throws IOException {
        FileUtils.forceMkdir(folder);
    }

    /** Copies everything from in to out using a buffer of bufferSize bytes; closes neither. */
    public static void writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException {
        org.apache.commons.io.IOUtils.copy(in, out, bufferSize);
    }
}
