/*
 * Stand-in for the web browser and the camera's page: loads UltraCam with its mode parameter in a
 * window, runs init() and start(), makes the page's calls, then takes typed commands, one public
 * method of UltraCam and its arguments a line, and prints what each returns. It handles the
 * javascript: URLs the applet gives to showDocument: prints them and applies setUCXSize(w,h) to the
 * window. The page's cookies are kept by netscape.javascript.JSObject.
 *
 *   java --limit-modules java.se org.prinero.camera.stubs.Page [--host 127.0.0.1] [--port 8080]
 *        [--user admin] [--password admin] [--mode 0] [--video 0] [--audio 0] [--rec 1] [--ssl 1]
 *        [--cookie SAVEPATH=/some/folder]
 */
package org.prinero.camera.stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;
import org.prinero.camera.viewer.ExitListener;
import org.prinero.camera.viewer.UltraCam;

public class Page implements AppletStub, AppletContext {

    private static boolean javascriptUrls = false;
    public final UltraCam applet;
    public final JFrame frame;
    private final Map<String, String> params = new HashMap<String, String>();
    /** The javascript: calls the applet made, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** Loads the applet as the page does; o holds the command line's options. */
    public Page(Map<String, String> o) throws Exception {
        if (!javascriptUrls) {
            // the plug-in's handler for javascript: URLs, which Java does not know
            URL.setURLStreamHandlerFactory(p -> !p.equals("javascript") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    throw new IOException("javascript: URLs go to the page");
                }
            });
            javascriptUrls = true;
        }
        if (o.containsKey("cookie")) {
            ((JSObject) JSObject.getWindow(null).getMember("document")).setMember("cookie", o.get("cookie"));
        }
        params.put("mode", o.getOrDefault("mode", "0"));
        applet = new UltraCam();
        applet.setStub(this);
        frame = new JFrame("UltraCam");
        frame.addWindowListener(new ExitListener());
        frame.getContentPane().add(applet);
        frame.getContentPane().setPreferredSize(new Dimension(640, 480));
        frame.pack();
        frame.setVisible(true);
        applet.init();
        applet.start();
        if (o.getOrDefault("ssl", "0").equals("1")) {
            applet.SSLEnable(1);
        }
        applet.set_conn_host(o.getOrDefault("host", "127.0.0.1"), o.getOrDefault("port", "8080"));
        applet.set_authentication(o.getOrDefault("user", "admin"), o.getOrDefault("password", "admin"));
        applet.set_video_type(Integer.parseInt(o.getOrDefault("video", "0")));
        applet.set_audio_type(Integer.parseInt(o.getOrDefault("audio", "0")));
        applet.SetRecType(Integer.parseInt(o.getOrDefault("rec", "1")));
        applet.play();
    }

    /** Calls the public method named by the line's first word with the rest as its arguments;
     *  "document.cookie" reads the page's cookie. */
    public Object call(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        if (w[0].equals("document.cookie")) {
            return ((JSObject) JSObject.getWindow(null).getMember("document")).getMember("cookie");
        }
        for (Method m : UltraCam.class.getMethods()) {
            if (m.getName().equals(w[0]) && m.getParameterCount() == w.length - 1) {
                Object[] args = new Object[w.length - 1];
                for (int i = 0; i < args.length; i++) {
                    args[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.valueOf(w[i + 1]) : w[i + 1];
                }
                return m.invoke(applet, args);
            }
        }
        throw new NoSuchMethodException(line);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        Page page = new Page(o);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                System.out.println(line.trim().split("\\s+")[0] + " -> " + page.call(line));
            } catch (Exception e) {
                System.out.println(line + " failed: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
        System.exit(0);
    }

    // AppletContext: the page

    @Override
    public void showDocument(URL url) {
        String call = url.toString();
        System.out.println("page: " + call);
        calls.add(call);
        Matcher m = Pattern.compile("setUCXSize\\((\\d+),(\\d+)\\)").matcher(call);
        if (m.find()) {
            Dimension d = new Dimension(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
            SwingUtilities.invokeLater(() -> {
                frame.getContentPane().setPreferredSize(d);
                frame.pack();
            });
        }
    }

    @Override
    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    @Override
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    @Override
    public Image getImage(URL url) {
        return null;
    }

    @Override
    public Applet getApplet(String name) {
        return name.equals("UltraCam") ? applet : null;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.<Applet>singletonList(applet));
    }

    @Override
    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    @Override
    public void setStream(String key, InputStream stream) {
    }

    @Override
    public InputStream getStream(String key) {
        return null;
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyList().iterator();
    }

    // AppletStub: the applet's place in the page

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return getCodeBase();
    }

    @Override
    public URL getCodeBase() {
        try {
            return new URL("http://127.0.0.1/");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getParameter(String name) {
        return params.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public void appletResize(int width, int height) {
    }
}
