package org.prinero.camera.viewer;

import java.util.TimerTask;

public class SnapTimer extends TimerTask 
{
	private RecordPanel rpanel;
	
	public SnapTimer( RecordPanel rp )
	{ 
		rpanel = rp;
	}

	// used to give a brief delay when a snapshot 
	// button is pressed, effectively ignoring double
	// clicks
	public void run()
	{
		try 
        {
			Thread.sleep( 500 );    // 500ms (1/2 a second)
			rpanel.setSnapBtn(); 
        } 
        
        catch( Exception e ) 
        {
            e.printStackTrace();
        }
	}
}
