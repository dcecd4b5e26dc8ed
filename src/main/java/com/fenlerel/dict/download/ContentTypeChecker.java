/*
 * Wraps one response content type and reports which of a fixed set of types it matches; every
 * check ignores case and is false when the type is null. When a download answers with plain text
 * instead of audio, readInto turns the body into an IndexException(8) carrying that text, so the
 * server's message reaches the caller's error path.
 */
package com.fenlerel.dict.download;

import com.fenlerel.dict.index.IndexException;
import com.fenlerel.dict.index.Source;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentTypeChecker {

    /**
     * May be null; isNull reports that case, and every other check then returns false.
     */
    private String contentType;
    
    public ContentTypeChecker(String contentType) {
        this.contentType = contentType;
    }
    
    /**
     * Reads the whole text body as a server message and throws it as IndexException(8). A failure
     * to read is handed to the caller; a failure to close gives IndexException(4).
     */
    public void readInto(Source source) throws IndexException, IOException {
        InputStream is = null;
        try {
            is = source.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream(
                    128);
            byte buffer[] = new byte[128];
            int count = 0;
            // Reads in 128-byte chunks until read returns -1; a zero-length read appends nothing
            // and the loop repeats.
            while (count != -1) {
                count = is.read(buffer);
                if (count != -1)
                    baos.write(buffer, 0, count);
            }

            // Decodes the collected bytes with the platform default charset.
            String message = baos.toString();
            // Reached after every complete read, so readInto never returns normally.
            throw new IndexException(8, message);

        } catch (IOException e) {
            throw e;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                // Because it is thrown from finally, this replaces any IndexException(8) or
                // IOException already on its way out.
                throw new IndexException(4, e.getMessage());
            }
        }
    }
            
    public boolean isNull() {
        return contentType == null;
    }

    public boolean isWav() {
        return contentType != null && contentType.equalsIgnoreCase("audio/x-wav");
    }
    
    public boolean isAudioList() {
        return contentType != null && contentType.equalsIgnoreCase("aplication/x-msdict-audiolist");
    }
    
    public boolean isEmptyList() {
        return contentType != null && contentType.equalsIgnoreCase("aplication/x-msdict-emptylist");
    }

    public boolean isStrcmpData() {
        return contentType != null && contentType.equalsIgnoreCase("aplication/x-msdict-strcmpdata");
    }
    
    public boolean isPlainText() {
        return contentType != null && contentType.equalsIgnoreCase("text/plain");
    }
}
