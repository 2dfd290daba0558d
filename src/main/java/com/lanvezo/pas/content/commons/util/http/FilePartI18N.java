/*
 * Replaces only the Content-Disposition header of a commons-httpclient FilePart; content type,
 * transfer encoding and the file's bytes still go out as FilePart writes them.
 */
package com.lanvezo.pas.content.commons.util.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.util.EncodingUtil;

/** A multipart file part whose file name goes out in the part's character set, not in ASCII. */
public class FilePartI18N extends FilePart {

    public FilePartI18N(String name, String fileName, File file, String contentType, String charset)
            throws FileNotFoundException {
        // The file must be a readable regular file, or FilePart's constructor throws
        // FileNotFoundException.
        super(name, fileName, file, contentType, charset);
    }

    @Override
    protected void sendDispositionHeader(OutputStream out) throws IOException {
        out.write(EncodingUtil.getAsciiBytes("Content-Disposition: form-data; name=\"" + getName() + "\""));
        String fileName = getSource().getFileName();
        // With no file name the filename attribute is left out and only the name goes in.
        if (fileName != null) {
            out.write(EncodingUtil.getBytes("; filename=\"" + fileName + "\"", getCharSet()));
        }
    }
}
