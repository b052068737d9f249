package com.fenviren.teloletbuspariwisata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL to a file: HTTP GET (redirects followed), into a temporary file beside the
 * destination that is renamed to it once the whole body has arrived.
 */
public final class FileFetcher {

    private FileFetcher() {
    }

    /**
     * Returns normally when the download completes or the listener aborts it (the temporary file
     * is then removed); throws when it fails or the answer has one of the unacceptable MIME types.
     */
    public static void download(String fromUri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        File temp = new File(dest.getPath() + ".tmp");
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        OutputStream out = null;
        boolean renamed = false;
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type: " + mimeType);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            int progressStep = listener.getProgressStep();
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long reported = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                if (bytes - reported >= progressStep) {
                    reported = bytes;
                    if (listener.onProgress(bytes)) return;
                }
            }
            if (listener.onProgress(bytes)) return;
            out.close();
            out = null;
            if (!temp.renameTo(dest)) throw new IOException("Unable to rename " + temp + " to " + dest);
            renamed = true;
        } finally {
            try {
                if (out != null) out.close();
            } finally {
                connection.disconnect();
                if (!renamed) temp.delete();
            }
        }
    }

    public interface Listener {
        /**
         * Called after every getProgressStep() bytes and once at the end; returns true to abort.
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long total);

        int getProgressStep();
    }
}
