/*
 * Builds and sends one multipart/form-data POST over a single HttpURLConnection. The constructor
 * opens the connection and its output stream straight away, so addField and addFile write each
 * part to the server in the order they are called. Each part starts with the shared boundary.
 * getParts has to come last: it writes the closing boundary, closes the output, requires HTTP 200
 * and returns the reply body split into lines.
 */
package galsavan.yemoney.request;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST: fields and files are written as they are added, getParts sends it
 * and gives back the reply's lines.
 */
public class MultipartRequest {

    private static final String LINE_END = "\r\n";
    /**
     * The boundary separates the parts and stays fixed for the request, because the Content-Type
     * header announces it before any part is written.
     */
    private final String boundary = "----" + System.currentTimeMillis();
    /**
     * This charset encodes every header and field text and also decodes the reply.
     */
    private final String charset;
    private final HttpURLConnection connection;
    private final DataOutputStream output;

    public MultipartRequest(String url, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Opening the output stream here starts the request, so every request property has to be
        // set above this line.
        output = new DataOutputStream(connection.getOutputStream());
    }

    /**
     * Each field is one part: the delimiter line, two header lines, a blank line, then the value
     * followed by CRLF.
     */
    public void addField(String name, String value) throws IOException {
        write("--" + boundary + LINE_END);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
        write("Content-Type: text/plain; charset=" + charset + LINE_END + LINE_END);
        write(value + LINE_END);
    }

    /**
     * The file's bytes are copied raw in 4096-byte chunks, without the charset conversion that
     * write applies to text. The trailing CRLF ends the part before the next delimiter.
     */
    public void addFile(String fieldName, File file) throws IOException {
        write("--" + boundary + LINE_END);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
        write("Content-Type: application/octet-stream" + LINE_END + LINE_END);
        InputStream input = new FileInputStream(file);
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1)
            output.write(buffer, 0, read);
        input.close();
        write(LINE_END);
    }

    public List<String> getParts() throws IOException {
        // The final delimiter carries two extra dashes to mark the end of the body. Closing the
        // output then lets getResponseCode send the body and wait for the reply.
        write("--" + boundary + "--" + LINE_END);
        output.close();
        int status = connection.getResponseCode();
        // Any status other than 200, even another 2xx, ends in an IOException and the body is not
        // read.
        if (status != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + status);
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
        String line;
        while ((line = reader.readLine()) != null)
            lines.add(line);
        reader.close();
        connection.disconnect();
        return lines;
    }

    private void write(String text) throws IOException {
        output.write(text.getBytes(charset));
    }
}
