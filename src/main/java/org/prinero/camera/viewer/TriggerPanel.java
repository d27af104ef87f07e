/*
 * Panel with one button that switches the camera's trigger output by sending a trigger.cgi request
 * with alarm=1 or alarm=0 under the path for the user's group. The stored state and the button
 * text change only when that request returns HTTP 200, so a failed request leaves both as they
 * were.
 */
package org.prinero.camera.viewer;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JPanel;

public class TriggerPanel extends JPanel 
{
	private static final long serialVersionUID = 1L;
	
	private JButton trigBtn;
	private int trigoutStatus = 0, userGroup = 0;
	private URL url;
    public String RemoteHost, RemotePort, RemoteProtocol;
	private String AccountCode;
	/**
	 * Indexed by userGroup to pick the path prefix: 0 admin, 1 users, 2 guest.
	 */
	private String[] user = {"admin", "users", "guest"};
	private String[] trigStatus = {"low", "high"};
	private ViewerLanguage vLang;
	
	private final int TRIGOUT_STOP = 0;
	private final int TRIGOUT_START = 1;
	
	public TriggerPanel( URL turl, String accountCode, int userGrp, ViewerLanguage vl )
	{
		url = turl;
		AccountCode = accountCode;
		userGroup = userGrp;
		vLang = vl;
		
		init();
		initGUI();
	}
	
	/**
	 * Initial class value
	 * 
	 */
	private void init()
	{
		// Remote URL detection
		RemoteProtocol = url.getProtocol();
    	RemoteHost = url.getHost();
    	
    	// getPort is -1 when the URL has no port, so the protocol's default is used.
    	if ( url.getPort() <= 0 )
			RemotePort = String.valueOf(url.getDefaultPort());
		else
			RemotePort = String.valueOf(url.getPort());
	}
	
	/**
	 * Initialize Graphical User Interface
	 * 
	 */
	private void initGUI()
	{
		// The button is created only for a non-negative group; otherwise the panel stays empty.
		if ( userGroup >= 0)
		{		
			trigBtn = new JButton();
			// trigoutStatus is still 0 here, so the button always starts as trigout.
			if( trigoutStatus == TRIGOUT_START )
				trigBtn.setText( vLang.trigouting );
			else
				trigBtn.setText( vLang.trigout );
			trigBtn.setSelected( false );
			trigBtn.setFocusable( false );
			trigBtn.setMargin( new Insets( 0, 0, 0, 0 ) );
			trigBtn.setBounds(new Rectangle( 0, 0, 0, 25 ));
			trigBtn.addActionListener(new ActionListener() {	
				public void actionPerformed( ActionEvent e ) 
				{
					TrigBtnEvent();
				}
			});
			add( trigBtn );
		}
	    
		setLayout( null );
	    setBackground( new Color( 0, 0, 0 ) );
	    setVisible( true );
	}
	
	/**
	 * Event handler of trigger button
	 * 
	 */
	private void TrigBtnEvent()
	{
		int ret = 0;
		
		// From stopped, a click sends alarm=1 and, on 200, shows trigouting and records the output
		// as started.
		if( trigoutStatus == TRIGOUT_STOP )
		{
			ret = setTrigout(1);
			
			if ( ret == HttpURLConnection.HTTP_OK )
			{
				trigBtn.setText( vLang.trigouting );
				trigoutStatus = TRIGOUT_START;
			}
		}
		else if( trigoutStatus == TRIGOUT_START )
		{			
			ret = setTrigout(0);
		
			if ( ret == HttpURLConnection.HTTP_OK )
			{
				trigBtn.setText( vLang.trigout );
				trigoutStatus = TRIGOUT_STOP;
			}
		}
	}
	
	/**
	 * Set trigger status
	 * 
	 * @param status: 0 -> low, 1 -> high
	 * @return status: error code
	 */
	private int setTrigout(int status)
	{
		int ret = 0;
		
		// With userGroup 1 and status 1 this gives /users/trigger.cgi?alarm=1.
		String cfg = "/" + user[userGroup] + "/trigger.cgi?alarm=" + status;
			
		try
		{						
			HttpRequest st = new HttpRequest( new URL( RemoteProtocol, RemoteHost, 
					Integer.parseInt( RemotePort ), cfg ), AccountCode );
		    // ret stays 0 if the request throws, and 0 never equals HTTP_OK, so the caller keeps
		    // its state.
		    ret=st.setConfig();
		}
		catch ( Exception e ) { e.printStackTrace(); }
		
		return ret;
	}
}
