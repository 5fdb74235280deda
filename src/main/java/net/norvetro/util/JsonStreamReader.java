/*
 * Reads a whole input stream into memory as UTF-8 text in 2048-char chunks, closes it, and parses
 * the text as one JSON object. The stream is closed even when reading fails.
 */
package net.norvetro.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads json file
 */
public class JsonStreamReader {
    /**
     * Reads json
     * @param stream stream
     * @return json
     * @throws IOException
     */
    public static JSONObject readJson(InputStream stream) throws IOException, JSONException {
        StringWriter writer = new StringWriter(10000);
        char[] buf = new char[2048];
        int r;
        InputStreamReader rd = new InputStreamReader(stream, Charset.forName("UTF-8"));
        try {
            while ((r = rd.read(buf)) != -1) {
                writer.write(buf, 0, r);
            }
        } finally {
            rd.close();
        }
        // Text that is not a JSON object, such as an array or empty input, throws JSONException.
        return new JSONObject(writer.toString());
    }
}
