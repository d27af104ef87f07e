/*
 * Lets code written against OutputStream write into a seekable ImageOutputStream. Both writes pass
 * straight through, while flush and close keep OutputStream's do-nothing defaults, so the image
 * stream stays open.
 */
package org.prinero.camera.viewer;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.stream.ImageOutputStream;

/** An OutputStream that writes into an ImageOutputStream at its current position. */
public class FilterImageOutputStream extends OutputStream {

    private ImageOutputStream out;

    public FilterImageOutputStream(ImageOutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
