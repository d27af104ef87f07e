/*
 * Drives motion block and mask window editing through applet calls and synthetic mouse events on
 * the video panel, and checks loading an overlay bitmap. Every test must assign camera and page,
 * because the @After method stops the applet, disposes the frame and closes the camera. Mouse
 * handlers run on the Swing event thread through invokeAndWait, so the state they change is
 * settled before the assertions read it. Private panels and buffers are reached by reflection.
 */
package org.prinero.camera.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.prinero.camera.viewer.PageTest.camera;
import static org.prinero.camera.viewer.PageTest.page;
import static org.prinero.camera.viewer.PageTest.video;
import static org.prinero.camera.viewer.PageTest.waitFor;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;
import org.prinero.camera.stubs.Camera;
import org.prinero.camera.stubs.Page;

public class MotionMaskTest {

    /**
     * Assigned in each test and released by stop.
     */
    private Camera camera;
    private Page page;

    @After
    public void stop() throws Exception {
        page.applet.stop();
        page.frame.dispose();
        camera.close();
    }

    private static MouseEvent mouse(VideoPanel video, int id, int x, int y) {
        // BUTTON1_DOWN_MASK marks the left button as held, which press and drag handlers look at.
        return new MouseEvent(video, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false);
    }

    @Test
    public void motionBlocksAreSetByStringAndByMouse() throws Exception {
        camera = camera();
        page = page(camera, "mode", "2");
        // One flag per block, set before any frame arrives.
        page.applet.SetMotionBlockInfo("1000000000001000000000001");
        // the first frame makes the blocks, then sets them from the string
        assertTrue(waitFor(() -> page.applet.GetMotionBlockInfo().equals("1000000000001000000000001"), 20000));
        VideoPanel video = video(page);
        // Draw mode 1 turns on the block under a press, and draw mode 0 turns it off.
        page.applet.SetDrawMode(1);
        SwingUtilities.invokeAndWait(() -> video.mousePressed(mouse(video, MouseEvent.MOUSE_PRESSED, 96, 72)));
        page.applet.SetDrawMode(0);
        SwingUtilities.invokeAndWait(() -> video.mousePressed(mouse(video, MouseEvent.MOUSE_PRESSED, 32, 24)));
        // The press at (96,72) set the seventh flag, and the press at (32,24) cleared the first.
        assertEquals("0000001000001000000000001", page.applet.GetMotionBlockInfo());
    }

    @Test
    public void aDraggedMaskWindowSnapsToTheGrid() throws Exception {
        camera = camera();
        page = page(camera, "mode", "3");
        VideoPanel video = video(page);
        assertTrue(waitFor(() -> video.getPicWidth() == 640, 20000));
        // Window 1 starts at (40,40) with inclusive bottom/right edges, so it is 160 wide and 80
        // high.
        assertEquals("{\"top\":40,\"left\":40,\"bottom\":119,\"right\":199}", page.applet.GetMaskWindowInfo(1));
        SwingUtilities.invokeAndWait(() -> {
            video.mousePressed(mouse(video, MouseEvent.MOUSE_PRESSED, 100, 80));
            // Two 25-pixel steps move the window 50 pixels each way, which would put its corner at
            // 90.
            video.mouseDragged(mouse(video, MouseEvent.MOUSE_DRAGGED, 125, 105));
            video.mouseDragged(mouse(video, MouseEvent.MOUSE_DRAGGED, 150, 130));
            video.mouseReleased(mouse(video, MouseEvent.MOUSE_RELEASED, 150, 130));
        });
        // The corner lands on 88, not 90, and the 160 by 80 size is kept: 88+79 = 167 and 88+159 =
        // 247.
        assertEquals("{\"top\":88,\"left\":88,\"bottom\":167,\"right\":247}", page.applet.GetMaskWindowInfo(1));
        // A press outside window 1 selects window 2, and the page is told through a javascript
        // call.
        SwingUtilities.invokeAndWait(() -> video.mousePressed(mouse(video, MouseEvent.MOUSE_PRESSED, 400, 280)));
        assertTrue(page.calls.contains("javascript:setWindowSelectGUI(2)"));
        page.applet.FillMaskWindowColor(2, 0, 0, 255);
        assertEquals(1, video.mask2_enb);
        // A component of 256 is out of byte range and is expected to leave window 2 disabled.
        page.applet.FillMaskWindowColor(2, 0, 0, 256);
        assertEquals(0, video.mask2_enb);
    }

    @Test
    public void theOverlaySettingsLoadFromTheCamera() throws Exception {
        camera = camera();
        page = page(camera, "mode", "3");
        assertTrue(waitFor(() -> video(page).getPicWidth() == 640, 20000));
        // The overlay panel is a private field of the applet.
        Field panel = UltraCam.class.getDeclaredField("OlPanel");
        panel.setAccessible(true);
        OverlayPanel overlay = (OverlayPanel) panel.get(page.applet);
        Field cancel = OverlayPanel.class.getDeclaredField("img_cancel_btn");
        cancel.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JButton) cancel.get(overlay)).doClick();
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        // an image's size goes to the camera in four bytes each, low byte first
        File bmp = File.createTempFile("overlay", ".bmp");
        // A 320x240 blank BMP, so only the declared size matters.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR), "bmp", bmp);
        assertTrue(overlay.loadbitmap(bmp.getPath(), 1));
        Field yuv = OverlayPanel.class.getDeclaredField("bYUV");
        yuv.setAccessible(true);
        byte[] sent = (byte[]) yuv.get(overlay);
        // The width sits at bytes 6 and 7: 320 is 64 in the low byte and 1 in the next one.
        assertEquals(320, (sent[6] & 0xff) | (sent[7] & 0xff) << 8);
    }
}
