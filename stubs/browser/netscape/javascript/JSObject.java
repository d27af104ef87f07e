/*
 * Stand-in for the browser's Java-to-JavaScript bridge: the page's window and its document,
 * whose cookie reads as "a=1; b=2" and takes "name=value; expires=..." as a browser does.
 */
package netscape.javascript;

import java.applet.Applet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class JSObject {

    private static final JSObject window = new JSObject();
    private static final JSObject document = new JSObject();
    private static final Map<String, String> cookies = new LinkedHashMap<String, String>();

    /**
     * The applet argument is ignored and every caller shares one window, whereas the plug-in
     * returns the window of the page holding that applet.
     */
    public static JSObject getWindow(Applet applet) {
        return window;
    }

    public Object getMember(String name) {
        if (this == window && name.equals("document")) {
            return document;
        }
        if (this == document && name.equals("cookie")) {
            synchronized (cookies) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> c : cookies.entrySet()) {
                    sb.append(sb.length() > 0 ? "; " : "").append(c.getKey()).append('=').append(c.getValue());
                }
                return sb.toString();
            }
        }
        return null;
    }

    public void setMember(String name, Object value) {
        if (this != document || !name.equals("cookie")) {
            return;
        }
        String[] parts = String.valueOf(value).split(";");
        int eq = parts[0].indexOf('=');
        if (eq <= 0) {
            return;
        }
        boolean expired = false;
        // Only expires is read here, while a browser also honours path, domain and max-age.
        for (int i = 1; i < parts.length; i++) {
            String attr = parts[i].trim();
            if (attr.toLowerCase().startsWith("expires=")) {
                expired = parseDate(attr.substring(8)).before(new Date());
            }
        }
        synchronized (cookies) {
            if (expired) {
                cookies.remove(parts[0].substring(0, eq).trim());
            } else {
                cookies.put(parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim());
            }
        }
    }

    /** Dates as Date.toString() or RFC 1123 write them; an unreadable date never expires. */
    private static Date parseDate(String s) {
        for (String f : new String[] {"EEE MMM dd HH:mm:ss zzz yyyy", "EEE, dd MMM yyyy HH:mm:ss zzz"}) {
            try {
                return new SimpleDateFormat(f, Locale.US).parse(s.trim());
            } catch (Exception e) {
            }
        }
        return new Date(Long.MAX_VALUE);
    }
}
