package com.meldelix.sdk.mobileads.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class representing a response to a {@link SimpleHttpRequest}
 *
 * @see SimpleHttpRequest
 */
public class SimpleHttpResponse {

    /**
     * A status code of -1 marks a response built locally, for an error or a cancellation, rather
     * than one read from a server.
     */
    private static final String LOG_TAG = "SimpleHttpResponse";

    private final int mStatusCode;
    private final String mStatusMessage;
    private final byte[] mBody;
    private final Map<String, List<String>> mHeaderFields;

    /**
     * Read a response from a {@link HttpURLConnection}
     *
     * @throws IOException
     *             if an exception occurs while reading the response
     */
    public static SimpleHttpResponse readResponse(HttpURLConnection connection) throws IOException {
        // The code is read before the body; readBody uses it to choose between the error stream
        // and the normal stream.
        int statusCode = readCode(connection);
        String statusMessage = readMessage(connection);
        byte[] body = readBody(connection);
        Map<String, List<String>> header = connection.getHeaderFields();
        return new SimpleHttpResponse(statusCode, statusMessage, body, header);

    }

    /**
     * Creates a {@link SimpleHttpResponse} with the error message specified.
     *
     * @see #SimpleHttpResponse(int, String, byte[], Map)
     */
    public SimpleHttpResponse(String errorMessage) {
        // Status -1 with a null body and null headers, so getBody, getBodyAsString and
        // getHeaderField all return null.
        this(-1, errorMessage, null, null);
    }

    /**
     * Creates a {@link SimpleHttpResponse} with the Exception specified.
     *
     * @see #SimpleHttpResponse(int, String, byte[], Map)
     */
    public SimpleHttpResponse(Exception ex) {
        // getMessage() may be null, so the status message can be null.
        this(ex.getMessage());
    }

    /**
     * Creates a {@link SimpleHttpResponse} with the data specified.
     *
     * @param statusCode
     *            The HTTP status code for the response. See
     *            {@link HttpURLConnection} for values.
     * @param statusMessage
     *            The HTTP status message for the response. See
     *            {@link HttpURLConnection} for values.
     * @param body
     *            The bytes from the body of the response
     * @param headerFields
     *            The headers of the response message
     */
    public SimpleHttpResponse(int statusCode, String statusMessage, byte[] body, Map<String, List<String>> headerFields) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
        mBody = body;
        mHeaderFields = headerFields;
    }

    /**
     * Get the HTTP status code for the response. See {@link HttpURLConnection}
     * for values.
     *
     * @return The HTTP status code.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Get the HTTP status message for the response.
     *
     * @return The HTTP status message.
     */
    public String getStatusMessage() {
        return mStatusMessage;
    }

    /**
     * Get the bytes for the body of the response.
     *
     * @return The bytes of the body.
     */
    public byte[] getBody() {
        return mBody;
    }

    /**
     * Get the body of the response as a {@link JSONObject}.
     *
     * @param charsetName
     *            The encoding to use for the string.
     * @return A JSONObject that represents the body of the response.
     * @throws UnsupportedEncodingException
     */
    public JSONObject getBodyAsJSONObject(String charsetName) throws JSONException, UnsupportedEncodingException {
        String body = getBodyAsString(charsetName);
        // A null body gives null, while an empty body makes JSONObject throw JSONException.
        return body == null ? null : new JSONObject(body);
    }

    /**
     * Get the body of the response as a string.
     *
     * @param charsetName
     *            The encoding to use for the string.
     * @return The body of the response.
     * @throws UnsupportedEncodingException
     */
    public String getBodyAsString(String charsetName) throws UnsupportedEncodingException {
        return mBody == null ? null : new String(mBody, charsetName);
    }

    /**
     * Get the body of the response as a string.
     *
     * @return The body of the response.
     */
    public String getBodyAsString() {
        // Decodes with the platform default charset.
        return mBody == null ? null : new String(mBody);
    }

    /**
     * Get the values for the specified response header.
     *
     * @param field
     *            The name of the response header to get values for.
     * @return The values for the specified header in the response. Null if
     *         headers have not been read or no values exist for the header
     *         name.
     */
    public List<String> getHeaderField(String field) {
        // The result is the list of values for that header name exactly as stored in the map, or
        // null if the name is not present.
        return mHeaderFields == null ? null : mHeaderFields.get(field);
    }

    /**
     * Read the response code from a HttpURLConnection.
     *
     * @param connection
     *            the HttpURLConnection
     * @return the response code
     */
    public static int readCode(HttpURLConnection connection) {

        int code;
        try {
            code = connection.getResponseCode();
        } catch (IOException e) {
            Log.w(LOG_TAG, "Exception getting resposneCode from urlConnection", e);
            // A failure to read the code is logged and reported as HTTP_UNAUTHORIZED instead of
            // being thrown.
            code = HttpURLConnection.HTTP_UNAUTHORIZED;
        }

        return code;
    }

    /**
     * Read the response message from a HttpURLConnection.
     *
     * @param connection
     *            the HttpURLConnection
     * @return the response message
     */
    public static String readMessage(HttpURLConnection connection) {

        String responseMessage;
        try {
            responseMessage = connection.getResponseMessage();
        } catch (IOException e) {
            Log.w(LOG_TAG, "Exception getting responseMessage from urlConnection", e);
            responseMessage = null;
        }
        return responseMessage;
    }

    /**
     * Read the response body from a URLConnection.
     *
     * @param connection
     *            the URLConnection
     * @return the response body, empty if there is no body
     */
    public static byte[] readBody(URLConnection connection) throws IOException {

        InputStream inputStream = new BufferedInputStream(getResponseInputStream(connection));
        try {
            return readInputStream(inputStream);
        } finally {
            // Closing in finally releases the stream even when the read fails.
            inputStream.close();
        }
    }

    /**
     * Read all of the bytes from an InputStream.
     *
     * @param inputStream
     *            the InputStream
     * @return the bytes read, as a byte array, empty if there are none
     * @throws IOException
     *             if an exception occurs while reading the stream
     */
    protected static byte[] readInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int read;
        byte[] data = new byte[1024];
        // Copies in 1024-byte chunks until read returns -1. The whole body is held in memory.
        while ((read = inputStream.read(data)) >= 0) {
            buffer.write(data, 0, read);
        }

        return buffer.toByteArray();
    }

    /**
     * Get the response {@link InputStream} from a {@link URLConnection}
     *
     * @param connection
     *            the URLConnection
     * @return the InputStream
     * @throws IOException
     *             if an exception occurs while reading the connection
     */
    protected static InputStream getResponseInputStream(URLConnection connection) throws IOException {
        InputStream inputStream;
        InputStream rawStream;
        if (connection instanceof HttpURLConnection
                && ((HttpURLConnection) connection).getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            rawStream = ((HttpURLConnection) connection).getErrorStream();
            // A null error stream means no error body, so an empty stream is returned and readBody
            // yields an empty array rather than null.
            if (rawStream == null) {
                return new ByteArrayInputStream(new byte[0]);
            }
        } else {
            rawStream = connection.getInputStream();
        }
        String contentEncoding = connection.getHeaderField("Content-Encoding");
        // Only gzip is decoded; any other Content-Encoding is passed through as raw bytes.
        if ("gzip".equalsIgnoreCase(contentEncoding)) {
            inputStream = new GZIPInputStream(rawStream);
        } else {
            inputStream = rawStream;
        }
        return inputStream;
    }
}
