/*
 * Edits the three motion-detection windows of a remote camera and plots a live sensitivity trace
 * for the selected one. The constructor fetches each window's enable flag, name, rectangle and
 * sensitivity over HTTP, storing them both as committed values and as tmp_ working copies, here
 * and in the shared VideoPanel. The widgets' listeners edit only the tmp_ copies. Save sends all
 * three windows to the device and commits them, while Cancel refills the tmp_ copies from the
 * committed values. A background thread started by the constructor redraws the graph every 250 ms
 * and keeps the window selector matched to the VideoPanel's selected window.
 */
package org.prinero.camera.viewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MotionPanel extends JPanel implements Runnable {

	private static final long serialVersionUID = 1L;
	private int sel_win = 0;
	/**
	 * Committed per-window values, set by getMotionWin and setMotionWin; cfgInit copies them back
	 * into the tmp_ fields to undo edits.
	 */
	private int win1_enb = 0;
	private int win2_enb = 0;
	private int win3_enb = 0;
	/**
	 * Working copies changed by the widget listeners; setMotionWin sends these to the device. The
	 * checkbox stores only 1 or 0 here, while the device may supply any int.
	 */
	private int tmp_win1_enb = 0;
	private int tmp_win2_enb = 0;
	private int tmp_win3_enb = 0;
	private String win1_name = "";
	private String win2_name = "";
	private String win3_name = "";
	private String tmp_win1_name = "";
	private String tmp_win2_name = "";
	private String tmp_win3_name = "";
	/**
	 * Kept on the scale the slider converts with 255 (see the selector and slider listeners), not
	 * on the slider's 1-101 scale.
	 */
	private int win1_threshold = 50;
	private int win2_threshold = 50;
	private int win3_threshold = 50;
	private int tmp_win1_threshold = 50;
	private int tmp_win2_threshold = 50;
	private int tmp_win3_threshold = 50;
	/**
	 * Same list objects as the VideoPanel's win1_sens..win3_sens, assigned in init, so samples
	 * added or removed by either class are seen by both. drawSen reads each element as an Integer.
	 */
	private List<Integer> win_sens_1;
	private List<Integer> win_sens_2;
	private List<Integer> win_sens_3;
	/**
	 * Graph thread and its loop flag; Play creates a thread only while the flag is false, Stop
	 * clears it.
	 */
	private Thread thdDrawSens;
	private volatile boolean bDrawSensRunning;
	private String accountCode;
	/**
	 * Index 0-2 of the window whose list drawSen plots; set by the selector listener.
	 */
	private int showSensWin = 0;
	
	private ViewerLanguage vLang;
	
    private JLabel mon_win;
    private JLabel mon_enb;
    private JLabel mon_win_name;
    private JLabel mon_threshold;
    private JLabel mon_sensitivity;
    private JComboBox<String> mon_win_sel;
    private JCheckBox mon_win_enb;
    private JTextField mon_win_namefield;
    private JSlider mon_win_threshold;
    private JPanel mon_set_panel;
    private JPanel mon_win_sensitivity;
    private JButton mon_save;
    private JButton mon_cancel;
    /**
     * Shared view holding the host, port, rectangles, names, sample lists and selected window that
     * this panel reads and writes.
     */
    private VideoPanel vpanel;
    
    
    /**
     * The order is required: init reads the device through vpanel, initGUI builds the widgets that
     * cfgInit then fills, and start runs last because the graph loop reads mon_win_sensitivity and
     * mon_win_threshold.
     */
    public MotionPanel(String account, VideoPanel vp, ViewerLanguage vl) {
    	accountCode = account;
    	vpanel = vp;
    	vLang = vl;
    	init();		
    	initGUI();
    	cfgInit();
    	start();
    }
    
    /**
     * Device settings are fetched before the sample lists are aliased; a failed fetch leaves the
     * field defaults (enable 0, empty name, threshold 50).
     */
    private void init() {
    	getMotionWin();
    	win_sens_1 = vpanel.win1_sens;
    	win_sens_2 = vpanel.win2_sens;
    	win_sens_3 = vpanel.win3_sens;
    	bDrawSensRunning = false;
    }
    
    /**
     * Discards uncommitted edits by copying committed values into the tmp_ fields and the
     * VideoPanel's names; used at construction and by Cancel. Rectangles are not copied here;
     * initWinLocation sets the VideoPanel's shapeInit flag instead.
     */
    private void cfgInit() {

    	tmp_win1_enb = win1_enb;
    	tmp_win1_name = win1_name;
    	vpanel.w1_name = tmp_win1_name;
    	tmp_win1_threshold = win1_threshold;
    	
    	tmp_win2_enb = win2_enb;
    	tmp_win2_name = win2_name;
    	vpanel.w2_name = tmp_win2_name;
    	tmp_win2_threshold = win2_threshold;

    	tmp_win3_enb = win3_enb;
    	tmp_win3_name = win3_name;
    	vpanel.w3_name = tmp_win3_name;
    	tmp_win3_threshold = win3_threshold;
    	
    	// Selecting index 0 runs the selector's action listener, which loads window 1's tmp_
    	// values into the checkbox, name field and slider.
    	mon_win_sel.setSelectedIndex(0);
    	
    	initWinLocation();
    }
    
    private void initGUI() {
        mon_set_panel = new JPanel();
        mon_set_panel.setBackground(Color.white);
        mon_set_panel.setVisible(true);
        mon_set_panel.setBounds(0, 0, 200, 300);
        Border loweredetched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        mon_set_panel.setBorder(BorderFactory.createTitledBorder(loweredetched, vLang.motiondetect));
        mon_set_panel.setLayout(null);
        this.add(mon_set_panel);
        
        mon_win = new JLabel();
        mon_win.setText(vLang.window + ":");
        mon_win.setBounds(10, 20, 70, 20);
        mon_set_panel.add(mon_win);
        
        mon_win_sel = new JComboBox<String>();
        mon_win_sel.setBounds(80, 20, 50, 20);
        mon_set_panel.add(mon_win_sel);
        // Items are added before the listener is registered, so the automatic selection of the
        // first item does not run the listener while mon_win_enb and the other widgets are still
        // null.
        mon_win_sel.addItem("1");
        mon_win_sel.addItem("2");
        mon_win_sel.addItem("3");
        // Switching windows asks the VideoPanel to change window (only once motion_shp1 exists),
        // then reloads the widgets from that window's tmp_ values.
        mon_win_sel.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent evt) {
        		if (vpanel != null) {
        			int tmp = mon_win_sel.getSelectedIndex();
        			if (vpanel != null) {
        				if (vpanel.motion_shp1 != null)
        					vpanel.changeWin(tmp);
        			}
        			showSensWin = tmp;
        			switch(tmp) {
        			case 0:
        				if (tmp_win1_enb > 0)
        					mon_win_enb.setSelected(true);
        				else 
        					mon_win_enb.setSelected(false);
        				mon_win_namefield.setText(tmp_win1_name);
        				// Converts to the slider scale: a threshold of 50 shows as 5000/255 = 19,
        				// plus 1 = 20. The slider listener keeps a threshold that the slider shows
        				// as it is.
        				mon_win_threshold.setValue(tmp_win1_threshold * 100 / 255 + 1);
        				break;
        			case 1:
        				if (tmp_win2_enb > 0)
        					mon_win_enb.setSelected(true);
        				else 
        					mon_win_enb.setSelected(false);
        				mon_win_namefield.setText(tmp_win2_name);
        				mon_win_threshold.setValue(tmp_win2_threshold * 100 / 255 + 1);
        				break;
        			case 2:
        				if (tmp_win3_enb > 0)
        					mon_win_enb.setSelected(true);
        				else 
        					mon_win_enb.setSelected(false);
        				mon_win_namefield.setText(tmp_win3_name);
        				mon_win_threshold.setValue(tmp_win3_threshold * 100 / 255 + 1);
        				break;
        			default:
        				break;
        			}
        		}
        	}
        });
        
        mon_win_enb = new JCheckBox();
        mon_win_enb.setBackground(Color.white);
        mon_win_enb.setBounds(10, 50, 20, 20);
        mon_set_panel.add(mon_win_enb);
        // Stores 1 or 0 in the selected window's tmp_ enable; nothing reaches the device until
        // Save.
        mon_win_enb.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		int tmp = mon_win_sel.getSelectedIndex();
        		switch(tmp) {
        		case 0:
        			if (mon_win_enb.isSelected())
        				tmp_win1_enb = 1;
        			else 
        				tmp_win1_enb = 0;
        			break;
        		case 1:
        			if (mon_win_enb.isSelected())
        				tmp_win2_enb = 1;
        			else 
        				tmp_win2_enb = 0;
        			break;
        		case 2:
        			if (mon_win_enb.isSelected())
        				tmp_win3_enb = 1;
        			else 
        				tmp_win3_enb = 0;
        			break;
        		default:
        			break;
        		}
        	}
        });
        
        mon_enb = new JLabel();
        mon_enb.setText(vLang.enable);
        mon_enb.setBounds(35, 50, 50, 20);
        mon_set_panel.add(mon_enb);
        
        mon_win_name = new JLabel();
        mon_win_name.setText(vLang.name + ":");
        mon_win_name.setBounds(10, 80, 50, 20);
        mon_set_panel.add(mon_win_name);
        mon_win_namefield = new JTextField();
        mon_win_namefield.setText("");
        mon_win_namefield.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        mon_win_namefield.setDocument(new JTextFieldLimit(16));
        mon_win_namefield.setBounds(60, 80, 120, 20);
        mon_set_panel.add(mon_win_namefield);
        // Every key release copies the whole field text into the selected window's tmp_ name and
        // the matching VideoPanel name, so the VideoPanel shows the edit before Save.
        mon_win_namefield.addKeyListener(new KeyAdapter() {
        	public void keyReleased(KeyEvent e) { 
        		int tmp = mon_win_sel.getSelectedIndex();
        		switch(tmp) {
        		case 0:
        			tmp_win1_name = mon_win_namefield.getText();
        			vpanel.w1_name = tmp_win1_name;
        			break;
        		case 1:
        			tmp_win2_name = mon_win_namefield.getText();
            		vpanel.w2_name = tmp_win2_name;
        			break;
        		case 2:
        			tmp_win3_name = mon_win_namefield.getText();
            		vpanel.w3_name = tmp_win3_name;
        			break;
        		default:
        			break;
        		}
        	}
        });

        mon_threshold = new JLabel();
        mon_threshold.setText(vLang.threshold + ":");
        mon_threshold.setBounds(10, 110, 90, 20);
        mon_set_panel.add(mon_threshold);
        // The range is 1 to 101; the listener maps a slider value v that the threshold does not
        // already show to (v-1)*255/100, for example 21 to 51 and 101 to 255.
        mon_win_threshold = new JSlider(1, 101);
        mon_win_threshold.setBackground(Color.white);
        mon_win_threshold.setBounds(90, 110, 100, 20);
        mon_set_panel.add(mon_win_threshold);
        mon_win_threshold.addChangeListener(new ChangeListener() {
        	public void stateChanged(ChangeEvent e) {
        		int tmp = mon_win_sel.getSelectedIndex();
        		switch(tmp) {
        		case 0:
        			if (mon_win_threshold.getValue() != tmp_win1_threshold * 100 / 255 + 1)
        				tmp_win1_threshold = (mon_win_threshold.getValue() - 1) * 255 / 100;
        			break;
        		case 1:
        			if (mon_win_threshold.getValue() != tmp_win2_threshold * 100 / 255 + 1)
        				tmp_win2_threshold = (mon_win_threshold.getValue() - 1) * 255 / 100;
        			break;
        		case 2:
        			if (mon_win_threshold.getValue() != tmp_win3_threshold * 100 / 255 + 1)
        				tmp_win3_threshold = (mon_win_threshold.getValue() - 1) * 255 / 100;
        			break;
        		default:
        			break;
        		}
        	}
        });
        
        mon_sensitivity = new JLabel();
        mon_sensitivity.setText(vLang.sensitivity + ":");
        mon_sensitivity.setBounds(10, 140, 70, 20);
        mon_set_panel.add(mon_sensitivity);
        // Blank 170x103 panel that drawSen paints through getGraphics from the graph thread; the
        // 1-pixel border leaves x 1..168 and y 1..101 for drawing.
        mon_win_sensitivity = new JPanel();
        mon_win_sensitivity.setBackground(Color.WHITE);
        mon_win_sensitivity.setVisible(true);
        mon_win_sensitivity.setBounds(10, 160, 170, 103);
        mon_win_sensitivity.setBorder(BorderFactory.createMatteBorder(1,1,1,1,new Color(0,166,81)));
        mon_set_panel.add(mon_win_sensitivity);

        mon_save = new JButton(vLang.save);
        mon_save.setBounds(10, 270, 80, 20);
        mon_save.setSelected(false);
        mon_save.setFocusable(false);
        mon_save.setMargin(new Insets(0,0,0,0));
        mon_set_panel.add(mon_save);
        // Disables editing and sets vpanel.mouseEnable to 0 while setMotionWin sends all three
        // windows, then restores both. The requests run on the event thread, so the UI waits for
        // them.
        mon_save.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent arg0) {
        		mon_win_sel.setEnabled(false);
        		mon_win_enb.setEnabled(false);
        		mon_win_namefield.setEnabled(false);
        		mon_win_threshold.setEnabled(false);
        		mon_cancel.setEnabled(false);
        		vpanel.mouseEnable = 0;
        		setMotionWin();
        		mon_win_sel.setEnabled(true);
        		mon_win_enb.setEnabled(true);
        		mon_win_namefield.setEnabled(true);
        		mon_win_threshold.setEnabled(true);
        		mon_cancel.setEnabled(true);
        		vpanel.mouseEnable = 1;
        	}
        });
        
        mon_cancel = new JButton(vLang.cancel);
        mon_cancel.setBounds(100, 270, 80, 20);
        mon_cancel.setSelected(false);
        mon_cancel.setFocusable(false);
        mon_cancel.setMargin(new Insets(0,0,0,0));
        mon_set_panel.add(mon_cancel);
        // Restores the tmp_ values and reselects window 1 through cfgInit; the device is not
        // contacted.
        mon_cancel.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent arg0) {
        		cfgInit();
        	}
        });
        
        
        this.setLayout(null);
        this.setBackground(Color.white);
        this.setVisible(true);
    }

    /**
     * Reads windows j = 0..2 with md.cgi action=list. Each entry of gt.param is a Hashtable of
     * strings, and each key present overwrites both the committed value and its tmp_ copy, here or
     * in the VideoPanel; absent keys keep their current values. A non-OK status skips that window,
     * while any exception, such as a non-numeric port or value, stops the remaining windows and is
     * only printed.
     */
    private void getMotionWin() {
		try {
			
			int ret = 0;
			int i = 0;
			int j = 0;
			for (j = 0; j < 3; j++) {
				HttpRequest gt = new HttpRequest(new URL("http", vpanel.RemoteHost, Integer.parseInt(vpanel.RemotePort),
						"/cgi/motion/md.cgi?action=list&id="+j), accountCode);
				ret = gt.getGroupConfig();
				// the HTTP return code will be HttpURLConnection.HTTP_OK if successful.
				if (ret == HttpURLConnection.HTTP_OK) {
					for (i = 0; i < gt.param.size(); i++) {
						Hashtable<String, String> t = gt.param.get(i);
						switch (j) {
						case 0:
							if (t.containsKey("enable")) {
								win1_enb = Integer.parseInt(t.get("enable"));
								tmp_win1_enb = win1_enb;
							}
							if (t.containsKey("name")) {
								win1_name = t.get("name");
                                vpanel.w1_name = win1_name;
								tmp_win1_name = win1_name;
							}
							if (t.containsKey("top")) {
								vpanel.w1_top = Integer.parseInt(t.get("top"));
								vpanel.tmp_w1_top = vpanel.w1_top;
							}
							if (t.containsKey("bottom")) {
								vpanel.w1_bottom = Integer.parseInt(t.get("bottom"));
								vpanel.tmp_w1_bottom = vpanel.w1_bottom;
							}
							if (t.containsKey("left")) {
								vpanel.w1_left = Integer.parseInt(t.get("left"));
								vpanel.tmp_w1_left = vpanel.w1_left;
							}
							if (t.containsKey("right")) {
								vpanel.w1_right = Integer.parseInt(t.get("right"));
								vpanel.tmp_w1_right = vpanel.w1_right;
							}
							if (t.containsKey("sensitivity")) {
								// The sensitivity is stored unscaled; only the slider converts it.
								win1_threshold = Integer.parseInt(t.get("sensitivity"));
								tmp_win1_threshold = win1_threshold;
							}
							break;
						case 1:
							if (t.containsKey("enable")) {
								win2_enb = Integer.parseInt(t.get("enable"));
								tmp_win2_enb = win2_enb;
							}
							if (t.containsKey("name")) {
								win2_name = t.get("name");
								vpanel.w2_name = win2_name;
								tmp_win2_name = win2_name;
							}
							if (t.containsKey("top")) {
								vpanel.w2_top = Integer.parseInt(t.get("top"));
								vpanel.tmp_w2_top = vpanel.w2_top;
							}
							if (t.containsKey("bottom")) {
								vpanel.w2_bottom = Integer.parseInt(t.get("bottom"));
								vpanel.tmp_w2_bottom = vpanel.w2_bottom;
							}
							if (t.containsKey("left")) {
								vpanel.w2_left = Integer.parseInt(t.get("left"));
								vpanel.tmp_w2_left = vpanel.w2_left;
							}
							if (t.containsKey("right")) {
								vpanel.w2_right = Integer.parseInt(t.get("right"));
								vpanel.tmp_w2_right = vpanel.w2_right;
							}
							if (t.containsKey("sensitivity")) {
								win2_threshold = Integer.parseInt(t.get("sensitivity"));
								tmp_win2_threshold = win2_threshold;
							}
							break;
						case 2:
							if (t.containsKey("enable")) {
								win3_enb = Integer.parseInt(t.get("enable"));
								tmp_win3_enb = win3_enb;
							}
							if (t.containsKey("name")) {
								win3_name = t.get("name");
								vpanel.w3_name = win3_name;
								tmp_win3_name = win3_name;
							}
							if (t.containsKey("top")) {
								vpanel.w3_top = Integer.parseInt(t.get("top"));
								vpanel.tmp_w3_top = vpanel.w3_top;
							}
							if (t.containsKey("bottom")) {
								vpanel.w3_bottom = Integer.parseInt(t.get("bottom"));
								vpanel.tmp_w3_bottom = vpanel.w3_bottom;
							}
							if (t.containsKey("left")) {
								vpanel.w3_left = Integer.parseInt(t.get("left"));
								vpanel.tmp_w3_left = vpanel.w3_left;
							}
							if (t.containsKey("right")) {
								vpanel.w3_right = Integer.parseInt(t.get("right"));
								vpanel.tmp_w3_right = vpanel.w3_right;
							}
							if (t.containsKey("sensitivity")) {
								win3_threshold = Integer.parseInt(t.get("sensitivity"));
								tmp_win3_threshold = win3_threshold;
							}
							break;
						default:
							break;
						}
					}					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Builds one update request per window from the tmp_ values and the VideoPanel's tmp_
     * rectangle, copies those values into the committed fields, then sends the request with
     * setConfig. The status it returns is not read, and an exception stops the loop at the window
     * where it happens.
     */
    private void setMotionWin() {
		try {
			int j = 0;
			String cfg = "";
			
			for (j = 0; j < 3; j++) {
				switch (j) {
				case 0:
					// The name is URL-encoded as UTF-8 so spaces and symbols survive the query
					// string; the numbers are appended as decimal ints.
					cfg = "/cgi/motion/md.cgi?action=update&id=0"+
							"&enable="+tmp_win1_enb+
							"&name="+URLEncoder.encode(tmp_win1_name, "utf-8")+
							"&sensitivity="+tmp_win1_threshold+
							"&top="+vpanel.tmp_w1_top + 
							"&left="+vpanel.tmp_w1_left + 
							"&bottom="+vpanel.tmp_w1_bottom + 
							"&right="+vpanel.tmp_w1_right;
					win1_enb = tmp_win1_enb;
					win1_name = tmp_win1_name;
					vpanel.w1_name = tmp_win1_name;
					win1_threshold = tmp_win1_threshold;
					vpanel.w1_top = vpanel.tmp_w1_top;
					vpanel.w1_left = vpanel.tmp_w1_left;
					vpanel.w1_bottom = vpanel.tmp_w1_bottom;
					vpanel.w1_right = vpanel.tmp_w1_right;
					break;
				case 1:
					cfg = "/cgi/motion/md.cgi?action=update&id=1"+
							"&enable="+tmp_win2_enb+
							"&name="+URLEncoder.encode(tmp_win2_name, "utf-8")+
							"&sensitivity="+tmp_win2_threshold+
							"&top="+vpanel.tmp_w2_top + 
							"&left="+vpanel.tmp_w2_left + 
							"&bottom="+vpanel.tmp_w2_bottom + 
							"&right="+vpanel.tmp_w2_right;
					win2_enb = tmp_win2_enb;
					win2_name = tmp_win2_name;
					vpanel.w2_name = tmp_win2_name;
					win2_threshold = tmp_win2_threshold;
					vpanel.w2_top = vpanel.tmp_w2_top;
					vpanel.w2_left = vpanel.tmp_w2_left;
					vpanel.w2_bottom = vpanel.tmp_w2_bottom;
					vpanel.w2_right = vpanel.tmp_w2_right;
					break;
				case 2:
					cfg = "/cgi/motion/md.cgi?action=update&id=2"+
							"&enable="+tmp_win3_enb+
							"&name="+URLEncoder.encode(tmp_win3_name, "utf-8")+
							"&sensitivity="+tmp_win3_threshold+
							"&top="+vpanel.tmp_w3_top + 
							"&left="+vpanel.tmp_w3_left + 
							"&bottom="+vpanel.tmp_w3_bottom + 
							"&right="+vpanel.tmp_w3_right;
					win3_enb = tmp_win3_enb;
					win3_name = tmp_win3_name;
					vpanel.w3_name = tmp_win3_name;
					win3_threshold = tmp_win3_threshold;
					vpanel.w3_top = vpanel.tmp_w3_top;
					vpanel.w3_left = vpanel.tmp_w3_left;
					vpanel.w3_bottom = vpanel.tmp_w3_bottom;
					vpanel.w3_right = vpanel.tmp_w3_right;
					break;
				default:
					break;
				}
				// cfg already holds the path and query, so it is passed as the URL's file part.
				HttpRequest st = new HttpRequest(new URL("http", vpanel.RemoteHost, Integer.parseInt(vpanel.RemotePort),
						cfg),accountCode);
				st.setConfig();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Sets the VideoPanel's shapeInit flag; does nothing when vpanel is null.
     */
    private void initWinLocation() {
		if (vpanel != null) {
			vpanel.shapeInit = true;
		}
    }    
					
    int tmp = 0;
    /**
     * Each call prints "draw" and draws a green diagonal shifted 4 pixels further right, using the
     * tmp counter.
     */
    public void paintx(Graphics g) {
    	
    	if (g != null) {
    		System.out.println("draw");
    		g.setColor(Color.GREEN);
    		g.drawLine(1+tmp, 1, 50+tmp, 50);
    		tmp+=4;
    	}
    }
    
    /**
     * Scrolls the graph by one sample. The interior is cleared, and each list with 168 or fewer
     * entries gets a 1 appended so the removal at the end never meets an empty list. The selected
     * list is then drawn with entry 0 at x=168, entry 1 at x=167 and so on; sample s is drawn at y
     * = 102 - s, so the padding value 1 lands on the bottom row y=101. The threshold line follows,
     * and the first entry of every list is removed.
     */
    public void drawSen(Graphics g, int sen) {
    	if (g != null) {
    		g.clearRect(1, 1, 168, 101);
    		if (win_sens_1.size() <= 168)
    			win_sens_1.add(1);
    		if (win_sens_2.size() <= 168)
    			win_sens_2.add(1);
    		if (win_sens_3.size() <= 168)
    			win_sens_3.add(1);
    		// draw the selected window's data
    		if (showSensWin == 0) {
    			g.setColor(Color.BLUE);
    			int p = 0;
    			// With 170 entries p runs 1..169, but 169-p-1 > 0 keeps only p up to 167, so
    			// segments go from x=168 down to x=1 and never touch the border.
    			for(p=1;p<win_sens_1.size();p++)
    				if (169-p-1 > 0)
    				g.drawLine(169-p, 
    						102-win_sens_1.get(p-1), 
    						169-p-1, 
    						102-win_sens_1.get(p));
    		} else if (showSensWin == 1) {
    			g.setColor(Color.ORANGE);
    			int p = 0;
    			for(p=1;p<win_sens_2.size();p++)
    				if (169-p-1 > 0)
    				g.drawLine(169-p, 
    						102-win_sens_2.get(p-1), 
    						169-p-1, 
    						102-win_sens_2.get(p));
    		} else if (showSensWin == 2) {
    			g.setColor(new Color(255, 80, 167));
    			int p = 0;
    			for(p=1;p<win_sens_3.size();p++)
    				if (169-p-1 > 0)
    				g.drawLine(169-p, 
    						102-win_sens_3.get(p-1), 
    						169-p-1, 
    						102-win_sens_3.get(p));
    		}
    		// draw threshold line
    		g.setColor(Color.BLACK);
    		// sen is a y coordinate; DrawSensThread passes 102 minus the slider value, so slider
    		// 20 gives y=82.
    		g.drawLine(1, sen, 168, sen);
    		win_sens_1.remove(0);
    		win_sens_2.remove(0);
    		win_sens_3.remove(0);
    		
    	}
    }
    
    /**
     * Runs on thdDrawSens every 250 ms until bDrawSensRunning is cleared. After each redraw it
     * copies the VideoPanel's sel_window into the selector when they differ, which runs the
     * selector listener and reloads the widgets. Only InterruptedException is caught, so any other
     * exception ends the loop.
     */
    public void DrawSensThread() {
        while (bDrawSensRunning) {
        	try {
        		Graphics g = mon_win_sensitivity.getGraphics();
        		drawSen(g, 102 - mon_win_threshold.getValue());
        		if (g != null) g.dispose();
        		if (vpanel != null) {
        			if (mon_win_sel != null) {
        				if (mon_win_sel.getSelectedIndex() != vpanel.sel_window) {
        					mon_win_sel.setSelectedIndex(vpanel.sel_window);
        				}
        			}
        		}
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        
    }
    
    /**
     * Only thdDrawSens enters the loop; run called on any other thread returns at once.
     */
    public void run() {
        Thread me = Thread.currentThread();
        if( me == thdDrawSens )
            this.DrawSensThread();
    }
    
    /**
     * Starts at most one graph thread, so a second call while running does nothing; always returns
     * 0.
     */
    public int Play() {
        if ( bDrawSensRunning == false )
        {
        	bDrawSensRunning = true;
            thdDrawSens = new Thread(this);
            thdDrawSens.start();
        }
    	return 0;
    }

    /**
     * Only clears the flag: the loop exits after its current pass, and the thread is neither
     * interrupted nor joined. Always returns 0.
     */
    public int Stop() {
    	bDrawSensRunning = false;
    	return 0;
    }

    /**
     * Same as Play; the constructor calls it.
     */
    public void start() {
    	Play();
	}
    
    /**
     * Same as Stop.
     */
    public void stop() {
    	Stop();
    }
}
