package org.prinero.camera.viewer;

public class Muxer
{
}
