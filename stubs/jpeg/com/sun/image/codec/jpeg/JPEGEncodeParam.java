/*
 * Stand-in for Sun's com.sun.image.codec.jpeg, removed from the JDK: the encoder's parameters,
 * of which VideoPanel.capture sets none.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
}
