package org.prinero.camera.viewer;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Reads the camera's multipart streams. Each part's body is a 28-byte frame header
 * (payload length little-endian at bytes 4-7, frame type at byte 8) and the payload.
 */
public class HttpParser {

    public int bufAvailable = 0;    // bytes held in readBuf
    public int bufRead = 0;         // next byte of readBuf to hand out
    private byte[] readBuf = new byte[65536];

    private final int HEADER_SIZE = 28;

    private int readByte(InputStream in) throws IOException {
        if (bufRead >= bufAvailable) {
            bufAvailable = in.read(readBuf, 0, readBuf.length);
            bufRead = 0;
            if (bufAvailable <= 0) {
                bufAvailable = 0;
                return -1;
            }
        }
        return readBuf[bufRead++] & 0xff;
    }

    private int readFully(InputStream in, byte[] dst, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            int b = readByte(in);
            if (b < 0) {
                return i;
            }
            if (dst != null) {
                dst[i] = (byte) b;
            }
        }
        return len;
    }

    /** Looks at the next two bytes without consuming them. */
    private boolean nextBytesAre(InputStream in, String two) throws IOException {
        while (bufAvailable - bufRead < 2) {
            System.arraycopy(readBuf, bufRead, readBuf, 0, bufAvailable - bufRead);
            bufAvailable -= bufRead;
            bufRead = 0;
            int n = in.read(readBuf, bufAvailable, readBuf.length - bufAvailable);
            if (n <= 0) {
                return false;
            }
            bufAvailable += n;
        }
        return readBuf[bufRead] == two.charAt(0) && readBuf[bufRead + 1] == two.charAt(1);
    }

    private String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = readByte(in)) >= 0 && b != '\n') {
            if (b != '\r') {
                sb.append((char) b);
            }
        }
        return (b < 0 && sb.length() == 0) ? null : sb.toString();
    }

    public String parseBoundary(String contentType) {
        if (contentType == null) {
            return "";
        }
        int i = contentType.indexOf("boundary=");
        if (i < 0) {
            return "";
        }
        String boundary = contentType.substring(i + 9).split(";")[0].trim();
        return boundary.replace("\"", "");
    }

    /** Consumes the stream up to and including the pattern; false when the stream ends first. */
    public boolean seekToPattern(InputStream in, String pattern) throws IOException {
        byte[] p = pattern.getBytes();
        int matched = 0;
        int b;
        while (matched < p.length) {
            if ((b = readByte(in)) < 0) {
                return false;
            }
            if (b == (p[matched] & 0xff)) {
                matched++;
            } else {
                matched = (b == (p[0] & 0xff)) ? 1 : 0;
            }
        }
        return true;
    }

    /**
     * Reads the next part, whether the stream stands just after a boundary or at the start of a
     * part's body, and then consumes the boundary that follows it. Copies the frame header into
     * header and the payload (at most max bytes) into buf; returns the payload length, or 0 or
     * less when the stream ends.
     */
    public int getOneBoundary(InputStream in, String boundary, byte[] buf, int max, byte[] header) throws IOException {
        if (nextBytesAre(in, "--")) {
            return 0;   // closing boundary
        }
        if (nextBytesAre(in, "\r\n")) {
            String line = readLine(in);     // the end of the boundary line, then the part's headers
            do {
                line = readLine(in);
            } while (line != null && line.length() > 0);
            if (line == null) {
                return -1;
            }
        }
        if (readFully(in, header, HEADER_SIZE) < HEADER_SIZE) {
            return -1;
        }
        int size = (header[4] & 0xff) | (header[5] & 0xff) << 8 | (header[6] & 0xff) << 16 | (header[7] & 0xff) << 24;
        int kept = Math.min(size, max);
        if (readFully(in, buf, kept) < kept || readFully(in, null, size - kept) < size - kept) {
            return -1;
        }
        if (!seekToPattern(in, boundary)) {
            return -1;
        }
        return kept;
    }

    public void nonsafeSleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /** The Authorization value answering a Basic or Digest (RFC 2617, MD5) challenge. */
    public static String httpChallengeCompute(String challenge, String method, String uri, String user, String password) {
        if (challenge == null) {
            return "";
        }
        if (challenge.trim().startsWith("Basic")) {
            return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
        }
        Map<String, String> p = new HashMap<String, String>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)").matcher(challenge);
        while (m.find()) {
            p.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
        }
        String realm = p.get("realm"), nonce = p.get("nonce"), qop = p.get("qop");
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        String auth = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"";
        if (qop != null && qop.contains("auth")) {
            String cnonce = String.format("%08x", new Random().nextInt());
            auth += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\""
                    + md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"";
        } else {
            auth += ", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
        }
        if (p.get("opaque") != null) {
            auth += ", opaque=\"" + p.get("opaque") + "\"";
        }
        return auth + ", algorithm=MD5";
    }

    /** The hex MD5 of s, as RFC 2617 uses it. */
    public static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
