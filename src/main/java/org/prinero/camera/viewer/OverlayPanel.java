/*
 * Swing settings panel that edits two privacy-mask windows and one uploaded image overlay on a
 * networked camera, sending HTTP CGI requests through HttpRequest. Construction reads the current
 * device settings into committed fields and into matching tmp_ working copies, and mirrors
 * geometry, enable flags and colors into the shared VideoPanel, which keeps its own committed and
 * tmp_ window coordinates. Control handlers change only the working copies. Save builds an update
 * query from them and copies them into the committed fields, while Cancel copies the committed
 * values back. Upload checks a BMP or JPEG, converts it to a planar YUV 4:2:0 payload behind a
 * 14-byte header and posts it. A background thread started by overlayMaskStart keeps the window
 * combo box in step with the window selected in the VideoPanel.
 */
package org.prinero.camera.viewer;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Implements Runnable only for the detect thread created in Play, and MouseListener only for
 * clicks on the mask color swatch.
 */
public class OverlayPanel extends JPanel implements Runnable, MouseListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Committed settings, as last read from or saved to the device. Each has a tmp_ working twin
	 * that the controls edit, and Cancel copies these back into the twins. Enable flags hold
	 * whatever integer the device reply parsed to, 0 or 1 in practice.
	 */
	private int mask_win1_enb = 0, mask_win2_enb = 0, img_win3_enb = 0;
	private int img_transparent_enb = 0;
	/**
	 * Working mask enable flags, public so other viewer classes can read them. The combo and
	 * checkbox handlers keep vpanel.mask1_enb and mask2_enb equal to them.
	 */
	public int tmp_win1_enb = 0, tmp_win2_enb = 0;
	private int tmp_win3_enb = 0;
	/**
	 * Working copy of the overlay's opaque parameter: 0 while the transparency checkbox is ticked,
	 * 1 when it is cleared, the inverse of the checkbox state.
	 */
	private int tmp_transparent_enb = 0;
	/**
	 * Scratch color components shared by getMaskWin and getOverlayWin. A reply that lacks a color
	 * key leaves the previous value in place, so a window can inherit the color parsed for an
	 * earlier one.
	 */
	private int tmp_rcolor = 0, tmp_gcolor = 0, tmp_bcolor = 0;
	private int tmp_win3_width = 0, tmp_win3_height = 0;
	/**
	 * Size of the image on the device. Both zero means no image exists, which greys out the
	 * overlay controls and turns Delete into a no-op.
	 */
	private int img_width = 0, img_height = 0;
	/**
	 * Set to 0 after a new file is chosen and to 1 after a preview or upload. While it is 0,
	 * preview and upload move the overlay window to the top-left corner; once it is 1 they keep
	 * whatever window position vpanel holds.
	 */
	private int preview_flag = 0;
	/**
	 * Converted image from RGBtoYUV420 and the upload payload that loadbitmap builds from it. Both
	 * are replaced on each upload attempt.
	 */
	private int[] YUV;
	private byte[] bYUV;
	/**
	 * Holds OVERLAY_START or OVERLAY_STOP. It guards overlayMaskStart and overlayMaskStop so each
	 * transition starts or stops the detect thread at most once.
	 */
	public int overlayStatus;
	private URL url;
	/**
	 * Connection parts split from the constructor URL. Every request rebuilds a URL from them plus
	 * a CGI path.
	 */
	public String RemoteHost, RemotePort, RemoteProtocol;
	private Color mask_win1_clr, mask_win2_clr, img_win3_clr;
	public Color tmp_win1_clr, tmp_win2_clr;
	private Color tmp_win3_clr;

	private Thread thdDetect;
	/**
	 * Volatile because the caller's thread writes it in Play and Stop while the detect thread
	 * reads it in its loop.
	 */
	private volatile boolean bDetectRunning;
	
	private String accountCode;
	private JLabel img_file, img_enb, img_trans, trans_color, color_white, color_black, mask_win, mask_enb, mask_color, mask_color_picker;
	private JCheckBox img_chk_enb, img_trans_enb, mask_chk_enb;
	private JTextField file_path;
	private JButton img_browse_btn, img_preview_btn, img_upload_btn, img_delete_btn, img_save_btn, img_cancel_btn, mask_save_btn, mask_cancel_btn;
	private JRadioButton trans_white, trans_black;
	private JComboBox<String> mask_win_sel;
	private JPanel over_set_panel, mask_set_panel;

	private ViewerLanguage vLang;
	/**
	 * Shared with the viewer: mask and overlay geometry live there as committed w1_/w2_/w3_ and
	 * working tmp_w1_/tmp_w2_/tmp_w3_ fields, which this class reads and writes.
	 */
	private VideoPanel vpanel;
	/**
	 * Instance constants rather than static ones, compared only against overlayStatus.
	 */
	public final int OVERLAY_START 		= 1;
	public final int OVERLAY_STOP 		= 0;
	
	/**
	 * The call order matters. init reads the device settings into fields and into vp before any
	 * control exists, and cfgInitMask must follow initGUI because it selects in mask_win_sel.
	 * cfgInitMask also dereferences vp outside any try block.
	 */
	public OverlayPanel(URL turl, String account, VideoPanel vp, ViewerLanguage vl)
	{
		url	= turl;
		accountCode = account;
		vpanel = vp;
		vLang = vl;
		init();
		initGUI();
		cfgInitMask();
	}	

	private void init() {
		overlayStatus = OVERLAY_STOP;
		RemoteProtocol = url.getProtocol();
		RemoteHost = url.getHost();
		// URL.getPort returns -1 when the URL names no port, so the protocol default is used
		// instead, for example 80 for http.
		if (url.getPort()<=0)
			RemotePort = String.valueOf(url.getDefaultPort());
		else
			RemotePort = String.valueOf(url.getPort());
		// Both fetches run synchronously while the panel is being built. Failures are only
		// printed, and the affected fields keep their defaults.
		getMaskWin();
		getOverlayWin();
	}
	
	/**
	 * Discards unsaved mask edits by copying the committed enable flags and colors into the
	 * working copies and into vpanel. It then selects window 1 and sets vpanel's shapeInit flag.
	 * Used at construction and by the mask Cancel button.
	 */
	private void cfgInitMask() {		

		//privacy mask
		tmp_win1_enb = this.mask_win1_enb;
		tmp_win1_clr = this.mask_win1_clr;
		vpanel.mask1_enb = this.mask_win1_enb;
		vpanel.mask_color1 = this.mask_win1_clr;
		
		tmp_win2_enb = this.mask_win2_enb;
		tmp_win2_clr = this.mask_win2_clr;
		vpanel.mask2_enb = this.mask_win2_enb;
		vpanel.mask_color2 = this.mask_win2_clr;

		mask_win_sel.setSelectedIndex(0);
		initMaskWinLocation();
	}
	
	/**
	 * Loads the committed overlay settings into the working copies and the controls, then sets
	 * vpanel's OverlayInit flag through initOverlayWinLocation.
	 */
	private void cfgInitOverlay() {
		//overlay setup
		tmp_win3_enb = this.img_win3_enb;
		tmp_transparent_enb = this.img_transparent_enb;
		tmp_win3_clr = this.img_win3_clr;
		vpanel.overlay_enb = this.img_win3_enb;
		tmp_win3_width = this.img_width;
		tmp_win3_height = this.img_height;
		file_path.setText("");
		
		if (tmp_win3_enb==1)
			img_chk_enb.setSelected(true);
		else
			img_chk_enb.setSelected(false);
		
		// The checkbox is ticked when opaque is 0, matching the inverted mapping in the
		// transparency handler.
		if (tmp_transparent_enb==0)
			img_trans_enb.setSelected(true);
		else
			img_trans_enb.setSelected(false);
			
		// Only the red component picks the radio button: 0 selects black and any other value
		// selects white.
		if (tmp_win3_clr.getRed()==0)
		{
			trans_white.setSelected(false);
			trans_black.setSelected(true);
		}
		else
		{
			trans_white.setSelected(true);
			trans_black.setSelected(false);
		}
		
		// A zero size means no image on the device, so every overlay control is greyed out.
		// Otherwise the sub-controls follow the chain: enable box, then transparency box, then
		// color choices.
		if (this.img_width==0 && this.img_height==0)
		{
			this.setOverlayEnable(false);
		}
		else
		{
			if (img_chk_enb.isSelected())
			{
				img_trans_enb.setEnabled(true);
				img_trans.setEnabled(true);
			}
			else
			{
				img_trans_enb.setEnabled(false);
				img_trans.setEnabled(false);
			}
			
			if (img_chk_enb.isSelected() && img_trans_enb.isSelected())
			{
				trans_color.setEnabled(true);
				trans_white.setEnabled(true);
				trans_black.setEnabled(true);
			}
			else
			{
				trans_color.setEnabled(false);
				trans_white.setEnabled(false);
				trans_black.setEnabled(false);
			}
		}

		initOverlayWinLocation();
	}

	
	/**
	 * Handler for overlay Cancel. It performs the same restore as cfgInitOverlay, also makes the
	 * window combo unfocusable, and ends with vpanel.resetImgWin instead of setting OverlayInit.
	 */
	private void cfgResetOverlay() {
		//overlay setup
		tmp_win3_enb = this.img_win3_enb;
		tmp_transparent_enb = this.img_transparent_enb;
		tmp_win3_clr = this.img_win3_clr;
		vpanel.overlay_enb = this.img_win3_enb;
		tmp_win3_width = this.img_width;
		tmp_win3_height = this.img_height;
		file_path.setText("");
		mask_win_sel.setFocusable(false);
		
		if (tmp_win3_enb==1)
			img_chk_enb.setSelected(true);
		else
			img_chk_enb.setSelected(false);
		
		if (tmp_transparent_enb==0)
			img_trans_enb.setSelected(true);
		else
			img_trans_enb.setSelected(false);
			
		if (tmp_win3_clr.getRed()==0)
		{
			trans_white.setSelected(false);
			trans_black.setSelected(true);
		}
		else
		{
			trans_white.setSelected(true);
			trans_black.setSelected(false);
		}
		
		if (this.img_width==0 && this.img_height==0)
		{
			this.setOverlayEnable(false);
		}
		else
		{
			if (img_chk_enb.isSelected())
			{
				img_trans_enb.setEnabled(true);
				img_trans.setEnabled(true);
			}
			else
			{
				img_trans_enb.setEnabled(false);
				img_trans.setEnabled(false);
			}
			
			if (img_chk_enb.isSelected() && img_trans_enb.isSelected())
			{
				trans_color.setEnabled(true);
				trans_white.setEnabled(true);
				trans_black.setEnabled(true);
			}
			else
			{
				trans_color.setEnabled(false);
				trans_white.setEnabled(false);
				trans_black.setEnabled(false);
			}
		}
		vpanel.resetImgWin();
	}
	
	/**
	 * Builds two absolute-positioned groups, each 200 wide: the overlay group at y 0 to 230 and
	 * the mask group below it at y 230 to 370. Button handlers call the HTTP methods directly and
	 * wait for them to return.
	 */
	private void initGUI()
	{
		over_set_panel = new JPanel();
		over_set_panel.setBackground(Color.white);
		over_set_panel.setVisible(true);
		over_set_panel.setBounds(0, 0, 200, 230);
		Border loweredetched_img = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);	
		over_set_panel.setBorder(BorderFactory.createTitledBorder(loweredetched_img, vLang.imgoverlay));
		over_set_panel.setLayout(null);
		this.add(over_set_panel);
		
		img_file = new JLabel();	
		img_file.setText(vLang.imgfile);																				
		img_file.setBounds(10, 20, 110, 20);								
		over_set_panel.add(img_file);
		
		img_browse_btn = new JButton(vLang.browse);
		img_browse_btn.setBounds(10, 40, 85, 20);
		img_browse_btn.setSelected(false);
		img_browse_btn.setFocusable(false);
		img_browse_btn.setMargin(new Insets(0, 0, 0, 0));
		over_set_panel.add(img_browse_btn);
		img_browse_btn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				browseEvent();
			}	 			
		 });
		
		img_preview_btn = new JButton(vLang.preview);
		img_preview_btn.setBounds(105, 40, 85, 20);
		img_preview_btn.setSelected(false);
		img_preview_btn.setFocusable(false);
		img_preview_btn.setMargin(new Insets(0, 0, 0, 0));
		over_set_panel.add(img_preview_btn);	
		img_preview_btn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				previewEvent();
			}	 			
		 });
		
		file_path = new JTextField();	
		file_path.setText("");
		file_path.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));	
		file_path.setBounds(10, 70, 180, 20);									
		over_set_panel.add(file_path);			
		
		img_upload_btn = new JButton(vLang.upload);
		img_upload_btn.setBounds(10, 100, 85, 20);
		img_upload_btn.setSelected(false);
		img_upload_btn.setFocusable(false);
		img_upload_btn.setMargin(new Insets(0, 0, 0, 0));
		over_set_panel.add(img_upload_btn);	
		img_upload_btn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				int ret = 0;
				// Locks browse, preview and delete, the overlay controls and vpanel mouse input
				// while the image is checked, converted and posted.
				img_browse_btn.setEnabled(false);
				img_preview_btn.setEnabled(false);
				img_delete_btn.setEnabled(false);
				setOverlayEnable(false);
				vpanel.mouseEnable = 0;
				ret = uploadEvent();
				
				img_browse_btn.setEnabled(true);
				img_preview_btn.setEnabled(true);
				img_delete_btn.setEnabled(true);
				if (ret==HttpURLConnection.HTTP_OK)
					setOverlayEnable(true);
				else
				{
					// After a failed upload the old device image still applies, so the overlay
					// controls come back only if one is recorded (nonzero img_width and
					// img_height).
					if (img_width!=0 && img_height!=0)
						setOverlayEnable(true);
				}
				vpanel.mouseEnable = 1;
			}	 			
		 });
		
		img_delete_btn = new JButton(vLang.delete);
		img_delete_btn.setBounds(105, 100, 85, 20);
		img_delete_btn.setSelected(false);
		img_delete_btn.setFocusable(false);
		img_delete_btn.setMargin(new Insets(0, 0, 0, 0));
		over_set_panel.add(img_delete_btn);	
		img_delete_btn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				int ret = 0;
				img_browse_btn.setEnabled(false);
				img_preview_btn.setEnabled(false);
				file_path.setEnabled(false);
				img_upload_btn.setEnabled(false);
				img_chk_enb.setEnabled(false);
				img_trans_enb.setEnabled(false);
				trans_white.setEnabled(false);
				trans_black.setEnabled(false);
				vpanel.mouseEnable = 0;
				ret = deleteEvent();
				if (ret==HttpURLConnection.HTTP_OK)
				{
					// No image remains after a successful delete. The window is cleared in vpanel,
					// index 0 becomes the current window, and the enable box is unticked before
					// the overlay controls are disabled.
					vpanel.resetImgWin();
					vpanel.changeWin(0);
					img_chk_enb.setSelected(false);
					setOverlayEnable(false);
				}
				img_browse_btn.setEnabled(true);
				img_preview_btn.setEnabled(true);
				file_path.setEnabled(true);
				img_upload_btn.setEnabled(true);
				vpanel.mouseEnable = 1;
			}	 			
		 });
		
		img_chk_enb = new JCheckBox();	
		img_chk_enb.setBackground(Color.white);
		img_chk_enb.setBounds(10, 130, 20, 20);								
		over_set_panel.add(img_chk_enb);	
		img_chk_enb.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				// Follows the same rules as setOverlayEnable(true). Ticking enables the
				// transparency box, and also the color choices if that box is ticked; unticking
				// disables the whole chain. Only the working flags change.
				if (img_chk_enb.isSelected())
				{
					tmp_win3_enb = 1;
					img_trans_enb.setEnabled(true);
					img_trans.setEnabled(true);
					
					if (img_trans_enb.isSelected())
					{
						tmp_transparent_enb = 0;
						trans_color.setEnabled(true);
						trans_white.setEnabled(true);
						trans_black.setEnabled(true);
					}
					else
					{
						tmp_transparent_enb = 1;
						trans_color.setEnabled(false);
						trans_white.setEnabled(false);
						trans_black.setEnabled(false);
					}	
				}
				else
				{
					tmp_win3_enb = 0;
					img_trans_enb.setEnabled(false);
					img_trans.setEnabled(false);
					trans_color.setEnabled(false);
					trans_white.setEnabled(false);
					trans_black.setEnabled(false);	
				}
			}	 			
		 });
		
		img_enb = new JLabel();	
		img_enb.setText(vLang.enable);
		img_enb.setBounds(35, 130, 50, 20);								
		over_set_panel.add(img_enb);	
		
		img_trans_enb = new JCheckBox();	
		img_trans_enb.setBackground(Color.white);
		img_trans_enb.setBounds(30, 150, 20, 20);								
		over_set_panel.add(img_trans_enb);	
		img_trans_enb.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ticked transparency maps to opaque 0 and unlocks the color radios; cleared maps
				// to 1.
				if (img_trans_enb.isSelected())
				{
					tmp_transparent_enb = 0;
					trans_color.setEnabled(true);
					trans_white.setEnabled(true);
					trans_black.setEnabled(true);
				}
				else
				{
					tmp_transparent_enb = 1;
					trans_color.setEnabled(false);
					trans_white.setEnabled(false);
					trans_black.setEnabled(false);
				}
			}	 			
		 });
		
		img_trans = new JLabel();	
		img_trans.setText(vLang.transparent);		
		img_trans.setBounds(55, 150, 100, 20);								
		over_set_panel.add(img_trans);	
		
		trans_color = new JLabel();	
		trans_color.setText(vLang.color + ":");
		
		trans_color.setBounds(30, 170, 50, 20);								
		over_set_panel.add(trans_color);		
	
		trans_white = new JRadioButton();	
		trans_white.setBackground(Color.white);
		trans_white.setBounds(80, 170, 20, 20);								
		over_set_panel.add(trans_white);
		trans_white.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				// The two radios share no ButtonGroup, so each handler deselects the other itself.
				// The chosen color becomes the working transparent color.
				tmp_win3_clr = Color.WHITE;
				trans_white.setSelected(true);
				trans_black.setSelected(false);
			}	 			
		 });
		
		color_white = new JLabel();	
		color_white.setOpaque(true);    
		color_white.setBackground(Color.white);
		color_white.setBorder(BorderFactory.createLineBorder(Color.black));
		color_white.setBounds(110, 170, 20, 20);								
		over_set_panel.add(color_white);	
		
		trans_black = new JRadioButton();	
		trans_black.setBackground(Color.white);
		trans_black.setBounds(140, 170, 20, 20);								
		over_set_panel.add(trans_black);
		trans_black.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				tmp_win3_clr = Color.BLACK;
				trans_white.setSelected(false);
				trans_black.setSelected(true);
			}	 			
		 });
		
		color_black = new JLabel();	
		color_black.setOpaque(true);    
		color_black.setBackground(Color.black);
		color_black.setBorder(BorderFactory.createLineBorder(Color.black));
		color_black.setBounds(170, 170, 20, 20);								
		over_set_panel.add(color_black);	
		
		img_save_btn = new JButton(vLang.save);
		img_save_btn.setBounds(10, 200, 85, 20);
		img_save_btn.setSelected(false);
		img_save_btn.setFocusable(false);
		img_save_btn.setMargin(new Insets(0, 0, 0, 0));
		over_set_panel.add(img_save_btn);	
		img_save_btn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Controls and vpanel mouse input stay locked while setOverlayWin sends the
				// request. setOverlayEnable(true) then works out from the checkboxes which
				// sub-controls should be active again.
				img_browse_btn.setEnabled(false);
				img_preview_btn.setEnabled(false);
				file_path.setEnabled(false);
				img_upload_btn.setEnabled(false);
				img_delete_btn.setEnabled(false);
				img_chk_enb.setEnabled(false);
				img_trans_enb.setEnabled(false);
				trans_white.setEnabled(false);
				trans_black.setEnabled(false);
				vpanel.mouseEnable = 0;
				setOverlayWin();
				img_browse_btn.setEnabled(true);
				img_preview_btn.setEnabled(true);
				file_path.setEnabled(true);
				img_upload_btn.setEnabled(true);
				img_delete_btn.setEnabled(true);
				setOverlayEnable(true);
				vpanel.mouseEnable = 1;
			}	 			
		 });
		
		img_cancel_btn = new JButton(vLang.cancel);
		img_cancel_btn.setBounds(105, 200, 85, 20);
		img_cancel_btn.setSelected(false);
		img_cancel_btn.setFocusable(false);
		img_cancel_btn.setMargin(new Insets(0, 0, 0, 0));
		over_set_panel.add(img_cancel_btn);	
		img_cancel_btn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0) {					
				cfgResetOverlay();
			}	 			
		 });
	
		
		mask_set_panel = new JPanel();
		mask_set_panel.setBackground(Color.white);
		mask_set_panel.setVisible(true);
		mask_set_panel.setBounds(0, 230, 200, 140);
		Border loweredetched_over = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);	
		mask_set_panel.setBorder(BorderFactory.createTitledBorder(loweredetched_over, vLang.privacymask));
		
		mask_set_panel.setLayout(null);
		this.add(mask_set_panel);
		
		mask_win = new JLabel();	
		mask_win.setText(vLang.window + ":");
		
		mask_win.setBounds(10, 20, 70, 20);								
		mask_set_panel.add(mask_win);	
		
		// Index 0 and 1 stand for mask windows 1 and 2, the same index that vpanel.changeWin
		// receives and that DetectThread compares with vpanel.sel_window.
		mask_win_sel = new JComboBox<String>();	
		mask_win_sel.setBounds(80, 20, 60, 25);
		mask_set_panel.add(mask_win_sel);
		mask_win_sel.addItem("1");
		mask_win_sel.addItem("2");				
		mask_win_sel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Switching windows loads that window's working state into the shared checkbox and
				// color swatch; the swatch shows white for a disabled window. changeWin is skipped
				// until vpanel has built mask_shp1.
				if (vpanel!=null)
				{
					int tmp = mask_win_sel.getSelectedIndex();
					if (vpanel!=null && vpanel.mask_shp1!=null)
						vpanel.changeWin(tmp);
					switch (tmp)
					{
						case 0 :
							if (tmp_win1_enb>0)
							{
								mask_chk_enb.setSelected(true);
								mask_color_picker.setBackground(tmp_win1_clr);
							}
							else
							{
								mask_chk_enb.setSelected(false);
								mask_color_picker.setBackground(Color.white);
							}
							vpanel.mask1_enb = tmp_win1_enb;
							vpanel.mask_color1 = tmp_win1_clr;
							break;
						case 1 :
							if (tmp_win2_enb>0)
							{
								mask_chk_enb.setSelected(true);
								mask_color_picker.setBackground(tmp_win2_clr);
							}
							else
							{
								mask_chk_enb.setSelected(false);
								mask_color_picker.setBackground(Color.white);
							}
							vpanel.mask2_enb = tmp_win2_enb;
							vpanel.mask_color2 = tmp_win2_clr;
							break;
					}
				}
			}	 			
		 });
		
	
		mask_chk_enb = new JCheckBox();	
		mask_chk_enb.setBackground(Color.white);
		mask_chk_enb.setBounds(10, 50, 25, 20);								
		mask_set_panel.add(mask_chk_enb);	
		mask_chk_enb.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				// Applies to whichever window the combo selects. It updates the working flag and
				// pushes flag and color to vpanel, so the preview changes before Save.
				int tmp = mask_win_sel.getSelectedIndex();
				switch (tmp)
				{
					case 0 :
						if (mask_chk_enb.isSelected())
						{
							tmp_win1_enb = 1;
							mask_color_picker.setBackground(tmp_win1_clr);
						}
						else
						{
							tmp_win1_enb = 0;
							mask_color_picker.setBackground(Color.white);
						}
						vpanel.mask1_enb = tmp_win1_enb;
						vpanel.mask_color1 = tmp_win1_clr;
						break;
					case 1 :
						if (mask_chk_enb.isSelected())
						{
							tmp_win2_enb = 1;
							mask_color_picker.setBackground(tmp_win2_clr);
						}
						else
						{
							tmp_win2_enb = 0;
							mask_color_picker.setBackground(Color.white);
						}
						vpanel.mask2_enb = tmp_win2_enb;
						vpanel.mask_color2 = tmp_win2_clr;
						break;
				}

			}	 			
		 });
		
		mask_enb = new JLabel();	
		mask_enb.setText(vLang.enable);
		mask_enb.setBounds(40, 50, 50, 20);								
		mask_set_panel.add(mask_enb);	
		
		mask_color = new JLabel();	
		mask_color.setText(vLang.color + ":");
		
		mask_color.setBounds(10, 80, 50, 20);								
		mask_set_panel.add(mask_color);			
		
		mask_color_picker = new JLabel();	
		mask_color_picker.setOpaque(true);    
		mask_color_picker.setBackground(Color.white);
		mask_color_picker.setBorder(BorderFactory.createLineBorder(Color.black));
		mask_color_picker.setBounds(70, 80, 90, 25);								
		mask_set_panel.add(mask_color_picker);	
		// Clicks on the swatch go to mouseClicked, which opens the color chooser.
		mask_color_picker.addMouseListener(this);
		
		mask_save_btn = new JButton(vLang.save);
		mask_save_btn.setBounds(10, 110, 85, 20);
		mask_save_btn.setSelected(false);
		mask_save_btn.setFocusable(false);
		mask_save_btn.setMargin(new Insets(0, 0, 0, 0));
		mask_set_panel.add(mask_save_btn);	
		mask_save_btn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0) {
				mask_win_sel.setEnabled(false);
				mask_chk_enb.setEnabled(false);
				mask_color_picker.setEnabled(false);
				mask_cancel_btn.setEnabled(false);
				vpanel.mouseEnable = 0;
				// setMaskWin sends both windows, not just the one the combo selects.
				setMaskWin();		
				mask_win_sel.setEnabled(true);
				mask_chk_enb.setEnabled(true);
				mask_color_picker.setEnabled(true);
				mask_cancel_btn.setEnabled(true);
				vpanel.mouseEnable = 1;
			}	 			
		 });
		
		mask_cancel_btn = new JButton(vLang.cancel);
		mask_cancel_btn.setBounds(105, 110, 85, 20);
		mask_cancel_btn.setSelected(false);
		mask_cancel_btn.setFocusable(false);
		mask_cancel_btn.setMargin(new Insets(0, 0, 0, 0));
		mask_set_panel.add(mask_cancel_btn);	
		mask_cancel_btn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0) {
				cfgInitMask();			
			}	 			
		 });
		
		// With a null layout, every child keeps the absolute bounds set above.
		setLayout(null);

		setBackground(Color.white);

		setVisible(true);

	}
	
	/**
	 * Each setFileFilter call adds a filter and makes it current, so the combined filter added
	 * last is the one shown first, while all three stay selectable. Choosing a file resets
	 * preview_flag, so the next preview or upload places the window at the origin.
	 */
	private void browseEvent()
	{
		try
		{
			JFileChooser chooser = new JFileChooser(); 
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		    chooser.setAcceptAllFileFilterUsed(false);
		    chooser.setFileFilter(new FileNameExtensionFilter("JPEG Files Interchange Format (*.jpg;*.jpeg)", "jpg", "jpeg"));
		    chooser.setFileFilter(new FileNameExtensionFilter("Windows Bitmap (*.bmp)", "bmp"));
		    chooser.setFileFilter(new FileNameExtensionFilter("All Formats (*.*)", "bmp", "jpg", "jpeg"));
		    int status = chooser.showOpenDialog(this);
		    // getSelectedFile may return null when the dialog is cancelled; it is used only after
		    // APPROVE_OPTION.
		    File f = chooser.getSelectedFile();
		    if (status==JFileChooser.APPROVE_OPTION)
		    {
		    	file_path.setText(f.getCanonicalPath());
		    	preview_flag = 0;
		    }

		}	
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 below min and 255 above max, not min and max, so it acts as a plain clamp only
	 * when called with 0 and 255, as every call here does.
	 */
	private int checkYUVValue(int vl, int min, int max)
	{
		if (vl<min)
			return 0;
		else if (vl>max)
			return 255;
		else
			return vl;
	}
	
	/**
	 * Converts the first nwidth by nheight pixels to planar 4:2:0: a full-size Y plane, then a
	 * quarter-size U plane, then a quarter-size V plane. For 8x4 the array holds 32 + 16 = 48
	 * entries, with U starting at 32 and V at 40. If reading fails, the array is still returned,
	 * holding zeros wherever nothing was written.
	 */
	public int[] RGBtoYUV420(String fn, int nwidth, int nheight)
	{
		int r, g, b;
		int y, u, v;
		int[] pixels = new int[nwidth * nheight];
        int[] tYUV = new int[nwidth * nheight + nwidth * nheight/2];
        int yIdx = 0, uIdx = 0, vIdx = 0;
        uIdx = nwidth*nheight;
        vIdx = nwidth * nheight + nwidth * nheight/4;

		try 
		{
			File input = new File(fn);
			BufferedImage img = ImageIO.read(input);
			// Grabs the pixels as default RGB ints, so red sits in bits 16 to 23, green in 8 to 15
			// and blue in 0 to 7.
			PixelGrabber pg = new PixelGrabber(img, 0, 0, nwidth, nheight, pixels, 0, nwidth);
	        pg.grabPixels();
		    for (int i=0;i<nheight;i++)
		    {
		    	for (int j=0;j<nwidth;j++)
		    	{
		    	    r = ((pixels[i*nwidth+j]>>16)&0xff);
		    	    g = ((pixels[i*nwidth+j]>>8)&0xff);
		    	    b = ((pixels[i*nwidth+j])&0xff);
		    	    // Integer luma scaled by 1000, where +499 rounds the division. White gives
		    	    // (65535+128520+24990+499)/1000+16 = 235, and black gives 0+16 = 16.
		    	    y = (+( 257 *r)+( 504 *g)+( 98 *b)+499)/1000+16;
		    	    y = checkYUVValue(y, 0, 255);
		    	    tYUV[yIdx] = y;
		    		yIdx++;
		    		// chroma: average of each 2x2 block
		    		if ((i%2)==0 && (j%2)==0)
		    		{
		    			// Skips any block whose lower-right pixel would fall outside the image.
		    			// With even width and height, which the multiple-of-four check in
		    			// checkImage requires, every block passes.
		    			if (( i * nwidth + j + 1 + nwidth) < (nwidth*nheight))
		    			{
			    			// Chroma for the block's top-left pixel. r, g and b are then reused
			    			// for the right, lower and lower-right neighbours, and the four
			    			// clamped values are summed.
			    			u = (+(-148*r)-(291*g)+(439*b)+499)/1000+128;
			    			u = checkYUVValue(u, 0, 255);
			    			v = (+(439*r)-(368*g)-(71*b)+499)/1000+128;
			    			v = checkYUVValue(v, 0, 255);
			    			
			    			r = ((pixels[i*nwidth+j+1]>>16)&0xff);
			    	    	g = ((pixels[i*nwidth+j+1]>>8)&0xff);
			    	    	b = ((pixels[i*nwidth+j+1])&0xff);
			    	    	u += checkYUVValue((+(-148*r)-(291*g)+(439*b)+499)/1000+128, 0, 255);
			    	    	v += checkYUVValue((+(439*r)-(368*g)-(71*b)+499)/1000+128, 0, 255);
			    	    	
			    	    	r = ((pixels[i*nwidth+j+nwidth]>>16)&0xff);
			    	    	g = ((pixels[i*nwidth+j+nwidth]>>8)&0xff);
			    	    	b = ((pixels[i*nwidth+j+nwidth])&0xff);
			    	    	u += checkYUVValue((+(-148*r)-(291*g)+(439*b)+499)/1000+128, 0, 255);
			    	    	v += checkYUVValue((+(439*r)-(368*g)-(71*b)+499)/1000+128, 0, 255);
			    	    	
			    	    	r = ((pixels[i*nwidth+j+1+nwidth]>>16)&0xff);
			    	    	g = ((pixels[i*nwidth+j+1+nwidth]>>8)&0xff);
			    	    	b = ((pixels[i*nwidth+j+1+nwidth])&0xff);
			    	    	u += checkYUVValue((+(-148*r)-(291*g)+(439*b)+499)/1000+128, 0, 255);
			    	    	v += checkYUVValue((+(439*r)-(368*g)-(71*b)+499)/1000+128, 0, 255);
			    	    	// The shift by 2 divides the sum by four: four white pixels each give
			    	    	// 128, which sum to 512 and store as 128. The byte cast leaves values
			    	    	// above 127 negative in the int array, and the & 0xff in loadbitmap
			    	    	// restores the same byte.
			    	    	u = (u>>2)&0xff;
			    	    	tYUV[uIdx]=(byte)u;
			    	    	uIdx++;
			    	    	v = (v>>2)&0xff;
			    	    	tYUV[vIdx]=(byte)v;
			    	    	vIdx++;
		    			}
		    		}	    	    
		    	}
		    }
		    return tYUV;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return tYUV;
	}
	
	/**
	 * Reads the BMP headers for size and bit depth, accepts only 24 bits per pixel, and stores the
	 * size as the working overlay size. With rgb2yuv set to 1 it also builds bYUV: the YUV420 tag
	 * bytes, then width and height as four little-endian bytes each, then the converted samples.
	 * Returns false after the depth warning or on any exception.
	 */
	public boolean loadbitmap(String fn, int rgb2yuv) 
	{
		try 
		{
			int bIdx = 0;
			FileInputStream fs = new FileInputStream(fn);
			// The file header is 14 bytes and the info header read next is 40. The stream closes
			// after these because the pixels are read again through ImageIO in RGBtoYUV420.
			int bflen = 14;
			byte[] bf = new byte[bflen];
			fs.read(bf, 0, bflen);
			int bilen = 40;
			byte[] bi = new byte[bilen];
			fs.read(bi, 0, bilen);
			// info header: width at 4, height at 8, bits per pixel at 14 (little endian)
			int nbitcount = (((bi[15] & 0xff) << 8) | (bi[14] & 0xff));
			int nwidth = ((bi[7] & 0xff) << 24) | ((bi[6] & 0xff) << 16) |
						((bi[5] & 0xff) << 8) | ((bi[4] & 0xff));
			int nheight = ((bi[11] & 0xff) << 24) | ((bi[10] & 0xff) << 16) |
						((bi[9] & 0xff) << 8) | ((bi[8] & 0xff));
			fs.close();
			if (nbitcount==24)
			{
				tmp_win3_width = nwidth;
				tmp_win3_height = nheight;
				
				if (rgb2yuv==1)
				{
					YUV = null;
					bYUV = null;
					
					YUV = RGBtoYUV420(fn, nwidth, nheight);
					// 14 header bytes = 6 tag bytes + 8 size bytes. For example, 64x32 gives 2048
					// + 1024 + 14 = 3086 bytes.
					bYUV = new byte[nwidth * nheight + nwidth * nheight/2 + 14];
					String t = "YUV420";
					byte[] header = t.getBytes();
					for (int i=0;i<header.length;i++)
					{
						bYUV[i] = header[i];
						bIdx++;
					}
					bYUV[bIdx] = (byte) (nwidth & 0xff);
				    bIdx++;
				    bYUV[bIdx] = (byte) ((nwidth >> 8) & 0xff);
				    bIdx++;
				    bYUV[bIdx] = (byte) ((nwidth >> 16) & 0xff);
				    bIdx++;
				    bYUV[bIdx] = (byte) ((nwidth >> 24) & 0xff);
				    bIdx++;
				    bYUV[bIdx] = (byte) (nheight & 0xff);
				    bIdx++;
				    bYUV[bIdx] = (byte) ((nheight >> 8) & 0xff);
				    bIdx++;
				    bYUV[bIdx] = (byte) ((nheight >> 16) & 0xff);
				    bIdx++;
				    bYUV[bIdx] = (byte) ((nheight >> 24) & 0xff);
				    bIdx++;
				    for (int i=0;i<YUV.length;i++)
				    {
				    	// YUV.length equals the space left after the 14 header bytes, so every
				    	// sample fits inside this guard.
				    	if (bIdx<bYUV.length)
				    	{
					    	bYUV[bIdx] = (byte)((YUV[i])&0xff);
					    	bIdx++;
				    	}
				    }
				    return true;
				}
				else
					return true;
			}
			else
			{
				JOptionPane.showMessageDialog(null, vLang.colordeperr, "", JOptionPane.WARNING_MESSAGE);	
				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Checks the size, then hands off to loadbitmap; rgb2yuv is 0 for preview, which needs only
	 * the size, and 1 for upload. Width and height must be multiples of 4, at most 640 by 480, and
	 * w*h must not exceed 65535*2/3 = 43690 in integer math: 200x200 = 40000 passes, while 320x240
	 * = 76800 fails. Any exception, including a null from ImageIO.read for an unreadable file,
	 * shows the file access warning.
	 */
	private boolean checkImage(String fn, int rgb2yuv) {
		try {
			String ext = "";
			int w = 0, h = 0;
			// The extension is the text after the last dot, lower-cased. With no dot, lastIndexOf
			// gives -1 and the whole name is used.
			ext = fn.substring(fn.lastIndexOf('.') + 1, fn.length());
			ext = ext.toLowerCase();
			// Reads the text field rather than fn; both callers pass that same text as fn.
			File input = new File(this.file_path.getText());
			BufferedImage image = ImageIO.read(input);
			w = image.getWidth();
			h = image.getHeight();
			if ((w%4)!=0) {
				JOptionPane.showMessageDialog(null, vLang.imgwidtherr, "", JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if ((h%4)!=0) {
				JOptionPane.showMessageDialog(null, vLang.imgheighterr, "", JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (w>640 || h>480) {
				JOptionPane.showMessageDialog(null, vLang.imgreserr, "", JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else if (w*h>(65535*2/3)) {
				JOptionPane.showMessageDialog(null, vLang.imgsizeerr, "", JOptionPane.WARNING_MESSAGE);
				return false;
			}
			
			// A JPEG is re-encoded as a BMP at a fixed temp path, overwritten on each call,
			// because loadbitmap parses BMP headers.
			if (ext.equals("jpg")==true || ext.equals("jpeg")==true) {
				File output = new File(System.getProperty("java.io.tmpdir") + File.separator + "overlay.bmp");

				// convert to a bitmap in the temp directory
				ImageIO.write(image, "bmp", output);
				return this.loadbitmap(System.getProperty("java.io.tmpdir") + File.separator + "overlay.bmp", rgb2yuv);
			}
			else if (ext.equals("bmp")==true) 
				return this.loadbitmap(fn, rgb2yuv);
			else {
				JOptionPane.showMessageDialog(null, vLang.fileaccesserr, "", JOptionPane.WARNING_MESSAGE);
				return false;
			}
		} 
		catch (Exception e) {
			JOptionPane.showMessageDialog(null, vLang.fileaccesserr, "", JOptionPane.WARNING_MESSAGE);
			return false;
		}
	}
	
	/**
	 * Without a prior preview, right and bottom are set from the image size, scaled when vpanel's
	 * oriImgWidth or pheight is not a multiple of 10. Width 200 then gives 200*10/11-1 = 180, and
	 * height 120 gives 120*5/6-1 = 99. With preview_flag at 1, the window vpanel already holds is
	 * kept.
	 */
	private void	previewEvent()
	{
		if (!this.file_path.getText().equals(""))
		{
			if (this.checkImage(this.file_path.getText(), 0)==true)
			{
				if (this.preview_flag==0)
				{
					this.vpanel.tmp_w3_left = 0;
					this.vpanel.tmp_w3_top = 0;	
					
					if (((vpanel.oriImgWidth%10)==0))
						this.vpanel.tmp_w3_right = tmp_win3_width - 1;
					else
						this.vpanel.tmp_w3_right = tmp_win3_width*10/11 - 1;
					
					if (((vpanel.pheight%10)==0))
						this.vpanel.tmp_w3_bottom = tmp_win3_height- 1;
					else
						this.vpanel.tmp_w3_bottom = tmp_win3_height*5/6 - 1;
				}
				this.vpanel.previewImgWin();
				this.preview_flag = 1;
			}			
		}
		else
			JOptionPane.showMessageDialog(null, vLang.plsinputimg, "", JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * Returns HTTP_OK once the image passes checkImage and uploadImg has been called; uploadImg
	 * reports its own failure through a warning dialog. Unlike preview, a preview_flag of 0 sets
	 * the window to the unscaled size, so 200x120 gives right 199 and bottom 99.
	 */
	private int uploadEvent()
	{
		if (!file_path.getText().equals(""))
		{
			if (this.checkImage(file_path.getText(), 1)==true)
			{
				if (this.preview_flag==0)
				{
					vpanel.tmp_w3_left = 0;
					vpanel.tmp_w3_top = 0;	
					vpanel.tmp_w3_right = tmp_win3_width - 1;
					vpanel.tmp_w3_bottom = tmp_win3_height - 1;
				}
				this.uploadImg();			
				vpanel.previewImgWin();
				preview_flag = 1;
				return HttpURLConnection.HTTP_OK;
			}
			else
				return 0;
		}
		else
		{
			JOptionPane.showMessageDialog(null, vLang.plsinputimg, "", JOptionPane.WARNING_MESSAGE);
			return 0;
		}
	}
	
	/**
	 * Sends the delete only when an image is recorded on the device. Otherwise it returns 0, which
	 * the delete handler treats as a failure.
	 */
	private int deleteEvent()
	{
		if (img_width!=0 && img_height!=0)
			return	this.deleteImg();
		else
			return 0;
	}
	
	/**
	 * Passing true re-enables the top controls and sets the rest from the checkboxes, also
	 * resetting the working enable and opaque flags to match them. Passing false greys out all of
	 * them, including img_enb. Browse, preview, upload and delete are left to the callers.
	 */
	private void setOverlayEnable(boolean enb)
	{
		if (enb)
		{
			img_chk_enb.setEnabled(enb);
			img_save_btn.setEnabled(enb);
			img_cancel_btn.setEnabled(enb);
			if (img_chk_enb.isSelected())
			{
				tmp_win3_enb = 1;
				img_trans_enb.setEnabled(true);
				img_trans.setEnabled(true);
				
				if (img_trans_enb.isSelected())
				{
					tmp_transparent_enb = 0;
					trans_color.setEnabled(true);
					trans_white.setEnabled(true);
					trans_black.setEnabled(true);
				}
				else
				{
					tmp_transparent_enb = 1;
					trans_color.setEnabled(false);
					trans_white.setEnabled(false);
					trans_black.setEnabled(false);
				}	
			}
			else
			{
				tmp_win3_enb = 0;
				img_trans_enb.setEnabled(false);
				img_trans.setEnabled(false);
				trans_color.setEnabled(false);
				trans_white.setEnabled(false);
				trans_black.setEnabled(false);	
			}
		}
		else
		{
			img_chk_enb.setEnabled(enb);
			img_enb.setEnabled(enb);
			img_trans_enb.setEnabled(enb);
			img_trans.setEnabled(enb);
			trans_color.setEnabled(enb);
			trans_white.setEnabled(enb);
			trans_black.setEnabled(enb);
			img_save_btn.setEnabled(enb);
			img_cancel_btn.setEnabled(enb);		
		}
	}
	
	/**
	 * Queries mask windows with id 0 and 1 and copies each key present into the committed field,
	 * its working twin and vpanel. Each window's color is built after its reply even on a non-OK
	 * status, from whatever the scratch components hold. Color throws for a component outside 0 to
	 * 255; the catch then ends the loop, so any later window keeps its defaults.
	 */
	private void 	getMaskWin()
	{	
		try
		{
			int ret = 0;
			int i=0, j=0;
			Hashtable<String, String> t;
			
			for (j=0;j<2;j++)
			{
				HttpRequest gt = new HttpRequest(
						new URL(RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort), 
							"/cgi/imgoverlay/privacymask.cgi?action=list&id="+j), accountCode);		
				
				ret = gt.getGroupConfig();
				if (ret==HttpURLConnection.HTTP_OK)
				{
					// Each reply entry is a key-value table. Keys may be spread across entries,
					// and a later entry overrides an earlier one.
					for (i=0;i<gt.param.size();i++){
						t = gt.param.get(i);
						switch(j)
						{
							case 0 :
								if (t.containsKey("enable"))
								{
									this.mask_win1_enb = Integer.parseInt(t.get("enable"));
									this.tmp_win1_enb = mask_win1_enb;
									vpanel.mask1_enb = this.mask_win1_enb;
								}
								if (t.containsKey("top"))
								{
									this.vpanel.w1_top = Integer.parseInt(t.get("top"));
									this.vpanel.tmp_w1_top = vpanel.w1_top;
								}
								if (t.containsKey("bottom"))
								{
									this.vpanel.w1_bottom = Integer.parseInt(t.get("bottom"));
									this.vpanel.tmp_w1_bottom = vpanel.w1_bottom;
								}
								if (t.containsKey("left"))
								{
									this.vpanel.w1_left = Integer.parseInt(t.get("left"));
									this.vpanel.tmp_w1_left = vpanel.w1_left;
								}
								if (t.containsKey("right"))
								{
									this.vpanel.w1_right = Integer.parseInt(t.get("right"));
									this.vpanel.tmp_w1_right = vpanel.w1_right;
								}
								if (t.containsKey("rcolor"))
									tmp_rcolor = Integer.parseInt(t.get("rcolor"));
								if (t.containsKey("gcolor"))
									tmp_gcolor = Integer.parseInt(t.get("gcolor"));
								if (t.containsKey("bcolor"))
									tmp_bcolor = Integer.parseInt(t.get("bcolor"));
								break;
							case 1 :
								if (t.containsKey("enable"))
								{
									this.mask_win2_enb = Integer.parseInt(t.get("enable"));
									this.tmp_win2_enb = mask_win2_enb;
									vpanel.mask2_enb = this.mask_win2_enb;
								}
								if (t.containsKey("top"))
								{
									this.vpanel.w2_top = Integer.parseInt(t.get("top"));
									this.vpanel.tmp_w2_top = vpanel.w2_top;
								}
								if (t.containsKey("bottom"))
								{
									this.vpanel.w2_bottom = Integer.parseInt(t.get("bottom"));
									this.vpanel.tmp_w2_bottom = vpanel.w2_bottom;
								}
								if (t.containsKey("left"))
								{
									this.vpanel.w2_left = Integer.parseInt(t.get("left"));
									this.vpanel.tmp_w2_left = vpanel.w2_left;
								}
								if (t.containsKey("right"))
								{
									this.vpanel.w2_right = Integer.parseInt(t.get("right"));
									this.vpanel.tmp_w2_right = vpanel.w2_right;
								}
								if (t.containsKey("rcolor"))
									tmp_rcolor = Integer.parseInt(t.get("rcolor"));
								if (t.containsKey("gcolor"))
									tmp_gcolor = Integer.parseInt(t.get("gcolor"));
								if (t.containsKey("bcolor"))
									tmp_bcolor = Integer.parseInt(t.get("bcolor"));
								break;
						}
					}
				}
				switch(j)
				{
					case 0 :
						tmp_win1_clr = new Color(tmp_rcolor, tmp_gcolor, tmp_bcolor);
						mask_win1_clr = new Color(tmp_rcolor, tmp_gcolor, tmp_bcolor);
						break;
					case 1 :
						tmp_win2_clr = new Color(tmp_rcolor, tmp_gcolor, tmp_bcolor);
						mask_win2_clr = new Color(tmp_rcolor, tmp_gcolor, tmp_bcolor);
						break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends one update per window, each carrying its full working state. The working values are
	 * copied into the committed fields and into vpanel's committed geometry before each request,
	 * whatever the device answers. An exception stops the loop at that window.
	 */
	private void 	setMaskWin()
	{
		try
		{
			int j=0;
			String cfg = "";
			for (j=0;j<2;j++)
			{
				switch(j)
				{
					case 0 :
						cfg = "/cgi/imgoverlay/privacymask.cgi?action=update&id=" + 0 + "&enable=" + tmp_win1_enb + 
								"&top=" + vpanel.tmp_w1_top + 
								"&left=" + vpanel.tmp_w1_left + "&bottom=" + vpanel.tmp_w1_bottom + 
								"&right=" + vpanel.tmp_w1_right + "&rcolor=" + tmp_win1_clr.getRed() +  
								"&gcolor=" + tmp_win1_clr.getGreen() + 
								"&bcolor=" + tmp_win1_clr.getBlue();
						
						mask_win1_enb = tmp_win1_enb;
						mask_win1_clr = tmp_win1_clr;	
						vpanel.w1_top = vpanel.tmp_w1_top;
						vpanel.w1_left = vpanel.tmp_w1_left;
						vpanel.w1_bottom = vpanel.tmp_w1_bottom;
						vpanel.w1_right = vpanel.tmp_w1_right;
						break;
					case 1 :
						cfg = "/cgi/imgoverlay/privacymask.cgi?action=update&id=" + 1 + "&enable=" + tmp_win2_enb + 
								"&top=" + vpanel.tmp_w2_top + 
								"&left=" + vpanel.tmp_w2_left + "&bottom=" + vpanel.tmp_w2_bottom + 
								"&right=" + vpanel.tmp_w2_right + "&rcolor=" + tmp_win2_clr.getRed() +  
								"&gcolor=" + tmp_win2_clr.getGreen() + 
								"&bcolor=" + tmp_win2_clr.getBlue();
						
						mask_win2_enb = tmp_win2_enb;
						mask_win2_clr = tmp_win2_clr;	
						vpanel.w2_top = vpanel.tmp_w2_top;
						vpanel.w2_left = vpanel.tmp_w2_left;
						vpanel.w2_bottom = vpanel.tmp_w2_bottom;
						vpanel.w2_right = vpanel.tmp_w2_right;
						break;
				}
				HttpRequest st = new HttpRequest(
						new URL(RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort), 
								cfg), accountCode);			
				
				st.setConfig();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * Reads the single overlay configuration and derives right and bottom from position and size.
	 * For example, x 16 with width 64 gives right 16+64-1 = 79. When no size is reported,
	 * tmp_win3_width keeps its value (0 at construction) and right becomes left-1.
	 */
	private void getOverlayWin()
	{
		try
		{
			int ret = 0;
			int i=0;
			Hashtable<String, String> t;
			HttpRequest gt = new HttpRequest(
					new URL(RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort), 
						"/cgi/imgoverlay/imgoverlay.cgi?action=listall"), accountCode);		
			
			ret = gt.getGroupConfig();
			if (ret==HttpURLConnection.HTTP_OK)
			{
				for (i=0;i<gt.param.size();i++){
					t = gt.param.get(i);
					if (t.containsKey("enable"))
					{
						this.img_win3_enb = Integer.parseInt(t.get("enable"));
						this.tmp_win3_enb = img_win3_enb;
						vpanel.overlay_enb = this.img_win3_enb;
					}
					if (t.containsKey("x"))
					{
						this.vpanel.w3_left = Integer.parseInt(t.get("x"));
						this.vpanel.tmp_w3_left = vpanel.w3_left;
					}
					if (t.containsKey("y"))
					{
						this.vpanel.w3_top = Integer.parseInt(t.get("y"));
						this.vpanel.tmp_w3_top = vpanel.w3_top;
					}
					if (t.containsKey("imgheight"))
					{
						this.img_height = Integer.parseInt(t.get("imgheight"));
						this.tmp_win3_height = img_height;
					}
					if (t.containsKey("imgwidth"))
					{
						this.img_width = Integer.parseInt(t.get("imgwidth"));
						this.tmp_win3_width = img_width;
					}
					if (t.containsKey("rcolor"))
						tmp_rcolor = Integer.parseInt(t.get("rcolor"));
					if (t.containsKey("gcolor"))
						tmp_gcolor = Integer.parseInt(t.get("gcolor"));
					if (t.containsKey("bcolor"))
						tmp_bcolor = Integer.parseInt(t.get("bcolor"));
					if (t.containsKey("opaque"))
					{
						this.img_transparent_enb = Integer.parseInt(t.get("opaque"));
						this.tmp_transparent_enb = img_transparent_enb;
					}
				}
				tmp_win3_clr = new Color(tmp_rcolor, tmp_gcolor, tmp_bcolor);
				img_win3_clr = new Color(tmp_rcolor, tmp_gcolor, tmp_bcolor);
				this.vpanel.w3_right = this.vpanel.w3_left+tmp_win3_width-1;
				this.vpanel.tmp_w3_right = this.vpanel.w3_right;
				this.vpanel.w3_bottom = this.vpanel.w3_top+tmp_win3_height-1;
				this.vpanel.tmp_w3_bottom = this.vpanel.w3_bottom;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the working overlay state and copies it into the committed fields first, so a later
	 * Cancel restores these saved values.
	 */
	private void setOverlayWin()
	{
		try
		{
			String cfg = "";
			cfg = "/cgi/imgoverlay/imgoverlay.cgi?action=update&enable=" + tmp_win3_enb + 
					"&y=" + vpanel.tmp_w3_top + "&x=" + vpanel.tmp_w3_left + "&imgwidth=" + tmp_win3_width + 
					"&imgheight=" + tmp_win3_height + "&rcolor=" + tmp_win3_clr.getRed() +  
					"&gcolor=" + tmp_win3_clr.getGreen() + 
					"&bcolor=" + tmp_win3_clr.getBlue() +
					"&opaque=" + tmp_transparent_enb;
			
			img_win3_enb = tmp_win3_enb;
			img_transparent_enb = tmp_transparent_enb;
			img_win3_clr = tmp_win3_clr;
			this.vpanel.w3_top = this.vpanel.tmp_w3_top;
			this.vpanel.w3_left = this.vpanel.tmp_w3_left;
			this.vpanel.w3_bottom = this.vpanel.tmp_w3_bottom;
			this.vpanel.w3_right = this.vpanel.tmp_w3_right;
			this.img_width = tmp_win3_width;
			this.img_height = tmp_win3_height;
			
			HttpRequest st = new HttpRequest(
					new URL(RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort), 
							cfg), accountCode);			
			
			st.setConfig();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * Posts bYUV through sendMultipartRequest, with the window position and size in the query. The
	 * committed geometry and image size change only on HTTP_OK. Returns the HTTP status, or 0 if
	 * an exception occurs before a reply.
	 */
	private int uploadImg()
	{
		int ret = 0;
		try
		{
			String cfg = "";
			cfg = "/cgi/imgoverlay/imgupload.cgi?action=upload" + 
				"&y=" + this.vpanel.tmp_w3_top + "&x=" + this.vpanel.tmp_w3_left + "&imgwidth=" + tmp_win3_width + 
				"&imgheight=" + tmp_win3_height;
			
			HttpRequest st = new HttpRequest(
					new URL(RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort), 
							cfg), accountCode);	
			
			ret = st.sendMultipartRequest("AsCg5y", bYUV);
			if (ret == HttpURLConnection.HTTP_OK)
			{
				this.vpanel.w3_top = this.vpanel.tmp_w3_top;
				this.vpanel.w3_left = this.vpanel.tmp_w3_left;
				this.vpanel.w3_bottom = this.vpanel.tmp_w3_bottom;
				this.vpanel.w3_right = this.vpanel.tmp_w3_right;
				this.img_width = tmp_win3_width;
				this.img_height = tmp_win3_height;
			}
			else 
				JOptionPane.showMessageDialog(null, vLang.uploadimgwrr, "", JOptionPane.WARNING_MESSAGE);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		
		return ret;
	}
	
	/**
	 * On HTTP_OK, zeroes every overlay position, size and enable flag, both committed and working.
	 * After that, deleteEvent and cfgResetOverlay treat the overlay as absent.
	 */
	private int deleteImg()
	{
		int ret = 0;
		try
		{
			String cfg = "";
			cfg = "/cgi/imgoverlay/imgupload.cgi?action=delete";
			HttpRequest st = new HttpRequest(
					new URL(RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort), 
							cfg), accountCode);	
			
			ret = st.deleteImage();
			if (ret == HttpURLConnection.HTTP_OK)
			{
				this.vpanel.tmp_w3_top = 0;
				this.vpanel.w3_top = 0;
				this.vpanel.tmp_w3_left = 0;
				this.vpanel.w3_left = 0;
				this.vpanel.tmp_w3_bottom = 0;
				this.vpanel.w3_bottom = 0;
				this.vpanel.tmp_w3_right = 0;
				this.vpanel.w3_right = 0;
				tmp_win3_width = 0;
				this.img_width = 0;
				tmp_win3_height = 0;
				this.img_height = 0;
				tmp_win3_enb = 0;
				this.img_win3_enb = 0;
			}
			else
				JOptionPane.showMessageDialog(null, vLang.deleteimgerr, "", JOptionPane.WARNING_MESSAGE);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		return ret;
	}
	
	/**
	 * Only sets a flag on vpanel; a null vpanel is ignored.
	 */
	private void initMaskWinLocation()
	{
		if (vpanel!=null) 
			vpanel.shapeInit = true;
	}
	
	private void initOverlayWinLocation()
	{
		if (vpanel!=null) 
			vpanel.OverlayInit = true;
	}
	
	/**
	 * Opens the color chooser only while the mask checkbox is ticked, starting from this panel's
	 * background. A cancelled dialog returns null and changes nothing. Otherwise the color goes to
	 * the selected window's working color and to vpanel, and it is sent on Save.
	 */
	public void mouseClicked(MouseEvent arg0) {
		if (mask_chk_enb.isSelected())
		{
		    Color bgColor = JColorChooser.showDialog(OverlayPanel.this,
		        "", getBackground());
		    if (bgColor != null)
		    {
				mask_color_picker.setBackground(bgColor);
				int tmp = mask_win_sel.getSelectedIndex();
				switch (tmp)
				{
					case 0 :
						tmp_win1_clr = bgColor;
						vpanel.mask_color1 = bgColor;
						break;
					case 1 :
						tmp_win2_clr = bgColor;
						vpanel.mask_color2 = bgColor;					
						break;
				}
		    }
		}
	}
	public void mouseEntered(MouseEvent arg0) {}
	public void mouseExited(MouseEvent arg0) {}
	public void mousePressed(MouseEvent arg0) {}
	public void mouseReleased(MouseEvent arg0) {}

	//-------------------- detect window thread ---------------------
		
	public void DetectThread()
	{
		while (bDetectRunning)
		{
			try
			{	
				if (vpanel!=null && mask_win_sel!=null)
				{
					if (mask_win_sel.getSelectedIndex()!=vpanel.sel_window)
					{
						if(vpanel.sel_window<2)
							mask_win_sel.setSelectedIndex(vpanel.sel_window);
					}
				}
				Thread.sleep(250);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only the thread created in Play runs the loop; calling run directly from another thread
	 * returns at once.
	 */
	public void run() {
		Thread me = Thread.currentThread();
		if (me == thdDetect)
		{
			DetectThread();	
		}
	}
	
	/**
	 * Starts a detect thread only when the flag shows none running, and always returns 0.
	 */
	public int Play()
	{		
		if (!bDetectRunning) 
		{
			bDetectRunning = true;
			thdDetect = new Thread(this);
			thdDetect.start();	
		}

		return 0;
	}
	
	/**
	 * Only clears the flag; it does not wait for the thread to end.
	 */
	public int Stop()
	{		
		bDetectRunning = false;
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
	 * Does nothing unless the status is stopped, so repeated calls start the detect thread once.
	 */
	public void overlayMaskStart()
	{
		if (overlayStatus==OVERLAY_STOP)
		{			
			overlayStatus = OVERLAY_START;
			start();
		}
	}
	
	public void overlayMaskStop()
	{
		if (overlayStatus==OVERLAY_START)
		{
			overlayStatus = OVERLAY_STOP;
			stop();
		}
	}

}
