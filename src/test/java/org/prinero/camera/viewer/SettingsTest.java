/*
 * Checks the applet's setting calls against a stub camera. A call returns 1 when the camera stored
 * the value and 0 otherwise. An out-of-range value, or one sent with wrong credentials, must leave
 * the stored setting as it was. With the ssl option, settings are expected to go over HTTPS while
 * the live picture still arrives.
 */
package org.prinero.camera.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.prinero.camera.viewer.PageTest.camera;
import static org.prinero.camera.viewer.PageTest.page;
import static org.prinero.camera.viewer.PageTest.video;
import static org.prinero.camera.viewer.PageTest.waitFor;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.prinero.camera.stubs.Camera;
import org.prinero.camera.stubs.Page;

public class SettingsTest {

    @Test
    public void aSettingReachesTheCameraAndAnOutOfRangeOneDoesNot() throws Exception {
        Camera camera = camera();
        Page page = page(camera, "mode", "4");
        assertEquals(1, page.applet.set_brightness(70));
        assertEquals("70", camera.settings.get("Image.ISP.Brightness"));
        // 70 is accepted, but 101 is refused before the camera's value changes.
        assertEquals(0, page.applet.set_brightness(101));
        // Night mode 2 is refused and 1 is stored as "night", so each setting has its own range.
        assertEquals(0, page.applet.set_night_mode(2));
        assertEquals("70", camera.settings.get("Image.ISP.Brightness"));
        assertEquals(1, page.applet.set_night_mode(1));
        assertEquals("night", camera.settings.get("IRCUT.Usage"));
        // Credentials changed at run time apply to the calls that follow, which the camera then
        // rejects.
        page.applet.set_authentication("admin", "wrong");
        assertEquals(0, page.applet.set_brightness(20));
        assertEquals("70", camera.settings.get("Image.ISP.Brightness"));
        page.applet.stop();
        page.frame.dispose();
        camera.close();
    }

    @Test
    public void settingsGoOverHttpsAndTheStreamToTheHttpPort() throws Exception {
        File keystore = new File("target/test-camera.p12");
        // Removes an earlier keystore, since keytool fails when the alias already exists.
        keystore.delete();
        assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-alias", "camera", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit")
                .inheritIO().start().waitFor());
        // The same keystore serves as the trust store, so the client trusts this one certificate.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(new FileInputStream(keystore), "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        // This becomes the default for every HttpsURLConnection in the JVM, including the
        // applet's.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        Camera camera = camera();
        int https = camera.listenHttps(0, keystore, "changeit");
        // The port option replaces the plain port with the HTTPS one, and ssl=1 makes the page use
        // it.
        Page page = page(camera, "ssl", "1", "port", "" + https);
        assertEquals(1, page.applet.set_brightness(30));
        assertEquals("30", camera.settings.get("Image.ISP.Brightness"));
        // The picture still has to arrive while the settings go over HTTPS.
        assertTrue(waitFor(() -> video(page).getPicWidth() == 640, 20000));
        page.applet.stop();
        page.frame.dispose();
        camera.close();
    }
}
