/*
 * Calls the native decoder directly. Each video profile decodes three frames of the stub media and
 * must give a 640 x 480 picture of three bytes a pixel; each audio profile decodes frames into
 * PCM, checked by byte count. Each Init is matched by its Exit. The last test forces OSValidator's
 * architecture string to check 64-bit detection.
 */
package org.prinero.camera.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.prinero.camera.stubs.Media;

public class DecJNITest {

    /**
     * Shared, read-only source of encoded tracks for all tests.
     */
    private static final Media media = new Media(640, 480, 15, 0.5);

    private void decodesVideo(int profile, String track) throws Exception {
        DecJNI dec = new DecJNI();
        long ctx = dec.DecInit(profile);
        // Far larger than one 640 x 480 x 3 picture of 921600 bytes.
        byte[] out = new byte[9437184];
        int[] w = new int[1], h = new int[1];
        Media.Track t = media.track(track);
        int size = 0;
        // Only the size returned for the third frame is checked.
        for (int i = 0; i < 3; i++) {
            size = dec.DecProcess(ctx, t.frames.get(i), t.frames.get(i).length, out, out.length, w, h);
        }
        dec.DecExit(ctx);
        assertEquals(640 * 480 * 3, size);
        assertEquals(640, w[0]);
        assertEquals(480, h[0]);
    }

    @Test
    public void decodesEachVideoTypeToBgrOfThePictureSize() throws Exception {
        decodesVideo(1, "mjpeg");
        decodesVideo(2, "mpeg4");
        decodesVideo(3, "h264");
    }

    private int decodedBytes(int profile, String track, int parts) throws Exception {
        DecJNI dec = new DecJNI();
        long ctx = dec.AudioDecInit(profile);
        byte[] out = new byte[131072];
        Media.Track t = media.track(track);
        int total = 0;
        for (int i = 0; i < parts; i++) {
            total += dec.AudioDecProcess(ctx, t.frames.get(i), t.frames.get(i).length, out);
        }
        dec.AudioDecExit(ctx);
        return total;
    }

    @Test
    public void decodesEachAudioTypeToPcm() throws Exception {
        // 100 ms of 8 kHz mono, 16 bits a sample
        assertEquals(1600, decodedBytes(1, "ULAW", 1));
        assertEquals(1600, decodedBytes(2, "ADPCM", 1));
        // 1024 samples a frame, stereo; the first frame may be held back by the decoder's delay
        int aac = decodedBytes(3, "AAC", 4);
        // Each 4096 bytes is 1024 samples x 2 channels x 2 bytes; at least three of the four
        // frames must come out.
        assertTrue("AAC gave " + aac, aac >= 3 * 4096 && aac % 4096 == 0);
    }

    @Test
    public void anX86With64BitsIsNot32Bit() {
        String arch = OSValidator.ARCH;
        // ARCH is static, so it is restored in finally to keep other tests on the real value.
        OSValidator.ARCH = "x86_64";
        try {
            assertTrue(OSValidator.is64Bit());
            assertFalse(OSValidator.is32Bit());
        } finally {
            OSValidator.ARCH = arch;
        }
    }
}
