/*
 * A Swing panel with record, snapshot and browse buttons. Record toggles recording through the
 * muxer it is given (MP4 or AVI), snapshot asks VideoPanel to save a frame, and browse stores the
 * chosen folder as the SAVEPATH cookie. Starting a recording runs the muxer thread, schedules a
 * recordTimer every recordTime ms, requests a start and then busy-waits on the muxer's
 * RECORD_START or RECORD_ERROR flags. Free disk space is checked last. recordStatus is the toggle
 * state shared by the button handler, changeToRecordStop and the doManual methods, and it decides
 * whether the next call starts or stops.
 */
package org.prinero.camera.viewer;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Timer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class RecordPanel extends JPanel
{
	private static final long serialVersionUID=1;

	private JButton browseBtn;
	public JButton snapBtn;
	private JButton recordBtn;

	private VideoPanel vp;
	private ListenPanel ap;
	private CookieManage cmanage;
 
	/**
	 * Holds RECORD_START (1) or RECORD_STOP (0).
	 */
	public int recordStatus;

	private ViewerLanguage vLang;

	private Timer timer=null;
	private Timer snaptimer=null;

	/**
	 * Lets checkDiskSpace skip its check on a 1.5 runtime, which has no File.getFreeSpace.
	 */
	private String jre_vsn;

	private Muxer muxer=null;

	/**
	 * Period of the recordTimer in milliseconds: 300*1000 = 300000, five minutes.
	 */
	public int recordTime=300*1000;
	public final int RECORD_START=1;
	public final int RECORD_STOP=0;

	public RecordPanel(CookieManage cm,VideoPanel vpanel,ListenPanel apanel,ViewerLanguage vl,Muxer fileMuxer)
	{
		vLang=vl;
		// jre_vsn and vLang must be set before initGUI, which reads the button texts from vLang.
		jre_vsn = System.getProperty("java.version");
		init(cm,vpanel,apanel,fileMuxer);
		initGUI();
	}

	private void init(CookieManage cm,VideoPanel vpanel,ListenPanel apanel,Muxer fileMuxer)
	{
		recordStatus=RECORD_STOP;
		cmanage=cm;
		vp=vpanel;
		ap=apanel;
		muxer=fileMuxer;
	}

	private void initGUI()
	{ 
   	   	this.recordBtn=new JButton();
   	   	this.recordBtn.setText(vLang.record);
   	   	// The buttons are stacked at y 0, 25 and 50 with height 25, placed by bounds because the
   	   	// layout is null.
   	   	this.recordBtn.setBounds(new Rectangle(0, 0, 0, 25));
   	   	this.recordBtn.setSelected(false);
   	   	this.recordBtn.setFocusable(false);
		this.recordBtn.setMargin(new Insets(0, 0, 0, 0));  //shrink the button
   	   	this.recordBtn.addActionListener(new ActionListener()
   	   	{
 			public void actionPerformed(ActionEvent e)
 			{
 				// Audio recording starts only when the toggle will start, and it is stopped again
 				// whenever the status ends up stopped. This covers a failed start as well as a
 				// normal stop.
 				if(muxer instanceof Mp4Muxer)
   	   			{
 		   	   		if(RecordPanel.this.recordStatus==RECORD_STOP) ap.recordStart();
 					RecordPanel.this.manualRecordMp4Event();
 		   	   		if(RecordPanel.this.recordStatus==RECORD_STOP) ap.recordStop();
   	   			}
 				else if(muxer instanceof AviMuxer)
 				{
 		   	   		if(RecordPanel.this.recordStatus==RECORD_STOP) ap.recordStart();
 					RecordPanel.this.manualRecordAviEvent();
 		   	   		if(RecordPanel.this.recordStatus==RECORD_STOP) ap.recordStop();
 				}
 			}
   		});

       	this.snapBtn=new JButton();
   	   	this.snapBtn.setText(vLang.snapshot);
   	   	this.snapBtn.setBounds(new Rectangle(0, 25, 0, 25));
   	   	this.snapBtn.setSelected(false);
   	   	this.snapBtn.setFocusable(false);
		this.snapBtn.setMargin(new Insets(0, 0, 0, 0));  //shrink the button
   	   	this.snapBtn.addActionListener(new ActionListener()
   	   	{
 			public void actionPerformed(ActionEvent e)
 			{
 		   		snapshotEvent();
 			}
   		});

   	   	this.browseBtn=new JButton();
   	   	this.browseBtn.setText(vLang.browse2);
   	   	this.browseBtn.setBounds(new Rectangle(0, 50, 0, 25));
   	   	this.browseBtn.setSelected(false);
   	   	this.browseBtn.setFocusable(false);
		this.browseBtn.setMargin(new Insets(0, 0, 0, 0));  //shrink the button
   	   	this.browseBtn.addActionListener(new ActionListener()
   	   	{
 			public void actionPerformed(ActionEvent e)
 			{
 		   		browseEvent();
 			}
   		});
 		
		setLayout(null);

		this.add(this.recordBtn);
		this.add(this.snapBtn);
		this.add(this.browseBtn);

		this.setBackground(new Color(0, 0, 0));
		this.setVisible(true);
	}

	private void showRecordingTips()
	{
		if(vLang.recordingmsg.equals("")==false)
		{
			JOptionPane.showMessageDialog(null,vLang.recordingmsg,vLang.recordingmsgtitle,JOptionPane.WARNING_MESSAGE);
		}
   	}

	private void showFolderSelect(String path_cookie)
	{
		try
		{
			// The chooser opens in the given folder and accepts directories only.
			JFileChooser chooser=new JFileChooser(path_cookie);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

			int status=chooser.showOpenDialog(this);
			File f=chooser.getSelectedFile();
			// Cancelling writes nothing; on approval the canonical path plus a separator is saved
			// as SAVEPATH.
			if(status==JFileChooser.APPROVE_OPTION)
			{
				cmanage.writeCookie("SAVEPATH",f.getCanonicalPath()+System.getProperty("file.separator"));
			}

		}
		catch(IOException e2)
		{
			e2.printStackTrace();
		}
	}

	public void browseEvent()
	{
		// With no save path yet, the chooser opens in the working folder.
		if(cmanage.SAVE_PATH.equals("")) showFolderSelect(".");
		else
		{
	   		showFolderSelect(cmanage.SAVE_PATH);
		}
	}

	private void snapshotEvent()
	{
		if(cmanage.SAVE_PATH.equals("")==false)
		{
			// The button stays disabled until setSnapBtn re-enables it.
			snapBtn.setEnabled(false);

   	   		snaptimer=new Timer(true);

   	   		vp.snapshot(cmanage.SAVE_PATH);
		
	   		// Polls every millisecond on the calling thread until VideoPanel sets SNAP_FINISHED or
	   		// SNAP_ERROR; each flag is cleared after it is read so the next snapshot starts fresh.
	   		while(vp.SNAP_FINISHED==false)
   	   		{
   	   			try
   	   			{
   	   				if(vp.SNAP_ERROR==true)
   	   				{
   	   					vp.SNAP_ERROR=false;
   	   					snapBtn.setText(vLang.savefail);
   	   					snaptimer.schedule(new SnapTimer(this), 0, 500);
   	   					return;
   	   				}

   	   				Thread.sleep(1);
   	   			}
   	   			catch(InterruptedException e1)
   	   			{
   	   				e1.printStackTrace();
   	   			}
   	   		}
   	   		vp.SNAP_FINISHED=false;
   	   		snapBtn.setText(vLang.saveok);
			
		   	snaptimer.schedule(new SnapTimer(this), 0, 500);
		}
	   	else
	   	{
	   		// With no save path, nothing is saved and the folder chooser opens instead.
	   		showFolderSelect(".");
	   	}
	}

	/**
	 * Toggles by recordStatus: a start needs a save path and sets the button text only after the
	 * muxer opened its file and the disk check passed.
	 */
	private void manualRecordMp4Event()
	{
		if(recordStatus==RECORD_STOP)
		{
	   		if(cmanage.SAVE_PATH.equals("")==false)
	   		{
	   			((Mp4Muxer)muxer).start();
	   			recordStatus=RECORD_START;
   	   			// Daemon timer whose first run comes at once, then one run every recordTime ms.
   	   			timer=new Timer(true);
   	   			timer.schedule(new recordTimer(cmanage,muxer), 0, this.recordTime);

				((Mp4Muxer)muxer).recordStart(cmanage.SAVE_PATH);

		   		// Waits for the muxer thread to open the file. On RECORD_ERROR the status and
		   		// timer are undone and the flag cleared, so a later click can retry.
		   		while(((Mp4Muxer)muxer).RECORD_START==false)
		   		{
	  	   			try
	  	   			{
	  	   				if(((Mp4Muxer)muxer).RECORD_ERROR==true)
	  	   				{
	  	   					recordStatus=RECORD_STOP;
	  	   					timer.cancel();
	  	   					timer=null;
	  	   					
	  	   					((Mp4Muxer)muxer).RECORD_ERROR=false;
	  	   					return;
	  	   				}

	  	   				Thread.sleep(1);
	  	   			}
	  	   			catch(InterruptedException e1)
	  	   			{
	  	   				e1.printStackTrace();
	  	   			}
		   		}
	  	  		int status=checkDiskSpace(cmanage.SAVE_PATH);
	   			// Under 1 MiB free, the muxer is told to stop so the file it just opened is
	   			// closed.
	   			if(status==-1)
	   	   		{
  	  	   			timer.cancel();
  	  	   			timer=null;
  	  	   			recordStatus=RECORD_STOP;
  	  	   			((Mp4Muxer)muxer).RECORD_START=false;
  	  	   			((Mp4Muxer)muxer).RECORD_STOP=true;
	 			        return;
	   	   		}
	   			recordBtn.setText(vLang.recording);
	   		}
	   		else
	   		{
	   			showFolderSelect(".");
	   		}
		}
		else if(recordStatus==RECORD_START)
		{
			recordBtn.setText(vLang.record);
			recordStatus=RECORD_STOP;
			timer.cancel();
			timer=null;

			((Mp4Muxer)muxer).recordStop();
			((Mp4Muxer)muxer).stop();
		}
	}

	private void manualRecordAviEvent()
	{
		if(recordStatus==RECORD_STOP)
		{
			if(cmanage.SAVE_PATH.equals("")==false)
			{
	   			((AviMuxer)muxer).start();
	   			recordStatus=RECORD_START;
  	   			timer=new Timer(true);
  	   			timer.schedule(new recordTimer(cmanage,muxer), 0, this.recordTime);

				((AviMuxer)muxer).recordStart(cmanage.SAVE_PATH);

			    while(((AviMuxer)muxer).RECORD_START==false)
			    {
			   		try
		  	   		{
			   			if(((AviMuxer)muxer).RECORD_ERROR==true)
			   			{
		  	  	   			recordStatus=RECORD_STOP;
		  	  	   			timer.cancel();
		  	  	   			timer=null;

		  	  	   			((AviMuxer)muxer).RECORD_ERROR=false;
		  	  	   			return;
		  	   			}

			   			Thread.sleep(1);
		  	   		}
		  	   		catch(InterruptedException e1)
		  	   		{
		  	   			e1.printStackTrace();
		  	   		}
		  		}
			    int status=checkDiskSpace(cmanage.SAVE_PATH);
		  		if(status==-1)
		  		{
		  			timer.cancel();
		  			timer=null;
		  			recordStatus=RECORD_STOP;
		  			((AviMuxer)muxer).RECORD_START=false;
		  			((AviMuxer)muxer).RECORD_STOP=true;
		  			return;
		  		}
		  		recordBtn.setText(vLang.recording);
			}
			else
			{
		   			showFolderSelect(".");
		   	}
		}
		else if(recordStatus==RECORD_START)
		{
			recordBtn.setText(vLang.record);
		   	recordStatus=RECORD_STOP;
		   	timer.cancel();
		   	timer=null;

			((AviMuxer)muxer).recordStop();
			((AviMuxer)muxer).stop();
		}
	}

	/**
	 * Forcing recordStatus to RECORD_START makes the manual event take its stop branch; audio
	 * recording is then stopped as well.
	 */
	public void changeToRecordStop()
	{
	   	recordStatus=RECORD_START;

		if(muxer instanceof Mp4Muxer)
		{
			this.manualRecordMp4Event();
			ap.recordStop();
		}
		else if(muxer instanceof AviMuxer)
		{
			this.manualRecordAviEvent();
			ap.recordStop();
		}
	}

	public void setSnapBtn()
	{
	   	snapBtn.setEnabled(true);
	   	snapBtn.setText(vLang.snapshot);

   	   	// Expects snaptimer set by an earlier snapshot, since it is cancelled without a null
   	   	// check.
   	   	snaptimer.cancel();
   	   	snaptimer=null;
	}

	// Takes a snapshot and returns its file path, or "" on failure
	public String doSnapshot()
	{
		// Same wait as snapshotEvent but without changing the snapshot button; with no save path
		// it opens the chooser and returns "".
		if(cmanage.SAVE_PATH.equals("")==false)
		{
			snaptimer=new Timer(true);
			vp.snapshot(cmanage.SAVE_PATH);

	   		while(vp.SNAP_FINISHED==false)
   	   		{
   	   			try
   	   			{
   	   				if(vp.SNAP_ERROR==true)
   	   				{
   	   					vp.SNAP_ERROR=false;
   	   					snaptimer.schedule(new SnapTimer(this), 0, 500);
   	   					return "";
   	   				}
   	   				Thread.sleep(1);
   	   			}
   	   			catch(InterruptedException e1)
   	   			{
   	   				e1.printStackTrace();
   	   			}
   	   		}
   	   		vp.SNAP_FINISHED=false;
		
		   	snaptimer.schedule(new SnapTimer(this), 0, 500);
		   	
		   	return vp.getSnapshotFilePath();
		}
	   	else
	   	{
	   		showFolderSelect(".");
	   	}
	   	return "";
	}
	
	/**
	 * Same start and stop sequence as manualRecordMp4Event, but it leaves the record button text
	 * alone.
	 */
	public void doManualMp4Record()
	{
		if(recordStatus==RECORD_STOP)
		{
	   		if(cmanage.SAVE_PATH.equals("")==false)
	   		{
	   			((Mp4Muxer)muxer).start();
	   			recordStatus=RECORD_START;
   	   			timer=new Timer(true);
   	   			timer.schedule(new recordTimer(cmanage,muxer), 0, this.recordTime);

				((Mp4Muxer)muxer).recordStart(cmanage.SAVE_PATH);

		   		while(((Mp4Muxer)muxer).RECORD_START==false)
		   		{
	  	   			try
	  	   			{
	  	   				if(((Mp4Muxer)muxer).RECORD_ERROR==true)
	  	   				{
	  	   					recordStatus=RECORD_STOP;
	  	   					timer.cancel();
	  	   					timer=null;
	  	   					
	  	   					((Mp4Muxer)muxer).RECORD_ERROR=false;
	  	   					return;
	  	   				}

	  	   				Thread.sleep(1);
	  	   			}
	  	   			catch(InterruptedException e1)
	  	   			{
	  	   				e1.printStackTrace();
	  	   			}
		   		}
	  	  		int status=checkDiskSpace(cmanage.SAVE_PATH);
	   			if(status==-1)
	   	   		{
  	  	   			timer.cancel();
  	  	   			timer=null;
  	  	   			recordStatus=RECORD_STOP;
  	  	   			((Mp4Muxer)muxer).RECORD_START=false;
  	  	   			((Mp4Muxer)muxer).RECORD_STOP=true;
	 			        return;
	   	   		}
	   		}
	   		else
	   		{
	   			showFolderSelect(".");
	   		}
		}
		else if(recordStatus==RECORD_START)
		{
			recordStatus=RECORD_STOP;
			timer.cancel();
			timer=null;

			((Mp4Muxer)muxer).recordStop();
			((Mp4Muxer)muxer).stop();
		}
	}

	/**
	 * Same start and stop sequence as manualRecordAviEvent, but it leaves the record button text
	 * alone.
	 */
	public void doManualAviRecord()
	{
		if(recordStatus==RECORD_STOP)
		{
			if(cmanage.SAVE_PATH.equals("")==false)
			{
	   			((AviMuxer)muxer).start();
	   			recordStatus=RECORD_START;
  	   			timer=new Timer(true);
  	   			timer.schedule(new recordTimer(cmanage,muxer), 0, this.recordTime);

				((AviMuxer)muxer).recordStart(cmanage.SAVE_PATH);

			    while(((AviMuxer)muxer).RECORD_START==false)
			    {
			   		try
		  	   		{
			   			if(((AviMuxer)muxer).RECORD_ERROR==true)
			   			{
		  	  	   			recordStatus=RECORD_STOP;
		  	  	   			timer.cancel();
		  	  	   			timer=null;

		  	  	   			((AviMuxer)muxer).RECORD_ERROR=false;
		  	  	   			return;
		  	   			}

			   			Thread.sleep(1);
		  	   		}
		  	   		catch(InterruptedException e1)
		  	   		{
		  	   			e1.printStackTrace();
		  	   		}
		  		}
			    int status=checkDiskSpace(cmanage.SAVE_PATH);
		  		if(status==-1)
		  		{
		  			timer.cancel();
		  			timer=null;
		  			recordStatus=RECORD_STOP;
		  			((AviMuxer)muxer).RECORD_START=false;
		  			((AviMuxer)muxer).RECORD_STOP=true;
		  			return;
		  		}
			}
			else
			{
		   			showFolderSelect(".");
		   	}
		}
		else if(recordStatus==RECORD_START)
		{
		   	recordStatus=RECORD_STOP;
		   	timer.cancel();
		   	timer=null;

			((AviMuxer)muxer).recordStop();
			((AviMuxer)muxer).stop();
		}
	}

	public int checkDiskSpace(String dir)
	{
		if(jre_vsn.startsWith("1.5")==false)
   		{
			File f=new File(dir);
    			long freeSpace=f.getFreeSpace();
    			// Bytes become KiB, so 1048576 bytes gives 1024 and returns -1, while 2000000
    			// bytes gives 1953 and returns 0.
    			freeSpace=freeSpace/1024;
    			if(freeSpace<=1024)
    			{
    				return -1;
    			}
   		}
		return 0;
   }
}
