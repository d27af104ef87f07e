/*
 * Builds an MP4 file from H.264 video frames that use 4-byte start codes and from optional
 * ADTS-framed AAC audio, writing straight into a seekable ImageOutputStream. The first frame write
 * emits the ftyp and free atoms and an mdat header placeholder. Each frame is then reshaped and
 * appended to one shared media data atom, while its absolute file offset, length and type are
 * queued in videoFramesInfo or audioFramesInfo. finish() or close() builds the moov tree from
 * those queues, and the nested Atom classes patch every header size by seeking back to recorded
 * offsets. The setters must run before finish, because their values are read only while moov is
 * written.
 */
package org.prinero.camera.viewer;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

public class Mp4OutputStream {

    public enum VideoFormat {

        H264, MPEG4
    }

    public enum AudioFormat {

        NONE, AAC
    }

    /**
     * FINISHED is the initial state, so the first frame write runs writeProlog. CLOSED is
     * terminal, and ensureOpen rejects every later call.
     */
    private enum States {

        STARTED, FINISHED, CLOSED
    };

    private ImageOutputStream out;
    /**
     * The current state of this stream.
     */
    private States state = States.FINISHED;
    /**
     * Stays -1 until setVideoDimension is called, and finish() resets it. It is read only by
     * writeVideoTrack, so the dimensions must be set again before each finish.
     */
    private int imgWidth = -1;
    private int imgHeight = -1;
    /**
     * Time units per second for mvhd. The same duration value is used in both tkhd atoms and is
     * divided by 1000 for the audio mdhd, so duration is read as milliseconds.
     */
    private int timeScale = 1000;
    /**
     * Stays 0 unless setDuration is called. It is written to mvhd and both tkhd atoms and scales
     * the audio mdhd duration.
     */
    private long duration = 0;
    /**
     * Holds the track id of the next track.
     */
    private int trackId;
    /**
     * Becomes the video mdhd timescale. Every video sample lasts one tick of it, so it equals
     * frames per second only when frames are evenly spaced.
     */
    private long frameRate = 30;
    private VideoFormat videoFormat;
    private AudioFormat audioFormat;
    /**
     * spsOffset and ppsOffset index into encoderDescription. iFrameOffset and pFrameOffset index
     * into the most recent frame buffer and point at the NAL header byte that follows the 4-byte
     * start code.
     */
    private int spsOffset = 0, spsLength = 0, ppsOffset = 0, ppsLength = 0, iFrameOffset = 0, pFrameOffset = 0;
    /**
     * Becomes true only once both SPS and PPS (H.264) or the headers before the first VOP (MPEG-4)
     * were found in a key frame. Until then, non-key video frames are dropped.
     */
    private boolean encoderDescrInit = false;
    /** The length of the MPEG-4 headers held in encoderDescription. */
    private int descrLength = 0;
    /**
     * Holds the bytes that precede the first IDR NAL of the first parsed key frame. It starts at
     * 256 bytes and is replaced by a larger array when that prefix is longer.
     */
    private byte[] encoderDescription;
    /**
     * sampleRate, sampleSizeInBits and channels feed the mp4a sample entry, and sampleRate is also
     * the audio mdhd timescale. setAudioFormat can override all three.
     */
    private int sampleRate = 48000;
    private int sampleSizeInBits = 16;
    private int channels = 2;

    /**
     * Creates an MP4 file writer for the given file.
     */
    public Mp4OutputStream(File file,
            VideoFormat vformat,
            AudioFormat aformat)
            throws IOException {
        // Deleting first makes the stream start from an empty file. A random-access file opened
        // for writing is not truncated, so bytes from an older, longer file would otherwise stay
        // past the new end.
        if (file.exists()) {
            file.delete();
        }
        this.out = new FileImageOutputStream(file);
        // This check runs after the target file has already been deleted and reopened.
        if (vformat == null || aformat == null) {
            throw new IllegalArgumentException("format must not be null");
        }
        videoFormat = vformat;
        audioFormat = aformat;
        // The value is written into mvhd as the next free track id: the video track uses id 1, and
        // an AAC track uses id 2.
        if (audioFormat == AudioFormat.AAC) {
            this.trackId = 3;
        } else {
            this.trackId = 2;
        }
        this.videoFramesInfo = new LinkedList<>();
        this.audioFramesInfo = new LinkedList<>();
        encoderDescription = new byte[256];

    }

    /**
     * One queued media sample. offset is the absolute file position of its first byte and is
     * written verbatim into stco. length goes into stsz. frameType 0 marks a video key frame for
     * stss.
     */
    private static class Sample {

        long offset;
        long length;
        int frameType;

        public Sample(int frameType, long offset, long length) {
            this.frameType = frameType;
            this.offset = offset;
            this.length = length;
        }
    }
    /**
     * mp4Atom is the headerless root over ftyp, free, mdat and moov. mediaFramesAtom, the single
     * child of mdat, receives every audio and video payload in arrival order.
     */
    private CompositeBaseAtom mp4Atom;
    private FixedSizeDataAtom ftypAtom;
    private FixedSizeDataAtom freeAtom;
    private CompositeAtom mdatAtom;
    private DataAtom mediaFramesAtom;
    private CompositeAtom moovAtom;
    /**
     * Filled by writeVideoFrame and writeAudioFrame and read only when the moov atom is written.
     * Entries are never removed, so they cover every frame since construction.
     */
    private LinkedList<Sample> videoFramesInfo;
    private LinkedList<Sample> audioFramesInfo;

    /**
     * Base class for MP4 Atoms
     */
    private abstract class Atom {

        /**
         * The stream position at construction time, which is where this atom's first byte lands.
         * finish() seeks back here to patch headers, so an atom must be created exactly where its
         * bytes are to start.
         */
        protected long offset;
        protected String atomType;

        public Atom() throws IOException {
            this.offset = out.getStreamPosition();
        }

        public Atom(String atomType) throws IOException {
            this.atomType = atomType;
            this.offset = out.getStreamPosition();
        }

        /**
         * Implementations guard with a finished flag, so repeated calls from both add() and a
         * parent's finish() do no further work.
         */
        public abstract void finish() throws IOException;

        /**
         * Computed from content counts, not stream positions. For composites it is the sum of the
         * children's sizes, so any byte written outside a child atom is not counted.
         */
        public abstract long size();
    }

    /**
     * Atom which contains only other Atoms and has no header of its own.
     */
    private class CompositeBaseAtom extends Atom {

        private LinkedList<Atom> children;
        private boolean finished;

        public CompositeBaseAtom() throws IOException {
            children = new LinkedList<>();
        }

        /**
         * Adding a child finishes the previous sibling, whose size is final once later content
         * starts. Adding moov to the root is what patches the mdat header.
         */
        public void add(Atom child) throws IOException {
            if (children.size() > 0) {
                children.getLast().finish();
            }
            children.add(child);
        }

        /**
         * Has no header to write, so it only finishes any children not yet finished and then
         * restores the stream position. The 0xffffffff limit mirrors the 32-bit size field that
         * the nested atoms use.
         */
        @Override
        public void finish() throws IOException {
            if (!finished) {
                long size = size();
                if (size > 0xffffffffl) {
                    throw new IOException("CompositeBaseAtom is too large: " + size);
                }
                long pointer = out.getStreamPosition();
                out.seek(offset);

                for (Atom child : children) {
                    child.finish();
                }

                out.seek(pointer);
                finished = true;
            }
        }

        @Override
        public long size() {
            long length = 0;
            for (Atom child : children) {
                length += child.size();
            }
            return length;
        }
    }

    /**
     * Atom which contains only other Atoms.
     */
    private class CompositeAtom extends Atom {

        private LinkedList<Atom> children;
        private boolean finished;

        /**
         * The 8 zero bytes reserve room for the 32-bit size and the 4-character type. The stream
         * is past them when the constructor returns, so children start right after the header.
         */
        public CompositeAtom(String atomType) throws IOException {
            super(atomType);
            out.writeInt(0);
            out.writeInt(0);
            children = new LinkedList<>();
        }

        /**
         * Same sibling-finishing rule as in CompositeBaseAtom. For example, adding stsz to stbl
         * finishes stsc, and adding a second trak to moov finishes the first trak.
         */
        public void add(Atom child) throws IOException {
            if (children.size() > 0) {
                children.getLast().finish();
            }
            children.add(child);
        }

        @Override
        public void finish() throws IOException {
            if (!finished) {
                // The size includes the 8 header bytes. For example, an mdat holding 10,000
                // payload bytes gets the size 10,008.
                long size = size();
                if (size > 0xffffffffl) {
                    throw new IOException("CompositeAtom \"" + atomType + "\" is too large: " + size);
                }
                long pointer = out.getStreamPosition();
                // The current end of output is saved so that the header patch and the children's
                // own patches, each of which seeks to its own offset, leave the caller positioned
                // where writing left off.
                out.seek(offset);

                // The size and type overwrite the placeholder at offset. Children are finished
                // afterwards so that nested composite headers are patched as well.
                DataChunkOutputStream headerData = new DataChunkOutputStream(new FilterImageOutputStream(out));
                headerData.writeUIntB(size);
                headerData.writeType(atomType);

                for (Atom child : children) {
                    child.finish();
                }

                out.seek(pointer);
                finished = true;
            }
        }

        @Override
        public long size() {
            long length = 8;
            for (Atom child : children) {
                length += child.size();
            }
            return length;
        }
    }

    /**
     * Atom without header which holds raw data of growing size.
     */
    private class DataAtom extends Atom {

        /**
         * The byte count of this stream is the atom's size, so all content must be written through
         * getOutputStream and not directly to out.
         */
        private DataChunkOutputStream data;
        private boolean finished;

        public DataAtom() throws IOException {
            data = new DataChunkOutputStream(new FilterImageOutputStream(out));
        }

        /**
         * After finish() no more content may be appended. For mediaFramesAtom this happens only
         * when moov is added to the root.
         */
        public DataChunkOutputStream getOutputStream() {
            if (finished) {
                throw new IllegalStateException("DataAtom is finished");
            }
            return data;
        }

        public long getOffset() {
            return offset;
        }

        @Override
        public void finish() throws IOException {
            if (!finished) {
                finished = true;
            }
        }

        /**
         * This atom has no header, so its size is exactly the payload count. For example, the stsd
         * sub-atom writes two ints, giving 8.
         */
        @Override
        public long size() {
            return data.size();
        }
    }

    /**
     * A leaf atom of known total size. The constructor lays down the header plus zero filler and
     * then leaves the stream at the start of the data. Callers must then write exactly fixedSize -
     * 8 bytes, because the next atom takes its offset from the stream position where that writing
     * stops. For example, tkhd is 92 bytes and writeVideoTrack writes exactly 84 bytes after its
     * header.
     */
    private class FixedSizeDataAtom extends Atom {

        private DataChunkOutputStream data;
        private boolean finished;
        private long fixedSize;

        public FixedSizeDataAtom(String type, long size) throws IOException {
            super(type);

            this.fixedSize = size;
            this.data = new DataChunkOutputStream(new FilterImageOutputStream(out));
            // Writes the final size and type right away, so finish() has nothing to patch.
            data.writeUIntB(size);
            data.writeType(type);
            // The count is cleared so that later writes measure only data bytes.
            data.clearCount();

            // The loop writes zero filler up to the declared size. For sizes of 8, as with free
            // and udta, no filler is needed.
            byte[] buf = new byte[(int) Math.min(512, size)];
            long written = 0;
            while (written < size - 8) {
                data.write(buf, 0, (int) Math.min(buf.length, size - 8 - written));
                written += Math.min(buf.length, size - written);
            }

            // Positions the stream back at offset + 8, ready for the caller to overwrite the
            // filler with real fields.
            this.seekToStartOfData();
        }

        public DataChunkOutputStream getOutputStream() {
            return data;
        }

        public long getOffset() {
            return offset;
        }

        public void seekToStartOfAtom() throws IOException {
            out.seek(offset);
            data.clearCount();
        }

        public void seekToStartOfData() throws IOException {
            out.seek(offset + 8);
            data.clearCount();
        }

        /**
         * Moves the stream to offset + fixedSize.
         */
        public void seekToEndOfAtom() throws IOException {
            out.seek(offset + fixedSize);
        }

        @Override
        public void finish() throws IOException {
            if (!finished) {
                finished = true;
            }
        }

        @Override
        public long size() {
            return fixedSize;
        }
    }

    /**
     * Closes the movie file as well as the stream being filtered.
     *
     * @exception IOException if an I/O error has occurred
     */
    public void close() throws IOException {
        // The epilog runs only if a prolog was written. When no frame was ever written, the file
        // is closed with nothing in it.
        try {
            if (state == States.STARTED) {
                finish();
            }
        } finally {
            if (state != States.CLOSED) {
                out.close();
                state = States.CLOSED;
            }
        }
    }

    /**
     * Finishes writing the contents of the MP4 output stream without closing
     * the underlying stream.
     *
     * @exception IOException if an I/O error has occurred
     */
    public void finish() throws IOException {
        // Repeated calls are harmless, because the state check makes a second finish a no-op.
        ensureOpen();
        if (state != States.FINISHED) {
            writeEpilog();
            state = States.FINISHED;
            // The dimensions are cleared, so they must be set again before another finish.
            imgHeight = -1;
            imgWidth = -1;
        }
    }

    /**
     * The output is 20 bytes of ftyp, then 8 bytes of free, then an 8-byte mdat placeholder. On a
     * fresh file this puts mediaFramesAtom at offset 36, which becomes the first sample's offset.
     */
    private void writeProlog() throws IOException {

        // The file type atom
        //     4 bytes major brand
        //     4 bytes minor version
        //     4 bytes * n: compatible brands
        mp4Atom = new CompositeBaseAtom();
        // ftyp is 20 bytes: an 8-byte header plus three 4-byte fields, which exactly fill its
        // data.
        ftypAtom = new FixedSizeDataAtom("ftyp", 20);
        ftypAtom.seekToEndOfAtom();
        mp4Atom.add(ftypAtom);

        DataChunkOutputStream d = ftypAtom.getOutputStream();
        ftypAtom.seekToStartOfData();
        d.writeType("isom"); // brand isom
        d.writeUIntB(0x200); //minorVersion

        d.writeType("mp41"); //compatible brands

        // An 8-byte atom consisting of a header only.
        freeAtom = new FixedSizeDataAtom("free", 8);
        freeAtom.seekToEndOfAtom();
        mp4Atom.add(freeAtom);

        // Creating mdat writes its placeholder header. Its size is patched only when moov is added
        // after all media has been written.
        mdatAtom = new CompositeAtom("mdat");
        mp4Atom.add(mdatAtom);

        mediaFramesAtom = new DataAtom();
        mdatAtom.add(mediaFramesAtom);
    }

    private void writeVideoTrack(VideoFormat vformat) throws IOException {

        // This count drives the mdhd duration, stts, stsz and stco. All of them describe the same
        // videoFramesInfo list.
        long frameCount = videoFramesInfo.size();

        CompositeAtom trakAtom = new CompositeAtom("trak");
        moovAtom.add(trakAtom);

        // Written with flag value 15 and track id 1. Its duration is the raw duration field in
        // mvhd units.
        FixedSizeDataAtom tkhdAtom = new FixedSizeDataAtom("tkhd", 92);
        tkhdAtom.seekToEndOfAtom();
        trakAtom.add(tkhdAtom);
        DataChunkOutputStream d = tkhdAtom.getOutputStream();
        tkhdAtom.seekToStartOfData();
        d.writeUIntB(15);
        d.writeUIntB(2082844800);
        d.writeUIntB(2082844800);
        d.writeUIntB(1);
        d.writeUIntB(0);
        d.writeUIntB(duration);
        d.writeLong(0);
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUIntB(0x00010000);
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUIntB(0x00010000);
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUIntB(0x40000000);
        d.writeUShortB(imgWidth);
        d.writeUShortB(1 << 12);
        d.writeUShortB(imgHeight);
        d.writeUShortB(1 << 12);

        CompositeAtom mdiaAtom = new CompositeAtom("mdia");
        trakAtom.add(mdiaAtom);
        FixedSizeDataAtom mdhdAtom = new FixedSizeDataAtom("mdhd", 32);
        mdhdAtom.seekToEndOfAtom();
        mdiaAtom.add(mdhdAtom);
        d = mdhdAtom.getOutputStream();

        mdhdAtom.seekToStartOfData();
        d.writeUIntB(0);
        d.writeUIntB(2082844800);
        d.writeUIntB(2082844800);
        // The frame rate is the media timescale, and the duration is frameCount - 1 ticks. For
        // example, 301 frames at 30 give 300 ticks, which is 10 seconds.
        d.writeUIntB(frameRate);
        d.writeUIntB(frameCount - 1);
        d.writeUIntB(0x55c40000);
        // 45 bytes: a 37-byte data area with 24 bytes of fields, a 1-byte name length of 12 and
        // the 12 name bytes.
        FixedSizeDataAtom hdlrAtom = new FixedSizeDataAtom("hdlr", 45);
        hdlrAtom.seekToEndOfAtom();

        mdiaAtom.add(hdlrAtom);
        d = hdlrAtom.getOutputStream();
        hdlrAtom.seekToStartOfData();
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeType("vide");
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.write(12);
        d.write("VideoHandler".getBytes(), 0, 12);

        CompositeAtom minfAtom = new CompositeAtom("minf");
        mdiaAtom.add(minfAtom);

        FixedSizeDataAtom vmhdAtom = new FixedSizeDataAtom("vmhd", 20);
        vmhdAtom.seekToEndOfAtom();
        minfAtom.add(vmhdAtom);
        d = vmhdAtom.getOutputStream();
        vmhdAtom.seekToStartOfData();
        d.writeUIntB(1);
        d.writeUIntB(0);
        d.writeUIntB(0);

        // dinf embeds a 28-byte dref holding one 12-byte url entry with flag 1. The 36 bytes total
        // is dinf's header plus that dref.
        FixedSizeDataAtom dinfAtom = new FixedSizeDataAtom("dinf", 36);
        dinfAtom.seekToEndOfAtom();
        minfAtom.add(dinfAtom);
        d = dinfAtom.getOutputStream();
        dinfAtom.seekToStartOfData();
        d.writeUIntB(28);
        d.writeType("dref");
        d.writeUIntB(0);
        d.writeUIntB(1);

        d.writeUIntB(12);
        d.writeType("url ");
        d.writeUIntB(1);

        // stbl and stsd are composites whose sizes come from their children. stsd's own version
        // and entry count are written through a headerless DataAtom placed before the sample
        // entry.
        CompositeAtom stblAtom = new CompositeAtom("stbl");
        minfAtom.add(stblAtom);
        CompositeAtom stsdAtom = new CompositeAtom("stsd");
        stblAtom.add(stsdAtom);
        DataAtom stsdSubAtom = new DataAtom();
        stsdAtom.add(stsdSubAtom);
        d = stsdSubAtom.getOutputStream();
        d.writeUIntB(0);
        d.writeUIntB(1);

        // The sample entry is avc1 for H.264 and mp4v for MPEG-4. Its fixed fields go through a
        // DataAtom so that the avcC or esds child can follow it inside the same composite.
        CompositeAtom videAtom = new CompositeAtom(vformat == VideoFormat.H264 ? "avc1" : "mp4v");
        stsdAtom.add(videAtom);
        DataAtom videSubAtom = new DataAtom();
        videAtom.add(videSubAtom);
        d = videSubAtom.getOutputStream();
        d.writeUIntB(0);//reserve
        d.writeUIntB(1);//reserve
        d.writeUIntB(0);//family reserved
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUShortB(imgWidth);
        d.writeUShortB(imgHeight);
        d.writeUIntB(0x00480000);//72dpi
        d.writeUIntB(0x00480000);//72dpi
        d.writeUIntB(0);
        d.writeUShortB(1);

        d.writeLong(0);//compname
        d.writeLong(0);//compname
        d.writeLong(0);//compname
        d.writeLong(0);//compname

        d.writeUIntB(0x0018ffff);

        // SPS and PPS are copied from encoderDescription. If encoderDescrInit never became true,
        // both lengths are 0 and avcC carries no parameter sets.
        if (vformat == VideoFormat.H264) {
            CompositeAtom avccAtom = new CompositeAtom("avcC");
            videAtom.add(avccAtom);
            DataAtom avccSubAtom = new DataAtom();
            avccAtom.add(avccSubAtom);
            d = avccSubAtom.getOutputStream();
            /*
            0x01 configurationVersion
            0x42 avcProfile
            00 avcCompatibility
            1E level
            FF reserved+lengthSizeMinusOne
            E1 reserved+numSPS
            spsLength, sps
            01 numPPS
            ppsLength, pps
            */
            d.writeUIntB(0x0142001e);
            d.writeUShortB(0xffe1);//reserved+lengthSizeMinusOne, reserved+numSPS
            // The 16-bit length of the SPS is followed by its bytes, beginning at the NAL header
            // byte.
            d.writeUShortB(spsLength);
            d.write(encoderDescription, spsOffset, spsLength);
            d.write(1);//numPPs
            d.writeUShortB(ppsLength);
            d.write(encoderDescription, ppsOffset, ppsLength);
        } else {
            CompositeAtom esdsAtom = new CompositeAtom("esds");
            videAtom.add(esdsAtom);
            DataAtom esdsSubAtom = new DataAtom();
            esdsAtom.add(esdsSubAtom);
            d = esdsSubAtom.getOutputStream();
            d.writeUIntB(0);//version and flag
            d.write(3);//sdecr tag
            d.write(23 + descrLength);//len
            d.writeUShortB(1);
            d.write(0);
            d.write(4);//dcd tag
            d.write(15 + descrLength);//len
            d.write(0x20);//mpeg-4 visual objtype
            d.write((0x04 << 2) + (0 << 1) + 1);//stream type
            d.write(0);//buffer size 3B
            d.writeUShortB(0);
            d.writeUIntB(0);//max bitrate
            d.writeUIntB(0);//avg bitrate
            d.write(5);//decoder specific info: the headers before the first VOP
            d.write(descrLength);
            d.write(encoderDescription, 0, descrLength);
            d.write(6);//sl config
            d.write(1);
            d.write(2);
        }
        // Two entries: frameCount - 1 samples lasting one tick each, then a final sample lasting
        // zero ticks. Their sum matches the mdhd duration written above.
        FixedSizeDataAtom sttsAtom = new FixedSizeDataAtom("stts", 32);
        sttsAtom.seekToEndOfAtom();
        stblAtom.add(sttsAtom);
        d = sttsAtom.getOutputStream();
        sttsAtom.seekToStartOfData();
        d.writeUIntB(0);
        d.writeUIntB(2);//entry count
        d.writeUIntB(frameCount - 1);
        d.writeUIntB(1);
        d.writeUIntB(1);
        d.writeUIntB(0);

        // The key frame count is written before the list, which is why the frames are scanned
        // twice.
        CompositeAtom stssAtom = new CompositeAtom("stss");
        stblAtom.add(stssAtom);
        long FrameIdx = 1;
        long keyFrameCount = 0;
        DataAtom stssSubAtom = new DataAtom();
        stssAtom.add(stssSubAtom);
        d = stssSubAtom.getOutputStream();
        for (Sample s : videoFramesInfo) {
            if (s.frameType == 0) {
                keyFrameCount += 1;
            }
        }
        d.writeUIntB(0);
        d.writeUIntB(keyFrameCount);
        // Sample numbers start at 1. For example, frame types 0, 1, 1, 0 give a count of 2 and the
        // entries 1 and 4.
        for (Sample s : videoFramesInfo) {
            if (s.frameType == 0) {
                d.writeUIntB(FrameIdx);
            }
            FrameIdx += 1;
        }

        // One sample per chunk for all chunks, so every sample is its own chunk and stco can list
        // each sample's absolute offset. This is what allows audio and video payloads to
        // interleave in mdat.
        FixedSizeDataAtom stscAtom = new FixedSizeDataAtom("stsc", 28);
        stscAtom.seekToEndOfAtom();
        stblAtom.add(stscAtom);
        d = stscAtom.getOutputStream();
        stscAtom.seekToStartOfData();
        d.writeUIntB(0);
        d.writeUIntB(1);//entry count
        d.writeUIntB(1);//first chunk
        d.writeUIntB(1);//sample per chunk
        d.writeUIntB(1);//sample description id

        CompositeAtom stszAtom = new CompositeAtom("stsz");
        stblAtom.add(stszAtom);
        DataAtom stszSubAtom = new DataAtom();
        stszAtom.add(stszSubAtom);
        d = stszSubAtom.getOutputStream();

        d.writeUIntB(0);//dword version
        // A fixed sample size of 0 means a per-sample size table follows.
        d.writeUIntB(0);
        d.writeUIntB(frameCount);
        for (Sample s : videoFramesInfo) {
            d.writeUIntB(s.length);
        }

        // Offsets are written as 32-bit values, consistent with the 0xffffffff limit checked when
        // mdat is finished.
        CompositeAtom stcoAtom = new CompositeAtom("stco");
        stblAtom.add(stcoAtom);
        DataAtom stcoSubAtom = new DataAtom();
        stcoAtom.add(stcoSubAtom);
        d = stcoSubAtom.getOutputStream();

        d.writeUIntB(0);
        d.writeUIntB(frameCount);
        for (Sample s : videoFramesInfo) {
            d.writeUIntB(s.offset);
        }
    }

    /**
     * Mirrors writeVideoTrack, using track id 2 and audioFramesInfo. Every AAC frame counts as
     * 1024 samples at sampleRate.
     */
    private void writeAudioTrack(AudioFormat aformat) throws IOException {
        long frameCount = audioFramesInfo.size();

        CompositeAtom trakAtom = new CompositeAtom("trak");
        moovAtom.add(trakAtom);

        FixedSizeDataAtom tkhdAtom = new FixedSizeDataAtom("tkhd", 92);
        tkhdAtom.seekToEndOfAtom();
        trakAtom.add(tkhdAtom);
        DataChunkOutputStream d = tkhdAtom.getOutputStream();
        tkhdAtom.seekToStartOfData();
        d.writeUIntB(15);
        d.writeUIntB(2082844800);
        d.writeUIntB(2082844800);
        // The track id is 2, matching the next-track value 3 that the constructor sets when AAC is
        // enabled.
        d.writeUIntB(2);
        d.writeUIntB(0);
        d.writeUIntB(duration);
        d.writeLong(0);
        d.writeUIntB(0);
        d.writeUIntB(0x01000000);
        d.writeUIntB(0x00010000);
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUIntB(0x00010000);
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUIntB(0x40000000);
        d.writeUShortB(0);
        d.writeUShortB(0);
        d.writeUShortB(0);
        d.writeUShortB(0);

        CompositeAtom mdiaAtom = new CompositeAtom("mdia");
        trakAtom.add(mdiaAtom);
        FixedSizeDataAtom mdhdAtom = new FixedSizeDataAtom("mdhd", 32);
        mdhdAtom.seekToEndOfAtom();
        mdiaAtom.add(mdhdAtom);
        d = mdhdAtom.getOutputStream();

        mdhdAtom.seekToStartOfData();
        d.writeUIntB(0);
        d.writeUIntB(2082844800);
        d.writeUIntB(2082844800);
        d.writeUIntB(sampleRate);
        // Converts the duration from mvhd milliseconds into samples. For example, 48000 * 10000 /
        // 1000 gives 480000.
        d.writeUIntB(sampleRate * duration / 1000);
        d.writeUIntB(0x55c40000);
        FixedSizeDataAtom hdlrAtom = new FixedSizeDataAtom("hdlr", 45);
        hdlrAtom.seekToEndOfAtom();

        mdiaAtom.add(hdlrAtom);
        d = hdlrAtom.getOutputStream();
        hdlrAtom.seekToStartOfData();
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeType("soun");
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.write(12);
        d.write("SoundHandler".getBytes(), 0, 12);

        CompositeAtom minfAtom = new CompositeAtom("minf");
        mdiaAtom.add(minfAtom);

        // 16 bytes: an 8-byte header followed by 8 bytes of version, flags and balance fields.
        FixedSizeDataAtom smhdAtom = new FixedSizeDataAtom("smhd", 16);
        smhdAtom.seekToEndOfAtom();
        minfAtom.add(smhdAtom);
        d = smhdAtom.getOutputStream();
        smhdAtom.seekToStartOfData();
        d.writeUIntB(0);
        d.writeUIntB(0);

        FixedSizeDataAtom dinfAtom = new FixedSizeDataAtom("dinf", 36);
        dinfAtom.seekToEndOfAtom();
        minfAtom.add(dinfAtom);
        d = dinfAtom.getOutputStream();
        dinfAtom.seekToStartOfData();
        d.writeUIntB(28);
        d.writeType("dref");
        d.writeUIntB(0);
        d.writeUIntB(1);//entry count
        d.writeUIntB(12);
        d.writeType("url ");
        d.writeUIntB(1);

        CompositeAtom stblAtom = new CompositeAtom("stbl");
        minfAtom.add(stblAtom);
        CompositeAtom stsdAtom = new CompositeAtom("stsd");
        stblAtom.add(stsdAtom);
        DataAtom stsdSubAtom = new DataAtom();
        stsdAtom.add(stsdSubAtom);
        d = stsdSubAtom.getOutputStream();
        d.writeUIntB(0);
        d.writeUIntB(1);

        CompositeAtom audiAtom = new CompositeAtom("mp4a");
        stsdAtom.add(audiAtom);
        DataAtom audiSubAtom = new DataAtom();
        audiAtom.add(audiSubAtom);
        d = audiSubAtom.getOutputStream();
        d.writeUIntB(0);//reserve
        d.writeUIntB(1);//reserve
        d.writeUIntB(0);//family reserved

        d.writeUIntB(0);

        d.writeUShortB(channels);//channel count
        d.writeUShortB(sampleSizeInBits); //bits per sample
        d.writeUShortB(0);//compression id
        d.writeUShortB(0);//packet size
        // The rate is written as a 16-bit value followed by a zero 16-bit value, so rates above
        // 65535 do not fit.
        d.writeUShortB(sampleRate);
        d.writeUShortB(0);
        // The descriptor bytes below are constants. They do not change with the sampleRate or
        // channels passed to setAudioFormat.
        if (aformat == AudioFormat.AAC) {
            CompositeAtom esdsAtom = new CompositeAtom("esds");
            audiAtom.add(esdsAtom);
            DataAtom esdsSubAtom = new DataAtom();
            esdsAtom.add(esdsSubAtom);
            d = esdsSubAtom.getOutputStream();
            d.writeUIntB(0);//version and flag
            d.write(3);//sdecr tag
            d.write(25);//len
            d.writeUShortB(1);
            d.write(0);
            d.write(4);//dcd tag
            d.write(17);//len
            d.write(0x40);//aac esds objtype
            d.write((0x05 << 2) + (0 << 1) + 1);//stream type
            d.write(0);//buffer size 3B
            d.write(0);
            d.write(180);

            d.writeUIntB(192000L);
            d.writeUIntB(192000L);
            d.write(5);

            d.write(2);
            d.write(17);
            d.write(0x90);
            d.write(6);
            d.write(1);
            d.write(2);

        }
        // A single entry: frameCount samples of 1024 ticks each. For example, 469 frames at 48000
        // Hz give 480256 ticks, about 10.005 seconds.
        FixedSizeDataAtom sttsAtom = new FixedSizeDataAtom("stts", 24);
        sttsAtom.seekToEndOfAtom();
        stblAtom.add(sttsAtom);
        d = sttsAtom.getOutputStream();
        sttsAtom.seekToStartOfData();
        d.writeUIntB(0);
        d.writeUIntB(1);
        d.writeUIntB(frameCount);
        d.writeUIntB(1024);//samples per AAC frame

        FixedSizeDataAtom stscAtom = new FixedSizeDataAtom("stsc", 28);
        stscAtom.seekToEndOfAtom();
        stblAtom.add(stscAtom);
        d = stscAtom.getOutputStream();
        stscAtom.seekToStartOfData();
        d.writeUIntB(0);
        d.writeUIntB(1);//entry count
        d.writeUIntB(1);//first chunk
        d.writeUIntB(1);//sample per chunk
        d.writeUIntB(1);//sample description id

        CompositeAtom stszAtom = new CompositeAtom("stsz");
        stblAtom.add(stszAtom);
        DataAtom stszSubAtom = new DataAtom();
        stszAtom.add(stszSubAtom);
        d = stszSubAtom.getOutputStream();

        d.writeUIntB(0);//dword version
        d.writeUIntB(0);
        d.writeUIntB(frameCount);
        for (Sample s : audioFramesInfo) {
            d.writeUIntB(s.length);
        }

        // Each entry is the absolute file offset recorded when that ADTS payload was appended.
        CompositeAtom stcoAtom = new CompositeAtom("stco");
        stblAtom.add(stcoAtom);
        DataAtom stcoSubAtom = new DataAtom();
        stcoAtom.add(stcoSubAtom);
        d = stcoSubAtom.getOutputStream();

        d.writeUIntB(0);
        d.writeUIntB(frameCount);
        for (Sample s : audioFramesInfo) {
            d.writeUIntB(s.offset);
        }
    }

    /**
     * Must run only after all media is written. Constructing moov places its placeholder at the
     * current end of mdat data, and adding it to the root then patches the mdat size.
     */
    private void writeMoovAtom() throws IOException {
        moovAtom = new CompositeAtom("moov");
        mp4Atom.add(moovAtom);

        // 108 bytes: 100 data bytes that end with the next track id.
        FixedSizeDataAtom mvhdAtom = new FixedSizeDataAtom("mvhd", 108);
        mvhdAtom.seekToEndOfAtom();
        moovAtom.add(mvhdAtom);
        DataChunkOutputStream d = mvhdAtom.getOutputStream();
        mvhdAtom.seekToStartOfData();
        d.writeUIntB(0);
        d.writeUIntB(2082844800);
        d.writeUIntB(2082844800);
        d.writeUIntB(timeScale);
        d.writeUIntB(duration);
        d.writeUIntB(0x00010000);
        d.writeUShortB(0x0100);
        d.writeLong(0);
        d.writeShort(0);
        d.writeUIntB(0x00010000);
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUIntB(0x00010000);
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUIntB(0);
        d.writeUIntB(0x40000000);

        d.writeLong(0);
        d.writeLong(0);
        d.writeLong(0);

        d.writeUIntB(trackId);

        // The video track is always written, so a moov produced by this writer always has a video
        // trak. The audio trak follows only for AAC.
        writeVideoTrack(videoFormat);
        if (audioFormat == AudioFormat.AAC) {
            writeAudioTrack(audioFormat);
        }

        // An empty 8-byte udta. Adding it finishes the last trak.
        FixedSizeDataAtom udtaAtom = new FixedSizeDataAtom("udta", 8);
        udtaAtom.seekToEndOfAtom();
        moovAtom.add(udtaAtom);
    }

    /**
     * Writes the closing sequence of the MP4 file: the moov atom, followed by
     * the sizes and types of all atom headers.
     */
    private void writeEpilog() throws IOException {
        writeMoovAtom();

        // The root finish patches moov and, recursively, every composite header inside it. mdat
        // was already finished when moov was added.
        mp4Atom.finish();
    }

    private void ensureOpen() throws IOException {
        if (state == States.CLOSED) {
            throw new IOException("Stream closed");
        }
    }

    private void ensureStarted() throws IOException {
        // The prolog is written lazily, on the first frame write after construction or after
        // finish.
        if (state != States.STARTED) {
            writeProlog();
            state = States.STARTED;
        }
    }

    /*
     * Copies the NAL units preceding the first IDR slice of a key frame and
     * locates SPS and PPS in them.
     */
    private void encoderDescriptionParse(byte[] frameBuf, int bufLen) {

        int i = 0, descrLen = 0;

        // MPEG-4 keeps the headers before the first VOP start code 00 00 01 B6 for esds.
        if (videoFormat != VideoFormat.H264) {
            for (i = 0; i <= (bufLen - 4); i++) {
                if (frameBuf[i] == 0 && frameBuf[i + 1] == 0 && frameBuf[i + 2] == 1 && frameBuf[i + 3] == (byte) 0xb6) {
                    descrLength = Math.min(i, encoderDescription.length);
                    System.arraycopy(frameBuf, 0, encoderDescription, 0, descrLength);
                    encoderDescrInit = true;
                    break;
                }
            }
            return;
        }
        // Looks for a 4-byte start code followed by the byte 0x65. A 3-byte start code or any
        // other header byte value is not matched.
        for (i = 0; i <= (bufLen - 5); i++) {
            if (frameBuf[i] == 0 && frameBuf[i + 1] == 0 && frameBuf[i + 2] == 0
                    && frameBuf[i + 3] == 1 && frameBuf[i + 4] == (byte) 0x65) {
                iFrameOffset = i + 4;
                descrLen = i;
                // The bytes before the IDR start code are kept. For example, with the IDR start
                // code at index 30, descrLen is 30 and bytes 0 to 29 are copied.
                if (descrLen > encoderDescription.length) {
                    encoderDescription = new byte[descrLen];
                }
                System.arraycopy(frameBuf, 0, encoderDescription, 0, descrLen);
                break;
            }
        }
        if (descrLen > 0) {
            // Records the last match of each start-code pattern, at the NAL header byte. The loop
            // stops 5 bytes short of descrLen.
            for (i = 0; i < (descrLen - 5); i++) {
                if (encoderDescription[i] == 0 && encoderDescription[i + 1] == 0 && encoderDescription[i + 2] == 0
                        && encoderDescription[i + 3] == 1 && encoderDescription[i + 4] == 0x67) {
                    spsOffset = i + 4;
                } else if (encoderDescription[i] == 0 && encoderDescription[i + 1] == 0 && encoderDescription[i + 2] == 0
                        && encoderDescription[i + 3] == 1 && encoderDescription[i + 4] == 0x68) {
                    ppsOffset = i + 4;
                }
            }
            // The fields start at 0 and each match sets them to at least 4, so a value above 0
            // means the NAL was found. Both lengths assume SPS, then PPS, then the IDR start code.
            // For example, spsOffset 4, ppsOffset 24 and descrLen 30 give an SPS length of 16 and
            // a PPS length of 6.
            if (spsOffset > 0 && ppsOffset > 0) {
                spsLength = ppsOffset - spsOffset - 4;
                ppsLength = descrLen - ppsOffset;
                encoderDescrInit = true;
            }
        }
    }

    /**
     * Updates iFrameOffset only if a matching start code is found. Otherwise the previous frame's
     * offset stays in place.
     */
    private void parseIframeOffset(byte[] frameBuf, int bufLen) {
        int i = 0;
        if (videoFormat != VideoFormat.H264) {
            return;
        }
        for (i = 0; i <= (bufLen - 5); i++) {
            if (frameBuf[i] == 0 && frameBuf[i + 1] == 0 && frameBuf[i + 2] == 0
                    && frameBuf[i + 3] == 1 && frameBuf[i + 4] == (byte) 0x65) {
                iFrameOffset = i + 4;
                return;
            }
        }
    }

    /**
     * Same search as parseIframeOffset, but matching a NAL header byte of 0x41 and updating
     * pFrameOffset.
     */
    private void parsePframeOffset(byte[] frameBuf, int bufLen) {
        int i = 0;
        if (videoFormat != VideoFormat.H264) {
            return;
        }
        for (i = 0; i <= (bufLen - 5); i++) {
            if (frameBuf[i] == 0 && frameBuf[i + 1] == 0 && frameBuf[i + 2] == 0
                    && frameBuf[i + 3] == 1 && frameBuf[i + 4] == (byte) 0x41) {
                pFrameOffset = i + 4;
                return;
            }
        }
    }

    /**
     * Writes a frame to the video track.
     */
    public void writeVideoFrame(byte[] frameBuf, int len, int frameType) throws IOException {
        ensureOpen();
        ensureStarted();
        // The first key frame is written even when SPS or PPS were not both found. Non-key frames
        // that arrive before a successful description parse fall through to the return and are
        // discarded.
        if (!encoderDescrInit && frameType == 0) {
            encoderDescriptionParse(frameBuf, len);
        } else if (encoderDescrInit && frameType == 0) {
            parseIframeOffset(frameBuf, len);
        } else if (encoderDescrInit && frameType != 0) {
            parsePframeOffset(frameBuf, len);
        } else {
            return;
        }
        DataChunkOutputStream d = mediaFramesAtom.getOutputStream();
        // The media atom's file offset plus the bytes it already holds gives the absolute position
        // where this sample will start.
        long mediaFrameoffset = mediaFramesAtom.getOffset();
        // MPEG-4 frames are stored whole.
        if (videoFormat == VideoFormat.MPEG4) {
            videoFramesInfo.add(new Sample(frameType, mediaFrameoffset + mediaFramesAtom.size(), len));
            d.write(frameBuf, 0, len);
            return;
        }
        // The start code is replaced by a 4-byte big-endian length. For example, with len 1000 and
        // an offset of 30, the prefix holds 970 and the recorded sample length is 974. Every byte
        // from the NAL header to the end of the buffer becomes one length-prefixed unit.
        if (frameType == 0) {
            videoFramesInfo.add(new Sample(frameType,
                    mediaFrameoffset + mediaFramesAtom.size(),
                    len + 4 - iFrameOffset));
            d.writeUIntB(len - iFrameOffset);
            d.write(frameBuf, iFrameOffset, len - iFrameOffset);
        } else {
            videoFramesInfo.add(new Sample(frameType,
                    mediaFrameoffset + mediaFramesAtom.size(),
                    len + 4 - pFrameOffset));
            d.writeUIntB(len - pFrameOffset);
            d.write(frameBuf, pFrameOffset, len - pFrameOffset);
        }
    }

    /**
     * Writes a frame to the audio track.
     */
    public void writeAudioFrame(byte[] frameBuf,
            int len,
            int frameType)
            throws IOException {
        // Audio payloads share mediaFramesAtom with video and are appended even when audioFormat
        // is NONE. In that case no audio trak describes them.
        ensureOpen();
        ensureStarted();
        int fbIdx = 0, frameLen = 0, adtsHeaderLen = 0;
        DataChunkOutputStream d = mediaFramesAtom.getOutputStream();
        long mediaFrameoffset = mediaFramesAtom.getOffset();

        // Scan for ADTS sync words and store the raw AAC payloads without headers
        while (fbIdx < len) {
            // At least 6 bytes are needed before bytes 3 to 5 can be read. The sync test checks
            // for 0xFF and then a high nibble of 0xF.
            if (len - fbIdx >= 6
                    && (frameBuf[fbIdx] & 0xff) == 0xff && (frameBuf[fbIdx + 1] & 0xf0) == 0xf0) {
                // Builds the 13-bit frame length from byte 3 (low 2 bits), byte 4 and byte 5 (top
                // 3 bits). For example, the bytes 0x00, 0x20, 0x00 give 256.
                frameLen = ((frameBuf[fbIdx + 3] & 0x3) << 11)
                        | ((frameBuf[fbIdx + 4] & 0xff) << 3)
                        | ((frameBuf[fbIdx + 5] & 0xe0) >> 5);
                // When the low bit of byte 1 is set, the header is 7 bytes. Otherwise a 2-byte CRC
                // follows, making 9 bytes.
                if ((frameBuf[fbIdx + 1] & 0x1) == 0x1) {
                    adtsHeaderLen = 7;
                } else {
                    adtsHeaderLen = 9;
                }
                // A length shorter than the header or running past the buffer is treated as a
                // false sync. Scanning then moves on by a single byte.
                if (frameLen < adtsHeaderLen || frameLen > len - fbIdx) {
                    fbIdx++;
                    continue;
                }

                // Only the raw payload is stored and recorded. For example, a 256-byte frame with
                // a 7-byte header yields a 249-byte sample.
                audioFramesInfo.add(new Sample(frameType,
                        mediaFrameoffset + mediaFramesAtom.size(),
                        frameLen - adtsHeaderLen));
                d.write(frameBuf, fbIdx + adtsHeaderLen, frameLen - adtsHeaderLen);
                fbIdx += frameLen;
                mediaFrameoffset = mediaFramesAtom.getOffset();
            } else {
                fbIdx++;
            }
        }
    }

    /**
     * Milliseconds in the mvhd timescale of 1000. Zero and negative values are rejected, and the
     * value is read only when moov is written.
     */
    public void setDuration(long newValue) {
        if (newValue <= 0) {
            throw new IllegalArgumentException(
                    "duration must be greater 0");
        }
        duration = newValue;
    }

    /**
     * Overrides the next-track id that the constructor chose.
     */
    public void setTrackId(int newValue) {
        if (newValue <= 0) {
            throw new IllegalArgumentException(
                    "trackId must be greater 0");
        }
        trackId = newValue;
    }

    /**
     * Written into tkhd and avc1 as 16-bit values. Must be called after any earlier finish, which
     * resets the dimensions to -1.
     */
    public void setVideoDimension(int width, int height) {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException(
                    "width and height must be greater zero.");
        }
        imgWidth = width;
        imgHeight = height;
    }

    /**
     * Becomes the video mdhd timescale. Zero is rejected.
     */
    public void setFrameRate(long newValue) {
        if (newValue <= 0) {
            throw new IllegalArgumentException(
                    "frameDuration must be greater 0");
        }
        frameRate = newValue;
    }

    public long getFrameRate() {
        return frameRate;
    }

    /**
     * Only positive values are accepted. They affect the mp4a sample entry and the audio
     * timescale, but not the constant esds bytes.
     */
    public void setAudioFormat(int sampleRate, int sampleSize, int channels) {
        if (sampleRate <= 0 || sampleSize <= 0 || channels <= 0) {
            throw new IllegalArgumentException("invalid audio format");
        }
        this.sampleRate = sampleRate;
        this.sampleSizeInBits = sampleSize;
        this.channels = channels;

    }
}
