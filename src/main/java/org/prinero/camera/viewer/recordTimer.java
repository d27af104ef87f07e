/*
 * Runs as a timer task to split a running recording: it stops the MP4 or AVI muxer, waits for its
 * output to close, then starts a new segment in the saved path. It does nothing if no recording is
 * active.
 */
package org.prinero.camera.viewer;

import java.util.TimerTask;

public class recordTimer extends TimerTask { 
	
	private Muxer muxer;
	private CookieManage cmanage;
	
	public recordTimer(CookieManage cm, Muxer filemuxer) {
		muxer = filemuxer; 
		cmanage = cm;
	}
	
	@Override
	public void run() {
		try {
			if (muxer instanceof Mp4Muxer) {
				if (((Mp4Muxer) muxer).RECORD_START) {
					((Mp4Muxer) muxer).recordStop();
					// Checks every 10 ms until the muxer clears its output, so the next segment
					// does not start while the last one is still being finalized.
					while (((Mp4Muxer) muxer).muxOut != null)
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					((Mp4Muxer) muxer).recordSplit(cmanage.SAVE_PATH);
				}
				
			} else if (muxer instanceof AviMuxer) {
				if (((AviMuxer) muxer).RECORD_START) {
					((AviMuxer) muxer).recordStop();
					while (((AviMuxer) muxer).muxOut != null)
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					((AviMuxer) muxer).recordSplit(cmanage.SAVE_PATH);
				}
				
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
