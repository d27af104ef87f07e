/*
 * Shared helpers for the viewer tests: a stub camera, a page started on that camera's port, a
 * polling wait, and access to the video and listen panels. Other test classes import these
 * statically. Its own tests check the first drawn picture and the size reported to the page, that
 * constructing the applet keeps an installed security manager, and that a function missing from
 * the camera's report does not stop the picture.
 */
package org.prinero.camera.viewer;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.prinero.camera.stubs.Camera;
import org.prinero.camera.stubs.Media;
import org.prinero.camera.stubs.Page;

public class PageTest {

    /**
     * Polls every 50 ms until the condition holds or ms have passed, then checks once more, so a
     * condition that turns true at the deadline still counts.
     */
    static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    static Camera camera() throws Exception {
        // A 640x480 camera at 15 fps with admin/admin credentials, recording the speaker's audio
        // to a temporary file.
        return new Camera("admin", "admin", new Media(640, 480, 15, 0.5), File.createTempFile("speaker", ".raw"));
    }

    /** The page's start against the camera, with page options as name, value pairs. */
    static Page page(Camera camera, String... options) throws Exception {
        Map<String, String> o = new HashMap<String, String>();
        // The port is put first, so an option named "port" replaces it, as the HTTPS test does.
        o.put("port", "" + camera.listen(0));
        // Options are read in pairs; a trailing name without a value is ignored.
        for (int i = 0; i + 1 < options.length; i += 2) {
            o.put(options[i], options[i + 1]);
        }
        return new Page(o);
    }

    static VideoPanel video(Page page) {
        // Relies on the video panel being the content pane's first component.
        return (VideoPanel) page.applet.getContentPane().getComponent(0);
    }

    static ListenPanel listen(Page page) throws Exception {
        // The listen panel is a private field of UltraCam.
        Field panel = UltraCam.class.getDeclaredField("APanel");
        panel.setAccessible(true);
        return (ListenPanel) panel.get(page.applet);
    }

    @Test
    public void theLivePictureIsDrawnAndThePageGetsItsSize() throws Exception {
        Camera camera = camera();
        Page page = page(camera);
        VideoPanel video = video(page);
        assertTrue(waitFor(() -> video.getPicWidth() == 640, 20000));
        // The page learns the picture size through a javascript call with the width and height.
        assertTrue(waitFor(() -> page.calls.contains("javascript:setUCXSize(640,480)"), 5000));
        page.applet.stop();
        page.frame.dispose();
        camera.close();
    }

    @Test
    public void theBrowsersSecurityManagerStays() throws Exception {
        // Permits everything, so installing it blocks nothing else the test does.
        SecurityManager browsers = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }
        };
        System.setSecurityManager(browsers);
        new UltraCam();
        // Constructing the applet must leave the installed manager in place.
        assertSame(browsers, System.getSecurityManager());
    }

    @Test
    public void aFunctionTheCameraDoesNotReportIsOff() throws Exception {
        Camera camera = camera();
        // With Zoom missing from the report, the viewer must still start and draw.
        camera.settings.remove("ServerReport.Zoom");
        Page page = page(camera);
        assertTrue(waitFor(() -> video(page).getPicWidth() == 640, 20000));
        page.applet.stop();
        page.frame.dispose();
        camera.close();
    }
}
