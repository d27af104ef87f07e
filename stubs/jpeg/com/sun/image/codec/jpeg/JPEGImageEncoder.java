/*
 * Stand-in for Sun's com.sun.image.codec.jpeg, removed from the JDK: encodes a picture as JPEG
 * through javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGImageEncoder {

    private OutputStream out;

    JPEGImageEncoder(OutputStream out) {
        this.out = out;
    }

    public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage bi) {
        return new JPEGEncodeParam();
    }

    public void setJPEGEncodeParam(JPEGEncodeParam param) {
    }

    public void encode(BufferedImage bi) throws IOException {
        if (!ImageIO.write(bi, "jpg", out)) {
            throw new IOException("no JPEG writer");
        }
    }
}
