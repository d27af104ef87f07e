/*
 * Loads a native decoder library once, when the class first initializes. It picks a file name by
 * OS and bitness, copies that resource to a temp file and System.loads it. The native methods pair
 * up so that the long returned by DecInit or AudioDecInit is the ctx passed to the matching
 * Process and Exit calls.
 */
package org.prinero.camera.viewer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecJNI {

	static {
		// Only IOException is caught and printed, so the class still initializes and native calls
		// then fail at call time.
		try {
			loadLib("libDecoder");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 라이브러리를 읽어 로딩하기 위한 메소드
    private static synchronized void loadLib(String libName) throws IOException {
    	// Appears only in the temp file prefix, not in the resource name.
    	String libdecoder_ver = ".1.0.0.2";
        String libArch = "";
        String libExtension = "";
        
        // bit system display
        if(OSValidator.is64Bit()) {
        	// Examples: 64-bit Windows gives libDecoder64.dll, 64-bit Mac gives
        	// libDecoderMac64.jnilib, 32-bit Linux gives libDecoder.so.
        	if(OSValidator.isMac()) {
        		libArch = "Mac64";
        	} else
        	libArch = "64";
        } else if(OSValidator.is32Bit()) {
        	libArch = "";
        } else {
        	libArch = "";
        }

        // os system display
        if(OSValidator.isWindows()) {
        	libExtension = ".dll";
        } else if(OSValidator.isMac()) {
        	libExtension = ".jnilib";
        } else if(OSValidator.isUnix()) {
        	libExtension = ".so";
        } else if(OSValidator.isSolaris()) {
        	libExtension = ".so";
        } else {
        	libExtension = "";
        }
        
        String libFullName = libName + libArch + libExtension;
        String nativeTempDir = System.getProperty("java.io.tmpdir");

        InputStream in = null;
        BufferedInputStream reader = null;
        FileOutputStream writer = null;
        // createTempFile adds random characters between prefix and suffix, so each run writes a
        // fresh copy, deleted when the JVM exits.
        File extractedLibFile = File.createTempFile(libName + libArch + libdecoder_ver, libExtension, new File(nativeTempDir));
        extractedLibFile.deleteOnExit();
        {
	        try {
		        in = DecJNI.class.getResourceAsStream("org/prinero/camera/viewer/"+libFullName);
		        if(in == null)
		        	in = DecJNI.class.getResourceAsStream(libFullName);
		        
		        // If neither lookup finds the file, reading the wrapped null stream throws
		        // IOException.
		        reader = new BufferedInputStream(in);
		        writer = new FileOutputStream(extractedLibFile);
		        
		        byte[] buffer = new byte[1024];
		        int n;
	            // Copies in 1024-byte chunks until read returns -1.
	            while ((n = reader.read(buffer)) > 0){
	              writer.write(buffer, 0, n);
	              buffer = new byte[1024];
	            }
			} catch (IOException e) {
				// Rethrown after the finally block closes the streams, so the static block reports
				// it.
				throw e;
			} finally{
	            if (in != null)
	              in.close();
	            if (writer != null)
	              writer.close();
	        }
        }
        // Loads by the extracted copy's absolute path.
        System.load(extractedLibFile.toString());
    }

	public DecJNI() {
		
	}

    public native long DecInit(int profile);
    public native int DecProcess(long ctx, byte[] inbuf, int insize, byte[] outbuf, int outsize, int[] outpos, int[] outstride);
    public native void DecExit(long ctx);
    
    public native long AudioDecInit(int profile);
    public native int AudioDecProcess(long ctx, byte[] inbuf, int insize, byte[] outbuf);
    public native void AudioDecExit(long ctx);
}
