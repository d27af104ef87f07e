package org.prinero.camera.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.prinero.camera.viewer.PageTest.camera;
import static org.prinero.camera.viewer.PageTest.page;
import static org.prinero.camera.viewer.PageTest.video;
import static org.prinero.camera.viewer.PageTest.waitFor;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;
import org.prinero.camera.stubs.Camera;
import org.prinero.camera.stubs.Page;

public class LiveViewTest {

    @Test
    public void h264LiveViewFollowsTheCamerasStatus() throws Exception {
        Camera camera = camera();
        Page page = page(camera, "video", "2");
        assertTrue(waitFor(() -> video(page).getPicWidth() == 640 && video(page).getPicHeight() == 480, 20000));
        assertTrue(waitFor(() -> page.applet.get_fps() >= 10, 10000));
        camera.settings.put("Notify.recording", "on");
        camera.settings.put("Notify.md2", "on");
        assertTrue(waitFor(() -> page.applet.recording() == 1 && page.applet.motion_detecting() == 1, 8000));
        assertEquals(0, page.applet.conn_broken());
        camera.close();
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
        page.applet.zoom(200);
        assertTrue(waitFor(() -> video.getBounds().width == 1280, 3000));
        page.applet.zoom(50);
        assertTrue(waitFor(() -> video.getBounds().width == 320 && page.applet.GetAppletSize().equals("width=320 height=240"), 3000));
        page.applet.zoom(100);
        page.applet.fit_to_width_n_height(400, 300);
        assertTrue(waitFor(() -> video.getBounds().width == 400 && video.getBounds().height == 300, 3000));
        page.applet.stop();
        page.frame.dispose();
        camera.close();
    }

    private static MouseEvent leftClick(VideoPanel video, int x, int y) {
        return new MouseEvent(video, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, 1, false);
    }

    @Test
    public void aClickMovesThePanTiltTowardsIt() throws Exception {
        Camera camera = camera();
        camera.settings.put("Hardware.PT", "1");
        Page page = page(camera);
        VideoPanel video = video(page);
        assertTrue(waitFor(() -> video.getBounds().width == 640, 20000));
        video.mouseClicked(leftClick(video, 100, 400));
        // 220 pixels left of the centre at 15 a degree, 160 below it at 20 a degree
        assertTrue(camera.requests.contains("GET /cgi/admin/ptctrl.cgi?action=movedegree&Cmd=left&Degree=14 200"));
        assertTrue(camera.requests.contains("GET /cgi/admin/ptctrl.cgi?action=movedegree&Cmd=down&Degree=8 200"));
        page.applet.stop();
        page.frame.dispose();
        camera.close();

        camera = camera();
        camera.settings.put("Hardware.PT", "1");
        camera.settings.put("ImageSource.IO.Sensor.Mirror", "on");
        camera.settings.put("ImageSource.IO.Sensor.Flip", "on");
        Page mirrored = page(camera);
        VideoPanel video2 = video(mirrored);
        assertTrue(waitFor(() -> video2.getBounds().width == 640, 20000));
        video2.mouseClicked(leftClick(video2, 100, 400));
        assertTrue(camera.requests.contains("GET /cgi/admin/ptctrl.cgi?action=movedegree&Cmd=right&Degree=14 200"));
        assertTrue(camera.requests.contains("GET /cgi/admin/ptctrl.cgi?action=movedegree&Cmd=up&Degree=8 200"));
        mirrored.applet.stop();
        mirrored.frame.dispose();
        camera.close();
    }
}
