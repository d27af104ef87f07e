/*
 * Records video frames, plus AAC audio while the audio panel is recording, from the slot buffers
 * of VideoPanel and ListenPanel into MP4 files on one background thread. Callers and the thread
 * talk only through volatile flags. recordStart or recordSplit sets RECORD_INIT. The loop then
 * opens savePath/yyyyMMdd/HH/yyyyMMdd_HHmmss.mp4 and raises RECORD_START, and after that drains
 * one buffer slot per pass. recordStop sets RECORD_STOP, which makes the loop write frame rate and
 * duration and close the file. start must run first so that something polls the flags, and stop
 * blocks until the file is closed.
 */
package org.prinero.camera.viewer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Mp4Muxer extends Muxer implements Runnable
{
	private VideoPanel vp=null;
	private ListenPanel ap=null;

	private Thread thdMuxer;
	/**
	 * Condition of the muxerThread loop; MuxStart sets it and MuxStop clears it.
	 */
	private volatile boolean tMuxerRunning;
	private String savePath="";
	private String fileSplitName="";
	@SuppressWarnings("unused")
	private int recordSplitIdx=1;
	private int recordIdx=1;
	private int vprofileId=-1,aprofileId=-1;
	private long rdTime=0;
	private long frate=30000;
	/**
	 * Video frames written so far; it stays 0 until a frame with type byte 0 arrives, and audio is
	 * not written before that.
	 */
	private int frameCount=0;

	public Mp4OutputStream muxOut=null;

	public volatile boolean RECORD_INIT=false;
	public volatile boolean RECORD_START=false;
	public volatile boolean RECORD_STOP=false;
	public volatile boolean RECORD_ERROR=false;
	public boolean RECORD_SPLIT=false;

	/**
	 * Compared with the profile ids passed to the constructor to pick the video and audio tracks.
	 */
	private final int PROFILE_MPEG4=0;
	private final int PROFILE_H264=5;
	private final int PROFILE_AAC=3;

	public Mp4Muxer(VideoPanel vpanel,ListenPanel apanel,int vpfid,int apfid)
	{
		vp=vpanel;
		ap=apanel;

		vprofileId=vpfid;
		aprofileId=apfid;
		RECORD_INIT=false;
		RECORD_SPLIT=false;
		RECORD_START=false;
		RECORD_STOP=false;
		RECORD_ERROR=false;
	}

	private void initMuxFile()
	{
		try
		{	
			muxOut=null;
			File directory=new File(savePath);
			// mkdirs creates any missing parents of savePath, so the two later levels need only a
			// plain mkdir.
			if(directory.exists()==false) directory.mkdirs();

			SimpleDateFormat df=new SimpleDateFormat("yyyyMMdd");
			String ymdFolder=df.format(new Date());
			directory=new File(savePath+File.separator+ymdFolder+File.separator);
			if(directory.exists()==false) directory.mkdir();

			df=new SimpleDateFormat("HH");
			String hFolder=df.format(new Date());
			directory=new File(savePath+File.separator+ymdFolder+File.separator+hFolder+File.separator);
			if(directory.exists()==false) directory.mkdir();

			String fullPath=savePath+File.separator+ymdFolder+File.separator+hFolder+File.separator;
			String muxName="";
			df=new SimpleDateFormat("yyyyMMdd_HHmmss");
			muxName=df.format(new Date());
			muxName=muxName+".mp4";
	
			// An AAC track is added only when audio is recording right now and the audio profile
			// is AAC; every other case writes video only.
			if(vprofileId==PROFILE_H264)
			{
				if(ap.audioRecStatus==ap.RECORD_START)
				{
					if(aprofileId==PROFILE_AAC) muxOut=new Mp4OutputStream(new File(fullPath+muxName),Mp4OutputStream.VideoFormat.H264,Mp4OutputStream.AudioFormat.AAC);
					else muxOut=new Mp4OutputStream(new File(fullPath+muxName),Mp4OutputStream.VideoFormat.H264,Mp4OutputStream.AudioFormat.NONE);
				}
				else muxOut=new Mp4OutputStream(new File(fullPath+muxName),Mp4OutputStream.VideoFormat.H264,Mp4OutputStream.AudioFormat.NONE);
			}
			else if(vprofileId==PROFILE_MPEG4)
			{
				if(ap.audioRecStatus==ap.RECORD_START)
				{
					if(aprofileId==PROFILE_AAC) muxOut=new Mp4OutputStream(new File(fullPath+muxName),Mp4OutputStream.VideoFormat.MPEG4,Mp4OutputStream.AudioFormat.AAC);
					else muxOut=new Mp4OutputStream(new File(fullPath+muxName),Mp4OutputStream.VideoFormat.MPEG4,Mp4OutputStream.AudioFormat.NONE);
				}
				else muxOut=new Mp4OutputStream(new File(fullPath+muxName),Mp4OutputStream.VideoFormat.MPEG4,Mp4OutputStream.AudioFormat.NONE);
			}
			else
			{
				// For an unsupported video profile no file is made, and RECORD_ERROR ends the
				// caller's wait in RecordPanel.
				RECORD_ERROR=true;
				RECORD_START=false;
				RECORD_STOP=true;
				return;
			}

			muxOut.setVideoDimension(vp.oriImgWidth, vp.oriImgHeight);
			// The audio format is fixed at 48000 Hz, 16 bit, 2 channels.
			if(aprofileId==PROFILE_AAC) muxOut.setAudioFormat(48000, 16, 2);
			
			RECORD_START=true;
		}
		catch(Exception e)
		{
			// Any failure while building folders or the stream is reported like an unsupported
			// profile.
			RECORD_ERROR=true;
			RECORD_START=false;
			RECORD_STOP=true;
		}
	}

	public void muxerThread()
	{
		long recTime=0;
		int frameType=0;

		while(tMuxerRunning)
		{
			try
			{
				// Clearing RECORD_INIT first means one file per request, and the muxOut==null test
				// keeps an open file from being replaced; recTime marks the start for the
				// duration.
				if((RECORD_INIT==true)&&(savePath.equals("")==false)&&(muxOut==null))
				{
					RECORD_INIT=false;
					initMuxFile();
					recTime=System.currentTimeMillis();
					rdTime=0;
				}
				else if(RECORD_START==true&&RECORD_STOP==false)
				{
					// buffer slot state 2: full, 1: being written, 0: empty
					if(vp.vbuf.state[vp.vbuf.idx]==2)
					{
				   	 	vp.vbuf.state[vp.vbuf.idx]=1;

				   	 	// Byte 8 of the slot header is the frame type handed to the writer.
				   	 	frameType=vp.vbuf.header[vp.vbuf.idx][8]&0xff;
						if(frameCount==0)
						{
							// Frames before the first type-0 frame are dropped, so every file
							// begins with a type-0 frame.
							if(frameType==0)
							{
								muxOut.writeVideoFrame(vp.vbuf.buf[vp.vbuf.idx],vp.vbuf.len[vp.vbuf.idx], frameType);
								frameCount++;
							}
						}
						else
						{
							muxOut.writeVideoFrame(vp.vbuf.buf[vp.vbuf.idx],vp.vbuf.len[vp.vbuf.idx], frameType);
							frameCount++;
						}

				   	 	vp.vbuf.state[vp.vbuf.idx]=0;

						// The read index wraps, for example from 7 to 0 when maxBufSlot is 8.
						vp.vbuf.idx=(vp.vbuf.idx+1)%vp.vbuf.maxBufSlot;
					}

					if(frameCount!=0)
					{
						if((ap.audioRecStatus==ap.RECORD_START)&&(aprofileId==PROFILE_AAC))
						{
							if(ap.abufRec.state[ap.abufRec.idx]==2)
								{
							   	 	ap.abufRec.state[ap.abufRec.idx]=1;

							   	 	frameType=ap.abufRec.header[ap.abufRec.idx][8]&0xff;
									muxOut.writeAudioFrame(ap.abufRec.buf[ap.abufRec.idx],ap.abufRec.len[ap.abufRec.idx], frameType);

							   	 	ap.abufRec.state[ap.abufRec.idx]=0;
									ap.abufRec.idx=(ap.abufRec.idx+1)%ap.abufRec.maxBufSlot;
								}
						}
					}
				}
				else if(RECORD_STOP==true)
				{
					RECORD_STOP=false;
					if(muxOut!=null)
					{
						if(frameCount==0) frameCount=1;
						// Adding 1000 ms keeps rdTime above zero. With 270 frames and 8000 ms
						// elapsed, rdTime is 9000 and frate is 270*1000/9000 = 30.
						rdTime=System.currentTimeMillis()-recTime+1000;
// Video "Time": frameRate Factor=1000
						frate=frameCount*1000/rdTime;
						// Integer division can give 0 for short or sparse recordings, and the cap
						// keeps the rate at 30 or less.
						if(frate>30) frate=30;
						muxOut.setFrameRate(frate);
						muxOut.setDuration(rdTime);

						muxOut.close();
						// A null muxOut is what MuxStop waits for and what lets the init branch
						// open the next file.
						muxOut=null;
					}

					frameCount=0;
					rdTime=0;
				}
			}
			catch(Exception ex)
			{
				// a failed write (a full disk) ends the recording with what was written; a failed close lets the file go
				if(RECORD_START==true)
				{
					// Freeing the slot being read keeps the buffer usable, and RECORD_STOP sends
					// the next pass into the close branch.
					vp.vbuf.state[vp.vbuf.idx]=0;
					RECORD_START=false;
					RECORD_STOP=true;
				}
				else
				{
					muxOut=null;
					frameCount=0;
				}
			}
		}
	}

    public void run()
    {
        Thread me = Thread.currentThread();
		// Only the thread made by MuxStart runs the loop; a direct call from any other thread
		// returns at once.
		if(me==thdMuxer) this.muxerThread();
    }

	public int MuxStart()
	{
		// A second call while the loop runs starts no extra thread; the result is always 0.
		if(tMuxerRunning==false)
		{
			tMuxerRunning=true;

			thdMuxer=new Thread(this);
			thdMuxer.start();
   	   	}
		return 0;
	}

	/**
	 * Busy-waits until the loop has closed the file, so it relies on an earlier recordStop, as
	 * RecordPanel makes.
	 */
	public int MuxStop()
	{
		try
		{
			while(muxOut!=null) Thread.sleep(1);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		tMuxerRunning=false;
		
		return 0;
	}

	public void start()
	{
		MuxStart();
	}

	public void stop()
	{
		MuxStop();
	}

	public void recordStart(String spath)
	{
		// Drops stale full slots so recording begins at the slot being read now.
		skipKeptFrames(vp.vbuf);
		savePath=spath;
		RECORD_INIT=true;
		RECORD_STOP=false;
	}

	public void recordSplit(String spath)
	{
		// Unlike recordStart, kept frames are not skipped, and the new file opens only once the
		// current one is closed and muxOut is null.
		savePath=spath;
		RECORD_INIT=true;
		RECORD_SPLIT=true;
		RECORD_STOP=false;
	}

	public void recordStop()
	{
		RECORD_INIT=false;
		RECORD_START=false;
		RECORD_SPLIT=false;
		RECORD_STOP=true;
	}
}
