package com.ixnotec.dragon.toolkit.util.internal;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class XmlConverter {

    private static final Pattern ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");

    private XmlConverter() {
    }

    /**
     * @return the bytes of the xml text, in the encoding its declaration names (UTF-8 when it
     *         names none or one this runtime lacks), ready for an XML parser; null for null
     */
    public static byte[] convert(String xml) {
        if (xml == null) {
            return null;
        }
        Charset charset = Charset.forName("UTF-8");
        Matcher m = ENCODING.matcher(xml);
        if (m.find() && Charset.isSupported(m.group(1))) {
            charset = Charset.forName(m.group(1));
        }
        return xml.getBytes(charset);
    }
}
