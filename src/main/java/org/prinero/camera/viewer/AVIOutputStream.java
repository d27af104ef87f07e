/*
 * Builds an AVI file (RIFF 'AVI ' with hdrl, movi and idx1) from encoded video frames and
 * optional PCM audio, writing straight into a seekable ImageOutputStream. The constructor leaves
 * room for the hdrl list and opens the movi list; each frame is appended as one chunk while its
 * offset from the 'movi' type, length and key-frame flag are queued. close() writes idx1 and then
 * seeks back to fill in the headers, so the setters may run at any time before close.
 */
package org.prinero.camera.viewer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.LinkedList;

import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Frames and audio may be interleaved in any order between construction and close; each write
 * appends to the movi list at once, and nothing can be written after close.
 */
public class AVIOutputStream {

    public enum VideoFormat {

        H264, MPEG4, JPG
    }

    public enum AudioFormat {

        NONE, PCM
    }

    /**
     * Must be seekable: close goes back to offset 0 and to the movi size field after all data is
     * written.
     */
    private ImageOutputStream out;
    private VideoFormat videoFormat;
    private AudioFormat audioFormat;
    private int imgWidth = 0;
    private int imgHeight = 0;
    private float quality = 0.9f;
    /**
     * The video rate is frameRate / timeScale frames per second.
     */
    private int timeScale = 1;
    private long frameRate = 30;
    private int sampleRate = 8000;
    private int sampleSizeInBits = 16;
    private int channels = 1;
    /**
     * Position of the 'movi' type; idx1 offsets count from it.
     */
    private long moviOffset;
    private long videoFrames = 0;
    private long audioBytes = 0;
    /**
     * Largest payload of either stream; close writes it as the suggested buffer size in avih and
     * in each strh.
     */
    private int maxChunkSize = 0;
    /**
     * One idx1 entry per chunk, kept in file order, which is the order close writes them.
     */
    private LinkedList<Chunk> chunks = new LinkedList<>();
    private boolean closed = false;

    private static class Chunk {

        String id;
        int flags;
        long offset;
        int length;

        Chunk(String id, int flags, long offset, int length) {
            this.id = id;
            this.flags = flags;
            this.offset = offset;
            this.length = length;
        }
    }

    public AVIOutputStream(File file, VideoFormat vformat, AudioFormat aformat) throws IOException {
        // Removes any old file first, so bytes of a longer earlier file cannot remain past the new
        // end.
        if (file.exists()) {
            file.delete();
        }
        videoFormat = vformat;
        audioFormat = aformat;
        out = new FileImageOutputStream(file);
        // RIFF integers are little-endian; writeBytes writes the low byte of each char, so the
        // four-character codes come out as ASCII.
        out.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        // Zero placeholder exactly as long as what close later writes at offset 0; if headerSize
        // and close disagree, close would overwrite the movi list header or leave a gap.
        out.write(new byte[headerSize()]);
        out.writeBytes("LIST");
        // movi size placeholder, patched by close once the data length is known.
        out.writeInt(0);
        moviOffset = out.getStreamPosition();
        out.writeBytes("movi");
    }

    /**
     * RIFF header 12, hdrl list header 12, avih 64, video strl 124 and audio strl 100 bytes.
     */
    private int headerSize() {
        return 12 + 12 + 64 + 124 + (audioFormat == AudioFormat.PCM ? 100 : 0);
    }

    private String fourcc() {
        switch (videoFormat) {
            case H264:
                return "H264";
            case MPEG4:
                return "FMP4";
            default:
                return "MJPG";
        }
    }

    private void writeChunk(String id, byte[] buf, int len, int flags) throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
        // The offset is taken before the id is written, so the first chunk gets 4, the length of
        // the 'movi' type.
        chunks.add(new Chunk(id, flags, out.getStreamPosition() - moviOffset, len));
        out.writeBytes(id);
        out.writeInt(len);
        out.write(buf, 0, len);
        // Chunks start on even offsets; the pad byte counts in neither the chunk length nor the
        // index length, but it moves the next chunk's offset.
        if (len % 2 == 1) {
            out.write(0);
        }
        maxChunkSize = Math.max(maxChunkSize, len);
    }

    /**
     * Frame type 0 marks a key frame.
     */
    public void writeVideoFrame(byte[] buf, int len, int frameType) throws IOException {
        // 0x10 is the idx1 key-frame flag; other frames get 0.
        writeChunk("00dc", buf, len, frameType == 0 ? 0x10 : 0);
        videoFrames++;
    }

    /**
     * 16-bit little-endian PCM in the format given by setAudioFormat; ignored without an audio track.
     */
    public void writeAudioFrame(byte[] buf, int len, int frameType) throws IOException {
        // Without an audio track the data is dropped; frameType is not used here either way.
        if (audioFormat != AudioFormat.PCM) {
            return;
        }
        // Every PCM chunk carries the key-frame flag.
        writeChunk("01wb", buf, len, 0x10);
        // Counted in bytes; close divides by blockAlign to get the stream length in sample frames.
        audioBytes += len;
    }

    public void close() throws IOException {
        if (closed) {
            return;
        }
        // End of the movi data; idx1 follows at once, and this position gives the movi size
        // written at the end.
        long moviEnd = out.getStreamPosition();
        out.writeBytes("idx1");
        // 16 bytes per entry: id, flags, offset and length.
        out.writeInt(chunks.size() * 16);
        for (Chunk c : chunks) {
            out.writeBytes(c.id);
            out.writeInt(c.flags);
            out.writeInt((int) c.offset);
            out.writeInt(c.length);
        }
        long fileEnd = out.getStreamPosition();
        // Bytes per sample frame: one 16-bit channel gives 2, two channels give 4.
        int blockAlign = channels * sampleSizeInBits / 8;
        boolean audio = audioFormat == AudioFormat.PCM;

        out.seek(0);
        out.writeBytes("RIFF");
        // The RIFF size excludes the 8 bytes of 'RIFF' and the size field itself.
        out.writeInt((int) (fileEnd - 8));
        out.writeBytes("AVI ");
        out.writeBytes("LIST");
        // Size counted from the 'hdrl' type: the total header less the 12-byte RIFF header and the
        // 8 bytes of 'LIST' and its size.
        out.writeInt(headerSize() - 20);
        out.writeBytes("hdrl");

        out.writeBytes("avih");
        out.writeInt(56);
        // Microseconds per frame: with timeScale 1 and frameRate 30 this is 1000000 / 30 = 33333.
        out.writeInt((int) (1000000L * timeScale / frameRate));
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0x10); // AVIF_HASINDEX
        out.writeInt((int) videoFrames);
        out.writeInt(0);
        // Stream count: video alone, or video and audio.
        out.writeInt(audio ? 2 : 1);
        out.writeInt(maxChunkSize);
        out.writeInt(imgWidth);
        out.writeInt(imgHeight);
        out.write(new byte[16]);

        out.writeBytes("LIST");
        // The 124-byte video strl less its own 8-byte LIST header.
        out.writeInt(116);
        out.writeBytes("strl");
        out.writeBytes("strh");
        out.writeInt(56);
        out.writeBytes("vids");
        out.writeBytes(fourcc());
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(timeScale);
        out.writeInt((int) frameRate);
        out.writeInt(0);
        out.writeInt((int) videoFrames);
        out.writeInt(maxChunkSize);
        // Quality scaled to a 0 to 10000 range: 0.9 gives 9000.
        out.writeInt((int) (quality * 10000));
        out.writeInt(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(imgWidth);
        out.writeShort(imgHeight);
        out.writeBytes("strf");
        out.writeInt(40);
        out.writeInt(40);
        out.writeInt(imgWidth);
        out.writeInt(imgHeight);
        out.writeShort(1);
        out.writeShort(24);
        out.writeBytes(fourcc());
        // Bytes of one 24-bit picture, e.g. 640 x 480 x 3 = 921600.
        out.writeInt(imgWidth * imgHeight * 3);
        out.write(new byte[16]);

        if (audio) {
            out.writeBytes("LIST");
            // The 100-byte audio strl less its 8-byte LIST header.
            out.writeInt(92);
            out.writeBytes("strl");
            out.writeBytes("strh");
            out.writeInt(56);
            out.writeBytes("auds");
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(blockAlign);
            // With scale blockAlign and rate sampleRate * blockAlign, rate / scale is the sample
            // rate: 8000 Hz mono 16-bit gives 16000 / 2 = 8000.
            out.writeInt(sampleRate * blockAlign);
            out.writeInt(0);
            // Length in sample frames: 32000 bytes at blockAlign 2 give 16000.
            out.writeInt((int) (audioBytes / blockAlign));
            out.writeInt(maxChunkSize);
            out.writeInt(0);
            out.writeInt(blockAlign);
            out.write(new byte[8]);
            out.writeBytes("strf");
            out.writeInt(16);
            out.writeShort(1); // WAVE_FORMAT_PCM
            out.writeShort(channels);
            out.writeInt(sampleRate);
            out.writeInt(sampleRate * blockAlign);
            out.writeShort(blockAlign);
            out.writeShort(sampleSizeInBits);
        }

        // Back to the placeholder written just before 'movi'; the size counts from the 'movi' type
        // through the last chunk and its padding, not idx1.
        out.seek(moviOffset - 4);
        out.writeInt((int) (moviEnd - moviOffset));
        out.close();
        // Set only once the stream has closed without error, so a later close returns at once.
        closed = true;
    }

    public void setVideoDimension(int width, int height) {
        // These values reach only the headers written by close; frames are not checked against
        // them.
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("width and height must be greater zero.");
        }
        imgWidth = width;
        imgHeight = height;
    }

    public void setVideoCompressionQuality(float newValue) {
        // Not range-checked; close writes it multiplied by 10000.
        quality = newValue;
    }

    public void setTimeScale(int newValue) {
        if (newValue <= 0) {
            throw new IllegalArgumentException("timeScale must be greater 0");
        }
        // Together with frameRate this sets the microseconds per frame in avih and the scale of
        // the video stream.
        timeScale = newValue;
    }

    public void setFrameRate(long newValue) {
        if (newValue <= 0) {
            throw new IllegalArgumentException("frameRate must be greater 0");
        }
        frameRate = newValue;
    }

    public void setAudioFormat(int sampleRate, int sampleSize, int channels) {
        if (sampleRate <= 0 || sampleSize <= 0 || channels <= 0) {
            throw new IllegalArgumentException("invalid audio format");
        }
        this.sampleRate = sampleRate;
        this.sampleSizeInBits = sampleSize;
        this.channels = channels;
    }
}
