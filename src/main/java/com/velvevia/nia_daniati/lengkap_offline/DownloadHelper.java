package com.velvevia.nia_daniati.lengkap_offline;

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
 * Fetches a URL into a file over HTTP, reporting progress chunk by chunk.
 */
final class DownloadHelper {
    /**
     * Told the total size, asked for the chunk size and told the bytes so far after each chunk;
     * returning true from onProgress stops the download.
     */
    interface ProgressListener {
        boolean onProgress(long progressBytes);

        int getBufferSize();

        void setTotalBytes(long totalBytes);
    }

    /**
     * Download a file.  An error status or an unacceptable content type ends in an IOException;
     * a failed or stopped download leaves no file.
     *
     * @param fromUri               the URL to get.
     * @param file                  the file to write.
     * @param acceptHeader          the Accept header, or null.
     * @param unacceptableMimeTypes MIME types refused, or null.
     * @param listener              the progress listener.
     * @throws IOException if the download fails.
     */
    static void download(String fromUri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            // "text/html; charset=UTF-8" is compared as "text/html"
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + ": " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[listener.getBufferSize()];
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                long total = 0;
                boolean end = false;
                while (!end) {
                    // Fill a whole chunk unless the body ends first
                    int count = 0;
                    while (count < buffer.length) {
                        int n = in.read(buffer, count, buffer.length - count);
                        if (n < 0) {
                            end = true;
                            break;
                        }
                        count += n;
                    }
                    if (count > 0) {
                        out.write(buffer, 0, count);
                        total += count;
                        if (listener.onProgress(total)) {
                            return;
                        }
                    }
                }
                complete = true;
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
