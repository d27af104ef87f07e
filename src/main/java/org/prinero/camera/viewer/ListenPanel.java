/*
 * Streams audio from a camera over HTTP and plays it through the sound card, with a Swing button
 * that toggles listening. The button, listenStart and recordStart set status flags and call
 * start(), which launches a fetch thread and a play thread. Both threads run this same Runnable,
 * and run() picks the work by thread identity. The fetch thread reads one multipart part per loop
 * into the slot buffers abuf, abufRec and abufPcmRec, and decodes non-PCM profiles through DecJNI
 * into decodeBuf. The play thread writes to a SourceDataLine, and slot states 0, 1 and 2 hand each
 * buffer over between the two threads.
 */
package org.prinero.camera.viewer;

import java.awt.Insets;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ListenPanel extends JPanel implements Runnable {
	/**
	 * audioStatus holds AUDIO_PLAY or AUDIO_STOP, and audioRecStatus holds RECORD_START or
	 * RECORD_STOP. start() and stop() read both, so fetching continues while either one is active.
	 */
	public int audioStatus;
	public int audioRecStatus;
	private HttpParser httpparser;
	private Thread thdAudioGet;
	private Thread thdAudioPlay;
	/**
	 * The fetch thread fills all three buffers: abuf gets the raw part, abufRec a copy of it, and
	 * abufPcmRec the PCM form, which is raw for PCM and decoded otherwise.
	 */
	public Buffer abuf;
	public Buffer abufRec;
	public Buffer abufPcmRec;
	private URL url;
	public String RemoteHost;
	public String RemotePort;
	public String RemoteProtocol;
	private String AccountCode = "";
	/**
	 * Starts empty and is set only from a 401 challenge, so the first stream request goes without
	 * credentials and the next retry sends the computed header.
	 */
	private String StreamAccountCode = "";
	private String Username = "";
	private String Password = "";
	/**
	 * volatile so that flag writes from the GUI thread are seen by the worker loops that poll
	 * them.
	 */
	private volatile boolean bAudioGetRunning;
	private volatile boolean bAudioPlayRunning;
	private AudioFormat audioFormat;
	private FloatControl gainControl;
	private SourceDataLine m_line;
	private JButton listenBtn;
	private ViewerLanguage vLang;
	private int profileId = -1;
	private DecJNI decJni = null;
	/**
	 * One-slot handoff from the decoder to the player, using index 0 only; a decoded frame is not
	 * stored for playback while the previous one is still unconsumed.
	 */
	Buffer decodeBuf;
	/**
	 * Handle returned by AudioDecInit; it stays 0 for PCM, which is never decoded.
	 */
	private long pDecoder = 0;

	private final int bufSize = 131072;

	public final int AUDIO_PLAY = 1;
	public final int AUDIO_STOP = 0; 
	public final int RECORD_START = 1;
	public final int RECORD_STOP = 0; 
	
	private final int MAX_BUFFER_SIZE = 131072;
	private final int DECODE_BUFFER_SIZE = 131072;
	/**
	 * The profile id picks the output format, the stream type query and the decoder; the same
	 * value is passed to AudioDecInit.
	 */
	private final int PROFILE_PCM = 0;
	private final int PROFILE_ULAW = 1;
	private final int PROFILE_ADPCM = 2;
	private final int PROFILE_AAC = 3;

	private static final long serialVersionUID = 1L;

	public ListenPanel( URL turl,
						String accountCode, 
						String username,
						String password,
						ViewerLanguage vl, 
						int profile_Id) {
		url = turl;
    	AccountCode = accountCode;
    	Username = username;
    	Password = password;
    	vLang = vl;
    	profileId = profile_Id;
		
		// init() must run first because it opens nothing but sets the fields the GUI and the
		// worker threads use.
		init();
		initGUI();
	}
	
	/**
	 * Output is always 16-bit signed little-endian. For example, PCM is 8000 Hz stereo, which is
	 * 8000 × 2 channels × 2 bytes = 32000 bytes per second, while AAC is 48000 Hz stereo; an
	 * unknown profile keeps 8000 Hz mono.
	 */
	private AudioFormat getAudioFormat() {
		float sampleRate = 8000.0F;
		int sampleSizeInBits = 16;
		int channels = 1;
		boolean signed = true;	
		boolean bigEndian = false;

		switch (profileId) {
			case PROFILE_PCM:
				sampleRate = 8000.0F;
				sampleSizeInBits = 16;
				channels = 2;
				break;
			case PROFILE_ULAW:
				sampleRate = 8000.0F;
				sampleSizeInBits = 16;
				channels = 1;
				break;
			case PROFILE_ADPCM:
				sampleRate = 8000.0F;
				sampleSizeInBits = 16;
				channels = 1;
				break;
			case PROFILE_AAC:
				sampleRate = 48000.0F;
				sampleSizeInBits = 16;
				channels = 2;
				break;
			default:
				break;
		}
	
		return new AudioFormat(	sampleRate,
								sampleSizeInBits,
								channels,
								signed,
								bigEndian);
	}
	
	private void init() {
		audioStatus = AUDIO_STOP;
		audioRecStatus = RECORD_STOP;
		decodeBuf = new Buffer(DECODE_BUFFER_SIZE);
		decJni = new DecJNI();

		switch (profileId) {
			case PROFILE_PCM:
				break;
			case PROFILE_ULAW:
				pDecoder = decJni.AudioDecInit(PROFILE_ULAW);
				break;
			case PROFILE_ADPCM:
				pDecoder = decJni.AudioDecInit(PROFILE_ADPCM);
				break;
			case PROFILE_AAC:
				pDecoder = decJni.AudioDecInit(PROFILE_AAC);
				break;
			default:
				break;
		}
		
		// Each ring gets 8 slots of bufSize bytes, which is 131072.
		abuf = new Buffer(8, bufSize);
		abufRec = new Buffer(8, bufSize);
		abufPcmRec = new Buffer(8, bufSize);
		httpparser = new HttpParser();
		RemoteProtocol = url.getProtocol();
		RemoteHost = url.getHost();
		// URL.getPort() returns -1 when the URL names no port, so the protocol's default is used,
		// for example 80 for http and 443 for https.
		if (url.getPort() <= 0)
			RemotePort = String.valueOf(url.getDefaultPort());
		else
			RemotePort = String.valueOf(url.getPort());
		bAudioGetRunning = false;
		bAudioPlayRunning = false;
		
		// If no line matches the format, m_line stays null, and AudioPlayThread then fails at
		// open; that error is caught and printed there.
		try {
			audioFormat = getAudioFormat();
			DataLine.Info info = new DataLine.Info( SourceDataLine.class,
													audioFormat);
			m_line = (SourceDataLine) AudioSystem.getLine(info);
		} catch( Exception e) {
			e.printStackTrace();
		}
	}
	
	/** Initializes the GUI. */
    private void initGUI() {
        // Create the listen button.
        
        listenBtn = new JButton();
        listenBtn.setText( vLang.listen);
        listenBtn.setBounds( new java.awt.Rectangle( 0, 0, 0, 25));
        listenBtn.setSelected(false);
        listenBtn.setFocusable(false);
        listenBtn.setMargin(new Insets(0, 0, 0, 0));
        listenBtn.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed( java.awt.event.ActionEvent e) {
            	ListenBtnEvent();
            }
        });
        
        // With a null layout, the button's place comes only from its bounds.
        setLayout( null);
        add( listenBtn);
        setBackground( new java.awt.Color( 0, 0, 0));
        setVisible( true);
    }
	
	public void ListenBtnEvent() {
		// 0: microphone disabled on the camera
		if(getCamMicStatus() == 0) {	
			return;
		}
		
		if (audioStatus == AUDIO_STOP) {
			listenBtn.setText(vLang.listening);
			audioStatus = AUDIO_PLAY;
			start();
		}
		else if (audioStatus == AUDIO_PLAY) {
			listenBtn.setText(vLang.listen);
			audioStatus = AUDIO_STOP;
			stop();			
		}
	}
	
	/** Returns 1 if the microphone is enabled, 0 if disabled, 4 if unknown. */
	private int getCamMicStatus() {	
		try {
			String cfg = "/cgi/param.cgi?action=list&group=Audio&name=MicEnabled";
			
			// The first parameter table with MicEnabled equal to "yes" gives 1. An HTTP_OK reply
			// without such a table gives 0, and a non-OK reply or any exception falls through to
			// 4.
			HttpRequest gt = new HttpRequest( new URL(	RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort), 
												 		cfg), 
							 				  AccountCode);
			int i = 0;
			int ret = gt.getConfig("MicEnabled");

			if (ret == HttpURLConnection.HTTP_OK) {
				for(i=0; i < gt.param.size(); i++) {
					Hashtable<String, String> t = gt.param.get(i);
				
					if((t.containsKey("MicEnabled")) && (t.get("MicEnabled").equals("yes"))) {
						return 1;
					}
				}
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 4;
	}
	
	/**
	 * Returns the camera's HTTPPort value, or 0 when the request fails or the key is absent.
	 */
	private int getHttpPort() {	
		try {
			String cfg = "/cgi/param.cgi?action=list&group=System&name=HTTPPort";
			
			HttpRequest gt = new HttpRequest( new URL(	RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort), 
												 		cfg), 
							 				  AccountCode);
			int i = 0;
			int ret = gt.getConfig("HTTPPort");

			if (ret == HttpURLConnection.HTTP_OK) {
				for(i=0; i < gt.param.size(); i++) {
					Hashtable<String, String> t = gt.param.get(i);
				
					if(t.containsKey("HTTPPort")) {
						return Integer.parseInt(t.get("HTTPPort"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}

	public void AudioGetThread() {
		HttpURLConnection httpconn = null;
		Random ran = new Random( System.currentTimeMillis());
		int httpport = 0;
		String stream_cgi = "";
		byte[] tmpDecodeBuf = new byte[bufSize];
		
		// The stream is always requested over plain "http", so an https panel must first ask the
		// camera for its HTTP port.
		if(RemoteProtocol.toLowerCase().equals("https")) {
			httpport = getHttpPort();
		}
		else {
			httpport = Integer.parseInt(RemotePort);
		}
		
		switch (profileId) {
			case PROFILE_PCM:
				stream_cgi = "/cgi/audio/audio.cgi?type=PCM";
				break;
			case PROFILE_ULAW:
				stream_cgi = "/cgi/audio/audio.cgi?type=ULAW";
				break;
			case PROFILE_ADPCM:
				stream_cgi = "/cgi/audio/audio.cgi?type=ADPCM";
				break;
			case PROFILE_AAC:
				stream_cgi = "/cgi/audio/audio.cgi?type=AAC";
				break;
			default:
				break;
		}

		// Each pass is one connection. Any exception disconnects, clears the buffers, sleeps and
		// reconnects for as long as the flag stays set.
		while(bAudioGetRunning) {
			int size = 0;
			int cnt = 0;
			int recCnt = 0;
			int recPcmCnt = 0;
			int decodeLen = 0;

			// Resets the parser's read position so that bytes left over from a dropped connection
			// are not parsed as part of the new stream.
			httpparser.bufAvailable = 0;
			httpparser.bufRead = 0;
			
			try {
				URL myurl = new URL("http", RemoteHost, httpport, stream_cgi);
				httpconn = (HttpURLConnection)myurl.openConnection();
				httpconn.setRequestProperty("Authorization", StreamAccountCode);		
				httpconn.connect();
				
				// On 401 the Authorization value is computed from the challenge, but the method
				// still throws, so the retry after the sleep is the request that carries it.
				if (httpconn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					if (httpconn.getResponseCode()== HttpURLConnection.HTTP_UNAUTHORIZED) {
						StreamAccountCode = HttpParser.httpChallengeCompute(httpconn.getHeaderField("WWW-Authenticate"),
																				"GET",
																				stream_cgi,
																				Username, 
																				Password);
					}
					throw new Exception("AudioGetThread response  = " + httpconn.getResponseCode());
				}
				
				BufferedInputStream in = new BufferedInputStream( httpconn.getInputStream());
				String contentType = httpconn.getContentType();
				String boundary = httpparser.parseBoundary( contentType);
				
				if( boundary.length()  == 0)
					throw new Exception( "no boundary, exit");
					
				// Multipart delimiters are "--" plus the boundary; the code skips to the first
				// delimiter and then past that part's headers, which end at the blank line.
				boundary = "--" + boundary;
				httpparser.seekToPattern( in, boundary);
				httpparser.seekToPattern( in, "\r\n\r\n");
				
				while (bAudioGetRunning == true) {
					// Slots in state 1 are skipped because the player is writing them, but slots
					// in state 2 that were never played are overwritten. If every slot is 1, this
					// loop spins until one is released.
					while (abuf.state[cnt] == 1) {
						cnt++;
						cnt = cnt % abuf.maxBufSlot;
					}
					abuf.state[cnt] = 1;

					while (abufRec.state[recCnt] == 1) {
						recCnt++;
						recCnt = recCnt % abufRec.maxBufSlot;
					}
					abufRec.state[recCnt] = 1;

					while (abufPcmRec.state[recPcmCnt] == 1) {
						recPcmCnt++;
						recPcmCnt = recPcmCnt % abufPcmRec.maxBufSlot;
					}
					abufPcmRec.state[recPcmCnt] = 1;

					switch (profileId) {
						case PROFILE_PCM:
							size = httpparser.getOneBoundary(in, boundary, abuf.buf[cnt], bufSize, abuf.header[cnt]);
							if (size <= 0) {
								throw new IOException ("connection timeout");
							}
							break;
						case PROFILE_ULAW:
							/* read frame body raw data */
							size = httpparser.getOneBoundary(in, boundary, abuf.buf[cnt], bufSize, abuf.header[cnt]);
							if (size <= 0) {
								throw new IOException ("connection timeout");
							}
							/* Decode */
							decodeLen = decJni.AudioDecProcess(pDecoder, abuf.buf[cnt], size, tmpDecodeBuf);
							// Only when the player has emptied slot 0 does the decoded frame get
							// stored for playback; otherwise it is dropped for playback but still
							// copied to abufPcmRec below.
							if (decodeBuf.state[0] == 0) {
								decodeBuf.state[0] = 1;
								System.arraycopy(tmpDecodeBuf, 0, decodeBuf.dataBuf, 0, decodeLen);
								decodeBuf.len[0] = decodeLen;
								decodeBuf.state[0] = 2;
							}
							break;
						case PROFILE_ADPCM:
							/* read frame body raw data */
							size = httpparser.getOneBoundary(in, boundary, abuf.buf[cnt], bufSize, abuf.header[cnt]);
							if (size <= 0) {
								throw new IOException ("connection timeout");
							}
							/* Decode */
							decodeLen = decJni.AudioDecProcess(pDecoder, abuf.buf[cnt], size, tmpDecodeBuf);
							if (decodeBuf.state[0] == 0) {
								decodeBuf.state[0] = 1;
								System.arraycopy(tmpDecodeBuf, 0, decodeBuf.dataBuf, 0, decodeLen);
								decodeBuf.len[0] = decodeLen;
								decodeBuf.state[0] = 2;
							}
							break;
						case PROFILE_AAC:
							/* read frame body raw data */
							size = httpparser.getOneBoundary(in, boundary, abuf.buf[cnt], bufSize, abuf.header[cnt]);
							if (size <= 0) {
								throw new IOException ("connection timeout");
							}
							/* Decode */
							decodeLen = decJni.AudioDecProcess(pDecoder, abuf.buf[cnt], size, tmpDecodeBuf);
							if (decodeBuf.state[0] == 0) {
								decodeBuf.state[0] = 1;
								System.arraycopy(tmpDecodeBuf, 0, decodeBuf.dataBuf, 0, decodeLen);
								decodeBuf.len[0] = decodeLen;
								decodeBuf.state[0] = 2;
							}
							break;
						default:
							break;
					}

					// An unknown profile leaves size at 0, so it lands here and goes through the
					// reconnect path on every pass.
					if (size <= 0) {
						throw new IOException ("connection timeout");
					}

					abuf.len[cnt] = size;

					/* copy audio stream data to abufRec */
					abufRec.len[recCnt] = abuf.len[cnt];
					System.arraycopy(abuf.header[cnt], 0, abufRec.header[recCnt], 0, abuf.header[cnt].length);
					System.arraycopy(abuf.buf[cnt], 0, abufRec.buf[recCnt], 0, size);
					
					/* copy PCM data to abufPcmRec */
					if (profileId == PROFILE_PCM) {
						abufPcmRec.len[recPcmCnt] = abuf.len[cnt];
						System.arraycopy(abuf.header[cnt], 0, abufPcmRec.header[recPcmCnt], 0, abuf.header[cnt].length);
						System.arraycopy(abuf.buf[cnt], 0, abufPcmRec.buf[recPcmCnt], 0, size);
					}
					else {
						abufPcmRec.len[recPcmCnt] = decodeLen;
						System.arraycopy(abuf.header[cnt], 0, abufPcmRec.header[recPcmCnt], 0, abuf.header[cnt].length);
						System.arraycopy(tmpDecodeBuf, 0, abufPcmRec.buf[recPcmCnt], 0, decodeLen);
					}
					
					// States move to 2 only after all copies are done, so a reader never sees a
					// slot that is still being filled.
					abuf.state[cnt] = 2;
					abufRec.state[recCnt] = 2;
					abufPcmRec.state[recPcmCnt] = 2;
					cnt++;
					recCnt++;
					recPcmCnt++;
					cnt = cnt % abuf.maxBufSlot;
					recCnt = recCnt % abufRec.maxBufSlot;
					recPcmCnt = recPcmCnt % abufPcmRec.maxBufSlot;
				}			
			} catch (Exception e) {
				if (httpconn != null) {
					httpconn.disconnect();
				}
				httpconn = null;
				abuf.clearBuf();
				abufRec.clearBuf();
				abufPcmRec.clearBuf();
				cnt = recCnt = recPcmCnt = 0;
				// ran.nextInt() % 2000 ranges from -1999 to 1999, so the delay is 1 to 3999 ms.
				// For example, -5001 % 2000 = -1001, which gives 999 ms.
				httpparser.nonsafeSleep(2000 + (ran.nextInt() % 2000));
			}
		}

		// Reached once the flag is cleared and the current read or sleep returns.
		if (httpconn != null) {
			httpconn.disconnect();
		}
		abuf.clearBuf();
		abufRec.clearBuf();
		abufPcmRec.clearBuf();
	}

	/**
	 * PCM plays abuf slots in order from abuf.idx, while the other profiles replay decodeBuf slot
	 * 0. Either way the loop polls every 1 ms until data is in state 2.
	 */
	public void AudioPlayThread() {
		try {
			// The line's buffer size is given in bytes, here 131072.
			m_line.open(audioFormat, bufSize);
			m_line.start();
			
			while (bAudioPlayRunning) {
				/* write play audio data to audio device */
				switch (profileId) {
					case PROFILE_PCM:
						if (abuf.state[abuf.idx] != 2) {
							httpparser.nonsafeSleep(1);
							continue;
						}
						else {
							// The slot is set to state 1 during the write so that the fetch thread
							// skips it.
							abuf.state[abuf.idx] = 1;
							m_line.write(abuf.buf[abuf.idx], 0, abuf.len[abuf.idx]);
							httpparser.nonsafeSleep(1);
							abuf.state[abuf.idx] = 0;
							abuf.idx++;
							abuf.idx = abuf.idx % abuf.maxBufSlot;
						}
						break;
					case PROFILE_ULAW:
						if (decodeBuf.state[0] != 2) {
							httpparser.nonsafeSleep(1);
							continue;
						}
						decodeBuf.state[0] = 1;
						m_line.write(decodeBuf.dataBuf, 0, decodeBuf.len[0]);
						httpparser.nonsafeSleep(1);
						decodeBuf.state[0] = 0;
						break;
					case PROFILE_ADPCM:
						/* write play audio data to audio device */
						if (decodeBuf.state[0] != 2) {
							httpparser.nonsafeSleep(1);
							continue;
						}
						decodeBuf.state[0] = 1;
						m_line.write(decodeBuf.dataBuf, 0, decodeBuf.len[0]);
						httpparser.nonsafeSleep(1);
						decodeBuf.state[0] = 0;
						break;
					case PROFILE_AAC:
						/* write play audio data to audio device */
						if (decodeBuf.state[0] != 2) {
							httpparser.nonsafeSleep(1);
							continue;
						}
						decodeBuf.state[0] = 1;
						m_line.write(decodeBuf.dataBuf, 0, decodeBuf.len[0]);
						httpparser.nonsafeSleep(1);
						decodeBuf.state[0] = 0;
						break;
					default:
						break;
				}
			} //end while

			// drain() blocks until the queued samples have played, so stopping does not cut off
			// the last frame.
			m_line.drain();
			m_line.stop();
			m_line.close();
		} catch( Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Both threads wrap this object, and the thread fields are assigned before start(), so the
	 * identity test always sees the right field.
	 */
	@Override
	public void run() {
        // Run the worker that belongs to the current thread
        Thread me = Thread.currentThread();
        
        if(me == thdAudioGet)
        	AudioGetThread();
        else if(me == thdAudioPlay)
        	AudioPlayThread();
	}
	
	/**
	 * Does nothing if fetching is already running. The flag is set before the thread starts so
	 * that its loop runs; the method always returns 0.
	 */
	public int GetAudio() {
		if (bAudioGetRunning == false) {
			bAudioGetRunning = true;
			thdAudioGet = new Thread( this);
			thdAudioGet.start();
		}
		return 0;
	}
	
	public int PlayAudio() {
		if (bAudioPlayRunning == false) {
			bAudioPlayRunning = true;
			thdAudioPlay = new Thread( this);
			thdAudioPlay.start();
		}
		return 0;
	}

	
	/**
	 * Only clears the flag; the thread ends after its current blocking read or sleep.
	 */
	public int StopGetAudio() {
		bAudioGetRunning = false;
		return 0;
	}
	
	public int StopPlayAudio() {
		bAudioPlayRunning = false;
		return 0;
	}

	/**
	 * Fetching runs if listening or recording is on, but the player runs only for listening.
	 */
	private void start() {
		if (audioStatus == AUDIO_PLAY || audioRecStatus == RECORD_START) {
			GetAudio();	
		}

		if (audioStatus == AUDIO_PLAY) {
			PlayAudio();
		}
	}
	
	/**
	 * Fetching stops only when both listening and recording are off, so stopping one keeps the
	 * stream alive for the other.
	 */
	private void stop( ) {
		if (audioStatus == AUDIO_STOP && audioRecStatus == RECORD_STOP) {
			StopGetAudio();
		}

		if (audioStatus == AUDIO_STOP) {
			StopPlayAudio();
		}
	}
	
	/**
	 * Returns -3 if the microphone is disabled, -4 if its status is unknown, and 0 otherwise.
	 * Unlike the button, an unknown status blocks here.
	 */
	public int listenStart() {
		int status = 0;
		if((status = getCamMicStatus()) != 1) {
			if(status == 0) {
				return -3;
			}
			else if(status == 4) {
				return -4;
			}
		}
		
		if (audioStatus == AUDIO_STOP) {
			audioStatus = AUDIO_PLAY;
			start();
		}

		return 0;
	}
	
	public int listenStop() {
		if (audioStatus == AUDIO_PLAY) {
			audioStatus = AUDIO_STOP;
			stop();	
		}
		return 0;
	}
	
	/**
	 * Uses the same microphone checks and return codes as listenStart, but starts only the fetch
	 * thread unless listening is also on.
	 */
	public int recordStart() {
		int status = 0;
		if((status = getCamMicStatus()) != 1) {
			if(status == 0) {
				return -3;
			}
			else if(status == 4) {
				return -4;
			}
		}
		
		if (audioRecStatus == RECORD_STOP) {
			audioRecStatus = RECORD_START;
			start();
		}
		
		return 0;
	}
	
	/**
	 * The player is not touched; fetching stops only if listening is off as well.
	 */
	public int recordStop() {
		if (audioRecStatus == RECORD_START) {
			audioRecStatus = RECORD_STOP;
			stop();
		}
		return 0;
	}
}
