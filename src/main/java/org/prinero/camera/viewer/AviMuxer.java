/*
 * Records camera video, plus audio while the listener is recording, into AVI files laid out as
 * savePath/yyyyMMdd/HH/yyyyMMdd_HHmmss.avi. Callers only set volatile flags through recordStart,
 * recordSplit and recordStop, and the muxer thread polls those flags in a loop. An INIT request
 * opens and configures the file, START moves filled slots from the video panel's and listener's
 * slot buffers into it, and STOP works out the real frame rate and closes the file. MuxStop waits
 * until no file is open and then ends the loop.
 */
package org.prinero.camera.viewer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AviMuxer extends Muxer implements Runnable {

	//==========================================================================================
	// Variable definition
	//==========================================================================================
	private volatile boolean tMuxerRunning;
	private Thread thdMuxer;
	
	private VideoPanel vp = null;
	private ListenPanel ap = null;
	private String savePath = "";
	private String fileSplitName = "";
	private int recordSplitIdx = 1;
	private int recordIdx = 1;
	private int vprofileId = -1;
	private int aprofileId = -1;
	/**
	 * Recording length in whole seconds, rounded up by one at close so it is never zero.
	 */
	private long rdTime = 0;
	/**
	 * Frames per second times 1000 (30000 is 30 fps). At close it is replaced by the measured
	 * rate, so the next file opens with the previous file's rate.
	 */
	private long frate = 30000;
	/**
	 * Frames written to the current file; zero means MPEG4/H264 recording is still waiting for its
	 * first I-frame.
	 */
	private int frameCount = 0;
	
	/**
	 * Null whenever no file is open; MuxStop polls this field.
	 */
	public AVIOutputStream muxOut = null;

	// Flag
	public volatile boolean RECORD_INIT;
	public boolean RECORD_SPLIT;
	public volatile boolean RECORD_START;
	public volatile boolean RECORD_STOP;
	public volatile boolean RECORD_ERROR;

	// Profile ID
	private final int PROFILE_MPEG4		= 0;
	/**
	 * Video profile IDs compared with vprofileId; any other value makes initMuxFile fail.
	 */
	private final int PROFILE_MJPEG		= 1;
	private final int PROFILE_H264		= 5;
	
	/**
	 * Audio profile IDs compared with aprofileId; any other value makes initMuxFile fail.
	 */
	private final int PROFILE_PCM		= 0;
	private final int PROFILE_ULAW		= 1;
	private final int PROFILE_ADPCM		= 2;
	private final int PROFILE_AAC		= 3;
	
	/**
	 * All flags start false, so the thread idles until recordStart.
	 */
	public AviMuxer(VideoPanel vpanel, ListenPanel apanel, int vpfid, int apfid) {
		this.vp = vpanel;
		this.ap = apanel;
		this.vprofileId = vpfid;
		this.aprofileId = apfid;

	    this.RECORD_INIT 			= false;
	    this.RECORD_SPLIT		= false;
	    this.RECORD_START		= false;
	    this.RECORD_STOP			= false;
	    this.RECORD_ERROR		= false;
	}

	//==========================================================================================
	// Media(Mux) Open
	//==========================================================================================
	private void initMuxFile() {
		
		// Any failure leaves RECORD_START false and RECORD_STOP true, so the thread's next pass
		// runs the close branch, which then only resets the counters.
		try {
			this.muxOut = null;
			
			// Create save directory
	        File directory = new File(savePath);
	        if (!directory.exists()) {
	            // mkdirs creates any missing parents of savePath; the day and hour levels below
	            // use mkdir because their parent exists by then.
	            directory.mkdirs();
	        }

	        // Create YYYYMMDD directory
	        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
	        String ymdFolder = df.format(new Date());
	        directory = new File(savePath + File.separator + ymdFolder + File.separator);
	        if (!directory.exists()) {
	            directory.mkdir();
	        }
	        
	        // Create file name and save directory
	        df = new SimpleDateFormat("HH");
	        String hFolder = df.format(new Date());
	        directory = new File(savePath + File.separator + ymdFolder + File.separator + hFolder + File.separator);
	        if (!directory.exists()) {
	            directory.mkdir();
	        }

	        String fullPath = savePath + File.separator + ymdFolder + File.separator + hFolder + File.separator;
	        String muxName = "";

	        df = new SimpleDateFormat("yyyyMMdd_HHmmss");
	        muxName = df.format(new Date());
	        muxName = muxName + ".avi";

			// Open the AVI output stream, with audio while the listener records it
			if(vprofileId == PROFILE_H264) {
				// Whether the file gets a PCM audio track is decided once, when the file opens,
				// from the listener's state at that moment.
				if(ap.audioRecStatus == ap.RECORD_START) {
					this.muxOut = new AVIOutputStream(new File(fullPath+muxName), AVIOutputStream.VideoFormat.H264, AVIOutputStream.AudioFormat.PCM);
				} else {
					this.muxOut = new AVIOutputStream(new File(fullPath+muxName), AVIOutputStream.VideoFormat.H264, AVIOutputStream.AudioFormat.NONE);
				}
			} else if(vprofileId == PROFILE_MPEG4) {
				if(ap.audioRecStatus == ap.RECORD_START) {
					this.muxOut = new AVIOutputStream(new File(fullPath+muxName), AVIOutputStream.VideoFormat.MPEG4, AVIOutputStream.AudioFormat.PCM);
				} else {
					this.muxOut = new AVIOutputStream(new File(fullPath+muxName), AVIOutputStream.VideoFormat.MPEG4, AVIOutputStream.AudioFormat.NONE);
				}
			} else if(vprofileId == PROFILE_MJPEG) {
				if(ap.audioRecStatus == ap.RECORD_START) {
					this.muxOut = new AVIOutputStream(new File(fullPath+muxName), AVIOutputStream.VideoFormat.JPG, AVIOutputStream.AudioFormat.PCM);
				} else {
					this.muxOut = new AVIOutputStream(new File(fullPath+muxName), AVIOutputStream.VideoFormat.JPG, AVIOutputStream.AudioFormat.NONE);
				}
			} else {
				RECORD_ERROR = true;
				RECORD_START = false;
				RECORD_STOP = true;
				return;
			}
			// The frame size is the video panel's original image size.
			this.muxOut.setVideoDimension(vp.oriImgWidth, vp.oriImgHeight);
			this.muxOut.setVideoCompressionQuality(0.6f);
			this.muxOut.setTimeScale(1000);
			this.muxOut.setFrameRate(this.frate);

			// Audio
		    if(aprofileId == PROFILE_PCM) {
		    	// Arguments by audio profile: PCM 8000,16,2; ULAW and ADPCM 8000,16,1; AAC
		    	// 48000,16,2.
		    	this.muxOut.setAudioFormat(8000, 16, 2);
		    } else if(aprofileId == PROFILE_ULAW) {
		    	this.muxOut.setAudioFormat(8000, 16, 1);
		    } else if(aprofileId == PROFILE_ADPCM) {
		    	this.muxOut.setAudioFormat(8000, 16, 1);	// ADPCM
		    } else if(aprofileId == PROFILE_AAC) {
		    	this.muxOut.setAudioFormat(48000, 16, 2);
		    } else {
				RECORD_ERROR = true;
				RECORD_START = false;
				RECORD_STOP = true;
				return;
		    }
		    // RECORD_START is set only after every setting above has succeeded.
		    RECORD_START = true;
			
		} catch (Exception e) {
			RECORD_ERROR = true;
			RECORD_START = false;
			RECORD_STOP = true;
			return;
		}
		
	}
	
	//==========================================================================================
	// Media(Mux) thread
	//==========================================================================================
	public void muxerThread() {
		// Wall-clock start of the current file, set just after it opens and used for the rate at
		// close.
		long recTime=0;
		int frameType = 0;
		
		// Branches run in order each pass. INIT is acted on only while no file is open, so an INIT
		// raised mid-recording waits until that file closes.
		while(tMuxerRunning) {
			try {
				// Prepare to recording
				if((this.RECORD_INIT == true) && (savePath.equals("") == false) && (this.muxOut == null)) {
					// INIT is cleared before opening, so a failed open is not retried.
					this.RECORD_INIT = false;
					initMuxFile();
					recTime = System.currentTimeMillis();
					this.rdTime = 0L;
					
				// Recording
				} else if(this.RECORD_START == true && this.RECORD_STOP == false) {
					
					// Recording : video stream (slot state 2: filled, 1: in use, 0: empty)
					if(vp.vbuf.state[vp.vbuf.idx] == 2) {
						// The slot is marked in use (1) while the writer reads it, then emptied
						// (0) and the index advanced, even when the frame is dropped.
						vp.vbuf.state[vp.vbuf.idx] = 1;
						// Byte 8 of the slot header is the frame type; 0 marks an I-frame.
						frameType = (vp.vbuf.header[vp.vbuf.idx][8] & 0xff);
						if(this.vprofileId == PROFILE_MJPEG) {
							this.muxOut.writeVideoFrame(vp.vbuf.buf[vp.vbuf.idx], vp.vbuf.len[vp.vbuf.idx], frameType);
							this.frameCount++;
						} else 
						{
							// MPEG4/H264 files must start on an I-frame. With slot types 1,1,0,1,
							// the first two slots are consumed and discarded and writing starts at
							// the third.
							if(this.frameCount == 0) {
								// I-Frame
								if(frameType == 0) {
									this.muxOut.writeVideoFrame(vp.vbuf.buf[vp.vbuf.idx], vp.vbuf.len[vp.vbuf.idx], frameType);
									this.frameCount++;
								}
							} else {
								this.muxOut.writeVideoFrame(vp.vbuf.buf[vp.vbuf.idx], vp.vbuf.len[vp.vbuf.idx], frameType);
								this.frameCount++;
							}
						}
						vp.vbuf.state[vp.vbuf.idx] = 0;
						// The index wraps round-robin; with 30 slots, 29 becomes 0.
						vp.vbuf.idx = (vp.vbuf.idx+1) % vp.vbuf.maxBufSlot;
					}
					
					// Exceptional handling (for few frames...)
					if(this.frameCount == 0)
						continue;

					// Recording : audio stream
					if(ap.audioRecStatus == ap.RECORD_START) {
						// Audio is reached only after at least one video frame is in the file, so
						// the file never opens with audio alone.
						if(ap.abufPcmRec.state[ap.abufPcmRec.idx] == 2) {
							ap.abufPcmRec.state[ap.abufPcmRec.idx] = 1;
							frameType = (ap.abufPcmRec.header[ap.abufPcmRec.idx][8] & 0xff);
							muxOut.writeAudioFrame(ap.abufPcmRec.buf[ap.abufPcmRec.idx], ap.abufPcmRec.len[ap.abufPcmRec.idx], frameType);
							ap.abufPcmRec.state[ap.abufPcmRec.idx] = 0;
							ap.abufPcmRec.idx = (ap.abufPcmRec.idx+1) % ap.abufPcmRec.maxBufSlot;
						}
					}

				// Close recording
				} else if(this.RECORD_STOP == true) {
					// STOP is cleared first, so this branch runs once per stop request.
					this.RECORD_STOP = false;

					// Finalize and close the output file
					if(this.muxOut != null) {
						// Exceptional handling (for few frames...)
						if (this.frameCount == 0) {
							// Forcing 1 keeps the computed rate above zero.
							this.frameCount = 1;
						}
						// Example: 10.4 s elapsed and 300 frames give rdTime 10+1=11 and frate
						// 300*1000/11=27272, which stays under the 30000 cap.
						this.rdTime = ((System.currentTimeMillis()-recTime)/1000)+1;
						this.frate = (this.frameCount * 1000) / this.rdTime;
						if(this.frate > 30000)
							this.frate = 30000;
						this.muxOut.setFrameRate(this.frate);
						// Setting muxOut to null right after close is what releases MuxStop.
						this.muxOut.close();
						this.muxOut = null;
					}
					
					this.frameCount = 0;
					this.rdTime = 0L;
				}
			} catch(Exception e) {
				// a failed write (a full disk) ends the recording with what was written; a failed close lets the file go
				if(this.RECORD_START == true) {
					// The current video slot goes back to empty, and STOP sends the next pass to
					// the close branch.
					vp.vbuf.state[vp.vbuf.idx] = 0;
					this.RECORD_START = false;
					this.RECORD_STOP = true;
				} else {
					this.muxOut = null;
					this.frameCount = 0;
				}
			}
		}
	}
	

	@Override
	public void run() {
		// muxerThread runs only on thdMuxer; calling run() from any other thread does nothing.
		Thread me = Thread.currentThread();

		if(me == thdMuxer) {
			muxerThread();
		}
	}

	public int MuxStart() {
		// Calling it again while the thread runs starts nothing new; it always returns 0.
		if(tMuxerRunning == false) {
			tMuxerRunning = true;
			thdMuxer = new Thread(this);
			thdMuxer.start();
		}
		return 0;
	}
	
	public int MuxStop() {
		try {
			// Blocks the caller, polling every millisecond; call recordStop first, or this keeps
			// waiting while a file stays open.
			while(this.muxOut != null) {
				Thread.sleep(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The loop ends after its current pass; the thread is not joined.
		tMuxerRunning = false;
		
		return 0;
	}
	
	public void start() {
		MuxStart();
	}
 
	 public void stop() {
		 MuxStop();
	 }
	 
	public void recordStart(String spath) {
		// Runs before RECORD_INIT is set, so it finishes before the thread can open a file for
		// this recording.
		skipKeptFrames(vp.vbuf);

		this.savePath = spath;
		this.RECORD_INIT = true;
		// Clears any leftover stop, so the START branch can run once the file opens.
		this.RECORD_STOP = false;
	}
	
	/**
	 * Same flags as recordStart but without skipping buffered frames; if a file is still open, the
	 * new INIT waits for it to close.
	 */
	public void recordSplit(String spath) {

		this.savePath = spath;
		this.RECORD_INIT = true;
		this.RECORD_SPLIT = true;
		this.RECORD_STOP = false;
	}
	
	public void recordStop() {

		// Clearing INIT drops an open request not yet handled, and clearing START halts writing
		// before the thread closes the file.
		this.RECORD_INIT = false;
		this.RECORD_START = false;
		this.RECORD_SPLIT = false;
		this.RECORD_STOP = true;
	}

}
