/*
 * Stand-in for Sun's com.sun.image.codec.jpeg, removed from the JDK: the members that
 * VideoPanel.capture calls, handing on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new JPEGImageEncoder(out);
    }
}
