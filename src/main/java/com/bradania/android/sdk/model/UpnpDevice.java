/*
 * Holds what is known about one device answering SSDP discovery. The constructor cuts the
 * LOCATION, SERVER, USN and ST header values out of the raw response text. A caller later passes
 * the device description XML to parse, which keeps the text and fills the name, model,
 * manufacturer and identifier fields from the first device element. Getters expose part of this,
 * and toString joins every field into one pipe-separated line, which parsing also logs.
 */
package com.bradania.android.sdk.model;

import java.io.StringReader;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.bradania.android.sdk.util.SdkLogger;

public class UpnpDevice {

    /**
     * Upper case with one trailing space, matched against an upper-cased copy of the response, so
     * header names match in any case but only when followed by a colon and a single space.
     */
    private static String locationPrefix = "LOCATION: ",
            serverPrefix = "SERVER: ",
            usnPrefix = "USN: ",
            stPrefix = "ST: ";

    /**
     * Header fields hold "" when their header is missing; description fields stay null until parse
     * finds their tag.
     */
    private String upc,
            udn,
            serialNumber,
            presentationUrl,
            modelDescription,
            modelNumber,
            modelName,
            modelUrl,
            manufacturerUrl,
            manufacturer,
            friendlyName,
            deviceType,
            ssdpResponse,
            location,
            server,
            usn,
            st,
            hostAddress,
            xmlDescription;

    /**
     * The response must not be null, since extractHeader upper-cases it.
     */
    public UpnpDevice(String hostAddress, String ssdpResponse) {
        this.ssdpResponse = ssdpResponse;
        this.hostAddress = hostAddress;
        this.location = extractHeader(ssdpResponse, locationPrefix);
        this.server = extractHeader(ssdpResponse, serverPrefix);
        this.usn = extractHeader(ssdpResponse, usnPrefix);
        this.st = extractHeader(ssdpResponse, stPrefix);
    }

    /**
     * Walks the parse events once; any exception is logged and swallowed, so fields set before the
     * failure keep their values.
     */
    private void parseXml(String xml) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            boolean first = false;

            // With namespaces off, tag names are compared exactly as written, prefix included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));

            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    String name = parser.getName();

                    // When the root's deviceList holds a device, root tags placed after that list
                    // are not read either.
                    if ("device".equals(name)) {
                        // Only the first (root) device is read; stop at a nested one
                        if (first) break;
                        first = true;

                    } else if ("deviceType".equals(name)) {
                        // nextText leaves the parser on the closing tag, so the next call below
                        // moves past it.
                        this.deviceType = parser.nextText();

                    } else if ("presentationURL".equals(name)) {
                        this.presentationUrl = parser.nextText();

                    } else if ("friendlyName".equals(name)) {
                        this.friendlyName = parser.nextText();

                    } else if ("manufacturer".equals(name)) {
                        this.manufacturer = parser.nextText();

                    } else if ("manufacturerURL".equals(name)) {
                        this.manufacturerUrl = parser.nextText();

                    } else if ("modelDescription".equals(name)) {
                        this.modelDescription = parser.nextText();

                    } else if ("modelName".equals(name)) {
                        this.modelName = parser.nextText();

                    } else if ("modelNumber".equals(name)) {
                        this.modelNumber = parser.nextText();

                    } else if ("modelURL".equals(name)) {
                        this.modelUrl = parser.nextText();

                    } else if ("serialNumber".equals(name)) {
                        this.serialNumber = parser.nextText();

                    } else if ("UDN".equals(name)) {
                        this.udn = parser.nextText();

                    } else if ("UPC".equals(name)) {
                        this.upc = parser.nextText();
                    }
                }
                type = parser.next();
            }
            // Logs the summary only when the walk finished without an exception.
            SdkLogger.logMessage(toString());

        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        }
    }

    /**
     * Synchronized so two parse calls on one device do not interleave their field writes; the raw
     * XML is stored first, so getXmlDescription returns it even when parsing fails.
     */
    public synchronized void parse(String xml) {
        this.xmlDescription = xml;
        parseXml(xml);
    }

    public String getXmlDescription() {
        return xmlDescription;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getModelUrl() {
        return modelUrl;
    }

    public String getModelDescription() {
        return modelDescription;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getManufacturerUrl() {
        return manufacturerUrl;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        String s = "";
        s += "|FriendlyName=" + friendlyName;
        s += "|ModelName=" + modelName;
        s += "|HostAddress=" + hostAddress;

        s += "|Location=" + location;
        s += "|Server=" + server;
        s += "|USN=" + usn;
        s += "|ST=" + st;
        s += "|DeviceType=" + deviceType;
        s += "|PresentationURL=" + presentationUrl;
        s += "|SerialNumber=" + serialNumber;
        s += "|ModelURL=" + modelUrl;
        s += "|ModelNumber=" + modelNumber;
        s += "|ModelDescription=" + modelDescription;
        s += "|Manufacturer=" + manufacturer;
        s += "|ManufacturerURL=" + manufacturerUrl;
        // BaseURL repeats the location value.
        s += "|BaseURL=" + location;
        s += "|UDN=" + udn;
        s += "|UPC=" + upc;
        return s;
    }

    /**
     * Returns the text after the first occurrence of the prefix, up to the next CRLF or the end of
     * the response, and "" when the prefix is absent. Offsets come from the upper-cased copy but
     * the value is cut from the original, so it keeps its case: a line "Usn: uuid:abc" gives
     * "uuid:abc". Any spaces after the prefix's own space stay in the value.
     */
    private static String extractHeader(String ssdpResponse, String prefix) {
        String result = "";
        String upperResponse = ssdpResponse.toUpperCase(Locale.US);
        int start = upperResponse.indexOf(prefix);
        if (start != -1) {
            start = start + prefix.length();
            int end = upperResponse.indexOf("\r\n", start);
            // a header on the last line may end without CRLF
            result = ssdpResponse.substring(start, end != -1 ? end : ssdpResponse.length());
        }
        return result;
    }
}
