/*
 * Exercises the applet's recording and snapshot paths against a stub camera. Files are saved into
 * a temporary folder named by a SAVEPATH cookie and checked with RecordingFilesTest.probe. start
 * sets up the page and waits for the picture, stop tears it down after each test, and record runs
 * RecStart, a sleep and RecStop, expecting exactly one file. Other tests cover a folder chooser
 * shown when the cookie has expired, the split timer, a full disk and a failing file write, all of
 * which must leave recording stopped.
 */
package org.prinero.camera.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.prinero.camera.viewer.PageTest.camera;
import static org.prinero.camera.viewer.PageTest.listen;
import static org.prinero.camera.viewer.PageTest.page;
import static org.prinero.camera.viewer.PageTest.video;
import static org.prinero.camera.viewer.PageTest.waitFor;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;
import org.prinero.camera.stubs.Camera;
import org.prinero.camera.stubs.Page;

public class RecordingTest {

    private Camera camera;
    private Page page;
    /**
     * Replaced by the chosen folder in the chooser test, so that files() looks there.
     */
    private File folder;

    /** The page's start with a SAVEPATH cookie, once the picture is there. */
    private void start(String video, String audio, String rec) throws Exception {
        folder = Files.createTempDirectory("save").toFile();
        // The trailing slash makes SAVEPATH a folder prefix.
        start("SAVEPATH=" + folder + "/", video, audio, rec);
    }

    private void start(String cookie, String video, String audio, String rec) throws Exception {
        camera = camera();
        page = page(camera, "cookie", cookie, "video", video, "audio", audio, "rec", rec);
        assertTrue(waitFor(() -> video(page).getPicWidth() == 640, 20000));
        Thread.sleep(1000); // the size check stops a recording begun as the picture's size changes
    }

    @After
    public void stop() throws Exception {
        page.applet.stop();
        page.frame.dispose();
        camera.close();
    }

    private List<File> files() throws Exception {
        // Walks subfolders too, since snapshots go into date and hour folders, and sorts the paths
        // so the order is stable.
        return Files.walk(folder.toPath()).map(p -> p.toFile()).filter(File::isFile).sorted().collect(Collectors.toList());
    }

    /** Records for ms; the recording's streams as ffprobe reads them, with frame counts. */
    private String[] record(long ms) throws Exception {
        page.applet.RecStart();
        // Status 0 means recording and -1 means stopped.
        assertEquals(0, page.applet.GetJavaRecordStatus());
        Thread.sleep(ms);
        page.applet.RecStop();
        assertEquals(-1, page.applet.GetJavaRecordStatus());
        assertEquals(1, files().size());
        // Splitting on newlines gives one codec,type,frames line per stream.
        return RecordingFilesTest.probe(files().get(0)).split("\n");
    }

    /** A stream line "codec,type,frames" with about as many frames as the time recorded holds. */
    private static void assertStream(String codec, String line, int min, int max) {
        String[] s = line.split(",");
        // ffprobe prints the codec first and the type second, matching the "codec,type" form
        // passed in.
        assertEquals(codec, s[0] + "," + s[1]);
        // The whole line is the failure message, so a count out of range shows what ffprobe
        // reported.
        assertTrue(line, Integer.parseInt(s[2]) >= min && Integer.parseInt(s[2]) <= max);
    }

    @Test
    public void snapshotsAreJpegsOfThePictureInTheHoursFolder() throws Exception {
        start("0", "0", "1");
        String path = page.applet.snapshot();
        // The separator is quoted as a literal, giving yyyyMMdd/HH on the local clock.
        String hour = new SimpleDateFormat("yyyyMMdd" + "'" + File.separator + "'" + "HH").format(new Date());
        assertTrue(path, new File(path).getParent().endsWith(hour));
        BufferedImage image = ImageIO.read(new File(path));
        assertEquals(640, image.getWidth());
        assertEquals(480, image.getHeight());
        // A second snapshot must get a new path, not overwrite the first.
        assertTrue(!page.applet.snapshot().equals(path));
        assertEquals(2, files().size());
    }

    @Test
    public void withNoFolderSnapshotAsksForOneAndThePageKeepsIt() throws Exception {
        // The cookie expired long ago, so the page holds no save folder.
        start("SAVEPATH=x; expires=Thu, 01 Jan 1970 00:00:00 GMT", "0", "0", "1");
        folder = Files.createTempDirectory("chosen").toFile();
        // snapshot blocks while the chooser is open, so a second thread waits for the dialog and
        // then picks the folder on the event thread.
        new Thread(() -> {
            try {
                waitFor(() -> chooser() != null, 10000);
                SwingUtilities.invokeAndWait(() -> {
                    chooser().setSelectedFile(folder);
                    chooser().approveSelection();
                });
            } catch (Exception e) {
            }
        }).start();
        // The snapshot that opened the chooser returns an empty path, and the page's cookie then
        // holds the canonical folder with a separator.
        assertEquals("", page.applet.snapshot());
        assertEquals("SAVEPATH=" + folder.getCanonicalPath() + File.separator,
                URLDecoder.decode(page.call("document.cookie").toString(), "UTF-8"));
        // Once the cookie is set, later snapshots go straight into the chosen folder.
        assertTrue(page.applet.snapshot().startsWith(folder.getCanonicalPath()));
    }

    /** The folder chooser when one is showing. */
    private static JFileChooser chooser() {
        for (Window w : Window.getWindows()) {
            // A file chooser dialog is recognized by its first content component.
            if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                return (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
            }
        }
        return null;
    }

    @Test
    public void mp4RecordingHoldsMpeg4AndAac() throws Exception {
        start("1", "3", "1");
        String[] streams = record(3000);
        // Three seconds at 15 fps is 45 frames; the range allows for start-up lag and timing
        // slack.
        assertStream("mpeg4,video", streams[0], 30, 52);
        assertStream("aac,audio", streams[1], 60, 150);
        assertTrue(files().get(0).getName().matches("\\d{8}_\\d{6}\\.mp4"));
    }

    @Test
    public void aviRecordingHoldsH264AndPcm() throws Exception {
        start("2", "0", "0");
        String[] streams = record(3000);
        assertStream("h264,video", streams[0], 30, 52);
        // The PCM count is in chunks, not samples, hence the small range.
        assertStream("pcm_s16le,audio", streams[1], 20, 36);
        assertTrue(files().get(0).getName().endsWith(".avi"));
    }

    @Test
    public void mp4RecordsNoMjpeg() throws Exception {
        start("0", "0", "1");
        page.applet.RecStart();
        // This option mix is expected to refuse to start, leaving status -1 and no file.
        assertEquals(-1, page.applet.GetJavaRecordStatus());
        assertEquals(0, files().size());
    }

    @Test
    public void theSplitTimerStartsTheNextFile() throws Exception {
        start("0", "0", "0");
        Field panel = UltraCam.class.getDeclaredField("RPanel");
        panel.setAccessible(true);
        ((RecordPanel) panel.get(page.applet)).recordTime = 1500;
        page.applet.RecStart();
        assertTrue(waitFor(() -> {
            try {
                return files().size() == 2;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        page.applet.RecStop();
        for (File f : files()) {
            // Every part of a split recording keeps the same video codec.
            assertTrue(RecordingFilesTest.probe(f).startsWith("mjpeg,video,"));
        }
    }

    /** A record panel over the page's own panels that finds the disk full. */
    private RecordPanel fullDisk(Muxer muxer) throws Exception {
        // checkDiskSpace returning -1 stands for no room on the disk.
        return new RecordPanel(page.applet.CManage, video(page), listen(page), new ViewerLanguage(null, "", 0), muxer) {
            @Override
            public int checkDiskSpace(String dir) {
                return -1;
            }
        };
    }

    @Test(timeout = 60000)
    public void aFullDiskAtTheStartLeavesTheRecordPanelStopped() throws Exception {
        start("2", "0", "1");
        Mp4Muxer mp4 = new Mp4Muxer(video(page), listen(page), 5, 0);
        RecordPanel panel = fullDisk(mp4);
        // With no room, the panel must stay stopped instead of hanging while it starts.
        panel.doManualMp4Record();
        assertEquals(panel.RECORD_STOP, panel.recordStatus);
        // A null muxOut means the muxer has let go of its output; a second try must again stop
        // cleanly.
        assertTrue(waitFor(() -> mp4.muxOut == null, 3000));
        panel.doManualMp4Record();
        assertEquals(panel.RECORD_STOP, panel.recordStatus);
        mp4.stop();
        AviMuxer avi = new AviMuxer(video(page), listen(page), 5, 0);
        panel = fullDisk(avi);
        panel.doManualAviRecord();
        // The AVI path must release its output in the same way.
        assertTrue(waitFor(() -> avi.muxOut == null, 3000));
        panel.doManualAviRecord();
        assertEquals(panel.RECORD_STOP, panel.recordStatus);
        avi.stop();
    }

    @Test
    public void aRecordingWhoseFileFailsStillStops() throws Exception {
        start("0", "0", "0");
        page.applet.RecStart();
        Field muxer = UltraCam.class.getDeclaredField("fileMuxer");
        muxer.setAccessible(true);
        AviMuxer avi = (AviMuxer) muxer.get(page.applet);
        // Both the frame write and close throw, so the muxer has to drop the output on a failed
        // write and still survive close.
        avi.muxOut = new AVIOutputStream(File.createTempFile("full", ".avi"), AVIOutputStream.VideoFormat.JPG,
                AVIOutputStream.AudioFormat.NONE) {
            @Override
            public void writeVideoFrame(byte[] buf, int len, int frameType) throws IOException {
                throw new IOException("disk full");
            }

            @Override
            public void close() throws IOException {
                throw new IOException("disk full");
            }
        };
        assertTrue(waitFor(() -> avi.muxOut == null, 3000));
        page.applet.RecStop();
        // RecStop must still bring the status to -1 after the failure.
        assertEquals(-1, page.applet.GetJavaRecordStatus());
    }
}
