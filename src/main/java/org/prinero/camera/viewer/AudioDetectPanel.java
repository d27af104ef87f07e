/*
 * Shows a live sound-level meter for a networked camera and plays the camera's audio while it does
 * so. One thread pulls PCM audio over HTTP as a multipart stream and fills the slots of the shared
 * ring `abuf`. A second thread takes the slots in order and plays each one through `m_line`. It
 * also tracks the peak sample, and once a second it adds that peak as a decibel value to
 * `audio_dbData` and redraws the bar chart. Slot state marks each slot: 1 while a thread is using
 * it, 2 when it is filled and ready. `audioDetectStart` first asks the camera whether its
 * microphone is enabled, then `Play` starts both threads, which share this object as their
 * `Runnable`.
 */
package org.prinero.camera.viewer;

import java.awt.Color;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AudioDetectPanel extends JPanel implements Runnable {

	private static final long serialVersionUID = 1L;

	private HttpParser httpparser;

	private Thread	thdAudioDetect;
	private Thread	thdAudioDraw;

	Buffer abuf;
	
	private URL url;
	
	public String RemoteHost;
	public String RemotePort;
	public String RemoteProtocol;
	
	private String AccountCode = "";
	/**
	 * Sent as the Authorization header of the stream request; it starts empty and is filled in
	 * from the camera's 401 challenge.
	 */
	private String StreamAccountCode = "";
	private String Username = "";
	private String Password = "";

	private volatile boolean bAudioDetectRunning;
	private volatile boolean bAudioDrawRunning;

	private AudioFormat 	audioFormat;
	private SourceDataLine 	m_line;
	
	private ViewerLanguage vLang ;
	
	private JPanel audio_db_win;
	private JLabel db_40,db_50,db_60,db_70,db_80,db_90,db_100;
	
	private List<Integer> audio_dbData;
	/**
	 * Threshold in decibels: bars at or above it turn magenta, and the red line is drawn at this
	 * level. Only values from 40 to 100 from the camera replace the default.
	 */
	public int detectSensitivity = 100;
	/**
	 * Percentage applied to low-level samples in the peak calculation.
	 */
	private int detectScale = 100;
	public int detectStatus = 0;	// 0 : Stop 1 : Start
	private int profileId = -1;

	/**
	 * Line buffer in bytes: at 8000 Hz, 16-bit stereo (32000 bytes/s), 3838 bytes is about 120 ms
	 * of audio.
	 */
	private final int bufSize = 3838;
	private final int MAX_BUFFER_SIZE = 8192;
	
	private final int PANEL_WIDTH = 576;
	private final int PANEL_HEIGHT = 240;
	private final int PANEL_BORDER = 2; // use left and bottom only
	private final int PANEL_LEFT_BLANK = 32;
	private final int DECIBEL_MAX = 100;
	private final int DECIBEL_MIN = 40;
	
	public final int DETECT_START = 1;
	public final int DETECT_STOP = 0;

	public AudioDetectPanel(URL turl, String accountCode, 
						String username, String password, 
						ViewerLanguage vl, int profile_Id) {

		url = turl;
		AccountCode = accountCode;
		Username = username;
		Password = password;
		vLang = vl;
		profileId = profile_Id;

		init();
		initGUI();
	}
	
	private AudioFormat getAudioFormat() {
		float sampleRate = 8000.0F; // 8000,11025,16000,22050,44100
		int sampleSizeInBits = 16; // 8,16
		int channels = 2; // 1,2
		boolean signed = true; // true,false
		boolean bigEndian = false; // true,false
		
		return new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian);
	}
	
	private void init() {
		
		detectStatus = DETECT_STOP;
		abuf = new Buffer(8,MAX_BUFFER_SIZE);

		httpparser = new HttpParser();

		RemoteProtocol = url.getProtocol();	

		RemoteHost = url.getHost();

		// `URL.getPort` gives -1 when the URL names no port, so the protocol default is used
		// instead, for example 80 for http.
		if (url.getPort() <= 0)
			RemotePort = String.valueOf(url.getDefaultPort());
		else
			RemotePort = String.valueOf(url.getPort());

		bAudioDetectRunning = false;
		bAudioDrawRunning = false;
		
		try {

			audioFormat = getAudioFormat();

			DataLine.Info info = new DataLine.Info(SourceDataLine.class,audioFormat);
			m_line = (SourceDataLine) AudioSystem.getLine(info);

		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		// A failed lookup returns -1, which falls outside the range check, so the default of 100
		// stays.
		int adParam = getAudioDetectParam("sensitivity");
		if(adParam >= DECIBEL_MIN && adParam <= DECIBEL_MAX)
			detectSensitivity = adParam;
		
		adParam = getAudioDetectParam("scale");
		if(adParam >= 0 && adParam <= 100)
			detectScale = adParam;
		
		audio_dbData = new LinkedList<Integer>();
		
		int i = 0;
		// Keeps (576-32)/30 = 18 history entries, one per bar, all starting at 0.
		for(i = 0; i < (PANEL_WIDTH - PANEL_LEFT_BLANK)/30; i++)
			audio_dbData.add(0);
	}

	private void initGUI() {
		
		this.setBounds(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
		this.setLayout(null);
		this.setBackground(Color.black);

		audio_db_win = new JPanel();
		audio_db_win.setBounds(PANEL_LEFT_BLANK, 0, PANEL_WIDTH, PANEL_HEIGHT);
		audio_db_win.setBackground(Color.black);
		audio_db_win.setBorder(BorderFactory.createMatteBorder(0, PANEL_BORDER, PANEL_BORDER, 0, Color.lightGray));
		audio_db_win.setVisible(true);
		this.add(audio_db_win);

		db_40 = new JLabel(" 40"); //Min
		db_40.setForeground(Color.lightGray);
		db_40.setBounds(5, 225, 20, 10);
		this.add(db_40);
		
		db_50 = new JLabel(" 50"); 
		db_50.setForeground(Color.lightGray);
		db_50.setBounds(5, 195, 20, 10);
		this.add(db_50);
		
		db_60 = new JLabel(" 60"); 
		db_60.setForeground(Color.lightGray);
		db_60.setBounds(5, 155, 20, 10);
		this.add(db_60);
		
		db_70 = new JLabel(" 70"); 
		db_70.setForeground(Color.lightGray);
		db_70.setBounds(5, 115, 20, 10);
		this.add(db_70);
		
		db_80 = new JLabel(" 80"); 
		db_80.setForeground(Color.lightGray);
		db_80.setBounds(5, 75, 20, 10);
		this.add(db_80);
		
		db_90 = new JLabel(" 90"); 
		db_90.setForeground(Color.lightGray);
		db_90.setBounds(5, 35, 20, 10);
		this.add(db_90);
		
		db_100 = new JLabel("100"); //Max
		db_100.setForeground(Color.lightGray);
		db_100.setBounds(5, 1, 20, 10);
		this.add(db_100);
		
		this.setVisible(true);

	}
	
	private void drawDecibel() {
		
		int idx = 0;
		int x = 0;
		int y = 0;
		int db_value = 0;
		
		Graphics g = audio_db_win.getGraphics();
		if ( g != null ) {
			// Clears the 544-pixel plot area right of the left border before redrawing.
			g.clearRect(2,0,PANEL_WIDTH - PANEL_BORDER - 30,PANEL_HEIGHT - PANEL_BORDER);
			g.setColor(Color.black);
			g.fillRect(2,0,PANEL_WIDTH - PANEL_BORDER - 30,PANEL_HEIGHT - PANEL_BORDER);
			
			// reference lines
			for(int s = 50; s <= DECIBEL_MAX; s=s+10){
				g.setColor(Color.gray);
				// Maps decibels 40..100 linearly onto 240..0 pixels, 4 px per dB; for example 70
				// dB gives y=120, level with the " 70" label.
				y = PANEL_HEIGHT - (s - DECIBEL_MIN)*PANEL_HEIGHT/(DECIBEL_MAX - DECIBEL_MIN); 
				g.drawLine(PANEL_BORDER, y, PANEL_WIDTH-PANEL_BORDER - 30, y);
			}

			// newest value is drawn leftmost
			idx = audio_dbData.size() - 1;
			x = 0;
			while(idx >= 0) {
			
				db_value = audio_dbData.get(idx);
				// Silence gives `log10(0) = -Infinity`, which casts to `Integer.MIN_VALUE`; that
				// lands in the <= 40 branch and draws a zero-height bar.
				if(db_value > DECIBEL_MAX)
					y = 0;
				else if(db_value <= DECIBEL_MIN)
					y = PANEL_HEIGHT - PANEL_BORDER;
				else
					y = PANEL_HEIGHT - (db_value - DECIBEL_MIN)*PANEL_HEIGHT/(DECIBEL_MAX - DECIBEL_MIN); 
				
				if(db_value >= detectSensitivity)
					g.setColor(Color.magenta);
				else
					g.setColor(Color.blue);
				g.fillRect(PANEL_BORDER+x*32, y, 30, PANEL_HEIGHT - PANEL_BORDER - y);
				idx--;
				x++;
				
			}
			
			//draw sensitivity line
			g.setColor(Color.red);
			y = PANEL_HEIGHT - (detectSensitivity - DECIBEL_MIN)*PANEL_HEIGHT/(DECIBEL_MAX - DECIBEL_MIN); 
			g.drawLine(PANEL_BORDER, y, PANEL_WIDTH-PANEL_BORDER - 30, y);
			g.dispose();
		}
		
	}
	
	// ==========================================================================================
	// AUDIO DETECT THREAD
	// ==========================================================================================
	public void AudioDetectThread() {
		
			HttpURLConnection httpconn = null;
			Random ran = new Random(System.currentTimeMillis());

			int httpport = 0;
			String stream_cgi = "";

			// For https the audio stream is still fetched with plain http, on the port the camera
			// reports as HTTPPort.
			if (RemoteProtocol.toLowerCase().equals("https")) {
				httpport = getHttpPort();
			}
			else {
				httpport = Integer.parseInt(RemotePort);
			}
			
			stream_cgi = "/cgi/audio/audio.cgi?type=PCM";

			while (bAudioDetectRunning) {

				int size, cnt;
				size = cnt = 0;

				httpparser.bufAvailable = 0;
				httpparser.bufRead = 0;

				try {
					URL myurl = new URL("http", RemoteHost, httpport, stream_cgi);
					httpconn =  (HttpURLConnection)myurl.openConnection();
					// On the first try this header is empty; a 401 answer computes the digest
					// response below, and the next loop pass retries with it.
					httpconn.setRequestProperty("Authorization", StreamAccountCode);
					httpconn.connect();
					
					if(httpconn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						if(httpconn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
							StreamAccountCode = HttpParser.httpChallengeCompute(httpconn.getHeaderField("WWW-Authenticate"),"GET",stream_cgi,Username,Password);
						}
						// Any non-200 answer, including the 401 just handled, goes to the catch
						// block, which disconnects and waits before retrying.
						throw new Exception("AudioDetectThread response  = " + httpconn.getResponseCode());
					}
					
					BufferedInputStream in = new BufferedInputStream(httpconn.getInputStream());

					// DATA RECEIVE //////////////////////////////////////////////////////

					String contentType = httpconn.getContentType();
					String boundary = httpparser.parseBoundary(contentType);

					if (boundary.length() == 0)
						throw new Exception("no boundary, exit");

					// Inside the body, multipart parts are delimited by "--" followed by the
					// boundary from the Content-Type header.
					boundary = "--" + boundary;

					// receive response header
					httpparser.seekToPattern(in, boundary);
					httpparser.seekToPattern(in, "\r\n\r\n");
					

					while (bAudioDetectRunning) {
						
						// Skips slots the draw thread has marked 1.
						while (abuf.state[cnt] == 1)
							cnt = (cnt + 1) % abuf.maxBufSlot;
						
						// Marks the slot 1 while it is being filled, so the draw thread does not
						// read it half-written.
						abuf.state[cnt] = 1;
						size = httpparser.getOneBoundary(in, boundary, abuf.buf[cnt], MAX_BUFFER_SIZE, abuf.header[cnt]);
						
						// A read of zero or fewer bytes ends this connection, and the outer loop
						// reconnects.
						if (size <= 0) 
							throw new IOException("connection timeout");
						
						// State 2 plus the recorded length make the slot available to the draw
						// thread.
						abuf.state[cnt] = 2;
						abuf.len[cnt] = size;
						cnt = (cnt + 1) % abuf.maxBufSlot;

					}
				} catch (Exception e) {
					if (httpconn != null)
						httpconn.disconnect();
					httpconn = null;
					abuf.clearBuf();
					cnt = 0;
					// `nextInt() % 2000` lies in -1999..1999, so the retry delay is 1 to 3999 ms.
					httpparser.nonsafeSleep((2000 + ran.nextInt() % 2000));
				}

			}
			if (httpconn != null)
				httpconn.disconnect();
			abuf.clearBuf();
	}
	// ==========================================================================================
	// AUDIO DRAWING THREAD
	// ==========================================================================================
	public void AudioDrawThread() {
	
		try {
			
			int audio_max_raw = 0;
			int 	old_audio_max_raw = 0;
			
			int idx = 0;
			long curTime = System.currentTimeMillis();
		
			m_line.open(audioFormat, bufSize);
			m_line.start();

			repaint();
			
			while (bAudioDrawRunning) {

				// Once a second, the oldest entry is dropped and the current peak is appended, so
				// the list stays at 18 entries. For example, a peak of 10000 gives 20*log10(10000)
				// = 80 dB.
				if(System.currentTimeMillis() - curTime >= 1000) {
					
					//refresh
					curTime = System.currentTimeMillis();

					audio_dbData.remove(0);
					audio_dbData.add((int) (20.0*Math.log10(audio_max_raw)));
					audio_max_raw = 0;	

					drawDecibel();
					
				}

				// Skip slots that are not filled yet
				if( abuf.state[abuf.idx] != 2 ) {
					
					// With no slot ready, the last block's peak is restored, so the next value
					// does not fall to 0 just because data arrived late.
					audio_max_raw = old_audio_max_raw;

					httpparser.nonsafeSleep(1);
					continue;
				}

				// Marks the slot 1 while it is played, so the detect thread skips it.
				abuf.state[abuf.idx] = 1;

				try {	/* eliminate the following Exception */
					// `SourceDataLine.write` blocks until the bytes are queued, which paces this
					// loop to the playback rate.
					m_line.write(abuf.buf[abuf.idx],0,abuf.len[abuf.idx]);
				} catch (Exception e) {
					// A failed write frees the slot and moves on without measuring it.
					abuf.state[abuf.idx] = 0;
					abuf.idx = (abuf.idx + 1) % abuf.maxBufSlot;
					continue;
				}

				httpparser.nonsafeSleep(1);
				int tmp_raw_int = 0;
				// Steps through 16-bit samples two bytes at a time; a trailing odd byte is
				// ignored. Both stereo channels count.
				for (idx=0; abuf.len[abuf.idx]-idx>=2; idx+=2) {
					
					// Assembles a signed little-endian sample, matching `bigEndian = false` in the
					// audio format.
					short tmp_raw = (short)(( abuf.buf[abuf.idx][idx+1] & 0xff )<<8 | ( abuf.buf[abuf.idx][idx] & 0xff));
					
					tmp_raw_int = tmp_raw*2;
					
					// Negative samples stay negative, so they never raise the peak. Top of range:
					// 32767 doubles to 65534, then 65534*2 - 31068 = 100000, which is 100 dB. The
					// middle band maps 6000 to 3609 and 31068 to 31084.
					if(tmp_raw_int < 6000)
						tmp_raw_int = tmp_raw_int*detectScale/100;
					else if(tmp_raw_int > 31068)
						tmp_raw_int = tmp_raw_int*2 - 31068;
					else
						tmp_raw_int = ((tmp_raw_int - 6000)*1240 + (31068 - tmp_raw_int)*144)/1000;
					
					if(tmp_raw_int > audio_max_raw)
						audio_max_raw = tmp_raw_int;
				}

				old_audio_max_raw = audio_max_raw;
				
				// Frees the slot for the detect thread and advances in strict ring order; the loop
				// waits on this index until it is filled.
				abuf.state[abuf.idx] = 0;
				abuf.idx = (abuf.idx + 1) % abuf.maxBufSlot;
				
			}

			// Runs only after `Stop` clears the flag, and plays out queued audio before releasing
			// the line.
			m_line.drain();
			m_line.stop();
			m_line.close();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
 
	}
	
	/**
	 * Returns 1 only when some returned entry has MicEnabled equal to "yes". A non-200 answer, no
	 * match, or any exception gives 0.
	 */
	private int getCamMicStatus() {
		try {

			String cfg = "/cgi/param.cgi?action=list&group=Audio&name=MicEnabled";
			HttpRequest gt = new HttpRequest(new URL(RemoteProtocol, RemoteHost, 
					Integer.parseInt(RemotePort), cfg), AccountCode);

			int i = 0, ret;
			ret = gt.getConfig("MicEnabled");
			if (ret == HttpURLConnection.HTTP_OK) {
				for (; i < gt.param.size(); ++i) {
					Hashtable<String, String> t = gt.param.get(i);
					if (t.containsKey("MicEnabled")) {
						if(t.get("MicEnabled").equals("yes"))
							return 1;
					}
				}
				
				return 0;//default
			}
			
			return 0;//default
			
		} catch (Exception e) {
			e.printStackTrace();
			return 0;//default
		}
		
	}
	
	/**
	 * Returns the first HTTPPort entry as an integer; a non-200 answer, no entry, or a parse
	 * failure gives 0.
	 */
	private int getHttpPort() {
		
		try {

			String cfg = "/cgi/param.cgi?action=list&group=System&name=HTTPPort";
			HttpRequest gt = new HttpRequest(new URL(RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort),
					cfg), AccountCode);

			int i = 0, ret;
			ret = gt.getConfig("HTTPPort");
			if (ret == HttpURLConnection.HTTP_OK) {
				for (; i < gt.param.size(); ++i) {
					Hashtable<String, String> t = gt.param.get(i);
					if (t.containsKey("HTTPPort")) {
						return Integer.parseInt(t.get("HTTPPort"));
					}
				}
				return 0;//default
			}
			
			return 0;//default
			
		} catch (Exception e) {
			e.printStackTrace();
			return 0;//default
		}
		
	}
	
	/**
	 * Returns the named item from the audio-detect settings list, or -1 when it is absent,
	 * unreadable or the request fails.
	 */
	private int getAudioDetectParam(String itemName) {
		
		try {

			String cfg = "/cgi/admin/ad.cgi?action=listall";
			
			HttpRequest gt = new HttpRequest(new URL(RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort),
					cfg), AccountCode);
			
			int i = 0, ret;
			ret = gt.getConfig(itemName);

			if (ret == HttpURLConnection.HTTP_OK) {
				for (; i < gt.param.size(); ++i) {
					
					Hashtable<String, String> t = gt.param.get(i);
					
					if (t.containsKey(itemName))
						return Integer.parseInt(t.get(itemName));
					
				}
				
				return -1; //default
			}
			
			return -1;//default
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;//default
		}
	}
	
	/**
	 * Both threads run this same object, so the method picks its loop by comparing the current
	 * thread with the stored references.
	 */
	public void run() {
		Thread me = Thread.currentThread();
		if (me == thdAudioDetect) {
			AudioDetectThread();
		} else if(me == thdAudioDraw){
			AudioDrawThread();
		}
	}

	public int Play() {
		
		// Each flag is set before its thread starts, so the loop sees it as true. A thread already
		// running is not started again.
		if (!bAudioDetectRunning) {
			bAudioDetectRunning = true;
			thdAudioDetect = new Thread(this);
			thdAudioDetect.start();
		}

		if(!bAudioDrawRunning) {
			bAudioDrawRunning = true;
			thdAudioDraw = new Thread(this);
			thdAudioDraw.start();
		}
		
		return 0;
	}

	/**
	 * Only clears the flags and returns at once; each thread leaves its loop at its next check.
	 */
	public int Stop() {

		bAudioDetectRunning = false;
		bAudioDrawRunning = false;

		return 0;
	}
	
	private void start() {
		Play();
	}

	private void stop() {
		Stop();
	}
	
	public void audioDetectStart() {
		
		// Do nothing while the camera microphone is disabled
		if (getCamMicStatus() == 0)
			return;
		
		if (detectStatus == DETECT_STOP) {
			detectStatus = DETECT_START;
			start();
		}
		
	}
	
	public void audioDetectStop() {
			
		// `detectStatus` keeps a repeated stop or start from calling `Stop`/`Play` again.
		if (detectStatus == DETECT_START) {
			detectStatus = DETECT_STOP;
			stop();
		}
		
	}
	
}
