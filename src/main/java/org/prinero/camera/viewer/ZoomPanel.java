/*
 * Shows a row of zoom buttons over a video panel and writes the chosen zoom into that panel's
 * vscale_n/vscale_d ratio, clearing its pan offsets on every change. Buttons form two groups:
 * 1X/2X/3X for narrow images and 1X/1/2/1/4 for images 720 pixels wide or more. setZoomButton must
 * be called once the image width is known; it shows the matching group and clicks the button that
 * matches the starting scale. The currently selected button is kept disabled so it cannot be
 * pressed again.
 */
package org.prinero.camera.viewer;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ZoomPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Starting zoom from the constructor; setZoomButton compares it with 0.5 and 0.25 for wide
	 * images, or 2 and 3 for narrow ones.
	 */
	private float initScale;
	public boolean scaleInit = false;

	private VideoPanel  vpanel;
	private JButton Z1Btn, Z2Btn, Z3Btn, Z4Btn, Z5Btn;
	private JButton		fsBtn;
	
	
	public ZoomPanel(VideoPanel vp, float initscale) {
		initScale = initscale;
		init(vp);
		initGUI();
	}
	
	private void init(VideoPanel vp) {
		vpanel = vp;
	}
	
	private void initGUI() {
		
    Z1Btn = new JButton();
    Z1Btn.setText("1X");
    Z1Btn.setBounds(new Rectangle(0, 0, 0, 25));
    Z1Btn.setSelected(false);
    Z1Btn.setFocusable(false);
    Z1Btn.setEnabled(false);
    Z1Btn.setMargin(new Insets(0, 0, 0, 0));
    Z1Btn.addActionListener(new ActionListener() {
        @Override
		public void actionPerformed(ActionEvent e) {
        	// Each handler stores the zoom as numerator over denominator, so 3X gives 3/1 and 1/4
        	// gives 1/4; pan offsets are reset so the view starts again from its origin.
        	vpanel.vscale_n = 1;
        	vpanel.vscale_d = 1;
        	vpanel.shift_x = 0;
        	vpanel.shift_y = 0;
        	// Disabling the pressed button marks it as the current zoom; the other buttons are
        	// re-enabled so they can be chosen.
        	Z1Btn.setEnabled(false);
        	Z2Btn.setEnabled(true);
        	Z3Btn.setEnabled(true);
        	Z4Btn.setEnabled(true);
        	Z5Btn.setEnabled(true);
        }
    });

    Z2Btn = new JButton();
    Z2Btn.setText("2X");
    Z2Btn.setBounds(new Rectangle(0, 0, 0, 25));
    Z2Btn.setSelected(false);
    Z2Btn.setFocusable(false);
    Z2Btn.setMargin(new Insets(0, 0, 0, 0));
    Z2Btn.addActionListener(new ActionListener() {
        @Override
		public void actionPerformed(ActionEvent e) {
        	vpanel.vscale_n = 2;
        	vpanel.vscale_d = 1;
        	vpanel.shift_x = 0;
        	vpanel.shift_y = 0;
        	// Only the 1X/2X/3X group is updated here because 1/2 and 1/4 are hidden whenever 2X
        	// and 3X are shown.
        	Z1Btn.setEnabled(true);
        	Z2Btn.setEnabled(false);
        	Z3Btn.setEnabled(true);
        }
    });

    Z3Btn = new JButton();
    Z3Btn.setText("3X");
    Z3Btn.setBounds(new Rectangle(0, 0, 0, 25));
    Z3Btn.setSelected(false);
    Z3Btn.setFocusable(false);
    Z3Btn.setMargin(new Insets(0, 0, 0, 0));
    Z3Btn.addActionListener(new ActionListener() {
        @Override
		public void actionPerformed(ActionEvent e) {
        	vpanel.vscale_n = 3;
        	vpanel.vscale_d = 1;
        	vpanel.shift_x = 0;
        	vpanel.shift_y = 0;
        	Z1Btn.setEnabled(true);
        	Z2Btn.setEnabled(true);
        	Z3Btn.setEnabled(false);
        }
    });

    Z4Btn = new JButton();
    Z4Btn.setText("1/2");
    Z4Btn.setBounds(new Rectangle(0, 0, 0, 25));
    Z4Btn.setSelected(false);
    Z4Btn.setFocusable(false);
    Z4Btn.setMargin(new Insets(0, 0, 0, 0));
    Z4Btn.addActionListener(new ActionListener() {
        @Override
		public void actionPerformed(ActionEvent e) {
        	vpanel.vscale_n = 1;
        	vpanel.vscale_d = 2;
        	vpanel.shift_x = 0;
        	vpanel.shift_y = 0;
        	// Only the 1X/1/2/1/4 group is updated because 2X and 3X are hidden whenever this
        	// button is shown.
        	Z1Btn.setEnabled(true);
        	Z4Btn.setEnabled(false);
        	Z5Btn.setEnabled(true);
        }
    });

    Z5Btn = new JButton();
    Z5Btn.setText("1/4");
    Z5Btn.setBounds(new Rectangle(0, 0, 0, 25));
    Z5Btn.setSelected(false);
    Z5Btn.setFocusable(false);
    Z5Btn.setMargin(new Insets(0, 0, 0, 0));
    Z5Btn.addActionListener(new ActionListener() {
        @Override
		public void actionPerformed(ActionEvent e) {
        	vpanel.vscale_n = 1;
        	vpanel.vscale_d = 4;
        	vpanel.shift_x = 0;
        	vpanel.shift_y = 0;
        	Z1Btn.setEnabled(true);
        	Z4Btn.setEnabled(true);
        	Z5Btn.setEnabled(false);
        }
    });

    fsBtn = new JButton();
    fsBtn.setText("\u25A1");
    fsBtn.setBounds(new Rectangle(0, 0, 0, 25));
    fsBtn.setSelected(false);
    fsBtn.setFocusable(false);
    fsBtn.setMargin(new Insets(0, 0, 0, 0));
    fsBtn.addActionListener(new ActionListener() {
        @Override
		public void actionPerformed(ActionEvent e) { 
        	useFullscreen();
        }
    }); 
    
    // With no layout manager, each button is placed only by its own bounds.
    setLayout(null);
    add(Z1Btn);
    add(Z2Btn);
    add(Z3Btn);
    add(Z4Btn);
    add(Z5Btn);
    add(fsBtn);
    
    setBackground(new Color(0, 0, 0));
    // The reduction buttons start hidden; setZoomButton picks the visible group once the image
    // width is known.
    Z4Btn.setVisible(false);
	Z5Btn.setVisible(false);
	setVisible(true);
	}
	 
	/**
	 * Resets the pan, shows the zoom group that fits imgWidth, and clicks the button for
	 * initScale; for example, width 1280 with initScale 0.5 shows 1/2 and 1/4 and selects 1/2.
	 */
	public void setZoomButton(int imgWidth) {
		 
		vpanel.shift_x = 0;
		vpanel.shift_y = 0;
		
		Z1Btn.setEnabled(false);
		Z2Btn.setEnabled(true);
		Z3Btn.setEnabled(true);
		Z4Btn.setEnabled(true);
		Z5Btn.setEnabled(true);
			
		if (imgWidth >= 720) {
        	Z2Btn.setVisible(false); 
        	Z3Btn.setVisible(false); 
        	Z4Btn.setVisible(true);
    		Z5Btn.setVisible(true);
    		fsBtn.setEnabled(true);
    		
    		// Exact float comparison works here because 0.5 and 0.25 are exactly representable in
    		// binary.
    		if (initScale == 0.5f) {
				Z4Btn.doClick();
			} else if (initScale == 0.25f) {
				Z5Btn.doClick();
			} else {
				Z1Btn.doClick();
			}
    	} else {
    		Z4Btn.setVisible(false);
    		Z5Btn.setVisible(false);
    		Z2Btn.setVisible(true); 
        	Z3Btn.setVisible(true);
        	// Fullscreen is allowed only above 640 pixels, so a 700-pixel image enables it but a
        	// 640-pixel image does not.
        	if (imgWidth > 640) {
        		fsBtn.setEnabled(true);
        	} else {
        		fsBtn.setEnabled(false);
        	}
        	
        	if (initScale == 2) {
				Z2Btn.doClick();
			} else if (initScale == 3) {
				Z3Btn.doClick();
			} else {
				Z1Btn.doClick();
			}
    	}
	}
	 

	private void useFullscreen() {
		vpanel.useFullScreen(); 
	}
}
