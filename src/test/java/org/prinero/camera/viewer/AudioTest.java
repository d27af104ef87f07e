/*
 * Drives the viewer applet against a stub camera and checks audio end to end: listening writes
 * decoded sound to the speaker file, talking sends the microphone to the camera, and mode 5 shows
 * audio detection. Each test builds its camera and page through PageTest's helpers and stop tears
 * both down after it; a test that swaps cameras calls stop itself first. frequency turns recorded
 * 16-bit PCM into a tone frequency by counting upward zero crossings, so tests check what is
 * heard, not just how many bytes.
 */
package org.prinero.camera.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.prinero.camera.viewer.PageTest.camera;
import static org.prinero.camera.viewer.PageTest.page;
import static org.prinero.camera.viewer.PageTest.waitFor;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.prinero.camera.stubs.Camera;
import org.prinero.camera.stubs.Media;
import org.prinero.camera.stubs.Page;

/** Listening, talking and audio detection, with the speaker file and the microphone's 440 Hz tone that the build gives Java Sound. */
public class AudioTest {

    /**
     * Read when the class loads; without SPEAKER_FILE, new File(null) throws NullPointerException
     * and every test fails.
     */
    private static final File speaker = new File(System.getenv("SPEAKER_FILE"));
    private Camera camera;
    private Page page;

    /**
     * Assumes the test has set camera and page.
     */
    @After
    public void stop() throws Exception {
        page.applet.stop();
        page.frame.dispose();
        camera.close();
    }

    /** The tone's frequency in 16-bit samples of a file from byte from on, interleaved channels alike. */
    static int frequency(File f, long from, int rate, int channels) throws Exception {
        // The byte count is rounded down to a multiple of 4, whole 16-bit stereo frames: 1003
        // bytes become 1000.
        byte[] d = new byte[(int) (f.length() - from) & ~3];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(from);
            in.readFully(d);
        }
        short[] s = new short[d.length / 2];
        ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        int crossings = 0;
        // Steps one interleaved frame at a time, so only the first channel is read; each rise from
        // negative to non-negative is one cycle.
        for (int i = channels; i < s.length; i += channels) {
            crossings += s[i - channels] < 0 && s[i] >= 0 ? 1 : 0;
        }
        // Crossings per frame times rate: 64000 bytes of 8 kHz stereo are 32000 shorts, 16000
        // frames or 2 s, and a 1000 Hz tone gives about 2000 crossings, so 2000 * 8000 * 2 / 32000
        // = 1000. Math.max avoids dividing by zero for an empty file.
        return (int) ((long) crossings * rate * channels / Math.max(s.length, 1));
    }

    /** Listens with the audio type until the speaker file (which each line's opening empties) holds
     *  bytes; the tone's frequency in them. */
    private int listen(String audio, int bytes, int rate) throws Exception {
        camera = camera();
        page = page(camera, "audio", audio);
        assertTrue(waitFor(() -> speaker.length() >= bytes, 30000));
        assertEquals(0, page.applet.StopAudio());
        // Gives audio already under way time to land, then checks the file stays the same size for
        // 1.5 s, proving playback stopped.
        Thread.sleep(1000);
        long stopped = speaker.length();
        Thread.sleep(1500);
        assertEquals(stopped, speaker.length());
        // The speaker file is always read as stereo, whatever the stream type.
        return frequency(speaker, 0, rate, 2);
    }

    @Test
    public void pcmIsHeardOnlyWhileListening() throws Exception {
        // 64000 bytes at 8 kHz, 16-bit stereo is 2 s; 20 Hz tolerance.
        assertEquals(1000, listen("0", 64000, 8000), 20);
    }

    @Test
    public void aacIsDecodedAndHeard() throws Exception {
        // 384000 bytes at 48 kHz, 16-bit stereo is likewise 2 s.
        assertEquals(1000, listen("3", 384000, 48000), 20);
    }

    @Test
    public void uLawIsDecodedIntoTheListenersOwnBuffers() throws Exception {
        camera = camera();
        page = page(camera, "audio", "1");
        ListenPanel listen = PageTest.listen(page);
        assertEquals(0, page.applet.StopAudio());
        Thread.sleep(1000);
        byte[] played = new byte[131072];
        // Swapped in before PlayAudio; assertSame then checks the listener kept writing into this
        // array instead of allocating its own.
        listen.decodeBuf.dataBuf = played;
        assertEquals(0, page.applet.PlayAudio());
        Thread.sleep(2000);
        assertSame(played, listen.decodeBuf.dataBuf);
        assertNotSame(listen.abufPcmRec.buf[0], listen.abufPcmRec.buf[1]);
    }

    @Test
    public void withTheCamerasMicrophoneOffThereIsNothingToHear() throws Exception {
        camera = camera();
        camera.settings.put("Audio.MicEnabled", "no");
        page = page(camera);
        // With the camera's microphone disabled, PlayAudio returns -3.
        assertEquals(-3, page.applet.PlayAudio());
    }

    @Test
    public void talkSendsTheMicrophoneToTheCamera() throws Exception {
        File heard = File.createTempFile("heard", ".raw");
        camera = new Camera("admin", "admin", new Media(640, 480, 15, 0.5), heard);
        page = page(camera);
        assertEquals(0, page.applet.TalkOn());
        // Waits up to 15 s for more than 16000 bytes from the talk stream.
        assertTrue(waitFor(() -> heard.length() > 16000, 15000));
        assertEquals(0, page.applet.TalkOff());
        // The talk stream is read as 8 kHz mono.
        assertEquals(440, frequency(heard, 0, 8000, 1), 10);
        camera.settings.put("Query.talking", "1");
        // Once the camera reports talking as 1, a new TalkOn is refused with -1.
        assertEquals(-1, page.applet.TalkOn());
    }

    @Test
    public void audioDetectionFollowsTheCamerasStatusAndStartsWithoutAMicrophone() throws Exception {
        camera = camera();
        // The first page must start with the microphone input reported as 0; it is then replaced
        // by a fresh camera for the rest of the test.
        camera.settings.put("ServerReport.MicIn", "0");
        page = page(camera, "mode", "5");
        stop();
        camera = camera();
        page = page(camera, "mode", "5");
        assertTrue(waitFor(() -> camera.requests.contains("GET /users/notify.cgi 200"), 10000));
        camera.settings.put("Notify.recording", "on");
        assertTrue(waitFor(() -> page.applet.recording() == 1, 8000));
    }

    /** Decibel values shown in mode 5 after a few seconds of the camera's tone at the volume. */
    @SuppressWarnings("unchecked")
    private List<Integer> decibels(double volume) throws Exception {
        camera = new Camera("admin", "admin", new Media(64, 48, 5, volume), File.createTempFile("speaker", ".raw"));
        camera.settings.put("AudioDetect.sensitivity", "80");
        page = page(camera, "mode", "5");
        AudioDetectPanel panel = (AudioDetectPanel) page.applet.getContentPane().getComponent(0);
        assertEquals(80, panel.detectSensitivity);
        // audio_dbData is private, so it is read by reflection.
        Field data = AudioDetectPanel.class.getDeclaredField("audio_dbData");
        data.setAccessible(true);
        List<Integer> db = (List<Integer>) data.get(panel);
        // Waits for the second-to-last entry to become positive.
        assertTrue(waitFor(() -> db.get(db.size() - 2) > 0, 15000));
        return db;
    }

    @Test
    public void theDecibelBarsFollowTheTone() throws Exception {
        List<Integer> quiet = decibels(0.05);
        int quietLevel = quiet.get(quiet.size() - 2);
        stop();
        List<Integer> loud = decibels(0.5);
        // The louder tone must raise the level by more than 10.
        assertTrue(quietLevel + " < " + loud, loud.get(loud.size() - 2) > quietLevel + 10);
    }
}
