/*
 * Static helpers for the probes. They gzip text or bytes and Base64-encode the result, and reverse
 * that encoding. They estimate how many bytes the HTTP request and response headers of an
 * HttpURLConnection take up. They also look up which DNS resolver the device uses by reading a
 * JSON response. None of them throw: failures are logged and reported through the return value, as
 * an "|ERROR=" string, -1, or an empty string, depending on the method.
 */
package com.bradania.android.sdk.probe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.bradania.android.sdk.util.SdkLogger;

public class NetworkUtils {

    /**
     * Gzips the whole content of the given buffer and returns it as one unbroken Base64 line
     * (NO_WRAP). Unlike compress, it has no empty-input shortcut, so an empty buffer still yields
     * an encoded gzip header.
     */
    public static String compressToBase64(ByteArrayOutputStream byteArrayOutputStream) {

        String result;

        try {

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
            gzipOutputStream.write(byteArrayOutputStream.toByteArray());
            // Closing the gzip stream writes its trailer; reading outputStream before this step
            // would give truncated gzip data.
            gzipOutputStream.close();

            byte[] bytes = outputStream.toByteArray();

            outputStream.close();

            result = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);

        }
        catch (Exception ex) {

            SdkLogger.logException(ex);
            // Failures come back in the result string itself, not as an exception, so callers must
            // check for the "|ERROR=" prefix.
            result = "|ERROR=" + ex.getMessage();
            SdkLogger.logThrowableWithMessage(ex, "compress");
        }

        return result;

    }


    /**
     * Reverses compress: Base64 decode, gunzip, then UTF-8 decode. Null or empty input gives "",
     * and any failure gives an "|ERROR=" string.
     */
    public static String decompress(String compressed) {

        String result;

        try {

            if (compressed != null && !compressed.isEmpty()) {

                // DEFAULT decoding also accepts input with line breaks, so the NO_WRAP output of
                // compress and wrapped Base64 both decode here.
                ByteArrayInputStream inputStream = new ByteArrayInputStream(android.util.Base64.decode(compressed, android.util.Base64.DEFAULT));
                GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream, 32);

                // Bytes first, decoded once as UTF-8 (as compress encodes), so a character split
                // between two reads stays whole.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                byte[] buffer = new byte[32];

                int count = 0;

                while ((count = gzipInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }

                gzipInputStream.close();
                inputStream.close();

                return outputStream.toString("UTF-8");

            }

            else {
                return "";
            }

        }
        catch (Exception ex) {

            SdkLogger.logException(ex);
            result = "|ERROR=" + ex.getMessage();
            SdkLogger.logThrowableWithMessage(ex, "decompress");
        }

        return result;
    }


    /**
     * Gzips the UTF-8 bytes of the text and returns a single-line Base64 string that decompress
     * can reverse. Null or empty text gives "", never an encoded empty gzip stream.
     */
    public static String compress(String text) {

        String result;

        try {

            if (text != null && !text.isEmpty()) {

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
                gzipOutputStream.write(text.getBytes("UTF-8"));
                gzipOutputStream.close();

                byte[] bytes = outputStream.toByteArray();

                outputStream.close();

                return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);

            }

            else {
                return "";
            }

        }
        catch (Exception ex) {

            SdkLogger.logException(ex);
            result = "|ERROR=" + ex.getMessage();
            SdkLogger.logThrowableWithMessage(ex, "compress");
        }

        return result;

    }


    /**
     * Estimates the size of the response header block as it looks on the wire. Each header line
     * counts name plus 2 for ": " and value plus 2 for CRLF, and a header with several values
     * counts its name once per value. For example, "Content-Length" with value "5" adds 14+2+1+2 =
     * 19, and the closing blank line brings the total to 21. The method returns -1 on failure.
     */
    public static int getResponseHeadersSize(HttpURLConnection conn) {

        int result = 0;

        try {

            Map<String, List<String>> headers = conn.getHeaderFields();

            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // HttpURLConnection keys the status line under null, so the status line is left
                // out of the count.
                if(entry.getKey() == null) {
                    continue;
                }

                for (String val : entry.getValue()) {
                    result += (entry.getKey().length() + 2);
                    result += (val.length() + 2);
                }
            }

            // Adds the blank CRLF line that ends the header block; a connection with no headers
            // therefore returns 2.
            result += 2;

        }
        catch (Exception ex) {

            result = -1;
            SdkLogger.logThrowableWithMessage(ex, "GetResponseHeadersSize");

        }

        return result;
    }

    /**
     * Uses the same counting as getResponseHeadersSize, applied to the request properties set on
     * the connection.
     */
    public static int getRequestHeadersSize(HttpURLConnection conn) {

        int result = 0;

        try {

            // getRequestProperties throws IllegalStateException once the connection is open, so
            // this must be called before connecting; called later, it returns -1.
            Map<String, List<String>> headers = conn.getRequestProperties();

            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {

                for (String val : entry.getValue()) {
                    result += (entry.getKey().length() + 2);
                    result += (val.length() + 2);
                }
            }

            result += 2;

        }
        catch (Exception ex) {

            result = -1;
            SdkLogger.logThrowableWithMessage(ex, "GetRequestHeadersSize");

        }

        return result;

    }


    /**
     * Request IP of a used DNS resolver
     */
    public static String getDnsResolverIp() {


        String result = "";

        try {

            // Any failure, including a null response, lands in the catch below and leaves the
            // result empty.
            String resultJson = ProbeCommands.fetchHttpResponse("https://edns.ip-api.com/json", 4096L);

            if(!resultJson.isEmpty() && resultJson.contains("\"dns\"") && resultJson.contains("\"ip\": \"")) {

                // The value is cut from just after the last `"ip": "` marker up to the very last
                // double quote in the whole response. This only works when that ip value is the
                // final quoted string in the JSON.
                int startIndex = resultJson.lastIndexOf("\"ip\": \"") + "\"ip\": \"".length();
                int endIndex = resultJson.lastIndexOf("\"");

                result = resultJson.substring(startIndex, endIndex);

            }

        }
        catch (Exception e) {

            SdkLogger.logException(e);
            SdkLogger.logThrowableWithMessage(e, "GetDNSResolverIP");

        }

        return result;
    }
}
