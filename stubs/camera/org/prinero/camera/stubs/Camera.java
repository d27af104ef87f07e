/*
 * Stand-in for the IP camera: an HTTP (and HTTPS) server on 127.0.0.1 that answers the CGIs the
 * viewer calls, keeps the settings it is sent in memory, checks Basic authorization on the CGIs and
 * Digest on the streams and the talk upload, streams the video and audio of Media in real time,
 * appends the audio that talk sends to its speaker file, and logs one line a request.
 *
 *   java org.prinero.camera.stubs.Camera [--port 8080] [--https-port 8443 --keystore F --storepass P]
 *        [--user admin] [--password admin] [--size 640x480] [--fps 15] [--volume 0.5] [--speaker F]
 *        [--Group.Key value]...   (settings to start with, as --Hardware.PT 1)
 */
package org.prinero.camera.stubs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.prinero.camera.viewer.HttpParser;

public class Camera {

    private static final String REALM = "camera";
    /** Settings by "Group.Key"; a run may change any of them with /cgi/admin/param.cgi. */
    public final Map<String, String> settings = new ConcurrentHashMap<String, String>();
    private final String user, password;
    private final Media media;
    private final File speaker;
    private final String nonce = Long.toHexString(Double.doubleToLongBits(Math.random()));
    private final AtomicInteger talkers = new AtomicInteger();
    private final Map<ServerSocket, Boolean> servers = new ConcurrentHashMap<ServerSocket, Boolean>();
    /** The log: one line a request, its method, target and status. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<Socket, Boolean> clients = new ConcurrentHashMap<Socket, Boolean>();

    public Camera(String user, String password, Media media, File speaker) {
        this.user = user;
        this.password = password;
        this.media = media;
        this.speaker = speaker;
        String[] defaults = {
            "Audio.MicEnabled=yes", "Audio.MicVolume=50", "Hardware.PT=0",
            "ImageSource.IO.Sensor.Flip=off", "ImageSource.IO.Sensor.Mirror=off",
            "Image.ISP.Brightness=50", "IRCUT.Usage=day",
            "ServerReport.ModelName=IPCAM", "ServerReport.AudioOut=1", "ServerReport.MicIn=1",
            "ServerReport.TriggerOut=0", "ServerReport.Zoom=0",
            "AudioDetect.sensitivity=60", "AudioDetect.scale=100",
            "Notify.md1=off", "Notify.md2=off", "Notify.md3=off", "Notify.recording=off",
            "PrivacyMask0.enable=1", "PrivacyMask0.top=40", "PrivacyMask0.left=40", "PrivacyMask0.bottom=119",
            "PrivacyMask0.right=199", "PrivacyMask0.rcolor=255", "PrivacyMask0.gcolor=0", "PrivacyMask0.bcolor=0",
            "PrivacyMask1.enable=0", "PrivacyMask1.top=240", "PrivacyMask1.left=320", "PrivacyMask1.bottom=319",
            "PrivacyMask1.right=479", "PrivacyMask1.rcolor=0", "PrivacyMask1.gcolor=0", "PrivacyMask1.bcolor=255",
            "ImageOverlay.enable=0", "ImageOverlay.x=0", "ImageOverlay.y=0", "ImageOverlay.imgwidth=0",
            "ImageOverlay.imgheight=0", "ImageOverlay.rcolor=0", "ImageOverlay.gcolor=0", "ImageOverlay.bcolor=0",
            "ImageOverlay.opaque=0",
        };
        for (String d : defaults) {
            settings.put(d.substring(0, d.indexOf('=')), d.substring(d.indexOf('=') + 1));
        }
        for (int i = 0; i < 3; i++) {
            for (String d : new String[] {"enable=0", "name=Window" + (i + 1), "top=0", "left=0", "bottom=79",
                    "right=99", "sensitivity=50"}) {
                settings.put("Motion" + i + "." + d.substring(0, d.indexOf('=')), d.substring(d.indexOf('=') + 1));
            }
        }
    }

    /** Serves plain HTTP on port (0: any free one); returns the port. */
    public int listen(int port) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        settings.put("System.HTTPPort", "" + ss.getLocalPort());
        return accept(ss);
    }

    /** Serves HTTPS on port with the key in keystore (PKCS12); returns the port. */
    public int listenHttps(int port, File keystore, String storepass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, storepass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return accept(ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
    }

    private int accept(ServerSocket ss) {
        servers.put(ss, true);
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        t.start();
        return ss.getLocalPort();
    }

    /** Stops listening and drops every connection, as a camera that goes away. */
    public void close() throws IOException {
        for (ServerSocket ss : servers.keySet()) {
            ss.close();
        }
        for (Socket s : clients.keySet()) {
            s.close();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                sb.append((char) b);
            }
        }
        return b < 0 && sb.length() == 0 ? null : sb.toString();
    }

    private void serve(Socket sock) {
        clients.put(sock, true);
        String request = "";
        try (Socket s = sock) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            request = readLine(in);
            if (request == null || request.split(" ").length < 2) {
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int c = line.indexOf(':');
                if (c > 0) {
                    headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
                }
            }
            String method = request.split(" ")[0], target = request.split(" ")[1];
            log(method + " " + target + " " + handle(method, target, headers, in, out));
        } catch (IOException e) {
            log(request + " closed");
        } finally {
            clients.remove(sock);
        }
    }

    private void log(String line) {
        requests.add(line);
        System.out.println("camera: " + line);
    }

    private int handle(String method, String target, Map<String, String> headers, InputStream in, OutputStream out)
            throws IOException {
        String path = target.split("\\?")[0];
        Map<String, String> q = new TreeMap<String, String>();
        if (target.contains("?")) {
            for (String kv : target.substring(target.indexOf('?') + 1).split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
        }
        if (path.matches("/cgi/(mjpg/mjpeg|mpeg4/mpeg4|h264/h264|audio/audio)\\.cgi")) {
            if (!digestOk(headers.get("authorization"), method, target)) {
                respond(out, 401, "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce
                        + "\", qop=\"auth\"\r\n", "");
                while (method.equals("POST") && in.read() >= 0) {
                    // the talk client reads the challenge while it sends; wait until it hangs up
                }
                return 401;
            }
            if (method.equals("POST")) {
                return talk(headers, in, out);
            }
            String name = path.contains("audio") ? q.get("type") : path.split("/")[2].replace("mjpg", "mjpeg");
            stream(out, media.track(name), path.contains("audio") ? "audio/basic" : "video/" + name);
            return 200;
        }
        if (!("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes())).equals(headers.get("authorization"))) {
            respond(out, 401, "WWW-Authenticate: Basic realm=\"" + REALM + "\"\r\n", "");
            return 401;
        }
        if (headers.containsKey("content-length")) {
            in.readNBytes(Integer.parseInt(headers.get("content-length")));
        }
        String body = cgi(path, q);
        respond(out, body == null ? 404 : 200, "", body == null ? "" : body);
        return body == null ? 404 : 200;
    }

    /** The key=value lines of a CGI, or null when there is no such CGI. */
    private String cgi(String path, Map<String, String> q) {
        String group;
        switch (path) {
            case "/cgi/param.cgi":
            case "/cgi/admin/param.cgi":
                group = q.get("group");
                break;
            case "/cgi/serverreport.cgi":
                group = "ServerReport";
                break;
            case "/cgi/admin/ad.cgi":
                group = "AudioDetect";
                break;
            case "/cgi/imgoverlay/privacymask.cgi":
                group = "PrivacyMask" + q.get("id");
                break;
            case "/cgi/motion/md.cgi":
                group = "Motion" + q.get("id");
                break;
            case "/cgi/imgoverlay/imgoverlay.cgi":
            case "/cgi/imgoverlay/imgupload.cgi":
                group = "ImageOverlay";
                break;
            case "/users/notify.cgi":
                group = "Notify";
                break;
            case "/cgi/admin/ptctrl.cgi":
                group = "PanTilt";
                break;
            case "/cgi/query/query.cgi":
                return "talking=" + (talkers.get() > 0 ? "1" : settings.getOrDefault("Query.talking", "0")) + "\r\n";
            default:
                if (!path.matches("/(admin|users|guest)/trigger\\.cgi")) {
                    return null;
                }
                group = "Trigger";
        }
        String action = q.getOrDefault("action", q.isEmpty() ? "list" : "update");
        StringBuilder sb = new StringBuilder();
        if (action.startsWith("list")) {
            for (Map.Entry<String, String> e : new TreeMap<String, String>(settings).entrySet()) {
                String key = e.getKey().substring(e.getKey().lastIndexOf('.') + 1);
                if (e.getKey().equals(group + "." + key) && (q.get("name") == null || q.get("name").equals(key))) {
                    sb.append(key).append('=').append(e.getValue()).append("\r\n");
                }
            }
        } else {
            for (Map.Entry<String, String> e : q.entrySet()) {
                if (!e.getKey().matches("action|group|id")) {
                    settings.put(group + "." + e.getKey(), e.getValue());
                }
            }
            sb.append("OK\r\n");
        }
        return sb.toString();
    }

    private static void respond(OutputStream out, int status, String headers, String body) throws IOException {
        String reason = status == 200 ? "OK" : status == 401 ? "Unauthorized" : status == 400 ? "Bad Request" : "Not Found";
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\n" + headers + "Content-Type: text/plain\r\nContent-Length: "
                + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes());
        out.flush();
    }

    /** Endless multipart parts in real time, each a 28-byte frame header and one frame. */
    private static void stream(OutputStream out, Media.Track t, String type) throws IOException {
        out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=myboundary\r\nConnection: close\r\n\r\n".getBytes());
        long start = System.nanoTime();
        for (long i = 0; ; i++) {
            // The track's frames repeat in a loop, so the picture restarts every few seconds
            // instead of showing live images as a camera does.
            byte[] frame = t.frames.get((int) (i % t.frames.size()));
            byte[] header = new byte[28];
            for (int b = 0; b < 4; b++) {
                header[4 + b] = (byte) (frame.length >> (8 * b));
            }
            header[8] = t.types.get((int) (i % t.frames.size())).byteValue();
            out.write(("--myboundary\r\nContent-Type: " + type + "\r\nContent-Length: " + (28 + frame.length) + "\r\n\r\n").getBytes());
            out.write(header);
            out.write(frame);
            out.write("\r\n".getBytes());
            out.flush();
            long wait = start + (long) ((i + 1) * t.periodMs * 1e6) - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * The talk upload, a multipart body: parts of a 28-byte header and PCM, each after
     * "--myboundary" and its Content-Length.
     */
    private int talk(Map<String, String> headers, InputStream in, OutputStream out) throws IOException {
        if (!headers.getOrDefault("content-type", "").startsWith("multipart/")) {
            respond(out, 400, "", "");
            return 400;
        }
        out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
        out.flush();
        talkers.incrementAndGet();
        try (FileOutputStream sp = new FileOutputStream(speaker, true)) {
            while (true) {
                String length = null, line;
                while ((line = readLine(in)) != null && !(line.isEmpty() && length != null)) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = line.substring(15).trim();
                    }
                }
                if (length == null) {
                    break;
                }
                byte[] part = in.readNBytes(Integer.parseInt(length));
                if (part.length > 28) {
                    sp.write(part, 28, part.length - 28);
                    sp.flush();
                }
            }
        } finally {
            talkers.decrementAndGet();
        }
        return 200;
    }

    private boolean digestOk(String auth, String method, String uri) {
        if (auth == null || !auth.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> p = new HashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)").matcher(auth);
        while (m.find()) {
            p.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        }
        if (!user.equals(p.get("username")) || !nonce.equals(p.get("nonce")) || !uri.equals(p.get("uri"))) {
            return false;
        }
        String ha1 = HttpParser.md5(user + ":" + REALM + ":" + password), ha2 = HttpParser.md5(method + ":" + uri);
        String expected = p.containsKey("qop")
                ? HttpParser.md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
                : HttpParser.md5(ha1 + ":" + nonce + ":" + ha2);
        return expected.equals(p.get("response"));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        String[] size = o.getOrDefault("size", "640x480").split("x");
        Media media = new Media(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                Integer.parseInt(o.getOrDefault("fps", "15")), Double.parseDouble(o.getOrDefault("volume", "0.5")));
        Camera camera = new Camera(o.getOrDefault("user", "admin"), o.getOrDefault("password", "admin"), media,
                new File(o.getOrDefault("speaker", "camera-speaker.raw")));
        for (Map.Entry<String, String> e : o.entrySet()) {
            if (e.getKey().contains(".")) {
                camera.settings.put(e.getKey(), e.getValue());
            }
        }
        camera.log("http on " + camera.listen(Integer.parseInt(o.getOrDefault("port", "8080"))));
        if (o.containsKey("https-port")) {
            camera.log("https on " + camera.listenHttps(Integer.parseInt(o.get("https-port")), new File(o.get("keystore")),
                    o.getOrDefault("storepass", "changeit")));
        }
    }
}
