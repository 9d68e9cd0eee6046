package com.meldelix.sdk.mobileads.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A helper class to assist in creating URL encoded form POST data.
 *
 */
public class URLEncodedForm {

    /**
     * Builds form data such as "a=1&b=2" from name/value pairs.
     */
    private static final String DEFAULT_CHAR_SET = "UTF-8";
    private final StringBuilder mStringBuilder = new StringBuilder();
    private final String mCharsetName;

    public URLEncodedForm(String charsetName) {
        mCharsetName = charsetName;
    }

    public URLEncodedForm() {
        this(DEFAULT_CHAR_SET);
    }

    /**
     * Append a name/value pair to the form data.
     *
     * @param name
     *            the name for the value
     * @param value
     *            the value to encode
     * @throws UnsupportedEncodingException
     */
    public void append(String name, String value) throws UnsupportedEncodingException {
        // URLEncoder encodes a space as '+' and reserved characters as %XX, so "a b&c" becomes
        // "a+b%26c".
        String encodedName = URLEncoder.encode(name, DEFAULT_CHAR_SET);
        String enocdedValue = URLEncoder.encode(value, DEFAULT_CHAR_SET);
        appendEncodedPair(encodedName, enocdedValue);
    }

    /**
     * Append a name/value pair to the form data.
     *
     * @param encodedName
     *            the name for the value. This must already be encoded
     * @param value
     *            the value to encode
     * @throws UnsupportedEncodingException
     */
    public void appendEncodedKey(String encodedName, String value) throws UnsupportedEncodingException {
        String encodedValue = URLEncoder.encode(value, DEFAULT_CHAR_SET);

        appendEncodedPair(encodedName, encodedValue);
    }

    /**
     * Append an two values that are presumed to have already been encoded.
     *
     * @param encodedName
     *            the name for the value. This must already be encoded
     * @param encodedValue
     *            the value. This must already be encoded
     */
    public void appendEncodedPair(String encodedName, String encodedValue) {
        // '&' goes only between pairs, never first. For example, append("a", "1") then append("b",
        // "2 3") gives "a=1&b=2+3".
        if (mStringBuilder.length() > 0) {
            // append to existing params
            mStringBuilder.append('&');
        }
        // The name and value are appended unchanged, so the caller must pass text that is already
        // encoded.
        mStringBuilder.append(encodedName);
        mStringBuilder.append('=');
        mStringBuilder.append(encodedValue);
    }

    /**
     * @return the form data as an encoded byte array
     * @throws UnsupportedEncodingException
     */
    public byte[] getBytes() throws UnsupportedEncodingException {
        String data = toString();
        // The bytes use mCharsetName, which may differ from the charset used when encoding names
        // and values.
        return data.getBytes(mCharsetName);
    }

    /**
     * @return the form data as an encoded string
     */
    @Override
    public String toString() {
        return mStringBuilder.toString();
    }
}
