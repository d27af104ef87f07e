/*
 * Shows a camera's video stream in a Swing panel and lets the user edit motion blocks and mask
 * windows drawn over it. A receive thread reads multipart frames over HTTP into a ring of encoded
 * slots and decodes each one through a native decoder into BGR bytes. It passes each frame through
 * a one-slot buffer to a display thread, which builds an image and paints it; in live mode a third
 * thread saves that image as a JPEG when asked. Play starts the threads and Stop only clears their
 * run flags, so each loop ends at its next check and Play joins the old thread before it starts a
 * new one. The mode given to the constructor decides which mouse listeners are attached, how
 * showPic scales and decorates each frame, and what mouse input does: pan/tilt moves in live mode,
 * a 5 by 5 toggle grid in motion mode, and two mask windows plus an overlay in mask mode.
 */
package org.prinero.camera.viewer;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * One instance is the Runnable for all three worker threads, and run tells them apart by comparing
 * the current thread with the three thread fields. Only the three run flags are volatile; the slot
 * states, imgOK and the snapshot flags are plain fields that the worker threads, the Swing event
 * thread and outside callers all read and write.
 */
public class VideoPanel extends JPanel implements Runnable, MouseListener, MouseMotionListener{

    private HttpParser httpparser;
    private Thread thdVideoGet;
    private Thread thdVideoShow;
    private Thread thdVideoSnap;
    /**
     * Latest decoded frame. CreateImage replaces it on the display thread; showPic, the snapshot
     * thread and the live-mode click handler read it.
     */
    private Image imgPic;
    /**
     * Frame reference the snapshot thread copies from imgPic; its save thread reads this field
     * when it calls capture.
     */
    private Image tmpImg;
    /**
     * Off-screen frame and its graphics for motion and mask modes. Each paint in those modes
     * creates them again, and the mouse handlers, previewImgWin and resetImgWin draw through
     * whatever g2d holds at that moment.
     */
    private BufferedImage bimg;
    Graphics2D g2d;
    Toolkit tool = Toolkit.getDefaultToolkit();

    /**
     * The 25 motion blocks laid row by row over the 320 by 240 frame as 64 by 48 cells: block n
     * sits in column (n - 1) % 5 and row (n - 1) / 5, so block 7 spans 64..127 by 48..95. They
     * stay null until the first motion-mode paint builds them.
     */
    public Shape motion_shp1;
    public Shape motion_shp2;
    public Shape motion_shp3;
    public Shape motion_shp4;
    public Shape motion_shp5;
    public Shape motion_shp6;
    public Shape motion_shp7;
    public Shape motion_shp8;
    public Shape motion_shp9;
    public Shape motion_shp10;
    public Shape motion_shp11;
    public Shape motion_shp12;
    public Shape motion_shp13;
    public Shape motion_shp14;
    public Shape motion_shp15;
    public Shape motion_shp16;
    public Shape motion_shp17;
    public Shape motion_shp18;
    public Shape motion_shp19;
    public Shape motion_shp20;
    public Shape motion_shp21;
    public Shape motion_shp22;
    public Shape motion_shp23;
    public Shape motion_shp24;
    public Shape motion_shp25;
    /**
     * Mask windows 1 and 2 and the overlay window, built on a mask-mode paint from the w1, w2 and
     * w3 rectangles. The outline colour marks which one is selected: white for a mask, red for the
     * overlay, gray for the others.
     */
    public Shape mask_shp1;
    public Shape mask_shp2;
    public Shape overlay_shp3;
    /**
     * Fill colours that refreshScreen gives a mask window, but only while its mask1_enb or
     * mask2_enb flag equals 1.
     */
    public Color mask_color1;
    public Color mask_color2;

    public Buffer vbuf;        // encoded frame slots filled by VideoGetThread
    Buffer vRGBbuf;            // decoded frame handed to VideoShowThread

    /**
     * init takes this URL apart. Every configuration request reuses its protocol, host and port.
     * The stream request always uses http, on the port that VideoGetThread works out.
     */
    private URL url;
    public String RemoteHost;
    public String RemotePort;
    public String RemoteProtocol;
    /**
     * AccountCode is the Authorization value sent with configuration requests. StreamAccountCode
     * is the separate value for the stream; it starts empty and is filled in from a 401 challenge.
     */
    private String AccountCode = "";
    private String StreamAccountCode = "";
    private String Username = "";
    private String Password = "";
    /**
     * Root folder for snapshots, set by snapshot. While it is empty, the snapshot thread drops
     * each request.
     */
    private String savePath = "";
    public String w1_name = "";
    public String w2_name = "";
    public String w3_name = "";
    /**
     * Flip and Mirror settings, read at start-up when pan/tilt is present. Any value other than
     * off (compared ignoring case) reverses the matching direction of click-to-move.
     */
    private String mirror_v = "";
    private String mirror_h = "";
    /**
     * Path of the last snapshot file. It is set before encoding starts, so it also names a file
     * whose write failed.
     */
    private String snapshotFilePath = "";


    /**
     * Loop conditions of the three worker threads. Stop clears them, and each loop exits at its
     * next check rather than at once.
     */
    private volatile boolean bVideoGetRunning;
    private volatile boolean bVideoShowRunning;
    private volatile boolean bVideoSnapRunning;
    /**
     * snapshot sets SNAP_SHOT as a request and the snapshot thread clears it. capture sets
     * SNAP_FINISHED on success and SNAP_ERROR on failure; init clears both.
     */
    public boolean SNAP_ERROR = false;
    public boolean SNAP_SHOT = false;
    public boolean SNAP_FINISHED = false;
    /**
     * While either flag is true, the next paint in the matching mode rebuilds shapes from the
     * current fields and then clears it. shapeInit covers the motion grid or the two mask windows,
     * and OverlayInit covers the overlay.
     */
    public boolean shapeInit = true;
    public boolean OverlayInit = true;
    /**
     * The display thread sets this after each successful CreateImage and the snapshot thread
     * consumes it, so a snapshot uses a frame that has just become an image.
     */
    private boolean imgOK = false;
    /**
     * Raised by showPic when the frame width changes; this class never lowers it.
     */
    public boolean resolutionChg = false;

    private int mode = 0;         // 0: live mode; 1: camera mode; 2: motion mode; 3: mask mode; 4: normal mode
    /**
     * Size of the last frame showPic handled. A change of width is what makes the panel clear and
     * record the new size.
     */
    public int pheight = 0;
    public int pwidth = 0;
    /**
     * Starts at 1 and goes up by one after each snapshot that is written without error.
     */
    public int snapIdx = 1;
    public int sel_window = 0;   // 0:window 1 selected; 1:window 2 selected; 2:OSD window selected
    /**
     * mousePressed sets it when a press starts a move or resize, and mouseReleased puts it back to
     * 3.
     */
    private int mod_window = 2;    // 0:modifying window 1; 1:modifying window 2; 2:modifying OSD window; 3:null;
    private int resize_window = 3; // 0: resizing window 1; 1:resizing window 2; 3:null;
    /**
     * Index, in the selected window's corner arrays, of the corner that checkConer last found
     * under the pointer. The resize path in mousePressed grabs this corner.
     */
    private int pointIdx = 0;
    /**
     * Committed window rectangles in 640 by 480 mask coordinates. showPic builds the shapes from
     * them while shapeInit or OverlayInit is set, and resetImgWin rebuilds the overlay from w3.
     */
    public int w1_top = 0;
    public int w1_left = 0;
    public int w1_bottom = 0;
    public int w1_right = 0;
    public int w2_top = 0;
    public int w2_left = 0;
    public int w2_bottom = 0;
    public int w2_right = 0;
    public int w3_top = 0;
    public int w3_left = 0;
    public int w3_bottom = 0;
    public int w3_right = 0;
    /**
     * Rectangles as they are being edited. findMaskLeftTopPoint refreshes them from the shapes,
     * checkMaskWinLocation snaps them, and previewImgWin draws the overlay from the w3 values.
     */
    public int tmp_w1_top = 0;
    public int tmp_w1_left = 0;
    public int tmp_w1_bottom = 0;
    public int tmp_w1_right = 0;
    public int tmp_w2_top = 0;
    public int tmp_w2_left = 0;
    public int tmp_w2_bottom = 0;
    public int tmp_w2_right = 0;
    public int tmp_w3_top = 0;
    public int tmp_w3_left = 0;
    public int tmp_w3_bottom = 0;
    public int tmp_w3_right = 0;
    /**
     * refreshScreen fills a mask window only while its flag is exactly 1.
     */
    public int mask1_enb = 0;
    public int mask2_enb = 0;
    public int overlay_enb = 0;
    /**
     * Any value other than 1 makes the motion and mask mouse handlers ignore input.
     */
    public int mouseEnable = 1;
    private int userGroup = 0;
    /**
     * Zoom ratio in live mode. The drawn size is the base size times vscale_n / vscale_d, so 3 and
     * 2 turn a 640 pixel base into 960.
     */
    public float vscale_n = 1.0f;
    public float vscale_d = 1.0f;
    public int zoom_en = 0;
    /**
     * Offsets of the zoomed picture against the base area, (base - drawn) / 2. They are negative
     * when zoomed in; a fixed-zoom panel is placed at them.
     */
    private int scale_x = 0;
    private int scale_y = 0;
    private int old_scale_x = 0;
    private int old_scale_y = 0;
    private int draw_scale_w = 0;
    private int draw_scale_h = 0;
    /**
     * Requested base size in live mode. A 0 for one of them derives it from the other and the
     * frame's aspect ratio; both 0 use the frame's own size. scale_w_d and scale_h_d hold the size
     * actually used.
     */
    public int scale_w = 0;
    public int scale_h = 0;
    public int scale_w_d = 0;
    public int scale_h_d = 0;
    /**
     * Pan offsets that a right click in live mode moves, kept inside the limits worked out in
     * mouseClicked.
     */
    public int shift_x = 0;
    public int shift_y = 0;
    /**
     * The right-click panning branch in live mode runs only while this equals 1.
     */
    private int scale_area = 0;
    /**
     * Largest mask window area in pixels, for example 160 by 120. checkMaskWin shrinks a window in
     * steps of 8 until it fits.
     */
    private int max_mask_area = 19200;
    /**
     * full_screen_on asks showPic to draw into a full-screen frame. full_screen_init records that
     * the frame exists, so it is built once. Escape or closing the frame sets both back to 0.
     */
    private int full_screen_init = 0;
    private int full_screen_on = 0;
    /**
     * Set to 1 when the camera reports pan/tilt hardware; only then do left clicks in live mode
     * send move commands.
     */
    private int pt_enb = 0;


    /**
     * Stream profile. It picks the decoder type in init and the stream CGI path in VideoGetThread;
     * any value other than the three PROFILE constants matches neither switch.
     */
    private int profileId = -1;

    /**
     * Size of the default screen's display mode, read once in init.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * Size of the latest frame. CreateImage sets it; a failed frame or a dropped or ended stream
     * puts it back to 0, so getPicWidth and getPicHeight return 0 when no picture is available.
     */
    public int oriImgWidth = 0;
    public int oriImgHeight = 0;

    /**
     * With ZOOM_DYNA the panel sits at the origin and takes the drawn size; with ZOOM_FIX it is
     * placed at scale_x, scale_y.
     */
    public int zoom_fix_dyna = 1;
    private JFrame fScreen;
    private GraphicsEnvironment localEnvironment;
    private GraphicsDevice defaultDevice;
    private GraphicsConfiguration gc;
    /**
     * Native decoder object and the handle DecInit returns for it. pDecoder stays 0 when profileId
     * matches none of the three profiles.
     */
    private DecJNI decJni = null;
    private long pDecoder = 0;
    /**
     * One-element arrays passed to DecProcess. After each call the code copies width * height * 3
     * bytes, and CreateImage sizes its image from the same values.
     */
    int[] dwidth = new int[1];  // decoded frame width
    int[] dheight = new int[1];  // decoded frame height
    /**
     * Used to run setWindowSelectGUI through UseJScriptFunction when a press selects mask window 1
     * or 2.
     */
    private CookieManage cmanage;
    /**
     * Holds VIDEO_PLAY or VIDEO_STOP, so that videoStart and videoStop act once per change of
     * state.
     */
    public int videoStatus;
    /**
     * Value that press, drag and release write into the selected flag of the blocks under the
     * pointer.
     */
    public int motionBlockDrawMode = 1; //0: unselected; 1: selected
    /**
     * Counts frames stored by VideoGetThread and keeps counting across reconnects.
     */
    public int frameSeqNum = 0;
    /**
     * Last block string given to setMotionBlockInfo. It is applied again when the grid is built on
     * the first motion-mode paint, so a string set before that paint is not lost.
     */
    private String motionBlockInfo = "";
    public List<Integer> win1_sens = new LinkedList<Integer>();    // motion samples of the three windows, shared with MotionPanel
    public List<Integer> win2_sens = new LinkedList<Integer>();
    public List<Integer> win3_sens = new LinkedList<Integer>();

    private final int MODE_DISABLE = -1;
    private final int LIVE_MODE = 0;
    private final int CAMERA_MODE = 1;
    private final int MOTION_MODE = 2;
    private final int MASK_MODE = 3;
    private final int NORMAL_MODE = 4;
    /**
     * Window indices shared by sel_window, mod_window, resize_window and changeWin.
     */
    private final int MASK_WIN_1 = 0;
    private final int MASK_WIN_2 = 1;
    private final int MASK_WIN_3 = 2;
    private final int MOV_WIN_1 = 3;
    private final int MOV_WIN_2 = 4;
    private final int MOV_WIN_3 = 5;
    /**
     * Encoded-size limit for one slot, 512000 bytes, passed to getOneBoundary for every part.
     */
    private final int MAX_BUFFER_SIZE = 512000;//500K
    /**
     * Decoded frame room of 9 * 1024 * 1024 bytes. At 3 bytes per pixel this holds up to 3145728
     * pixels, for example 2048 by 1536.
     */
    private final int RGB_BUFFER_SIZE = 9437184;//9M
    private final int ADMIN = 0;
    private final int USERS = 1;
    private final int GUEST = 2;
    /**
     * Values of profileId that init and VideoGetThread match.
     */
    private final int PROFILE_MPEG4 = 0;
    private final int PROFILE_MJPEG = 1;
    private final int PROFILE_H264 = 5;
    
    private final int ZOOM_FIX = 0;
    private final int ZOOM_DYNA = 1;
    /**
     * Fixed drawing sizes for camera, motion and mask modes. The shapes and the mouse bounds use
     * these coordinates, not the stream's own size.
     */
    private final int CAMERA_MODE_WIDTH = 320; 
    private final int CAMERA_MODE_HEIGHT = 240;
    private final int MOTION_MODE_WIDTH = 320;
    private final int MOTION_MODE_HEIGHT = 240;
    private final int MASK_MODE_WIDTH = 640;
    private final int MASK_MODE_HEIGHT = 480;

    public final int VIDEO_PLAY = 1;
    public final int VIDEO_STOP = 0;	  	
    private static final long serialVersionUID = 1L;

    // Panel Constructor
    public VideoPanel(URL turl, String accountCode, String username, String password,
            int md, int userGrp, int profile_Id, CookieManage cm) {
        // Stores the settings, then runs init before initGUI. init can send HTTP requests to the
        // camera (pan/tilt status and mirror settings), so construction can block on the network.
        this.url = turl;
        this.AccountCode = accountCode;
        this.Username = username;
        this.Password = password;
        this.StreamAccountCode = "";
        this.mode = md;
        this.userGroup = userGrp;
        this.profileId = profile_Id;
        this.cmanage = cm;
        init();
        initGUI();
    }

    private void init() {
        // The decoded-frame buffer is used as a single slot. Its state[0] is the handoff flag
        // between the receive and display threads: 0 free, 1 in use, 2 holding a frame.
        videoStatus = VIDEO_STOP;
        vRGBbuf = new Buffer(RGB_BUFFER_SIZE);
        decJni = new DecJNI();

        dwidth[0] = 0;
        dheight[0] = 0;

        // Picks the native decoder type from the stream profile. Any other profile leaves pDecoder
        // at 0 and creates no decoder.
        switch (profileId) {
            case PROFILE_MPEG4:
                pDecoder = decJni.DecInit(2);//Mpeg4
                break;

            case PROFILE_MJPEG:
                pDecoder = decJni.DecInit(1);//MJpeg
                break;

            case PROFILE_H264:
                pDecoder = decJni.DecInit(3);//H264
                break;

            default:

                break;
        }

        // Ring of encoded-frame slots, created with 30 and MAX_BUFFER_SIZE. VideoGetThread cycles
        // through vbuf.maxBufSlot of them.
        vbuf = new Buffer(30,MAX_BUFFER_SIZE);
        httpparser = new HttpParser();
        imgPic = null;
        tmpImg = null;
        RemoteProtocol = this.url.getProtocol();
        RemoteHost = this.url.getHost();

        //For retrieving port if port isn't explicitly stated in URL
        if (this.url.getPort() <= 0) {
            RemotePort = String.valueOf(this.url.getDefaultPort());
        }
        else {
            RemotePort = String.valueOf(this.url.getPort());
        }

        //Basic Initialisations
        bVideoGetRunning = false;
        bVideoShowRunning = false;
        bVideoSnapRunning = false;
        SNAP_SHOT = false;
        SNAP_FINISHED = false;
        SNAP_ERROR = false;
        // Pan/tilt status is asked only in live mode and only for the admin or users groups.
        // Mirror settings are read only when pan/tilt is present, because only click-to-move uses
        // them.
        if (mode != NORMAL_MODE) {
            if ((mode == LIVE_MODE) && ((userGroup == ADMIN) || (userGroup == USERS))) {
                pt_enb = getPanTiltStatus();
            }
            if (pt_enb == 1) {
                mirror_v = getMirror("Flip");
                mirror_h = getMirror("Mirror");
            }
        }

        // Records the default screen's display-mode size.
        localEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        defaultDevice = localEnvironment.getDefaultScreenDevice();
        gc = defaultDevice.getDefaultConfiguration();
        screenWidth = gc.getDevice().getDisplayMode().getWidth();
        screenHeight = gc.getDevice().getDisplayMode().getHeight();
    }

    // Initialize The GUI Content
    private void initGUI() {
        // Null layout, because showPic sets the panel's own bounds on every paint.
        this.setLayout(null);
        this.setBackground(Color.WHITE);
        this.setVisible(true);
        // Live mode listens to clicks only. Motion and mask modes also need press, drag and move
        // events. Camera and normal modes get no mouse listeners.
        if (mode == LIVE_MODE) {
            this.addMouseListener(this);
        } else if (mode == MOTION_MODE) {
            this.addMouseListener(this);
            this.addMouseMotionListener(this);
        } else if (mode == MASK_MODE) {
            this.addMouseListener(this);
            this.addMouseMotionListener(this);
        }
    }

    /**
     * Wraps the decoded BGR bytes in a TYPE_3BYTE_BGR image of dwidth by dheight, copying exactly
     * width * height * 3 bytes (921600 for 640 by 480). A zero or negative size makes the
     * BufferedImage constructor throw, and a source shorter than that count makes arraycopy throw.
     * Both cases return false and zero the stored size.
     */
    public boolean CreateImage(byte[] imgbuf) {
        // Releases the resources of the frame being replaced before the new one is built.
        if (imgPic != null) {
            imgPic.flush();
        }
        try {
            BufferedImage bufImage = new BufferedImage(dwidth[0], dheight[0], BufferedImage.TYPE_3BYTE_BGR);
            byte[] imgData = ((DataBufferByte) bufImage.getRaster().getDataBuffer()).getData();
            System.arraycopy(imgbuf, 0, imgData, 0, imgData.length);
            imgPic = bufImage;
        } catch (Exception e) {
            oriImgWidth = 0;
            oriImgHeight = 0;
            return false;
        }
        if (imgPic == null) {
            oriImgWidth = 0;
            oriImgHeight = 0;
            return false;
        }

        oriImgWidth = imgPic.getWidth(null);
        oriImgHeight = imgPic.getHeight(null);
        return true;

    }

    /**
     * Looks for the JPEG start marker FF D8 at the front and the end marker FF D9 at the back. A
     * len below 1 returns false before any index is read.
     */
    private boolean checkJPG(byte[] buf, int len) {
        boolean ret = false;
        if (len < 1) {
            return false;
        }
        if (buf[0] == (byte) 0xff && buf[1] == (byte) 0xd8) {
            ret = true;
            if (buf[len - 2] == (byte) 0xff && buf[len - 1] == (byte) 0xd9) {
                ret = true;
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Reads the array big-endian: the last byte holds bits 0 to 7 and the first byte holds the
     * highest bits. For example {0x01, (byte) 0x80} sets bit 7, from byte 1, and bit 8, from byte
     * 0. The mask 1 << (i % 8) is at most 128, so a negative byte tests correctly.
     */
    public BitSet fromByteArray(byte[] bytes) {
        BitSet bits = new BitSet();
        for (int i = 0; i < bytes.length * 8; i++) {
            if ((bytes[bytes.length - i / 8 - 1] & (1 << (i % 8))) > 0) {
                bits.set(i);
            }
        }
        return bits;
    }

    public byte[] toByteArray(BitSet bits) {
        // Gives bits.length() / 8 + 1 bytes in the same order fromByteArray reads. Bits {7, 8}
        // have length 9, so the result is 2 bytes, {0x01, 0x80}. Bits with highest index 7 give 2
        // bytes, the first one 0, and an empty set gives one zero byte.
        byte[] bytes = new byte[bits.length() / 8 + 1];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.get(i)) {
                bytes[bytes.length - i / 8 - 1] |= 1 << (i % 8);
            }
        }
        return bytes;
    }

    /**
     * Masks off the sign extension, so (byte) -1 becomes 255.
     */
    public int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    //////////////////////////////////////////
    // Receive Data from server and decode it
    // Buffer slot states: 0 empty, 1 in use, 2 full
    public void VideoGetThread() {
        // Receive loop. It connects, finds the multipart boundary, then reads one part per pass
        // into a free slot, decodes it, and offers the decoded bytes to the display thread. Any
        // exception, including a read that returns no data, closes the connection, empties the
        // slots and reconnects after a random wait until bVideoGetRunning is cleared.
        int size;
        int httpport = 0;
        int cnt = 0;
        // Decoder output goes here first and is copied to vRGBbuf only while the display thread is
        // not using it, so decoding never writes into a frame that is being turned into an image.
        byte[] tmpRGBbuf = new byte[RGB_BUFFER_SIZE];
        HttpURLConnection httpconn = null;
        Random ran = new Random(System.currentTimeMillis());
        String boundary;
        String stream_cgi = "";

        // For https the stream is fetched over plain http, on the HTTPPort the camera reports;
        // otherwise it uses the port from the URL.
        if (this.RemoteProtocol.toLowerCase().equals("https")) {
            httpport = getHttpPort();
        } else {
            httpport = Integer.parseInt(this.RemotePort);
        }
        // The stream path follows the profile. An unrecognised profile leaves it empty, and the
        // inner loop then reads nothing, so every pass ends in the reconnect path.
        switch (profileId) {
            case PROFILE_MPEG4:
                stream_cgi = "/cgi/mpeg4/mpeg4.cgi";
                break;

            case PROFILE_MJPEG:
                stream_cgi = "/cgi/mjpg/mjpeg.cgi";
                break;

            case PROFILE_H264:
                stream_cgi = "/cgi/h264/h264.cgi";
                break;

            default:

                break;
        }

        while (bVideoGetRunning) {
            size = 0;
            cnt = 0;
            // Resets the parser's bufAvailable and bufRead counters before each new connection.
            httpparser.bufAvailable = 0;
            httpparser.bufRead = 0;
            try {
                //For authentication
                URL myurl = new URL("http", RemoteHost, httpport, stream_cgi);
                httpconn = (HttpURLConnection) myurl.openConnection();
                // The first attempt sends an empty StreamAccountCode. A 401 reply fills it in from
                // the challenge, but that attempt still goes through the throw below, so an
                // account that needs the challenge connects on the second try, after the random
                // wait.
                httpconn.setRequestProperty("Authorization", StreamAccountCode);
                httpconn.connect();
                int response = httpconn.getResponseCode();
                if (response != HttpURLConnection.HTTP_OK) {
                    if(response == HttpURLConnection.HTTP_UNAUTHORIZED){
                        StreamAccountCode = HttpParser.httpChallengeCompute(httpconn.getHeaderField("WWW-Authenticate"), "GET", stream_cgi, this.Username, this.Password);
                    }
                    throw new Exception("VideoGetThread response  = " + httpconn.getResponseCode());
                } else {
                    BufferedInputStream in = new BufferedInputStream(httpconn.getInputStream());
                    String contentType = httpconn.getContentType();
                    // Parts are separated by two dashes plus the boundary from Content-Type;
                    // boundary=xyz gives the delimiter --xyz. A missing boundary is treated like
                    // any other failure.
                    boundary = httpparser.parseBoundary(contentType);

                    if (boundary.length() == 0) {
                        throw new Exception("no boundary, exit");
                    } else {
                        boundary = "--" + boundary;
                    }

                    // Skips everything before the first delimiter, so the first getOneBoundary
                    // starts at a part.
                    httpparser.seekToPattern(in, boundary);
                    while (bVideoGetRunning) {
                        // Moves round the ring past slots marked 1 (in use); slots that are free
                        // or already full may be overwritten.
                        while (vbuf.state[cnt] == 1) {
                            cnt = (cnt + 1) % vbuf.maxBufSlot;
                        }
                        // Marks the slot in use while it is being filled; it becomes 2 once its
                        // length is stored below.
                        vbuf.state[cnt] = 1;
                        switch (profileId) {

                            case PROFILE_MPEG4:
                                // Reads one part, up to MAX_BUFFER_SIZE bytes, into the slot and
                                // its headers into the slot's header. A size of 0 or less is
                                // treated as a lost connection.
                                size = httpparser.getOneBoundary(in, boundary, vbuf.buf[cnt], MAX_BUFFER_SIZE, vbuf.header[cnt]);
                                if(size <= 0)
                                    throw new IOException("connection timeout");
                                decJni.DecProcess(pDecoder,vbuf.buf[cnt], size,tmpRGBbuf,vRGBbuf.maxBufSize,dwidth,dheight);

                                // Hands the frame over only if the display thread has finished
                                // with the previous one (state 0). Otherwise this decoded frame is
                                // not passed on and the loop goes straight to the next read, so
                                // receiving never waits for painting.
                                if(vRGBbuf.state[0]==0)
                                {
                                    vRGBbuf.state[0]=1;
                                    System.arraycopy(tmpRGBbuf, 0, vRGBbuf.dataBuf, 0, dwidth[0] * dheight[0] * 3);
                                    vRGBbuf.state[0]=2;
                                }
                                break;

                            case PROFILE_MJPEG:
                                size = httpparser.getOneBoundary(in, boundary, vbuf.buf[cnt], MAX_BUFFER_SIZE, vbuf.header[cnt]);
                                if(size <= 0)
                                    throw new IOException("connection timeout");
                                decJni.DecProcess(pDecoder,vbuf.buf[cnt], size,tmpRGBbuf,vRGBbuf.maxBufSize,dwidth,dheight);

                                if(vRGBbuf.state[0]==0)
                                {
                                    vRGBbuf.state[0]=1;
                                    System.arraycopy(tmpRGBbuf, 0, vRGBbuf.dataBuf, 0, dwidth[0] * dheight[0] * 3);
                                    vRGBbuf.state[0]=2;
                                }
                                break;

                            case PROFILE_H264:
                                size = httpparser.getOneBoundary(in, boundary, vbuf.buf[cnt], MAX_BUFFER_SIZE, vbuf.header[cnt]);
                                if(size <= 0)
                                    throw new IOException("connection timeout");
                                decJni.DecProcess(pDecoder,vbuf.buf[cnt], size,tmpRGBbuf,vRGBbuf.maxBufSize,dwidth,dheight);
                                if(vRGBbuf.state[0]==0)
                                {
                                    vRGBbuf.state[0]=1;
                                    System.arraycopy(tmpRGBbuf, 0, vRGBbuf.dataBuf, 0, dwidth[0] * dheight[0] * 3);
                                    vRGBbuf.state[0]=2;
                                }
                                break;

                            default:

                                break;
                        }

                        // Reached with size 0 only for an unrecognised profile; it sends the loop
                        // to the reconnect path.
                        if(size <= 0)
                        {
                            throw new IOException("connection timeout");
                        }

                        // Stores the length before marking the slot full, so a slot in state 2
                        // always has its size.
                        vbuf.len[cnt] = size;
                        vbuf.state[cnt] = 2;
                        cnt = (cnt + 1) % vbuf.maxBufSlot;
                        frameSeqNum++;

                    } // end of while loop
                }
            } catch (Exception e) {
                // Failure path for any error on this connection. It empties all slots, restarts
                // the ring at slot 0 and zeroes the picture size while disconnected.
                httpconn.disconnect();
                httpconn = null;
                vbuf.clearBuf();
                cnt=0;
                // wait a random time before reconnecting
                int randSleep = 2000 + (ran.nextInt() % 2000);
                httpparser.nonsafeSleep(randSleep);
                oriImgWidth = 0;
                oriImgHeight = 0;
            }

        } // end while(bVideoGetRunning)
        // Normal exit after Stop: closes any open connection and empties the ring, as the failure
        // path does.
        if (httpconn != null) {
            httpconn.disconnect();
        }
        vbuf.clearBuf();
        oriImgWidth = 0;
        oriImgHeight = 0;
    } //end VideoGetThread

    public void VideoShowThread() {
        // Display loop. It polls vRGBbuf every millisecond, and when a frame is waiting (state 2)
        // it holds the slot (state 1), builds the image, paints it and frees the slot (state 0).
        while (bVideoShowRunning) {

            if (vRGBbuf.state[0] != 2) {
                httpparser.nonsafeSleep(1);
                continue;
            }

            // State 1 keeps the receive thread from copying into dataBuf while CreateImage reads
            // it.
            vRGBbuf.state[0] = 1;

            if (!CreateImage(vRGBbuf.dataBuf)) {
                // A frame that cannot become an image is dropped and the slot freed, so the
                // receive thread can offer the next one.
                vRGBbuf.state[0] = 0;
                continue;
            }
            imgOK = true;
            // Paints from this thread with the panel's current Graphics instead of scheduling a
            // repaint. getGraphics returns null while the panel is not displayable, and showPic
            // then returns at once.
            paint(getGraphics());
            vRGBbuf.state[0] = 0;

        } // end while(bVideoShowRunning)
    }

    public void VideoSnapThread() {

        // Snapshot loop, run only in live mode. It waits for each new image, and when a request
        // with a save path is pending it hands the image to a new thread that writes the file.
        while (bVideoSnapRunning && mode == LIVE_MODE) {
            try {
                if (!imgOK) {
                    Thread.sleep(1);
                    continue;
                }

                // Consumes the new-frame signal, so one frame leads to at most one pass.
                imgOK = false;

                tmpImg = imgPic;

                if (tmpImg == null) {
                    continue;
                }

                // A request without a save path is dropped by the else branch; a request with one
                // is cleared before the save thread starts, so later frames do not start it again.
                if (SNAP_SHOT && !savePath.equals("")) {
                    SNAP_SHOT = false;

                    // Encoding runs on its own thread, so this loop keeps taking frames while the
                    // file is written.
                    new Thread() {

                        @Override
                        public void run() {
                            try {
                                // mkdirs creates every missing level of the root path. The day and
                                // hour folders are single levels under it, so mkdir is enough for
                                // them.
                                File directory = new File(savePath);
                                if (!directory.exists()) {
                                    directory.mkdirs();
                                }
                                // Files are grouped into a folder named by year, month and day,
                                // then a subfolder named by the two-digit hour.
                                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                                String ymdFolder = df.format(new Date());
                                //create ymd folder
                                directory = new File(savePath + File.separator + ymdFolder + File.separator);
                                if (!directory.exists()) {
                                    directory.mkdir();
                                }
                                //create H folder
                                df = new SimpleDateFormat("HH");
                                String hFolder = df.format(new Date());
                                directory = new File(savePath + File.separator + ymdFolder + File.separator + hFolder + File.separator);
                                if (!directory.exists()) {
                                    directory.mkdir();
                                }
                                //filename
                                String fullPath = savePath + File.separator + ymdFolder + File.separator + hFolder + File.separator;
                                // The file name adds time down to milliseconds. A frame saved at
                                // 14:05:09.123 goes into folder 14 with a name ending
                                // _140509_123.jpg.
                                df = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
                                String picName = df.format(new Date());
                                picName = picName + ".jpg";

                                // Stored before capture runs, so getSnapshotFilePath can name the
                                // file while it is still being written.
                                snapshotFilePath = fullPath + picName;

                                capture(tmpImg, snapshotFilePath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } else {
                    SNAP_SHOT = false;
                }
            } catch (Exception e) {
            }
        }
    }


    ///////////////////////
    //  Start the Threads
    public void run() {
        // All three threads run this same object. Each one picks its loop by comparing itself with
        // the thread fields, which Play sets before it calls start.
        Thread me = Thread.currentThread();

        if (me == thdVideoGet) {
            VideoGetThread();
        } else if (me == thdVideoShow) {
            VideoShowThread();
        } else if (me == thdVideoSnap) {
            VideoSnapThread();
        }
    }

    // a thread that a Stop just ended finishes before the next starts, so the two never share the buffers
    private void waitEnd(Thread t) {
        // An interrupt while waiting is ignored, and the caller goes on to start the new thread.
        try {
            if (t != null) t.join();
        } catch (InterruptedException e) {
        }
    }

    public int Play() {
        // Starts each thread whose flag is clear, after joining any earlier thread of that kind.
        // The flag is set before start, so run's loop finds it true. The snapshot thread starts
        // only in live mode for the admin or users groups. Always returns 0.
        if (!bVideoGetRunning) {
            waitEnd(thdVideoGet);
            bVideoGetRunning = true;
            thdVideoGet = new Thread(this);
            thdVideoGet.start();
        }
        if (!bVideoShowRunning) {
            waitEnd(thdVideoShow);
            bVideoShowRunning = true;
            thdVideoShow = new Thread(this);
            thdVideoShow.start();
        }
        if (!bVideoSnapRunning && mode == LIVE_MODE && (userGroup == ADMIN || userGroup == USERS)) {
            waitEnd(thdVideoSnap);
            bVideoSnapRunning = true;
            thdVideoSnap = new Thread(this);
            thdVideoSnap.start();
        }
        return 0;
    }

    public int Stop() {
        // Only clears the flags and returns 0. A thread blocked in a network read or a sleep ends
        // only when that call returns; the next Play waits for it.
        bVideoGetRunning = false;
        bVideoShowRunning = false;
        bVideoSnapRunning = false;
        return 0;
    }


    /**
     * Private wrappers that videoStart and videoStop call.
     */
    private void start() {
        Play();
    }

    private void stop() {
        Stop();
    }

    ///////////////////////////////
    // control the video on/off
    public void videoStart() {
        // videoStatus makes repeated calls harmless: only a change from stopped to playing starts
        // the threads.
        if (videoStatus == VIDEO_STOP) {
            videoStatus = VIDEO_PLAY;
            start();
        }
    }

    public void videoStop() {
        // Only a change from playing to stopped clears the run flags.
        if (videoStatus == VIDEO_PLAY) {
            videoStatus = VIDEO_STOP;
            stop();
        }
    }

    ////////////////////////////
    // Draw the current picture
    public void showPic(Graphics g) {
        // Draws imgPic in the way the mode requires and then sets the panel's bounds to match.
        // Live mode scales and zooms, or draws into the full-screen frame. Motion and mask modes
        // draw onto a 320 by 240 or 640 by 480 copy with the shapes on top. Camera mode draws at
        // 320 by 240, and other modes draw at the frame's own size.
        Image im = null;
        if (imgPic == null || g == null) {
            return;
        }

        scale_x = 0;
        scale_y = 0;

        // Only a change of width is checked. Clearing the whole panel removes what the old, larger
        // picture left behind.
        if (pwidth != imgPic.getWidth(null)) {
            resolutionChg = true;
            g.clearRect(0, 0, getBounds().width, getBounds().height);
            pheight = imgPic.getHeight(null);
            pwidth = imgPic.getWidth(null);
        }


        try {

            if (mode == LIVE_MODE) {
                // The full-screen frame is built on the first paint after useFullScreen and fills
                // the default screen's bounds. After that each frame is stretched into its content
                // pane and the panel itself is not drawn.
                if (full_screen_on == 1) {
                    if (full_screen_init == 0) {
                        fScreen = null;
                        fScreen = new JFrame();
                        fScreen.setResizable(false);
                        fScreen.setUndecorated(true);
                        fScreen.setVisible(true);
                        fScreen.setAlwaysOnTop(true);
                        fScreen.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                        fScreen.setBounds(0, 0, gc.getBounds().width,
                                gc.getBounds().height);
                        // Escape or closing the window resets both flags and disposes the frame,
                        // so painting returns to the panel and a later useFullScreen builds a new
                        // frame.
                        fScreen.addKeyListener(new KeyAdapter() {
                            public void keyReleased(KeyEvent e) {
                                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                                    full_screen_on = 0;
                                    full_screen_init = 0;
                                    fScreen.dispose();
                                }
                            }
                        });

                        WindowAdapter wa = new WindowAdapter() {
                            public void windowClosing(WindowEvent ev) {
                                full_screen_on = 0;
                                full_screen_init = 0;
                                fScreen.dispose();
                            }
                        };
                        fScreen.addWindowListener(wa);
                        full_screen_init = 1;
                    }

                    if (fScreen != null) {
                        Graphics fg = fScreen.getContentPane().getGraphics();
                        fg.drawImage(imgPic, 0, 0,
                                fScreen.getContentPane().getBounds().width,
                                fScreen.getContentPane().getBounds().height, this);
                    }

                } else {
                    im = imgPic;

                    // A negative scale_w or scale_h keeps the base size from the previous frame.
                    // For a 640 by 480 frame, scale_w 0 and scale_h 240 give 640 * 240 / 480 = 320
                    // by 240; scale_w 320 and scale_h 0 give 320 by 240 too.
                    if (scale_w >= 0 && scale_h >= 0) {
                        if (scale_w == 0 && scale_h == 0) {
                            scale_w_d = pwidth;
                            scale_h_d = pheight;
                        } else if (scale_w == 0 && scale_h != 0) {
                            scale_w_d = pwidth * scale_h / pheight;
                            scale_h_d = scale_h;
                        } else if (scale_w != 0 && scale_h == 0) {
                            scale_h_d = pheight * scale_w / pwidth;
                            scale_w_d = scale_w;
                        } else {
                            scale_w_d = scale_w;
                            scale_h_d = scale_h;
                        }
                    }


                    // Applies the zoom. With vscale_n 2 and vscale_d 1, a 320 by 240 base draws at
                    // 640 by 480, and the offsets become (320 - 640) / 2 = -160 and (240 - 480) /
                    // 2 = -120.
                    draw_scale_w = (int) (scale_w_d * vscale_n / vscale_d);
                    draw_scale_h = (int) (scale_h_d * vscale_n / vscale_d);

                    scale_x = (scale_w_d - draw_scale_w) / 2;
                    scale_y = (scale_h_d - draw_scale_h) / 2;

                    g.drawImage(im,
                            0, 0,
                            draw_scale_w, draw_scale_h,
                            this);

                    // Keeps the offsets for the right-click pan limits in mouseClicked.
                    old_scale_x = scale_x;
                    old_scale_y = scale_y;
                }
            } else if (mode == MOTION_MODE) {

                // The frame is scaled onto a fresh 320 by 240 image, so the blocks and the mouse
                // work in those fixed coordinates whatever the stream size.
                bimg = new BufferedImage(MOTION_MODE_WIDTH, MOTION_MODE_HEIGHT,
                        BufferedImage.TYPE_INT_RGB);
                g2d = bimg.createGraphics();
                g2d.drawImage(imgPic, 0, 0, MOTION_MODE_WIDTH, MOTION_MODE_HEIGHT, this);

                // The grid is built once: each block gets a half-transparent red colour, with its
                // top-left at multiples of 64 and 48 and its far corner 63 and 47 pixels on, so
                // the 25 cells tile the frame exactly.
                if (shapeInit) {

                    motion_shp1 = new Square(new Color(255, 0, 0, 127), false, 0, 0);
                    motion_shp2 = new Square(new Color(255, 0, 0, 127), false, 64, 0);
                    motion_shp3 = new Square(new Color(255, 0, 0, 127), false, 128, 0);
                    motion_shp4 = new Square(new Color(255, 0, 0, 127), false, 192, 0);
                    motion_shp5 = new Square(new Color(255, 0, 0, 127), false, 256, 0);

                    motion_shp6 = new Square(new Color(255, 0, 0, 127), false, 0, 48);
                    motion_shp7 = new Square(new Color(255, 0, 0, 127), false, 64, 48);
                    motion_shp8 = new Square(new Color(255, 0, 0, 127), false, 128, 48);
                    motion_shp9 = new Square(new Color(255, 0, 0, 127), false, 192, 48);
                    motion_shp10 = new Square(new Color(255, 0, 0, 127), false, 256, 48);

                    motion_shp11 = new Square(new Color(255, 0, 0, 127), false, 0, 96);
                    motion_shp12 = new Square(new Color(255, 0, 0, 127), false, 64, 96);
                    motion_shp13 = new Square(new Color(255, 0, 0, 127), false, 128, 96);
                    motion_shp14 = new Square(new Color(255, 0, 0, 127), false, 192, 96);
                    motion_shp15 = new Square(new Color(255, 0, 0, 127), false, 256, 96);

                    motion_shp16 = new Square(new Color(255, 0, 0, 127), false, 0, 144);
                    motion_shp17 = new Square(new Color(255, 0, 0, 127), false, 64, 144);
                    motion_shp18 = new Square(new Color(255, 0, 0, 127), false, 128, 144);
                    motion_shp19 = new Square(new Color(255, 0, 0, 127), false, 192, 144);
                    motion_shp20 = new Square(new Color(255, 0, 0, 127), false, 256, 144);

                    motion_shp21 = new Square(new Color(255, 0, 0, 127), false, 0, 192);
                    motion_shp22 = new Square(new Color(255, 0, 0, 127), false, 64, 192);
                    motion_shp23 = new Square(new Color(255, 0, 0, 127), false, 128, 192);
                    motion_shp24 = new Square(new Color(255, 0, 0, 127), false, 192, 192);
                    motion_shp25 = new Square(new Color(255, 0, 0, 127), false, 256, 192);

                    motion_shp1.sizeShape(g2d, 63, 47, true);
                    motion_shp2.sizeShape(g2d, 127, 47, true);
                    motion_shp3.sizeShape(g2d, 191, 47, true);
                    motion_shp4.sizeShape(g2d, 255, 47, true);
                    motion_shp5.sizeShape(g2d, 319, 47, true);

                    motion_shp6.sizeShape(g2d, 63, 95, true);
                    motion_shp7.sizeShape(g2d, 127, 95, true);
                    motion_shp8.sizeShape(g2d, 191, 95, true);
                    motion_shp9.sizeShape(g2d, 255, 95, true);
                    motion_shp10.sizeShape(g2d, 319, 95, true);

                    motion_shp11.sizeShape(g2d, 63, 143, true);
                    motion_shp12.sizeShape(g2d, 127, 143, true);
                    motion_shp13.sizeShape(g2d, 191, 143, true);
                    motion_shp14.sizeShape(g2d, 255, 143, true);
                    motion_shp15.sizeShape(g2d, 319, 143, true);

                    motion_shp16.sizeShape(g2d, 63, 191, true);
                    motion_shp17.sizeShape(g2d, 127, 191, true);
                    motion_shp18.sizeShape(g2d, 191, 191, true);
                    motion_shp19.sizeShape(g2d, 255, 191, true);
                    motion_shp20.sizeShape(g2d, 319, 191, true);

                    motion_shp21.sizeShape(g2d, 63, 239, true);
                    motion_shp22.sizeShape(g2d, 127, 239, true);
                    motion_shp23.sizeShape(g2d, 191, 239, true);
                    motion_shp24.sizeShape(g2d, 255, 239, true);
                    motion_shp25.sizeShape(g2d, 319, 239, true);

                    // Set motion block status
                    setMotionBlockInfo(motionBlockInfo);

                    shapeInit = false;
                }
                // Draws the selected blocks onto the off-screen image before it is copied to the
                // panel.
                refreshScreen();

                im = bimg;
                g.drawImage(im, 0, 0, this);

            } else if (mode == MASK_MODE) {

                // Same pattern as motion mode, at 640 by 480: the mask windows and the overlay are
                // drawn on a scaled copy of the frame.
                bimg = new BufferedImage(MASK_MODE_WIDTH, MASK_MODE_HEIGHT, BufferedImage.TYPE_INT_RGB);
                g2d = bimg.createGraphics();
                g2d.drawImage(imgPic, 0, 0, MASK_MODE_WIDTH, MASK_MODE_HEIGHT, this);

                // Taken before either flag is cleared, so the edit rectangles are refreshed after
                // either kind of rebuild.
                boolean maskInit = shapeInit || OverlayInit;
                if (shapeInit) {
                    // Window 1 starts white, which is the selected look, to match sel_window's
                    // start value of 0.
                    mask_shp1 = new Square(Color.WHITE, false, w1_left, w1_top);
                    mask_shp2 = new Square(Color.GRAY, false, w2_left, w2_top);
                    mask_shp1.sizeShape(g2d, w1_right, w1_bottom, true);
                    mask_shp2.sizeShape(g2d, w2_right, w2_bottom, true);
                    shapeInit = false;
                }
                if (OverlayInit) {
                    // The test right - left + 1 > 0 holds when right >= left. A rectangle that
                    // fails it (bottom above top or right left of left) is replaced by a point at
                    // (-5, -5), outside the visible frame.
                    if (((w3_right - w3_left + 1) > 0) && ((w3_bottom - w3_top + 1) > 0)) {
                        overlay_shp3 = new Square(Color.GRAY, false, w3_left, w3_top);
                        overlay_shp3.sizeShape(g2d, w3_right, w3_bottom, true);
                    } else {
                        overlay_shp3 = new Square(Color.GRAY, false, -5, -5);
                        overlay_shp3.sizeShape(g2d, -5, -5, true);
                    }
                    OverlayInit = false;
                }
                if (maskInit) {
                    // Copies the rebuilt corners into the tmp_w rectangles, so later edits start
                    // from what is on screen.
                    findMaskLeftTopPoint();
                }
                refreshScreen();

                im = bimg;
                g.drawImage(im, 0, 0, this);
            } else if (mode == CAMERA_MODE) {
                g.drawImage(imgPic, 0, 0, CAMERA_MODE_WIDTH, CAMERA_MODE_HEIGHT, this);
            } else {
                g.drawImage(imgPic, 0, 0, this);
            }
        } catch (Exception e) {
        }

        // Set the Panel's bounds to change the image size
        if (mode == LIVE_MODE) {
            // The panel is resized to the drawn picture. In full-screen mode its bounds are left
            // as they are.
            if (full_screen_on == 0) {
                if (zoom_fix_dyna == ZOOM_DYNA) {
                    setBounds(0, 0, draw_scale_w, draw_scale_h);
                }else{
                    setBounds(scale_x, scale_y, draw_scale_w, draw_scale_h);
                }
            }
        } else if (mode == MOTION_MODE) {

            setBounds(0, 0, MOTION_MODE_WIDTH, MOTION_MODE_HEIGHT);
        } else if (mode == MASK_MODE) {
            setBounds(0, 0, MASK_MODE_WIDTH, MASK_MODE_HEIGHT);
        } else if (mode == CAMERA_MODE) {
            setBounds(0, 0, CAMERA_MODE_WIDTH, CAMERA_MODE_HEIGHT);
        } else {
            setBounds(0, 0, pwidth, pheight);
        }

    }

    public void paint(Graphics g) {
        showPic(g);
    }

    public int getPicWidth() {
        return oriImgWidth;
    }

    public int getPicHeight() {
        return oriImgHeight;
    }

    public void snapshot(String spath) {
        savePath = spath;
        SNAP_SHOT = true;
    }

    ///////////////////////////////
    // Snapshot the Live Pictures
    private void capture(Image img, String s) {
        // Redraws the image onto a TYPE_INT_RGB copy and writes it as a JPEG with the encoder's
        // default parameters. Success advances snapIdx and sets SNAP_FINISHED. Any error while
        // writing closes the file and sets SNAP_ERROR, and the counter stays unchanged.
        BufferedImage bi = new BufferedImage(img.getWidth(null),
                img.getHeight(null),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = bi.createGraphics();

        // Waits in 1 ms steps until the image reports itself fully prepared, because drawing an
        // image that is not yet loaded would copy it incompletely.
        while (!prepareImage(img, img.getWidth(null), img.getHeight(null), null)) {
            //wait here
            try {
                Thread.sleep(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        g2.drawImage(img, null, null);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(s);
            JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
            JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(bi);
            encoder.setJPEGEncodeParam(param);
            encoder.encode(bi);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (out != null) out.close();
            } catch (IOException e2) {
            }
            SNAP_ERROR = true;
            return;
        }

        snapIdx++;
        SNAP_FINISHED = true;
    }


    public void previewImgWin() {
        // Redraws the overlay from the tmp_w3 edit rectangle and selects it, so a pending position
        // can be shown before it is committed. An empty rectangle parks the overlay at (-5, -5)
        // and leaves the selection unchanged.
        if (((tmp_w3_right - tmp_w3_left + 1) > 0) && ((tmp_w3_bottom - tmp_w3_top + 1) > 0)) {
            overlay_shp3 = new Square(Color.GRAY, false, tmp_w3_left, tmp_w3_top);
            overlay_shp3.sizeShape(g2d, tmp_w3_right, tmp_w3_bottom, true);
            changeWin(MASK_WIN_3);
        } else {
            overlay_shp3 = new Square(Color.GRAY, false, -5, -5);
            overlay_shp3.sizeShape(g2d, -5, -5, true);
        }
    }

    public void resetImgWin() {
        // Same as previewImgWin but from the committed w3 rectangle, which undoes a pending
        // overlay edit on screen.
        if (((w3_right - w3_left + 1) > 0) && ((w3_bottom - w3_top + 1) > 0)) {
            overlay_shp3 = new Square(Color.GRAY, false, w3_left, w3_top);
            overlay_shp3.sizeShape(g2d, w3_right, w3_bottom, true);
            changeWin(MASK_WIN_3);
        } else {
            overlay_shp3 = new Square(Color.GRAY, false, -5, -5);
            overlay_shp3.sizeShape(g2d, -5, -5, true);
        }
    }

    private boolean refreshScreen() {
        // Draws the shapes onto g2d for the current mode and returns true in every case. If the
        // shapes are not built yet, it returns without drawing anything.
        switch (mode) {
            case MOTION_MODE:

                if (motion_shp1 == null || motion_shp2 == null || motion_shp3 == null || motion_shp4 == null || motion_shp5 == null || motion_shp6 == null || motion_shp7 == null || motion_shp8 == null || motion_shp9 == null || motion_shp10 == null || motion_shp11 == null || motion_shp12 == null || motion_shp13 == null || motion_shp14 == null || motion_shp15 == null || motion_shp16 == null || motion_shp17 == null || motion_shp18 == null || motion_shp19 == null || motion_shp20 == null || motion_shp21 == null || motion_shp22 == null || motion_shp23 == null || motion_shp24 == null || motion_shp25 == null) {
                    return true;
                }

                // Only selected blocks are drawn, so a cleared block shows the plain video.
                if (motion_shp1.selected == true) {
                    motion_shp1.drawShape(g2d);
                }
                if (motion_shp2.selected == true) {
                    motion_shp2.drawShape(g2d);
                }
                if (motion_shp3.selected == true) {
                    motion_shp3.drawShape(g2d);
                }
                if (motion_shp4.selected == true) {
                    motion_shp4.drawShape(g2d);
                }
                if (motion_shp5.selected == true) {
                    motion_shp5.drawShape(g2d);
                }
                if (motion_shp6.selected == true) {
                    motion_shp6.drawShape(g2d);
                }
                if (motion_shp7.selected == true) {
                    motion_shp7.drawShape(g2d);
                }
                if (motion_shp8.selected == true) {
                    motion_shp8.drawShape(g2d);
                }
                if (motion_shp9.selected == true) {
                    motion_shp9.drawShape(g2d);
                }
                if (motion_shp10.selected == true) {
                    motion_shp10.drawShape(g2d);
                }
                if (motion_shp11.selected == true) {
                    motion_shp11.drawShape(g2d);
                }
                if (motion_shp12.selected == true) {
                    motion_shp12.drawShape(g2d);
                }
                if (motion_shp13.selected == true) {
                    motion_shp13.drawShape(g2d);
                }
                if (motion_shp14.selected == true) {
                    motion_shp14.drawShape(g2d);
                }
                if (motion_shp15.selected == true) {
                    motion_shp15.drawShape(g2d);
                }
                if (motion_shp16.selected == true) {
                    motion_shp16.drawShape(g2d);
                }
                if (motion_shp17.selected == true) {
                    motion_shp17.drawShape(g2d);
                }
                if (motion_shp18.selected == true) {
                    motion_shp18.drawShape(g2d);
                }
                if (motion_shp19.selected == true) {
                    motion_shp19.drawShape(g2d);
                }
                if (motion_shp20.selected == true) {
                    motion_shp20.drawShape(g2d);
                }
                if (motion_shp21.selected == true) {
                    motion_shp21.drawShape(g2d);
                }
                if (motion_shp22.selected == true) {
                    motion_shp22.drawShape(g2d);
                }
                if (motion_shp23.selected == true) {
                    motion_shp23.drawShape(g2d);
                }
                if (motion_shp24.selected == true) {
                    motion_shp24.drawShape(g2d);
                }
                if (motion_shp25.selected == true) {
                    motion_shp25.drawShape(g2d);
                }

                break;
            case MASK_MODE:

                if (mask_shp1 == null || mask_shp2 == null || overlay_shp3 == null) {
                    return true;
                }

                // The fill is set on every paint from the enable flags, so turning a flag on or
                // off takes effect on the next frame.
                if (mask1_enb == 1) {
                    mask_shp1.fillclr = mask_color1;
                    mask_shp1.filled = true;
                } else {
                    mask_shp1.filled = false;
                }
                if (mask2_enb == 1) {
                    mask_shp2.fillclr = mask_color2;
                    mask_shp2.filled = true;
                } else {
                    mask_shp2.filled = false;
                }


                // The overlay is drawn last and so appears above both mask windows.
                mask_shp1.drawShape(g2d);
                mask_shp2.drawShape(g2d);
                overlay_shp3.drawShape(g2d);

                break;
            default:
                break;
        }

        return true;
    }

    // videoPanel.changeWin() changes the selected window to window win (0, 1 or 2)
    public void changeWin(int win) {
        // Changes only the outline colours and sel_window; positions and sizes stay the same.
        // Outside mask mode, or with any other window value, nothing changes.
        switch (mode) {
            case MASK_MODE:
                if (win == MASK_WIN_1) {
                    mask_shp1.clr = Color.WHITE;
                    mask_shp2.clr = Color.GRAY;
                    overlay_shp3.clr = Color.GRAY;
                    sel_window = 0;
                } else if (win == MASK_WIN_2) {
                    mask_shp1.clr = Color.GRAY;
                    mask_shp2.clr = Color.WHITE;
                    overlay_shp3.clr = Color.GRAY;
                    sel_window = 1;
                } else if (win == MASK_WIN_3) {
                    mask_shp1.clr = Color.GRAY;
                    mask_shp2.clr = Color.GRAY;
                    overlay_shp3.clr = Color.RED;
                    sel_window = 2;
                }
                break;
            default:
                break;
        }
    }

    // videoPanel.checkMaskWin() rounds the resized window's width and height up to
    // a multiple of 8 and shrinks it until it fits max_mask_area.
    private void checkMaskWin() {
        int tmp = 0;
        if (resize_window == 0) {
            // Corner 1 (x1, y1) is the fixed anchor and corner 2 (x2, y2) is the dragged one,
            // which may lie on either side. Any side shorter than 8 is first widened to 8, away
            // from the anchor.
            if (mask_shp1.x2 >= mask_shp1.x1 && (mask_shp1.x2 - mask_shp1.x1 + 1) < 8) {
                mask_shp1.x2 = mask_shp1.x1 + 7;
            } else if (mask_shp1.x2 < mask_shp1.x1 && (mask_shp1.x1 - mask_shp1.x2 + 1) < 8) {
                mask_shp1.x2 = mask_shp1.x1 - 7;
            }
            if (mask_shp1.y2 >= mask_shp1.y1 && (mask_shp1.y2 - mask_shp1.y1 + 1) < 8) {
                mask_shp1.y2 = mask_shp1.y1 + 7;
            } else if (mask_shp1.y2 < mask_shp1.y1 && (mask_shp1.y1 - mask_shp1.y2 + 1) < 8) {
                mask_shp1.y2 = mask_shp1.y1 - 7;
            }
            // Then each side is rounded up to a multiple of 8 by moving x2 or y2 further from the
            // anchor. Example: x1 = 100, x2 = 110 gives width 11; 11 % 8 = 3, so x2 moves by 5 to
            // 115 and the width is 16.
            if (mask_shp1.x2 >= mask_shp1.x1 && ((mask_shp1.x2 - mask_shp1.x1 + 1) % 8) != 0) {
                mask_shp1.x2 = mask_shp1.x2 + (8 - ((mask_shp1.x2 - mask_shp1.x1 + 1) % 8));
            } else if (mask_shp1.x2 < mask_shp1.x1 && ((mask_shp1.x1 - mask_shp1.x2 + 1) % 8) != 0) {
                mask_shp1.x2 = mask_shp1.x2 - (8 - ((mask_shp1.x1 - mask_shp1.x2 + 1) % 8));
            }
            if (mask_shp1.y2 >= mask_shp1.y1 && ((mask_shp1.y2 - mask_shp1.y1 + 1) % 8) != 0) {
                mask_shp1.y2 = mask_shp1.y2 + (8 - ((mask_shp1.y2 - mask_shp1.y1 + 1) % 8));
            } else if (mask_shp1.y2 < mask_shp1.y1 && ((mask_shp1.y1 - mask_shp1.y2 + 1) % 8) != 0) {
                mask_shp1.y2 = mask_shp1.y2 - (8 - ((mask_shp1.y1 - mask_shp1.y2 + 1) % 8));
            }
            // Then the window shrinks toward the anchor by 8 pixels at a time, alternating width
            // and height, until it fits max_mask_area. Example: 200 by 120 = 24000 goes to 192 by
            // 120, 192 by 112, 184 by 112, and stops at 184 by 104 = 19136.
            if (mask_shp1.x2 > mask_shp1.x1) {
                tmp = 0;
                if (mask_shp1.y2 > mask_shp1.y1) {
                    while ((mask_shp1.x2 - mask_shp1.x1 + 1) * (mask_shp1.y2 - mask_shp1.y1 + 1) > max_mask_area) {
                        if ((tmp % 2) == 0) {
                            mask_shp1.x2 = mask_shp1.x2 - 8;
                        } else {
                            mask_shp1.y2 = mask_shp1.y2 - 8;
                        }
                        tmp++;
                    }
                } else {
                    while ((mask_shp1.x2 - mask_shp1.x1 + 1) * (mask_shp1.y1 - mask_shp1.y2 + 1) > max_mask_area) {
                        if ((tmp % 2) == 0) {
                            mask_shp1.x2 = mask_shp1.x2 - 8;
                        } else {
                            mask_shp1.y2 = mask_shp1.y2 + 8;
                        }
                        tmp++;
                    }
                }
            } else {
                tmp = 0;
                if (mask_shp1.y2 > mask_shp1.y1) {
                    while ((mask_shp1.x1 - mask_shp1.x2 + 1) * (mask_shp1.y2 - mask_shp1.y1 + 1) > max_mask_area) {
                        if ((tmp % 2) == 0) {
                            mask_shp1.x2 = mask_shp1.x2 + 8;
                        } else {
                            mask_shp1.y2 = mask_shp1.y2 - 8;
                        }
                        tmp++;
                    }
                } else {
                    while ((mask_shp1.x1 - mask_shp1.x2 + 1) * (mask_shp1.y1 - mask_shp1.y2 + 1) > max_mask_area) {
                        if ((tmp % 2) == 0) {
                            mask_shp1.x2 = mask_shp1.x2 + 8;
                        } else {
                            mask_shp1.y2 = mask_shp1.y2 + 8;
                        }
                        tmp++;
                    }
                }
            }
            // Applies the corrected far corner through sizeShape, calling it with false and then
            // true, in the same order as the press and drag handlers.
            mask_shp1.sizeShape(g2d, mask_shp1.x2, mask_shp1.y2, false);
            mask_shp1.sizeShape(g2d, mask_shp1.x2, mask_shp1.y2, true);

        } else if (resize_window == 1) {
            if (mask_shp2.x2 >= mask_shp2.x1 && (mask_shp2.x2 - mask_shp2.x1 + 1) < 8) {
                mask_shp2.x2 = mask_shp2.x1 + 7;
            } else if (mask_shp2.x2 < mask_shp2.x1 && (mask_shp2.x1 - mask_shp2.x2 + 1) < 8) {
                mask_shp2.x2 = mask_shp2.x1 - 7;
            }
            if (mask_shp2.y2 >= mask_shp2.y1 && (mask_shp2.y2 - mask_shp2.y1 + 1) < 8) {
                mask_shp2.y2 = mask_shp2.y1 + 7;
            } else if (mask_shp2.y2 < mask_shp2.y1 && (mask_shp2.y1 - mask_shp2.y2 + 1) < 8) {
                mask_shp2.y2 = mask_shp2.y1 - 7;
            }
            if (mask_shp2.x2 >= mask_shp2.x1 && ((mask_shp2.x2 - mask_shp2.x1 + 1) % 8) != 0) {
                mask_shp2.x2 = mask_shp2.x2 + (8 - ((mask_shp2.x2 - mask_shp2.x1 + 1) % 8));
            } else if (mask_shp2.x2 < mask_shp2.x1 && ((mask_shp2.x1 - mask_shp2.x2 + 1) % 8) != 0) {
                mask_shp2.x2 = mask_shp2.x2 - (8 - ((mask_shp2.x1 - mask_shp2.x2 + 1) % 8));
            }
            if (mask_shp2.y2 >= mask_shp2.y1 && ((mask_shp2.y2 - mask_shp2.y1 + 1) % 8) != 0) {
                mask_shp2.y2 = mask_shp2.y2 + (8 - ((mask_shp2.y2 - mask_shp2.y1 + 1) % 8));
            } else if (mask_shp2.y2 < mask_shp2.y1 && ((mask_shp2.y1 - mask_shp2.y2 + 1) % 8) != 0) {
                mask_shp2.y2 = mask_shp2.y2 - (8 - ((mask_shp2.y1 - mask_shp2.y2 + 1) % 8));
            }
            if (mask_shp2.x2 > mask_shp2.x1) {
                tmp = 0;
                if (mask_shp2.y2 > mask_shp2.y1) {
                    while ((mask_shp2.x2 - mask_shp2.x1 + 1) * (mask_shp2.y2 - mask_shp2.y1 + 1) > max_mask_area) {
                        if ((tmp % 2) == 0) {
                            mask_shp2.x2 = mask_shp2.x2 - 8;
                        } else {
                            mask_shp2.y2 = mask_shp2.y2 - 8;
                        }
                        tmp++;
                    }
                } else {
                    while ((mask_shp2.x2 - mask_shp2.x1 + 1) * (mask_shp2.y1 - mask_shp2.y2 + 1) > max_mask_area) {
                        if ((tmp % 2) == 0) {
                            mask_shp2.x2 = mask_shp2.x2 - 8;
                        } else {
                            mask_shp2.y2 = mask_shp2.y2 + 8;
                        }
                        tmp++;
                    }
                }
            } else {
                tmp = 0;
                if (mask_shp2.y2 > mask_shp2.y1) {
                    while ((mask_shp2.x1 - mask_shp2.x2 + 1) * (mask_shp2.y2 - mask_shp2.y1 + 1) > max_mask_area) {
                        if ((tmp % 2) == 0) {
                            mask_shp2.x2 = mask_shp2.x2 + 8;
                        } else {
                            mask_shp2.y2 = mask_shp2.y2 - 8;
                        }
                        tmp++;
                    }
                } else {
                    while ((mask_shp2.x1 - mask_shp2.x2 + 1) * (mask_shp2.y1 - mask_shp2.y2 + 1) > max_mask_area) {
                        if ((tmp % 2) == 0) {
                            mask_shp2.x2 = mask_shp2.x2 + 8;
                        } else {
                            mask_shp2.y2 = mask_shp2.y2 + 8;
                        }
                        tmp++;
                    }
                }
            }
            mask_shp2.sizeShape(g2d, mask_shp2.x2, mask_shp2.y2, false);
            mask_shp2.sizeShape(g2d, mask_shp2.x2, mask_shp2.y2, true);
        }
    }

    // videoPanel.findMaskLeftTopPoint finds the left-top point of window 1 (mask_shp1),
    // window 2 (mask_shp2) and the overlay window (overlay_shp3), and sets
    // tmp_wN_left, tmp_wN_top, tmp_wN_right and tmp_wN_bottom from it and the opposite corner.
    private void findMaskLeftTopPoint() {
        int i = 0, idx = 0, tmp = 0;
        // The corner with the smallest x + y is taken as left-top, and the corner two places on in
        // the point arrays as the opposite one. The start value 1120 is the largest sum inside the
        // 640 by 480 frame. Example: corners (10,20), (50,20), (50,60), (10,60) have sums 30, 70,
        // 110, 70, so left 10, top 20, right 50, bottom 60.
        int xyplus = MASK_MODE_WIDTH + MASK_MODE_HEIGHT;

        for (i = 0; i < 4; i++) {
            tmp = mask_shp1.x_points[i] + mask_shp1.y_points[i];
            // With <= a tie goes to the later corner. A parked overlay, with all four corners at
            // (-5, -5), therefore yields index 3, and every value is -5.
            if (tmp <= xyplus) {
                xyplus = mask_shp1.x_points[i] + mask_shp1.y_points[i];
                idx = i;
            }
        }

        tmp_w1_left = mask_shp1.x_points[idx];
        tmp_w1_top = mask_shp1.y_points[idx];
        tmp_w1_right = mask_shp1.x_points[(idx + 2) % 4];
        tmp_w1_bottom = mask_shp1.y_points[(idx + 2) % 4];

        idx = 0;
        xyplus = MASK_MODE_WIDTH + MASK_MODE_HEIGHT;
        for (i = 0; i < 4; i++) {
            tmp = mask_shp2.x_points[i] + mask_shp2.y_points[i];
            if (tmp <= xyplus) {
                xyplus = mask_shp2.x_points[i] + mask_shp2.y_points[i];
                idx = i;
            }
        }

        tmp_w2_left = mask_shp2.x_points[idx];
        tmp_w2_top = mask_shp2.y_points[idx];
        tmp_w2_right = mask_shp2.x_points[(idx + 2) % 4];
        tmp_w2_bottom = mask_shp2.y_points[(idx + 2) % 4];


        idx = 0;
        xyplus = MASK_MODE_WIDTH + MASK_MODE_HEIGHT;
        for (i = 0; i < 4; i++) {
            tmp = overlay_shp3.x_points[i] + overlay_shp3.y_points[i];
            if (tmp <= xyplus) {
                xyplus = overlay_shp3.x_points[i] + overlay_shp3.y_points[i];
                idx = i;
            }
        }

        tmp_w3_left = overlay_shp3.x_points[idx];
        tmp_w3_top = overlay_shp3.y_points[idx];
        tmp_w3_right = overlay_shp3.x_points[(idx + 2) % 4];
        tmp_w3_bottom = overlay_shp3.y_points[(idx + 2) % 4];
    }

    private void checkMotionBlockSelected(boolean drawMode, MouseEvent e) {

        // Sets the selected flag of every block that contains the point to drawMode, so press,
        // drag and release paint or erase blocks along the pointer's path.
        if (motion_shp1.insideShape(e.getX(), e.getY())) {
            motion_shp1.selected = drawMode;
        }
        if (motion_shp2.insideShape(e.getX(), e.getY())) {
            motion_shp2.selected = drawMode;
        }
        if (motion_shp3.insideShape(e.getX(), e.getY())) {
            motion_shp3.selected = drawMode;
        }
        if (motion_shp4.insideShape(e.getX(), e.getY())) {
            motion_shp4.selected = drawMode;
        }
        if (motion_shp5.insideShape(e.getX(), e.getY())) {
            motion_shp5.selected = drawMode;
        }

        if (motion_shp6.insideShape(e.getX(), e.getY())) {
            motion_shp6.selected = drawMode;
        }
        if (motion_shp7.insideShape(e.getX(), e.getY())) {
            motion_shp7.selected = drawMode;
        }
        if (motion_shp8.insideShape(e.getX(), e.getY())) {
            motion_shp8.selected = drawMode;
        }
        if (motion_shp9.insideShape(e.getX(), e.getY())) {
            motion_shp9.selected = drawMode;
        }
        if (motion_shp10.insideShape(e.getX(), e.getY())) {
            motion_shp10.selected = drawMode;
        }

        if (motion_shp11.insideShape(e.getX(), e.getY())) {
            motion_shp11.selected = drawMode;
        }
        if (motion_shp12.insideShape(e.getX(), e.getY())) {
            motion_shp12.selected = drawMode;
        }
        if (motion_shp13.insideShape(e.getX(), e.getY())) {
            motion_shp13.selected = drawMode;
        }
        if (motion_shp14.insideShape(e.getX(), e.getY())) {
            motion_shp14.selected = drawMode;
        }
        if (motion_shp15.insideShape(e.getX(), e.getY())) {
            motion_shp15.selected = drawMode;
        }

        if (motion_shp16.insideShape(e.getX(), e.getY())) {
            motion_shp16.selected = drawMode;
        }
        if (motion_shp17.insideShape(e.getX(), e.getY())) {
            motion_shp17.selected = drawMode;
        }
        if (motion_shp18.insideShape(e.getX(), e.getY())) {
            motion_shp18.selected = drawMode;
        }
        if (motion_shp19.insideShape(e.getX(), e.getY())) {
            motion_shp19.selected = drawMode;
        }
        if (motion_shp20.insideShape(e.getX(), e.getY())) {
            motion_shp20.selected = drawMode;
        }

        if (motion_shp21.insideShape(e.getX(), e.getY())) {
            motion_shp21.selected = drawMode;
        }
        if (motion_shp22.insideShape(e.getX(), e.getY())) {
            motion_shp22.selected = drawMode;
        }
        if (motion_shp23.insideShape(e.getX(), e.getY())) {
            motion_shp23.selected = drawMode;
        }
        if (motion_shp24.insideShape(e.getX(), e.getY())) {
            motion_shp24.selected = drawMode;
        }
        if (motion_shp25.insideShape(e.getX(), e.getY())) {
            motion_shp25.selected = drawMode;
        }
    }

    // Snaps the left-top corner of the modified window to the grid (8 for masks, 4 for the overlay)
    private void checkMaskWinLocation() {
        int xTmp = 0;
        int yTmp = 0;
        // Moves the window that was just edited, keeping its size, so its left and top fall on a
        // multiple of 8 (mask windows) or 4 (overlay). The values are written back to the shape's
        // corners and the shape is drawn again; other windows are not touched.
        switch (mod_window) {
            case MASK_WIN_1:
                xTmp = tmp_w1_left % 8;
                yTmp = tmp_w1_top % 8;
                // Snapping always moves left or up. Left 13 has remainder 5, so the window moves
                // to left 8 and the right edge drops by 5. Left 5 is below 8, so it moves to left
                // 0, the same shift of 5.
                if (tmp_w1_left % 8 != 0) {
                    if ((tmp_w1_left - 8) < 0) {
                        tmp_w1_right -= tmp_w1_left;
                        tmp_w1_left = 0;
                    } else {
                        tmp_w1_left -= xTmp;
                        tmp_w1_right -= xTmp;
                    }
                    mask_shp1.x1 = tmp_w1_left;
                    mask_shp1.x2 = tmp_w1_right;
                }
                if (tmp_w1_top % 8 != 0) {
                    if ((tmp_w1_top - 8) < 0) {
                        tmp_w1_bottom -= tmp_w1_top;
                        tmp_w1_top = 0;
                    } else {
                        tmp_w1_top -= yTmp;
                        tmp_w1_bottom -= yTmp;
                    }
                    mask_shp1.y1 = tmp_w1_top;
                    mask_shp1.y2 = tmp_w1_bottom;
                }
                mask_shp1.drawShape(g2d);

                break;

            case MASK_WIN_2:
                xTmp = tmp_w2_left % 8;
                yTmp = tmp_w2_top % 8;
                if (tmp_w2_left % 8 != 0) {
                    if ((tmp_w2_left - 8) < 0) {
                        tmp_w2_right -= tmp_w2_left;
                        tmp_w2_left = 0;
                    } else {
                        tmp_w2_left -= xTmp;
                        tmp_w2_right -= xTmp;
                    }
                    mask_shp2.x1 = tmp_w2_left;
                    mask_shp2.x2 = tmp_w2_right;
                }
                if (tmp_w2_top % 8 != 0) {
                    if ((tmp_w2_top - 8) < 0) {
                        tmp_w2_bottom -= tmp_w2_top;
                        tmp_w2_top = 0;
                    } else {
                        tmp_w2_top -= yTmp;
                        tmp_w2_bottom -= yTmp;
                    }
                    mask_shp2.y1 = tmp_w2_top;
                    mask_shp2.y2 = tmp_w2_bottom;
                }
                mask_shp2.drawShape(g2d);

                break;

            case MASK_WIN_3:
                xTmp = tmp_w3_left % 4;
                yTmp = tmp_w3_top % 4;
                if (tmp_w3_left % 4 != 0) {
                    if ((tmp_w3_left - 4) < 0) {
                        tmp_w3_right -= tmp_w3_left;
                        tmp_w3_left = 0;
                    } else {
                        tmp_w3_left -= xTmp;
                        tmp_w3_right -= xTmp;
                    }
                    overlay_shp3.x1 = tmp_w3_left;
                    overlay_shp3.x2 = tmp_w3_right;
                }
                if (tmp_w3_top % 4 != 0) {
                    if ((tmp_w3_top - 4) < 0) {
                        tmp_w3_bottom -= tmp_w3_top;
                        tmp_w3_top = 0;
                    } else {
                        tmp_w3_top -= yTmp;
                        tmp_w3_bottom -= yTmp;
                    }
                    overlay_shp3.y1 = tmp_w3_top;
                    overlay_shp3.y2 = tmp_w3_bottom;
                }
                overlay_shp3.drawShape(g2d);

                break;
            default:
                break;
        }
    }

    //////////////////////////
    // Event Listeners
    public void mouseClicked(MouseEvent e) {
        // Live mode only. A right click pans the zoomed picture while scale_area is 1, and a left
        // click moves the camera's pan/tilt when it has one. The switch compares the whole
        // modifier value, so a click with Shift, Ctrl or another key held matches neither case.
        int tmp_x, tmp_y;
        int x_limite;
        int y_limite;
        if (mode == LIVE_MODE) {
            tmp_x = 0;
            tmp_y = 0;
            x_limite = 0;
            y_limite = 0;

            switch (e.getModifiers()) {
                case InputEvent.BUTTON3_MASK:
                    // Right-click of the mouse
                    if (scale_area == 1) {
                        // The limits are the panel size minus the zoomed picture size, negative
                        // when zoomed in. A 640 wide panel showing a 640 pixel frame at vscale_n 2
                        // gives x_limite = 640 - 1280 = -640.
                        x_limite = (int) (getBounds().width - this.vscale_n * imgPic.getWidth(null));
                        y_limite = (int) (getBounds().height - this.vscale_n * this.imgPic.getHeight(null));

                        // Candidate offset if the click point moved to the centre. With
                        // old_scale_x -160 and a click at x 400 on a 640 wide panel, tmp_x = -160
                        // + (320 - 400) = -240. That is within [-640, 0], so shift_x moves by -80;
                        // beyond either end it is set to the matching limit value.
                        tmp_x = old_scale_x + (getBounds().width / 2 - e.getX());
                        tmp_y = old_scale_y + (getBounds().height / 2 - e.getY());
                        //translation x limitation
                        if ((tmp_x <= 0) && (tmp_x >= x_limite)) {
                            shift_x = (shift_x) + (getBounds().width / 2 - e.getX());
                        } else if (tmp_x > 0) {
                            shift_x = 0 - x_limite / 2;
                        } else {
                            shift_x = x_limite - x_limite / 2;
                        }
                        //translation y limitation
                        if ((tmp_y <= 0) && (tmp_y >= y_limite)) {
                            shift_y = (shift_y) + (getBounds().height / 2 - e.getY());
                        } else if (tmp_y > 0) {
                            shift_y = 0 - y_limite / 2;
                        } else {
                            shift_y = y_limite - y_limite / 2;
                        }
                    }
                    break;
                default:
                    break;
            }
        } 
        if(mode == LIVE_MODE)
        {
            switch (e.getModifiers()) {
                case InputEvent.BUTTON1_MASK:
                {	
                    //Left click of the mouse moves pan/tilt towards the clicked point
                    if (pt_enb == 1 && (userGroup == ADMIN || userGroup == USERS)) {
                        // Degrees are the click's distance from the panel centre with the zoom
                        // undone (divide by vscale_n, multiply by vscale_d), scaled to a 640 pixel
                        // wide reference by 640 / pwidth, then divided by 15 pixels per degree
                        // across or 20 down. The vertical step also uses pwidth.
                        int moveXDegrees = 0;
                        int moveYDegrees = 0;
                        int xpixelPerDegree = 15;
                        int ypixelPerDegree = 20;
                        // Example: a 640 wide panel, no zoom, pwidth 640, click at x 470 gives
                        // (470 - 320) * 640 / 640 / 15 = 10 degrees right. A click at y 140 on a
                        // 480 high panel gives (240 - 140) / 20 = 5 degrees up.
                        if (e.getX() < (getBounds().width / 2)) {
                            moveXDegrees = (int) ((((getBounds().width / 2) - e.getX()) / vscale_n * vscale_d) * 640.0f / pwidth / xpixelPerDegree);
                            // When mirroring is on the camera turns the other way; any mirror
                            // value other than off, including the empty string from a failed read,
                            // swaps left and right.
                            if (this.mirror_h.equalsIgnoreCase("off")) {
                                movePanTiltByDegrees("left", moveXDegrees);
                            } else {
                                movePanTiltByDegrees("right", moveXDegrees);
                            }
                        } else {
                            moveXDegrees = (int) ((((e.getX() - (getBounds().width / 2)) / vscale_n * vscale_d) * 640.0f) / pwidth / xpixelPerDegree);
                            if (this.mirror_h.equalsIgnoreCase("off")) {
                                movePanTiltByDegrees("right", moveXDegrees);
                            } else {
                                movePanTiltByDegrees("left", moveXDegrees);
                            }
                        }
                        // Each click sends both a horizontal and a vertical move request, one
                        // after the other, even when one of them is 0 degrees.
                        if (e.getY() < (getBounds().height / 2)) {
                            moveYDegrees = (int) ((((getBounds().height / 2) - e.getY()) / vscale_n * vscale_d * 640.0f) / pwidth / ypixelPerDegree);
                            if (this.mirror_v.equalsIgnoreCase("off")) {
                                movePanTiltByDegrees("up", moveYDegrees);
                            } else {
                                movePanTiltByDegrees("down", moveYDegrees);
                            }
                        } else {
                            moveYDegrees = (int) ((((e.getY() - (getBounds().height / 2)) / vscale_n * vscale_d * 640.0f) / pwidth / ypixelPerDegree));
                            if (this.mirror_v.equalsIgnoreCase("off")) {
                                movePanTiltByDegrees("down", moveYDegrees);
                            } else {
                                movePanTiltByDegrees("up", moveYDegrees);
                            }
                        }
                    }

                    break;
                }
                default:
                    break;
            } // end switch event
        }
    } // end mouse.clicked

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        // In motion mode a press toggles the block under the pointer. In mask mode it works in two
        // stages: a press on a window that is not selected only selects it; a press on the
        // selected window starts a resize at a corner or a move from inside.
        if (mode == MOTION_MODE) {
            if (mouseEnable == 1) {
                if (motionBlockDrawMode == 1)
                {
                    checkMotionBlockSelected(true, e);
                } else {
                    checkMotionBlockSelected(false, e);
                }
            }
        } else if (mode == MASK_MODE) {
            if (mouseEnable == 1) {
                // checkConer gives corner and inside codes only for the window that is already
                // selected, so an unselected window is matched here through insideShape alone.
                // Each call to checkConer also updates the cursor and pointIdx.
                if (checkConer(e) == 0 || mask_shp1.insideShape(e.getX(), e.getY())) {
                    if (sel_window != 0) {
                        mask_shp1.clr = Color.WHITE;
                        mask_shp2.clr = Color.GRAY;
                        overlay_shp3.clr = Color.GRAY;
                        sel_window = 0;
                        // Selecting window 1 or 2 also tells the page which window is active;
                        // selecting the overlay does not.
                        cmanage.UseJScriptFunction("javascript:setWindowSelectGUI(1)");
                    } else {
                        // mod_window is set here for both a move and a resize, but resize_window
                        // is set only in the corner case. mouseDragged uses them to tell a resize
                        // from a move.
                        mod_window = 0;

                        switch (checkConer(e)) {

                            case 0:// a corner is selected
                            {
                                // For a resize the opposite corner becomes the fixed anchor (x1,
                                // y1) and the grabbed corner becomes (x2, y2), which is the layout
                                // checkMaskWin expects.
                                resize_window = 0;
                                mask_shp1.x1 = mask_shp1.x_points[(pointIdx + 2) % 4];
                                mask_shp1.y1 = mask_shp1.y_points[(pointIdx + 2) % 4];
                                mask_shp1.x2 = mask_shp1.x_points[pointIdx];
                                mask_shp1.y2 = mask_shp1.y_points[pointIdx];
                                mask_shp1.sizeShape(g2d, e.getX(), e.getY(), false);
                                break;
                            }

                            case 3: // Shape is selected
                                mask_shp1.moveShape(g2d, e.getX(), e.getY(), false);
                                break;
                        } // end switch checkconer
                    } // end else...
                } else if (checkConer(e) == 1 || mask_shp2.insideShape(e.getX(), e.getY())) {
                    if (sel_window != 1) {
                        mask_shp1.clr = Color.GRAY;
                        mask_shp2.clr = Color.WHITE;
                        overlay_shp3.clr = Color.GRAY;
                        sel_window = 1;
                        cmanage.UseJScriptFunction("javascript:setWindowSelectGUI(2)");
                    } else {
                        mod_window = 1;
                        switch (checkConer(e)) {
                            case 1:// a corner is selected
                            {
                                resize_window = 1;
                                mask_shp2.x1 = mask_shp2.x_points[(pointIdx + 2) % 4];
                                mask_shp2.y1 = mask_shp2.y_points[(pointIdx + 2) % 4];
                                mask_shp2.x2 = mask_shp2.x_points[pointIdx];
                                mask_shp2.y2 = mask_shp2.y_points[pointIdx];
                                mask_shp2.sizeShape(g2d, e.getX(), e.getY(), false);
                                break;
                            }
                            case 4:// Shape is selected
                                mask_shp2.moveShape(g2d, e.getX(), e.getY(), false);
                                break;
                            default:
                                break;
                        } // end switch checkConer
                    } // end else...
                } else if (checkConer(e) == 2 || overlay_shp3.insideShape(e.getX(), e.getY())) {
                    // The overlay can only be moved, never resized, so its only action code is 5.
                    if (sel_window != 2) {
                        mask_shp1.clr = Color.GRAY;
                        mask_shp2.clr = Color.GRAY;
                        overlay_shp3.clr = Color.RED;
                        sel_window = 2;
                    } else {
                        mod_window = 2;
                        switch (checkConer(e)) {
                            case 5:// Shape is selected
                                overlay_shp3.moveShape(g2d, e.getX(), e.getY(), false);
                                break;
                            default:
                                break;
                        } // end switch checkConer
                    }
                }
            }
        } // end else if mode == MASK_MODE
    }

    public void mouseReleased(MouseEvent e) {
        // In mask mode the release completes the edit in a fixed order. First the resized window's
        // size is corrected, then the edit rectangles are read back from the corrected corners,
        // then the edited window is snapped to its grid using those rectangles. Swapping the last
        // two steps would snap old values.
        if (mode == MOTION_MODE) {
            if (mouseEnable == 1) {
                if (motionBlockDrawMode == 1) {
                    checkMotionBlockSelected(true, e);
                } else {
                    checkMotionBlockSelected(false, e);
                }
            }
        } else if (mode == MASK_MODE) {
            if (mouseEnable == 1) {
                checkMaskWin(); // make the resized window's size a multiple of 8
                findMaskLeftTopPoint();	// find the left-top corner and change the following value:
                // tmp_w1_left,tmp_w1_top,tmp_w1_right,tmp_w1_bottom
                // tmp_w2_left,tmp_w2_top,tmp_w2_right,tmp_w2_bottom
                checkMaskWinLocation();
                // Clearing both values makes later drags do nothing until the next press starts an
                // edit.
                mod_window = 3;
                resize_window = 3;
            }
        }
    } // end mouse.released

    public void mouseDragged(MouseEvent e) {
        if (mode == MOTION_MODE) {
            // Drag points outside the fixed frame, edges included as inside, are ignored, so
            // blocks and windows follow the pointer only while it is over the picture.
            if (mouseEnable == 1 && e.getX() >= 0 && e.getX() <= MOTION_MODE_WIDTH && e.getY() >= 0 && e.getY() <= MOTION_MODE_HEIGHT) {
                if (motionBlockDrawMode == 1) {
                    checkMotionBlockSelected(true, e);
                } else {
                    checkMotionBlockSelected(false, e);
                }
            }
        } else if (mode == MASK_MODE) {
            if (mouseEnable == 1 && e.getX() >= 0 && e.getX() <= MASK_MODE_WIDTH && e.getY() >= 0 && e.getY() <= MASK_MODE_HEIGHT) {
                if (mod_window == 0) // modifying window_1
                {
                    // resize_window is set only by a corner press, so after a press inside the
                    // window this drag moves it instead.
                    if (resize_window == 0)// resizing window_1
                    {
                        mask_shp1.sizeShape(g2d, e.getX(), e.getY(), true);
                    } else // moving window_1
                    {
                        // A move follows the pointer only while the pointer is inside the window,
                        // so a fast drag that leaves the window stops moving it.
                        if (mask_shp1.insideShape(e.getX(), e.getY())) {
                            mask_shp1.moveShape(g2d, e.getX(), e.getY(), true);
                        }
                    }
                } else if (mod_window == 1) // modifying window_2
                {
                    if (resize_window == 1)// resizing window_2
                    {
                        mask_shp2.sizeShape(g2d, e.getX(), e.getY(), true);
                    } else // moving window_2
                    {
                        if (mask_shp2.insideShape(e.getX(), e.getY())) {
                            mask_shp2.moveShape(g2d, e.getX(), e.getY(), true);
                        }
                    }
                } else if (mod_window == 2) // moving overlay window
                {
                    if (overlay_shp3.insideShape(e.getX(), e.getY())) {
                        overlay_shp3.moveShape(g2d, e.getX(), e.getY(), true);
                    }
                }

                // Refreshes the edit rectangles on every drag step, so checkResizeConer below and
                // any caller reading tmp_w see the live shape.
                findMaskLeftTopPoint();		// find the left-top corner and change the following value:
                // tmp_w1_left,tmp_w1_top,tmp_w1_right,tmp_w1_bottom
                // tmp_w2_left,tmp_w2_top,tmp_w2_right,tmp_w2_bottom
                checkResizeConer(e);
            } // end if ( mouseEnable)
        } // end else if (mode == MASK_MODE)
    }

    public void mouseMoved(MouseEvent e) {
        // Only updates the cursor as the pointer passes over corners and windows; nothing else
        // changes until a press.
        if (mode == MASK_MODE && mouseEnable == 1) {
            checkConer(e);
        }
    }

    // check if the current mouse location is at the resize's end.
    // ----|----|
    // | | |
    // ----O----| <- O is the end.
    // ----------
    private int checkConer(MouseEvent e) {
        // Returns 0 or 1 when the pointer is within 4 pixels of a corner of mask window 1 or 2 (a
        // 9 by 9 box), 3 or 4 when it is inside that window, 5 when it is inside the overlay, and
        // -1 otherwise. Only the selected window is checked, and the cursor is set to match.
        int i = 0, tmpx = 0, tmpy = 0;

        if (mode == MASK_MODE) {
            if (sel_window == 0) // for window_1
            {
                for (i = 0; i < mask_shp1.x_points.length; i++) {
                    tmpx = e.getX() - mask_shp1.x_points[i];
                    tmpy = e.getY() - mask_shp1.y_points[i];

                    // Records the corner in pointIdx and picks the diagonal cursor from where it
                    // lies relative to the opposite corner: below-right or above-left gives
                    // NW_RESIZE, the other two give NE_RESIZE.
                    if (tmpx >= -4 && tmpx <= 4 && tmpy >= -4 && tmpy <= 4) {
                        pointIdx = i;
                        tmpx = mask_shp1.x_points[i] - mask_shp1.x_points[(i + 2) % 4];
                        tmpy = mask_shp1.y_points[i] - mask_shp1.y_points[(i + 2) % 4];
                        if ((tmpx > 0 && tmpy > 0) || (tmpx < 0 && tmpy < 0)) {
                            this.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                        } else {
                            this.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                        }
                        return 0;
                    } else if (mask_shp1.insideShape(e.getX(), e.getY())) {
                        this.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                        return 3;
                    } else {
                        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                } // end for loop
                return -1;
            } // end if sel_window == 0
            else if (sel_window == 1) // for window_2
            {
                for (i = 0; i < mask_shp2.x_points.length; i++) {
                    tmpx = e.getX() - mask_shp2.x_points[i];
                    tmpy = e.getY() - mask_shp2.y_points[i];
                    if (tmpx >= -4 && tmpx <= 4 && tmpy >= -4 && tmpy <= 4) {
                        pointIdx = i;
                        tmpx = mask_shp2.x_points[i] - mask_shp2.x_points[(i + 2) % 4];
                        tmpy = mask_shp2.y_points[i] - mask_shp2.y_points[(i + 2) % 4];
                        if ((tmpx > 0 && tmpy > 0) || (tmpx < 0 && tmpy < 0)) {
                            this.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                        } else {
                            this.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                        }
                        return 1;
                    } else if (mask_shp2.insideShape(e.getX(), e.getY())) {
                        this.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                        return 4;
                    } else {
                        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                }
                return -1;
            } else if (sel_window == 2) {
                for (i = 0; i < overlay_shp3.x_points.length; i++) {
                    if (overlay_shp3.insideShape(e.getX(), e.getY())) {
                        this.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                        return 5;
                    } else {
                        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                }
                return -1;
            }
        }
        return -1;
    }

    private void checkResizeConer(MouseEvent e) {
        int tmpx = 0, tmpy = 0;

        if (mode == MOTION_MODE) {
            if (resize_window == MASK_WIN_1)// for window_1
            {
                tmpx = e.getX() - (tmp_w1_left + (tmp_w1_right - tmp_w1_left) / 2);
                tmpy = e.getY() - (tmp_w1_top + (tmp_w1_bottom - tmp_w1_top) / 2);
            } else if (resize_window == MASK_WIN_2)// for window_2
            {
                tmpx = e.getX() - (tmp_w2_left + (tmp_w2_right - tmp_w2_left) / 2);
                tmpy = e.getY() - (tmp_w2_top + (tmp_w2_bottom - tmp_w2_top) / 2);
            } else if (resize_window == MASK_WIN_3)// for window_3
            {
                tmpx = e.getX() - (tmp_w3_left + (tmp_w3_right - tmp_w3_left) / 2);
                tmpy = e.getY() - (tmp_w3_top + (tmp_w3_bottom - tmp_w3_top) / 2);
            }

            if (tmpx > 0) {
                if (tmpy > 0 ) {
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                } else {
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                }
            } else if (tmpx < 0) {
                if (tmpy > 0) {
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                } else {
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                }
            }
        } else if (mode == MASK_MODE) {
            // While a mask window is being resized, the cursor diagonal follows the pointer's side
            // of the window's centre: below-right or above-left gives NW_RESIZE, the other
            // quadrants NE_RESIZE. A pointer exactly on the centre column leaves the cursor
            // unchanged.
            if (resize_window == MASK_WIN_1)// for window_1
            {
                tmpx = e.getX() - (tmp_w1_left + (tmp_w1_right - tmp_w1_left) / 2);
                tmpy = e.getY() - (tmp_w1_top + (tmp_w1_bottom - tmp_w1_top) / 2);
            } else if (resize_window == MASK_WIN_2)// for window_2
            {
                tmpx = e.getX() - (tmp_w2_left + (tmp_w2_right - tmp_w2_left) / 2);
                tmpy = e.getY() - (tmp_w2_top + (tmp_w2_bottom - tmp_w2_top) / 2);
            }

            if (tmpx > 0) {
                if (tmpy > 0) {
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                } else {
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                }
            } else if (tmpx < 0) {
                if (tmpy > 0) {
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                } else {
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                }
            }
        }
    }

    private String getMirror(String item) {
        // Reads one ImageSource.IO.Sensor setting through param.cgi and returns the value from the
        // first parameter table that has the key. A non-OK reply, a missing key or any exception
        // gives an empty string.
        try {
            String cfg = "/cgi/param.cgi?action=list&group=ImageSource.IO.Sensor&name=" + item;
            HttpRequest gt = new HttpRequest(new URL(RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort), cfg), AccountCode);
            int i;
            int ret = gt.getConfig(item);
            if (ret == HttpURLConnection.HTTP_OK) {
                for (i = 0; i < gt.param.size(); i++) {
                    Hashtable<String, String> t = gt.param.get(i);
                    if (t.containsKey(item)) {
                        return t.get(item);
                    }
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return "";
    }

    private int getPanTiltStatus() {
        // Reads Hardware PT as an integer. A non-OK reply, a missing key, an unparsable value or
        // any exception gives 0, which turns click-to-move off.
        try {
            String cfg = "/cgi/param.cgi?action=list&group=Hardware&name=PT";
            HttpRequest gt = new HttpRequest(new URL(RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort), cfg), AccountCode);
            int i;
            int ret = gt.getConfig("PT");
            if (ret == HttpURLConnection.HTTP_OK) {
                for (i = 0; i < gt.param.size(); i++) {
                    Hashtable<String, String> t = gt.param.get(i);
                    if (t.containsKey("PT")) {
                        return Integer.parseInt(t.get("PT"));
                    }
                }
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return 0;
    }

    private int getPanTiltStep(String item) {
        // Reads one PanTilt setting as an integer, returning 0 on any failure in the same way as
        // getPanTiltStatus.
        try {
            String cfg = "/cgi/param.cgi?action=list&group=PanTilt&name=" + item;
            HttpRequest gt = new HttpRequest(new URL(RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort), cfg), AccountCode);
            int i;
            int ret = gt.getConfig(item);
            if (ret == HttpURLConnection.HTTP_OK) {
                for (i = 0; i < gt.param.size(); i++) {
                    Hashtable<String, String> t = gt.param.get(i);
                    if (t.containsKey(item)) {
                        return Integer.parseInt(t.get(item));
                    }
                }
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return 0;
    }

    private int movePanTiltByDegrees(String cmd, int degrees) {
        // Sends one move command through ptctrl.cgi with the direction word and whole degrees.
        // Errors are printed and the result is 0 either way, so callers cannot tell whether the
        // camera moved.
        try {
            String cfg = "/cgi/admin/ptctrl.cgi?action=movedegree&Cmd=" + cmd + "&Degree=" + degrees;
            HttpRequest gt = new HttpRequest(new URL(RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort), cfg), AccountCode);
            gt.setConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void useFullScreen() {
        // Only sets the request when no full-screen frame exists yet; showPic builds the frame on
        // the next paint in live mode.
        if (full_screen_init == 0) {
            full_screen_on = 1;
        }
    }

    private int getHttpPort() {
        // Reads System HTTPPort so that an https connection can fetch the stream over http. Any
        // failure returns 0, which VideoGetThread then uses as the stream port.
        try {
            String cfg = "/cgi/param.cgi?action=list&group=System&name=HTTPPort";
            HttpRequest gt = new HttpRequest(new URL(RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort), cfg), AccountCode);
            int i;
            int ret = gt.getConfig("HTTPPort");
            if (ret == HttpURLConnection.HTTP_OK) {
                for (i = 0; i < gt.param.size(); i++) {
                    Hashtable<String, String> t = gt.param.get(i);
                    if (t.containsKey("HTTPPort")) {
                        return Integer.parseInt(t.get("HTTPPort"));
                    }
                }
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return 0;
    }

    public String getSnapshotFilePath(){
            return this.snapshotFilePath;
    }

    public String getMotionBlockInfo(){
        // Encodes the grid as 25 characters in block order 1 to 25, row by row, with 1 for
        // selected and 0 for cleared. Only blocks 1 and 25 selected gives
        // "1000000000000000000000001". Outside motion mode, or before the grid is built, the
        // result is empty.
        String blockInfo = "";
        if(mode == MOTION_MODE){
            if (motion_shp1 == null || motion_shp2 == null ||
                    motion_shp3 == null || motion_shp4 == null ||
                    motion_shp5 == null || motion_shp6 == null ||
                    motion_shp7 == null || motion_shp8 == null ||
                    motion_shp9 == null || motion_shp10 == null ||
                    motion_shp11 == null || motion_shp12 == null ||
                    motion_shp13 == null || motion_shp14 == null ||
                    motion_shp15 == null || motion_shp16 == null ||
                    motion_shp17 == null || motion_shp18 == null ||
                    motion_shp19 == null || motion_shp20 == null ||
                    motion_shp21 == null || motion_shp22 == null ||
                    motion_shp23 == null || motion_shp24 == null ||
                    motion_shp25 == null) {
                    return blockInfo;
            }

            if (motion_shp1.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp2.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp3.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp4.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp5.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp6.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp7.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp8.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp9.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp10.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp11.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp12.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp13.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp14.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp15.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp16.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp17.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp18.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp19.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp20.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp21.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp22.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp23.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp24.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }

            if (motion_shp25.selected == true) {
                blockInfo = blockInfo.concat("1");
            }
            else {
                blockInfo = blockInfo.concat("0");
            }
        }
        return blockInfo;
    }

    public void setMotionBlockInfo(String blockInfo){
        // Applies a block string in getMotionBlockInfo's format. It does nothing outside motion
        // mode. Otherwise it stores the string first, so a call made before the grid exists still
        // takes effect when the first paint builds the grid and calls this again.
        if(mode == MOTION_MODE){
            boolean selected = false;
            this.motionBlockInfo = blockInfo;
            if (motion_shp1 == null || motion_shp2 == null ||
                    motion_shp3 == null || motion_shp4 == null ||
                    motion_shp5 == null || motion_shp6 == null ||
                    motion_shp7 == null || motion_shp8 == null ||
                    motion_shp9 == null || motion_shp10 == null ||
                    motion_shp11 == null || motion_shp12 == null ||
                    motion_shp13 == null || motion_shp14 == null ||
                    motion_shp15 == null || motion_shp16 == null ||
                    motion_shp17 == null || motion_shp18 == null ||
                    motion_shp19 == null || motion_shp20 == null ||
                    motion_shp21 == null || motion_shp22 == null ||
                    motion_shp23 == null || motion_shp24 == null ||
                    motion_shp25 == null) {
                    return;
            }

            // Reads at most 25 characters. A '1' selects a block and any other character clears
            // it; blocks past the end of a shorter string keep their state, so "11" changes only
            // blocks 1 and 2.
            for(int i=0; i< blockInfo.length() && i<25; i++){
                if(blockInfo.charAt(i) == '1'){
                    selected = true;
                }
                else{
                    selected = false;
                }
                switch(i){
                    case 0:
                        motion_shp1.selected = selected;
                        break;
                    case 1:
                        motion_shp2.selected = selected;
                        break;
                    case 2:
                        motion_shp3.selected = selected;
                        break;
                    case 3:
                        motion_shp4.selected = selected;
                        break;
                    case 4:
                        motion_shp5.selected = selected;
                        break;
                    case 5:
                        motion_shp6.selected = selected;
                        break;
                    case 6:
                        motion_shp7.selected = selected;
                        break;
                    case 7:
                        motion_shp8.selected = selected;
                        break;
                    case 8:
                        motion_shp9.selected = selected;
                        break;
                    case 9:
                        motion_shp10.selected = selected;
                        break;
                    case 10:
                        motion_shp11.selected = selected;
                        break;
                    case 11:
                        motion_shp12.selected = selected;
                        break;
                    case 12:
                        motion_shp13.selected = selected;
                        break;
                    case 13:
                        motion_shp14.selected = selected;
                        break;
                    case 14:
                        motion_shp15.selected = selected;
                        break;
                    case 15:
                        motion_shp16.selected = selected;
                        break;
                    case 16:
                        motion_shp17.selected = selected;
                        break;
                    case 17:
                        motion_shp18.selected = selected;
                        break;
                    case 18:
                        motion_shp19.selected = selected;
                        break;
                    case 19:
                        motion_shp20.selected = selected;
                        break;
                    case 20:
                        motion_shp21.selected = selected;
                        break;
                    case 21:
                        motion_shp22.selected = selected;
                        break;
                    case 22:
                        motion_shp23.selected = selected;
                        break;
                    case 23:
                        motion_shp24.selected = selected;
                        break;
                    case 24:
                        motion_shp25.selected = selected;
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
