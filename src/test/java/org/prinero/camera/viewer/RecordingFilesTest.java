/*
 * Writes recordings directly through Mp4OutputStream and AVIOutputStream, using frames from a stub
 * Media. It reads them back with the external ffprobe tool, comparing codec names and decoded
 * frame counts. probe is also used by RecordingTest, so ffprobe has to be on the path for both.
 */
package org.prinero.camera.viewer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Test;
import org.prinero.camera.stubs.Media;

public class RecordingFilesTest {

    /**
     * One 320x240, 15 fps source shared by both tests.
     */
    private static final Media media = new Media(320, 240, 15, 0.5);

    /** ffprobe's codec_type,codec_name,nb_read_frames of each stream, one a line. */
    static String probe(File f) throws Exception {
        // -count_frames makes ffprobe decode each stream and report nb_read_frames; csv=p=0 prints
        // one bare line per stream.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=codec_type,codec_name,nb_read_frames", "-of", "csv=p=0", f.getPath()).start();
        // "\\A" makes the whole output a single token, and the output is read before waitFor, so a
        // full pipe cannot hold the process up.
        String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
        p.waitFor();
        return out;
    }

    @Test
    public void mp4WithH264AndAacReadsBack() throws Exception {
        File f = File.createTempFile("rec", ".mp4");
        Mp4OutputStream out = new Mp4OutputStream(f, Mp4OutputStream.VideoFormat.H264, Mp4OutputStream.AudioFormat.AAC);
        Media.Track video = media.track("h264"), audio = media.track("AAC");
        for (int i = 0; i < 30; i++) {
            // Each frame's type comes from the track, so key frames are marked as such.
            out.writeVideoFrame(video.frames.get(i), video.frames.get(i).length, video.types.get(i));
        }
        for (int i = 0; i < 90; i++) {
            out.writeAudioFrame(audio.frames.get(i), audio.frames.get(i).length, 0);
        }
        // The size, rate and duration are set after the frames, with close as the last call.
        out.setVideoDimension(320, 240);
        out.setFrameRate(15);
        out.setDuration(2000);
        out.close();
        assertEquals("h264,video,30\naac,audio,90", probe(f));
        // the AAC decoder config holds as many bytes as it declares: the SL config's tag 6 follows
        byte[] mp4 = Files.readAllBytes(f.toPath());
        // Adding 8 skips the box type and its 4 version/flag bytes, landing on the ES descriptor's
        // tag; with one-byte lengths, the decoder config tag 4 sits 5 bytes on.
        int esds = new String(mp4, "ISO-8859-1").lastIndexOf("esds") + 8;
        assertEquals(4, mp4[esds + 5]);
        // The byte after the decoder config's length, plus that many bytes, must be tag 6; a wrong
        // declared length would land elsewhere.
        assertEquals(6, mp4[esds + 7 + mp4[esds + 6]]);
    }

    @Test
    public void aviWithMjpegAndPcmReadsBack() throws Exception {
        File f = File.createTempFile("rec", ".avi");
        AVIOutputStream out = new AVIOutputStream(f, AVIOutputStream.VideoFormat.JPG, AVIOutputStream.AudioFormat.PCM);
        out.setVideoDimension(320, 240);
        out.setTimeScale(1000);
        // The rate is counted in time-scale units: 15000 over 1000 gives 15 fps.
        out.setFrameRate(15000);
        // 8000 Hz, 16-bit samples, 2 channels, which ffprobe names pcm_s16le.
        out.setAudioFormat(8000, 16, 2);
        Media.Track video = media.track("mjpeg"), audio = media.track("PCM");
        for (int i = 0; i < 30; i++) {
            out.writeVideoFrame(video.frames.get(i), video.frames.get(i).length, video.types.get(i));
            // One audio chunk goes with every third video frame, so 30 frames carry 10 chunks.
            if (i % 3 == 0) {
                out.writeAudioFrame(audio.frames.get(i / 3), audio.frames.get(i / 3).length, 0);
            }
        }
        out.close();
        assertEquals("mjpeg,video,30\npcm_s16le,audio,10", probe(f));
    }
}
