/*
 * Streams a multipart/form-data POST body over an HttpURLConnection. The constructor configures
 * the connection and opens its output stream. addFilePart then writes each file section and can
 * report upload progress at a throttled rate. finish must come last, because it writes the closing
 * boundary and closes the stream. Header text goes through a PrintWriter while file bytes go
 * straight to the underlying stream, so the writer is flushed before any raw bytes are written.
 */
package com.bravaro.dev.installer.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

public class MultipartEntity {

    private final String boundary;
    private final static String CRLF = "\r\n";
    private static final String CHARSET = "UTF-8";

    private final HttpURLConnection connection;

    final private OutputStream outputStream;
    final private PrintWriter writer;
    final private ZMIOUtil.UploadProgress progress;

    /**
     * Time in milliseconds of the last progress report that was posted. Its starting value of zero
     * lets the first report through.
     */
    private long lastProcessUpdate = 0;

    /**
     * This constructor initializes a new HTTP POST request with content type
     * is set to multipart/form-data
     */
    MultipartEntity(HttpURLConnection connection, ZMIOUtil.UploadProgress progress) throws IOException {
        // The boundary is a run of dashes followed by the current time in milliseconds.
        // getOutputStream is called last because the request method and properties must be set
        // before the stream is opened.
        boundary = "---------------------------" + System.currentTimeMillis();
        this.connection = connection;

        this.connection.setRequestMethod("POST");
        this.connection.setRequestProperty("Accept-Charset", CHARSET);
        this.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        this.connection.setUseCaches(false);
        this.connection.setDoInput(true);
        this.connection.setDoOutput(true);

        this.progress = progress;

        outputStream = this.connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, CHARSET), true);
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName field name
     * @param uploadFile a File to be uploaded
     */
    MultipartEntity addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        writer.append("--").append(boundary).append(CRLF)
                .append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"").append(CRLF)
                .append("Content-Type: ").append(contentType != null ? contentType : "application/octet-stream").append(CRLF)
                .append("Content-Transfer-Encoding: binary").append(CRLF)
                .append(CRLF);

        // Both flushes push the buffered part headers onto the stream before the file bytes are
        // written directly to outputStream. Without them, the file bytes could come before their
        // own headers.
        writer.flush();
        outputStream.flush();

        double total = uploadFile.length();
        try (FileInputStream ins = new FileInputStream(uploadFile)) {
            int count;
            long has = 0;
            int lastPercent = 0;
            byte[] buffer = new byte[40960];
            while ((count = ins.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
                if (progress != null) {
                    has += count;
                    // Example: for a 1000-byte file with 400 bytes sent, the percentage is 40.0
                    // and ceil gives 40. When the last chunk brings the total to 1000, the value
                    // is 100, which is capped to 99. An empty file never enters the loop, so the
                    // zero total is never used as a divisor.
                    double percentage = (has / total) * 100;
                    // Stay below 100 until the upload has been completed
                    int toPercent = (int) Math.min(Math.ceil(percentage), 99);
                    // lastPercent advances even when notifyProgress drops the update, so a
                    // suppressed percentage is not posted later.
                    if (toPercent > lastPercent) {
                        notifyProgress(toPercent);
                        lastPercent = toPercent;
                    }
                }
            }
            outputStream.flush();
        }


        // PrintWriter autoflush acts only on println, printf and format, so this trailing CRLF
        // stays buffered until finish closes the writer.
        writer.append(CRLF);

        return this;
    }

    private void notifyProgress(int toPercent) {
        // Allows at most one report every two seconds. For example, a report posted at 1000 ms
        // blocks further reports until the clock passes 3000 ms.
        if (lastProcessUpdate + TimeUnit.SECONDS.toMillis(2) >= System.currentTimeMillis()) {
            return;
        }
        lastProcessUpdate = System.currentTimeMillis();
        progress.post(toPercent);
    }

    public void finish() {
        // Closing the writer also closes the connection's output stream, so no part can be added
        // after finish.
        writer.append("--").append(boundary).append("--").append(CRLF);
        writer.close();
    }
}
