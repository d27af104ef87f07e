/*
 * Checks HttpParser and HttpRequest on byte streams built in memory and on a stub camera reached
 * over a local port. The multipart tests call seekToPattern once, then call getOneBoundary
 * repeatedly, and expect zero or less once the closing boundary is read. The challenge tests
 * recompute the digest response from MD5 hashes of the same strings and read fields back out of
 * the answer with a regex. The last test reads the camera's key/value lines, where getConfig and
 * getGroupConfig return the HTTP status and fill param with one map per group.
 */
package org.prinero.camera.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.prinero.camera.stubs.Camera;
import org.prinero.camera.stubs.Media;

public class HttpProtocolTest {

    /** Two parts as the camera sends them, then the end of the stream. */
    private static byte[] twoParts() throws Exception {
        // Each part carries a 28-byte header, with byte 4 set to the payload length (3 or 6) and
        // byte 8 to the part's index (0 or 1), followed by n*3 payload bytes of value n.
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        for (int n = 1; n <= 2; n++) {
            byte[] header = new byte[28];
            header[4] = (byte) (n * 3);
            header[8] = (byte) (n - 1);
            // Content-Length covers the header plus the payload: 28 + 3 = 31 for the first part
            // and 28 + 6 = 34 for the second.
            s.write(("--myboundary\r\nContent-Type: audio/basic\r\nContent-Length: " + (28 + n * 3) + "\r\n\r\n").getBytes());
            s.write(header);
            for (int i = 0; i < n * 3; i++) {
                s.write(n);
            }
            s.write("\r\n".getBytes());
        }
        // The trailing "--" closes the stream, so no third frame can be read.
        s.write("--myboundary--\r\n".getBytes());
        return s.toByteArray();
    }

    @Test
    public void readsEveryFrameAfterTheBoundaryOrAfterTheFirstPartsHeaders() throws Exception {
        HttpParser p = new HttpParser();
        // The boundary is matched as it appears on the wire, with "--" in front of the parsed
        // name.
        String boundary = "--" + p.parseBoundary("multipart/x-mixed-replace; boundary=myboundary");
        byte[] buf = new byte[100], header = new byte[28];

        // VideoPanel: seeks to the boundary only
        ByteArrayInputStream in = new ByteArrayInputStream(twoParts());
        p.seekToPattern(in, boundary);
        // The return value is the payload length after the 28 leading bytes, and those leading
        // bytes are copied into header.
        assertEquals(3, p.getOneBoundary(in, boundary, buf, 100, header));
        assertEquals(0, header[8]);
        assertEquals(6, p.getOneBoundary(in, boundary, buf, 100, header));
        assertEquals(1, header[8]);
        assertArrayEquals(new byte[] {2, 2, 2, 2, 2, 2}, java.util.Arrays.copyOf(buf, 6));
        // Past the closing boundary the call yields no frame.
        assertTrue(p.getOneBoundary(in, boundary, buf, 100, header) <= 0);

        // ListenPanel and AudioDetectPanel: then past the first part's headers
        p = new HttpParser();
        in = new ByteArrayInputStream(twoParts());
        p.seekToPattern(in, boundary);
        // This also skips the first part's headers, so the reader begins at the 28-byte header and
        // must still find the same two frames.
        p.seekToPattern(in, "\r\n\r\n");
        assertEquals(3, p.getOneBoundary(in, boundary, buf, 100, header));
        assertEquals(6, p.getOneBoundary(in, boundary, buf, 100, header));
        assertTrue(p.getOneBoundary(in, boundary, buf, 100, header) <= 0);
    }

    /**
     * Each digest byte becomes two lowercase hex digits; b & 0xff keeps negative bytes from
     * printing with a sign.
     */
    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String field(String auth, String name) {
        // Captures the value after name=, quoted or not, up to the next quote or comma; only the
        // first occurrence counts.
        Matcher m = Pattern.compile(name + "=\"?([^\",]*)").matcher(auth);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void answersDigestAndBasicChallenges() throws Exception {
        // RFC 2617, 3.5
        String auth = HttpParser.httpChallengeCompute("Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
                + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"",
                "GET", "/dir/index.html", "Mufasa", "Circle Of Life");
        // HA1 hashes user:realm:password and HA2 hashes method:uri, as the digest scheme defines.
        String ha1 = md5("Mufasa:testrealm@host.com:Circle Of Life"), ha2 = md5("GET:/dir/index.html");
        // With qop the response is MD5(HA1:nonce:nc:cnonce:qop:HA2), where nc is 00000001 and
        // "auth" is picked from "auth,auth-int"; the cnonce is read back because the parser
        // generates it.
        assertEquals(md5(ha1 + ":dcd98b7102dd2f0e8b11d0f600bfb0c093:00000001:" + field(auth, "cnonce") + ":auth:" + ha2),
                field(auth, "response"));
        assertEquals("5ccc069c403ebaf9f0171e9517f40e41", field(auth, "opaque"));
        assertEquals("auth", field(auth, "qop"));

        // RFC 2069, without qop
        auth = HttpParser.httpChallengeCompute("Digest realm=\"testrealm@host.com\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"",
                "GET", "/dir/index.html", "Mufasa", "CircleOfLife");
        // Without qop there is no cnonce or count, so for these inputs the response is one fixed
        // value.
        assertEquals("1949323746fe6a43ef61f9606e7febea", field(auth, "response"));

        // A Basic challenge is answered with the Base64 of user:password, whatever the realm.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("admin:pass".getBytes()),
                HttpParser.httpChallengeCompute("Basic realm=\"camera\"", "GET", "/", "admin", "pass"));
    }

    @Test
    public void readsTheCamerasKeyValueLines() throws Exception {
        // Small media, 64x48 at 5 fps, is enough here because only the CGI answers are read.
        Camera camera = new Camera("admin", "pass", new Media(64, 48, 5, 0.5), File.createTempFile("speaker", ".raw"));
        // Port 0 makes the stub pick a free port and return it.
        int port = camera.listen(0);
        String account = Base64.getEncoder().encodeToString("admin:pass".getBytes());
        HttpRequest gt = new HttpRequest(new URL("http", "127.0.0.1", port, "/cgi/serverreport.cgi"), account);
        // serverreport.cgi yields a single group, whose MicIn value is "1".
        assertEquals(200, gt.getConfig("MicIn"));
        assertEquals(1, gt.param.size());
        assertEquals("1", gt.param.get(0).get("MicIn"));

        gt = new HttpRequest(new URL("http", "127.0.0.1", port, "/cgi/imgoverlay/privacymask.cgi?action=list&id=0"), account);
        assertEquals(200, gt.getGroupConfig());
        // The privacy mask list yields eight groups, each parsed into its own map.
        assertEquals(8, gt.param.size());

        String wrong = Base64.getEncoder().encodeToString("admin:wrong".getBytes());
        // A wrong password shows up as the returned 401 status, not as an exception.
        assertEquals(401, new HttpRequest(new URL("http", "127.0.0.1", port, "/cgi/serverreport.cgi"), wrong).getConfig("MicIn"));
        camera.close();
    }
}
