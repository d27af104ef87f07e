/*
 * Part of the IP camera stand-in: the media it streams, made by Debian's ffmpeg from a moving test
 * pattern with a frame counter and from a tone, and cut into the frames the camera sends.
 */
package org.prinero.camera.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Media {

    /** One stream's frames, looped; type 0 marks a key frame. */
    public static class Track {

        public final List<byte[]> frames = new ArrayList<byte[]>();
        public final List<Integer> types = new ArrayList<Integer>();
        public double periodMs;

        void add(byte[] frame, int type) {
            frames.add(frame);
            types.add(type);
        }
    }

    private static final int SECONDS = 4;
    private final int width, height, fps;
    private final double volume;
    private final Map<String, Track> tracks = new HashMap<String, Track>();

    public Media(int width, int height, int fps, double volume) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.volume = volume;
    }

    /** name: mjpeg, mpeg4, h264, PCM, ULAW, ADPCM or AAC. */
    public synchronized Track track(String name) throws IOException {
        // A track is encoded once and then served unchanged to every request, whereas a camera
        // encodes its picture as it captures it.
        if (tracks.containsKey(name)) {
            return tracks.get(name);
        }
        String video = "testsrc=size=" + width + "x" + height + ":rate=" + fps + ":duration=" + SECONDS;
        int rate = name.equals("AAC") ? 48000 : 8000;
        String tone = "sine=frequency=1000:sample_rate=" + rate + ":duration=" + SECONDS;
        Track t = new Track();
        t.periodMs = 1000.0 / fps;
        switch (name) {
            case "mjpeg":
                byte[] d = ffmpeg(video, "-c:v", "mjpeg", "-pix_fmt", "yuvj420p", "-q:v", "5", "-f", "mjpeg");
                int start = 0;
                for (int i = 2; i + 2 < d.length; i++) {
                    if ((d[i] & 0xff) == 0xff && (d[i + 1] & 0xff) == 0xd8 && (d[i + 2] & 0xff) == 0xff) {
                        t.add(Arrays.copyOfRange(d, start, i), 0);
                        start = i;
                    }
                }
                t.add(Arrays.copyOfRange(d, start, d.length), 0);
                break;
            case "mpeg4":
                splitStartCodes(ffmpeg(video, "-c:v", "mpeg4", "-q:v", "4", "-g", "" + fps, "-bf", "0", "-f", "m4v"), t, false);
                break;
            case "h264":
                splitStartCodes(ffmpeg(video, "-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p",
                        "-g", "" + fps, "-bf", "0", "-x264-params", "repeat-headers=1", "-f", "h264"), t, true);
                break;
            case "PCM":
                chunks(ffmpeg(tone, "-ac", "2", "-c:a", "pcm_s16le", "-f", "s16le"), t, 3200);
                break;
            case "ULAW":
                chunks(ffmpeg(tone, "-ac", "1", "-c:a", "pcm_mulaw", "-f", "mulaw"), t, 800);
                break;
            case "ADPCM":
                chunks(ffmpeg(tone, "-ac", "1", "-c:a", "g726", "-b:a", "32k", "-f", "g726"), t, 400);
                break;
            case "AAC":
                byte[] a = ffmpeg(tone, "-ac", "2", "-c:a", "aac", "-f", "adts");
                for (int i = 0; i + 6 < a.length; ) {
                    int len = (a[i + 3] & 0x3) << 11 | (a[i + 4] & 0xff) << 3 | (a[i + 5] & 0xe0) >> 5;
                    t.add(Arrays.copyOfRange(a, i, i + len), 0);
                    i += len;
                }
                t.periodMs = 1024 * 1000.0 / 48000;
                break;
            default:
                throw new IOException("no such stream: " + name);
        }
        tracks.put(name, t);
        return t;
    }

    /** 100 ms of audio a part. */
    private static void chunks(byte[] d, Track t, int size) {
        for (int i = 0; i + size <= d.length; i += size) {
            t.add(Arrays.copyOfRange(d, i, i + size), 0);
        }
        t.periodMs = 100;
    }

    /**
     * Cuts an elementary stream at its start codes: a frame runs from the first header or picture
     * unit after the previous picture up to the next such unit. H.264 units are written with
     * 4-byte start codes, SEI and access unit delimiters left out.
     */
    private static void splitStartCodes(byte[] d, Track t, boolean h264) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean hasPicture = false, key = false;
        int unitStart = -1;
        for (int i = 0; i <= d.length; i++) {
            boolean end = i == d.length;
            if (!end && !(i + 3 < d.length && d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1)) {
                continue;
            }
            if (unitStart >= 0) {
                int unitEnd = end ? d.length : (h264 && d[i - 1] == 0 ? i - 1 : i);
                int unit = d[unitStart] & 0xff;
                boolean picture = h264 ? (unit & 0x1f) == 1 || (unit & 0x1f) == 5 : unit == 0xb6;
                if (hasPicture && (picture || unit != 0 && (!h264 || (unit & 0x1f) == 7))) {
                    t.add(frame.toByteArray(), key ? 0 : 1);
                    frame.reset();
                    hasPicture = false;
                }
                if (!h264 || (unit & 0x1f) != 6 && (unit & 0x1f) != 9) {
                    frame.write(h264 ? new byte[] {0, 0, 0, 1} : new byte[] {0, 0, 1}, 0, h264 ? 4 : 3);
                    frame.write(d, unitStart, unitEnd - unitStart);
                }
                if (picture) {
                    hasPicture = true;
                    key = h264 ? (unit & 0x1f) == 5 : (d[unitStart + 1] & 0xc0) == 0;
                }
            }
            unitStart = i + 3;
            i += 2;
        }
        if (hasPicture) {
            t.add(frame.toByteArray(), key ? 0 : 1);
        }
    }

    private byte[] ffmpeg(String source, String... output) throws IOException {
        File f = File.createTempFile("camera", ".media");
        List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-hide_banner", "-loglevel", "error",
                "-f", "lavfi", "-i", source));
        if (source.startsWith("sine")) {
            cmd.addAll(Arrays.asList("-af", "volume=" + volume));
        }
        cmd.addAll(Arrays.asList(output));
        cmd.add(f.getPath());
        try {
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("ffmpeg failed: " + cmd);
            }
            return Files.readAllBytes(f.toPath());
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            f.delete();
        }
    }
}
