/*
 * Push-to-talk panel that records microphone audio and streams it to the camera as a multipart
 * HTTP POST. The button or talkStart first queries the camera's talking status, then Play starts
 * two threads on this same Runnable: one fills slots of the shared Buffer tbuf from the
 * TargetDataLine, the other writes ready slots, each prefixed by hbuf, as parts on a raw socket.
 * The slot state array is the only handshake between the two threads, and Stop just clears the two
 * volatile flags so both loops end on their own.
 */
package org.prinero.camera.viewer;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JButton;
import javax.swing.JPanel;

public class TalkPanel extends JPanel implements Runnable 
{
	private static final long serialVersionUID = 1L;
	
    public int talkStatus;
    public final int TALK_START = 1;
    public final int TALK_STOP = 0;
    
    private AudioFormat audioFormat;
    private JButton talkBtn;
    private URL url;
    public String RemoteHost, RemotePort, RemoteProtocol;
    private String AccountCode = "", StreamAccountCode = "", Username = "", Password = "";
    
    private Thread thdMicGet;
    private Thread thdMicSend;
    /**
     * Volatile because Stop writes these on the caller's thread while the capture and send loops
     * poll them.
     */
    private volatile boolean bMicGetRunning;
    private volatile boolean bMicSendRunning;
    private TargetDataLine targetDataLine = null;
    /**
     * Shared ring of slots; the states used here are 1 while a slot is being filled or sent, 2
     * when it holds audio ready to send, and 0 once it has been sent.
     */
    Buffer tbuf;
    private HttpParser httpparser;
    /**
     * Written ahead of every audio chunk and counted in its Content-Length; only bytes 4 and 5 are
     * set, the rest stay zero.
     */
    public byte[] hbuf;
    
    /**
     * Resolved once in init; stays null if the host cannot be resolved, because that exception is
     * swallowed.
     */
    private InetAddress RemoteAddress;
    
	private ViewerLanguage vLang;
	private VideoPanel vp;
	
	private final int MAX_BUFFER_SIZE = 8192;
	/**
	 * At 8000 frames/s of 16-bit mono (2 bytes a frame) one read of 4000 bytes is 250 ms of audio.
	 */
	private final int bufSize = 4000;
	private final String contentType = "multipart/mixed;boundary=myboundary";
    private final String myboundary = "--myboundary\r\n";
	
	public TalkPanel( URL turl, String accountCode, String username, 
	                  String password, ViewerLanguage vl, VideoPanel panel )
	{
		url = turl;
		AccountCode = accountCode;
        Username = username;
        Password = password;
		vLang = vl;
		vp = panel;
		
		init();
		initGUI();
	}
	
	/**
	 * Fixed capture format: 8 kHz, 16-bit signed little-endian mono PCM, which the sender posts to
	 * the type=PCM endpoint.
	 */
	private AudioFormat getAudioFormat()
	{
		float sampleRate = 8000.0F;
		//8000,11025,16000,22050,44100

		int sampleSizeInBits = 16;
		//8,16

		int channels = 1;
		//1,2

		boolean signed = true;
		//true,false

		boolean bigEndian = false;
		//true,false

		return new AudioFormat( sampleRate, sampleSizeInBits, channels, signed, bigEndian );
	}

	private void init()
	{
        // targetDataLine stays null when the platform has no matching capture line, and talking
        // then refuses to start.
        talkStatus = TALK_STOP;
        tbuf = new Buffer(8, MAX_BUFFER_SIZE );
        hbuf = new byte[28];
        
        // fixed header bytes sent before each audio chunk
        hbuf[4] = (byte) 0xa0;
        hbuf[5] = (byte) 0x0f;
        
        RemoteProtocol = url.getProtocol();
    	RemoteHost = url.getHost();
    	
    	try 
		{
			RemoteAddress = InetAddress.getByName( RemoteHost );
    	}
    	catch( UnknownHostException e ){}
    	
    	// URL.getPort is -1 when no port is written in the URL, so the protocol's default port is
    	// used instead.
    	if ( url.getPort() <= 0 )
			RemotePort = String.valueOf(url.getDefaultPort());
		else
			RemotePort = String.valueOf(url.getPort());
    	
    	try 
	    {
	        audioFormat = getAudioFormat();
	        DataLine.Info dataLineInfo = new DataLine.Info( TargetDataLine.class, audioFormat );
	
	        // The line is only obtained here; MicGetThread opens and starts it each time talking
	        // begins.
	        if( AudioSystem.isLineSupported( dataLineInfo ) ) 
	            targetDataLine = (TargetDataLine) AudioSystem.getLine( dataLineInfo );
	    } 
	    
	    catch( Exception e ) 
	    {
	        e.printStackTrace();
	    }
	    
	    bMicGetRunning = false;
        bMicSendRunning = false;
        
        httpparser = new HttpParser();
	}
	
	private void initGUI()
	{
		talkBtn = new JButton();
		talkBtn.setText( vLang.talk );
		talkBtn.setBounds(new Rectangle( 0, 0, 0, 25 ));
		talkBtn.setSelected( false );
		talkBtn.setFocusable( false );
		talkBtn.setMargin( new Insets( 0, 0, 0, 0 ) );
		talkBtn.addActionListener(new ActionListener() {	
			public void actionPerformed( ActionEvent e ) 
			{
				TalkBtnEvent();
			} 
		});
        
	    setLayout( null );
		add( talkBtn );
	    setBackground( new Color( 0, 0, 0 ) );
	    setVisible( true );
	}
	
	/**
	 * Any non-zero camera status or a missing capture line silently leaves talking stopped, unlike
	 * talkStart, which returns a code.
	 */
	private void TalkBtnEvent()
    {
		if( talkStatus == TALK_STOP )
		{
			// get camera speaker status
			if(getCamSpeakerStatus() != 0)
				return;
			if( targetDataLine == null )
				return;
			
			talkBtn.setText( vLang.talking );
            talkStatus = TALK_START;  
            start();
		}
		else if( talkStatus == TALK_START )
		{			
			talkBtn.setText( vLang.talk );
            talkStatus = TALK_STOP;               
            stop(); 
		}
	}
	
	// get the camera speaker status
	private int getCamSpeakerStatus()
	{
		// Returns 1 or 2 when a "talking" entry equals that value, 0 when the request succeeds
		// without either, and 4 when the reply is not 200 or anything throws; a reply with
		// talking=0 gives 0 and lets talking start.
		try
		{						
			// check is talking
			String cfg = "/cgi/query/query.cgi?talking";
			HttpRequest gt = new HttpRequest( new URL( RemoteProtocol, RemoteHost, 
					Integer.parseInt( RemotePort ), cfg ), AccountCode );
			Hashtable<String, String> t;
			int i = 0;
			int ret = gt.getConfig( "talking" );
			
			if ( ret == HttpURLConnection.HTTP_OK )
			{
				for ( i = 0; i < gt.param.size(); i++ )
				{
					t = gt.param.get( i );
					
					if ( t.containsKey( "talking" ) )
					{
						if ( t.get( "talking" ).equals("1") ) return 1; 
					    if ( t.get( "talking" ).equals("2") ) return 2;
					}
				}
		    }	
			else
				return 4;	
			
			return 0;
		}
		catch ( Exception e ) { e.printStackTrace(); }	
		return 4;	
	}
	
	// get the http port from the camera
	private int getHttpPort(){
		// Returns the first HTTPPort value in the reply, or 0 when the request fails, is not 200
		// or has no such key.
		try {						
			String cfg = "/cgi/param.cgi?action=list&group=System&name=HTTPPort";
			HttpRequest gt = new HttpRequest( new URL( RemoteProtocol, RemoteHost, 
					Integer.parseInt( RemotePort ), cfg ), AccountCode );
			Hashtable<String, String> t;
			int i = 0;
			int ret = gt.getConfig("HTTPPort");
			
			if ( ret == HttpURLConnection.HTTP_OK )
			{
				for ( i = 0; i < gt.param.size(); i++ ) {
					t = gt.param.get( i );
					
					if ( t.containsKey( "HTTPPort" ) ) {
						return Integer.parseInt(t.get( "HTTPPort"));
					}
				}
		    }	
			
		} catch ( Exception e ) { e.printStackTrace(); }	
		return 0;	
	}

    /**
     * Capture loop: takes the next slot not in state 1, marks it 1 while filling, then marks it 2
     * with its length and moves on modulo maxBufSlot. A read of zero bytes or fewer ends the loop
     * through the exception path, which closes the line.
     */
    public void MicGetThread(){
		// mic save
    	int cnt = 0;
        int size = 0;
        
        try 
        {
            targetDataLine.open( audioFormat );
            targetDataLine.start();
            
            while ( bMicGetRunning ) 
            {
            	// skip slots that are currently being filled
            	while ( tbuf.state[cnt] == 1 )
    				cnt = ( cnt + 1 ) % tbuf.maxBufSlot;
            	
            	tbuf.state[cnt] = 1;
            	size = ( new AudioInputStream( targetDataLine ) ).read( tbuf.buf[cnt], 0, bufSize );
            	
            	if(size > 0)
            	{
            		tbuf.state[cnt] = 2;
            		tbuf.len[cnt] = size;
            		cnt = ( cnt + 1 ) % tbuf.maxBufSlot;                
            	}
            	else
            		throw new IOException("connection timeout");
            }
            
            targetDataLine.stop();
            targetDataLine.close();
        } 
        
        catch( Exception e ) 
        {
            e.printStackTrace();
            targetDataLine.close();
            tbuf.clearBuf();
            cnt = 0;
        } 
        
        // Runs after both a normal end and an exception.
        tbuf.clearBuf();
    }
    
    /**
     * Each pass of the outer loop opens a new socket and sends a POST whose parts go on until the
     * flag is cleared. The inner loop writes ready slots in ring order from tbuf.idx and otherwise
     * calls nonsafeSleep(1). Any exception, including the one thrown on purpose after an
     * authentication challenge, closes the socket and waits before the next connection.
     */
    public void MicSendThread()
    {
		Random ran = new Random( System.currentTimeMillis() );
		String stream_cgi = "";
		int httpport = 0;
		
		// Audio goes over a plain Socket, so for an https URL the camera's HTTP port is fetched
		// instead of the TLS port; getHttpPort gives 0 on failure.
		if( RemoteProtocol.toLowerCase().equals( "https" ) )
        {
			httpport = getHttpPort();
		}
        else
        {
			httpport = Integer.parseInt( RemotePort );
		}
        
    	stream_cgi = "/cgi/audio/audio.cgi?type=PCM";
    	
    	while( bMicSendRunning ) 
    	{
    		Socket tk_sktClient = null;
    		try 
    		{
    			String tk_sRequest = "";
    			
    			tk_sRequest += "POST " + stream_cgi + " HTTP/1.1\r\n";
    			// StreamAccountCode starts empty, so the first connection has a blank
    			// Authorization value until a challenge fills it in.
    			tk_sRequest += "Authorization: " + StreamAccountCode + "\r\n";
    			tk_sRequest += "Content-Type: " + contentType + "\r\n";
    			tk_sRequest += "\r\n";
    			    			
                tk_sktClient = new Socket( RemoteAddress, httpport );
    			DataOutputStream tk_Output = new DataOutputStream( tk_sktClient.getOutputStream() );
    			BufferedReader tk_Input = new BufferedReader( new InputStreamReader( tk_sktClient.getInputStream() ) );
    			tk_Output.write( tk_sRequest.getBytes() );
           		
    			while( bMicSendRunning )
    			{
    				// send only slots that have been filled with audio
    				if( tbuf.state[tbuf.idx] == 2 )
    				{
    					// Marked 1 while writing so the capture thread skips this slot.
    					tbuf.state[tbuf.idx] = 1;
    					
    					tk_Output.write( myboundary.getBytes(), 0, myboundary.length() );
						// Covers header plus audio, e.g. 28 + 4000 = 4028 for a full chunk; char
						// count equals byte count because the text is ASCII.
						String contentLength = "Content-Length: " + (hbuf.length+tbuf.len[tbuf.idx]) + "\r\n\r\n";
						tk_Output.write( contentLength.getBytes(), 0, contentLength.length() );
						tk_Output.write( hbuf, 0, hbuf.length );
						tk_Output.write( tbuf.buf[tbuf.idx], 0, tbuf.len[tbuf.idx] );
						
						// The slot is freed and the read position advanced only after the whole
						// part has been written.
						tbuf.state[tbuf.idx] = 0; 
						tbuf.idx = ( tbuf.idx + 1 ) % tbuf.maxBufSlot;
						
						// The reply is read only when data is already waiting, so sending never
						// waits on it; at most one line is read per chunk.
						if( tk_Input.ready() )
	    	            {
							String line = tk_Input.readLine();
							
		    	            if( line.contains( "WWW-Authenticate" ) )
		    	            {	    	            
		    	            	String httpChallenge = "";
		    	            	
		    	            	if( line.contains( "Basic" ) )
		    	            	{
		    	            		httpChallenge = line.substring( line.indexOf( "Basic" ) );
		    	            	}
		    	            	else if( line.contains( "Digest" ) )
		    	            	{
		    	            		httpChallenge = line.substring( line.indexOf( "Digest" ) );
		    	            	}
		    	            	
		    	                // The value for the next connection is computed from the Basic or
		    	                // Digest challenge for POST on this path; the throw below then
		    	                // forces that reconnect.
		    	                StreamAccountCode = HttpParser.httpChallengeCompute( httpChallenge, "POST", 
		    	                		              		                         stream_cgi, Username, Password );
		    	                                                                
		    	                // force to reconnect remote host
		    	                tk_Input.close();
		    	                tk_Output.close();
		    	                tk_sktClient.close();
		    	                
		    	                throw new Exception( "MicSendThread response  = 401" );
		    	            }
	    	            }
    				}
    				else
    					httpparser.nonsafeSleep( 1 );
    			}
    			
    			tk_Input.close();
		        tk_Output.close();
		        tk_sktClient.close();
    		}
    		catch( Exception e )
    		{
    			try
    			{
    				if( tk_sktClient != null ) tk_sktClient.close();
    			}
    			catch( IOException e2 ) {}
    			// Java's % keeps the sign, so the wait is 2000 plus a value in -1999..1999, i.e. 1
    			// to 3999 ms, which spreads out the retries.
    			httpparser.nonsafeSleep( 2000 + ( ran.nextInt() % 2000 ) );
    		}
    	}
    }
    
    public void run()
	{
		// Both workers run this same object, so the current thread's identity picks which loop to
		// run.
		Thread me = Thread.currentThread();
		
    	if ( me == thdMicGet  )
    	{
    		MicGetThread();
    	}	
    	else if ( me == thdMicSend  )
    	{
    		MicSendThread();
    	}
	}
    
    /**
     * Starts a worker only when its flag is false, so repeated calls add no threads.
     */
    public int Play()
    {
    	if( bMicGetRunning == false )
    	{
    		bMicGetRunning = true;
    		thdMicGet = new Thread( this );
    		thdMicGet.start();
    	}
    	
    	if( bMicSendRunning == false )
    	{
    		bMicSendRunning = true;
    		thdMicSend = new Thread( this );
    		thdMicSend.start();
    	}
    	
    	return 0;
    }
    
    /**
     * Only asks the loops to end and does not wait for them; MicGetThread closes the line on its
     * way out.
     */
    public int Stop()
    {
    	bMicGetRunning = false; 
    	bMicSendRunning = false;
    	
    	return 0;
    }

    private void start() 
    {
    	Play();
    }
    
    private void stop()
    {
    	Stop();
    }

	/**
	 * Returns 0 when talking starts or is already on, -1 or -3 for camera status 1 or 2, -4 when
	 * the status query fails, and -2 when there is no capture line; the button text is left as it
	 * is.
	 */
	public int talkStart()
	{
		if( talkStatus == TALK_STOP )
		{
			int status = 0;
			
			// get camera speaker status
			if((status = getCamSpeakerStatus()) != 0)
			{
				if( status == 1 )
					return -1;
				else if( status == 2 )
					return -3;
				else if( status == 4 )
					return -4;
			}
			if( targetDataLine == null  )
          		return -2;
			
            talkStatus = TALK_START;  
            start();
		}
		
		return 0;
	}
	
	public int talkStop()
	{
		if( talkStatus == TALK_START )
		{
            talkStatus = TALK_STOP;               
            stop(); 
        }
        
		return 0;
	}
}
