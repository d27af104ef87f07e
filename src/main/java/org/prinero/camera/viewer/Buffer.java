package org.prinero.camera.viewer;

/**
 * Frame slots shared between a reading thread and its consumers.
 * Slot states: 0 empty, 1 in use, 2 full.
 */
public class Buffer {

    public byte[][] buf;
    public byte[][] header;     // the 28-byte frame header of each slot; byte 8 is the frame type (0 key frame)
    public byte[] dataBuf;      // the single slot of a one-slot buffer
    public int[] len;
    public int[] state;
    public int idx = 0;         // next slot a consumer reads
    public int maxBufSlot;
    public int maxBufSize;

    public Buffer(int size) {
        maxBufSlot = 1;
        maxBufSize = size;
        dataBuf = new byte[size];
        len = new int[1];
        state = new int[1];
    }

    public Buffer(int slots, int size) {
        maxBufSlot = slots;
        maxBufSize = size;
        buf = new byte[slots][size];
        header = new byte[slots][28];
        len = new int[slots];
        state = new int[slots];
    }

    public void clearBuf() {
        for (int i = 0; i < maxBufSlot; i++) {
            state[i] = 0;
            len[i] = 0;
        }
        idx = 0;
    }
}
