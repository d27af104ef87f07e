/*
 * Starts the viewer applet against a stub camera and checks live view by polling: picture size and
 * frame rate, status flags that follow camera settings, drawn size under zoom and fit, pan/tilt
 * commands sent on a click, and a stop then play restart. Each test builds its own camera and
 * page, and must stop the applet, dispose the frame and close the camera so that threads and ports
 * do not carry over into the next test.
 */
package org.prinero.camera.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.prinero.camera.viewer.PageTest.camera;
import static org.prinero.camera.viewer.PageTest.page;
import static org.prinero.camera.viewer.PageTest.video;
import static org.prinero.camera.viewer.PageTest.waitFor;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import org.junit.Test;
import org.prinero.camera.stubs.Camera;
import org.prinero.camera.stubs.Page;

public class LiveViewTest {

    @Test
    public void h264LiveViewFollowsTheCamerasStatus() throws Exception {
        Camera camera = camera();
        Page page = page(camera, "video", "2");
        // Up to 20 seconds is allowed for the first H.264 picture to decode at the camera's
        // 640x480.
        assertTrue(waitFor(() -> video(page).getPicWidth() == 640 && video(page).getPicHeight() == 480, 20000));
        assertTrue(waitFor(() -> page.applet.get_fps() >= 10, 10000));
        // Only the camera's settings change here; the applet has to pick the new status up on its
        // own within 8 seconds.
        camera.settings.put("Notify.recording", "on");
        camera.settings.put("Notify.md2", "on");
        assertTrue(waitFor(() -> page.applet.recording() == 1 && page.applet.motion_detecting() == 1, 8000));
        assertEquals(0, page.applet.conn_broken());
        camera.close();
        // Closing the camera cuts the stream, and the applet is expected to report the broken
        // connection.
        assertTrue(waitFor(() -> page.applet.conn_broken() == 1, 8000));
        page.applet.stop();
        page.frame.dispose();
    }

    @Test
    public void zoomAndFitChangeTheDrawnSize() throws Exception {
        Camera camera = camera();
        Page page = page(camera);
        VideoPanel video = video(page);
        assertTrue(waitFor(() -> video.getBounds().width == 640, 20000));
        // Zoom is a percentage of the 640-pixel picture, so 200 gives 1280 and 50 gives 320, which
        // the applet size also reports.
        page.applet.zoom(200);
        assertTrue(waitFor(() -> video.getBounds().width == 1280, 3000));
        page.applet.zoom(50);
        assertTrue(waitFor(() -> video.getBounds().width == 320 && page.applet.GetAppletSize().equals("width=320 height=240"), 3000));
        page.applet.zoom(100);
        // The fit sets both sides exactly, so 400x300 comes out even from a 640x480 picture.
        page.applet.fit_to_width_n_height(400, 300);
        assertTrue(waitFor(() -> video.getBounds().width == 400 && video.getBounds().height == 300, 3000));
        page.applet.stop();
        page.frame.dispose();
        camera.close();
    }

    private static MouseEvent leftClick(VideoPanel video, int x, int y) {
        // A single left-button click, with a click count of 1.
        return new MouseEvent(video, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, 1, false);
    }

    /** Clicks at (100,400) with the camera's Mirror and Flip set to mirror; true when it sent both moves. */
    private static boolean clickSends(String mirror, String pan, String tilt) throws Exception {
        Camera camera = camera();
        // Hardware.PT makes the camera report pan/tilt, without which a click sends no move.
        camera.settings.put("Hardware.PT", "1");
        camera.settings.put("ImageSource.IO.Sensor.Mirror", mirror);
        camera.settings.put("ImageSource.IO.Sensor.Flip", mirror);
        Page page = page(camera);
        VideoPanel video = video(page);
        assertTrue(waitFor(() -> video.getBounds().width == 640, 20000));
        // The handler is called directly instead of going through the event queue.
        video.mouseClicked(leftClick(video, 100, 400));
        page.applet.stop();
        page.frame.dispose();
        camera.close();
        // Each entry in requests is the request line plus the status, so only moves the camera
        // answered with 200 count.
        return camera.requests.contains("GET /cgi/admin/ptctrl.cgi?action=movedegree&Cmd=" + pan + " 200")
                && camera.requests.contains("GET /cgi/admin/ptctrl.cgi?action=movedegree&Cmd=" + tilt + " 200");
    }

    @Test
    public void aClickMovesThePanTiltTowardsIt() throws Exception {
        // 220 pixels left of the centre at 15 a degree, 160 below it at 20 a degree
        assertTrue(clickSends("off", "left&Degree=14", "down&Degree=8"));
        // With Mirror and Flip on, both directions invert while the degrees stay 14 and 8.
        assertTrue(clickSends("on", "right&Degree=14", "up&Degree=8"));
    }

    @Test
    public void aQuickRestartStreamsOnceIntoThePicturesOwnBuffer() throws Exception {
        Camera camera = camera();
        Page page = page(camera);
        VideoPanel video = video(page);
        assertTrue(waitFor(() -> video.getPicWidth() == 640, 20000));
        // The private reader thread is read by reflection so the test can check that stop ends it.
        Field get = VideoPanel.class.getDeclaredField("thdVideoGet");
        get.setAccessible(true);
        Thread first = (Thread) get.get(video);
        page.applet.stop();
        // The buffer being drawn before the restart, to compare against after it.
        byte[] shown = video.vRGBbuf.dataBuf;
        page.applet.play();
        // By the time play returns, the old reader thread must have finished, so two readers never
        // write at once.
        assertFalse(first.isAlive());
        // Gives the new stream time to deliver frames before the checks.
        Thread.sleep(1500);
        assertTrue(video.getPicWidth() == 640);
        // The restarted stream must decode into the same buffer object, not a replacement.
        assertSame(shown, video.vRGBbuf.dataBuf);
        page.applet.stop();
        page.frame.dispose();
        camera.close();
    }
}
