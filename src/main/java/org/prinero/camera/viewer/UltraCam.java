/*
 * Embeds a network camera viewer as an applet and exposes script-callable methods for video,
 * audio, talk, recording, zoom, motion blocks and privacy masks. The setters set_conn_host,
 * SSLEnable, set_authentication, set_video_type and set_audio_type store connection and profile
 * state and raise ultracamInit. The next play() then runs initGUI, which queries the camera's
 * capabilities over HTTP and builds the panels for the current Mode. play() also starts two
 * background threads on this same Runnable: one keeps the applet sized to the video and guards
 * recordings, the other polls camera notifications. stop() halts the panels and clears the flags
 * that end both loops; the status getters return fields that the polling thread writes.
 */
package org.prinero.camera.viewer;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.xml.bind.DatatypeConverter;

/**
 * One instance serves as the applet and as the Runnable for both worker threads; run() tells them
 * apart by comparing the current thread with ckSize and plStatus.
 */
public class UltraCam extends JApplet implements Runnable {

    private Runtime r;
    private Thread ckSize;
    private Thread plStatus;

    /**
     * AccountCode holds the Base64 form of "username:password" built by set_authentication, and is
     * sent as the Basic Authorization value on every camera request.
     */
    private String AccountCode, Username, Password;
    /**
     * Set by set_conn_host; SSLEnable can also rewrite RemoteProtocol. Each request URL is rebuilt
     * from these strings, so RemotePort must stay numeric.
     */
    public String RemoteHost = "", RemotePort = "", RemoteProtocol = "";
    private VideoPanel VPanel = null;
    private ListenPanel APanel = null;
    private RecordPanel RPanel = null;
    private TriggerPanel TPanel = null;
    private TalkPanel TlkPanel = null;
    private OverlayPanel OlPanel = null;
    private ZoomPanel ZPanel = null;
    private JPanel SPanel = null;
    private AudioDetectPanel ADPanel = null;

    /**
     * Taken from the "mode" applet parameter in init and compared with the static mode constants
     * below; 0 selects LIVE_MODE.
     */
    private int Mode = 0;
    /**
     * The size from the previous CheckSizeThread pass, kept so that a change can be detected.
     */
    private int VPWidthOld = 0, VPHeightOld = 0;
    private int VPWidth = 0, VPHeight = 0;
    private int LPHeight = 0;
    /**
     * The last zoom ratio numerator and denominator seen on the video panel, used together with
     * the sizes above to detect a change.
     */
    private float vpscale_n = 0, vpscale_d = 0;
    /**
     * Set to 1 when the size or ratio changes and cleared after the page has been told through
     * setUCXSize, so the page is notified once per change.
     */
    private int imgSizeChanged = 0;

    /**
     * Loop flags for the two worker threads; they are volatile so that a stop() on another thread
     * is seen by the next loop test.
     */
    private volatile boolean checkSize;
    private volatile boolean pullStatus;

    @SuppressWarnings("unused")
    public String save_Path = "";

    public CookieManage CManage;

    public int userGrp = 0;

    private String cameralang;
    private int cameraLocale;
    private ViewerLanguage vLang;

    public int talk_enb = 0;
    public int listen_enb = 0;
    public int trig_enb = 0;
    public int zoom_enb = 0;

    /**
     * Starts at 1, which is RECORD_MP4, so initGUI builds an Mp4Muxer unless SetRecType chose AVI
     * first.
     */
    private int recordFileFormat = 1;
    @SuppressWarnings("unused")
    private int AUDIOPANEL_HEIGHT = 25, TRIGGERPANEL_HEIGHT = 25, TALKPANEL_HEIGHT = 25, ZOOMPANEL_HEIGHT = 25;

    /**
     * Both stay -1 until set_video_type or set_audio_type picks a stream profile, and are passed
     * to the panels and muxers as they stand.
     */
    private int vprofileId = -1;
    private int aprofileId = -1;
    /**
     * Starts as ZOOM_DYNA and is mirrored into VPanel by every zoom method; CheckSizeThread reads
     * this copy to decide whether the applet follows the panel bounds or the panel's
     * scale_w_d/scale_h_d.
     */
    @SuppressWarnings("unused")
    private int zoom_fix_dyna = 1;

    private Muxer fileMuxer = null;
    private URL turl = null;

    /**
     * While true, the next play() runs initGUI; init and every connection or profile setter set
     * it, and initGUI clears it at the end.
     */
    private boolean ultracamInit;
    /**
     * Written by PullCamStatusThread: 1 after a failed poll, 0 once a notification line has been
     * read.
     */
    private int connStatus = 0;
    private int motionDetectStatus = 0;
    private int recordStatus = 0;
    private int sslEnable = 0;
    /**
     * Frames per second estimated by the polling thread, capped at 30.
     */
    private int fps = 0;

    public String modelName = "";

    /**
     * These values match the arguments that SetRecType accepts.
     */
    private final int RECORD_AVI = 0, RECORD_MP4 = 1;
    private final int RECORDPANEL_HEIGHT = 75;

    /**
     * Codes returned by getUserGroup; stop() compares userGrp with GUEST before it stops talk.
     */
    private final int ADMIN = 0, USERS = 1, GUEST = 2;
    private final int ZOOM_MODE_IN_DYNA = 1, ZOOM_MODE_OUT_DYNA = 2;
    private final int ZOOM_MODE_ORIGINAL = 3, ZOOM_MODE_FULL_SCREEN = 4;
    private final int ZOOM_MODE_FIT_WIDTH = 5, ZOOM_MODE_FIT_HEIGHT = 6;
    private final int ZOOM_MODE_IN_LEVEL_FIX = 7, ZOOM_MODE_IN_LEVEL_DYNA = 8;
    private final int ZOOM_MODE_OUT_LEVEL = 9;
    private final int ZOOM_MODE_IN_FIX = 10, ZOOM_MODE_OUT_FIX = 11;
    private final int ZOOM_FIX = 0, ZOOM_DYNA = 1;

    /**
     * Values of Mode; they are not final, so the static fields themselves can be reassigned.
     */
    public static int MODE_DISABLE = -1;
    public static int LIVE_MODE = 0;
    public static int CAMERA_MODE = 1;
    public static int MOTION_MODE = 2;
    public static int MASK_MODE = 3;
    public static int NORMAL_MODE = 4;
    public static int AUDIODETECT_MODE = 5;

    public static final int LEFTPANEL_ZOOMWIDTH = 0;

    /**
     * Both side panel widths are 0.
     */
    public static final int LEFTPANEL_WIDTH = LEFTPANEL_ZOOMWIDTH;
    public static final int RIGHTPANEL_WIDTH = 0;
    private static final long serialVersionUID = 1L;

    /**
     * Installs a SecurityManager that grants every permission, but only when none is present yet.
     */
    public UltraCam() {
        super();

        // a browser's plug-in has its own manager, which stays; alone, the applet allows everything
        if (System.getSecurityManager() == null) System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });

        // Clears any process-wide default Authenticator, so credentials reach the camera only
        // through the explicit Basic headers built from AccountCode.
        Authenticator.setDefault(null);
    }

    /**
     * Maps a missing applet parameter to "" so that callers never see null.
     */
    String safeGetParameter(String parakey) {
        String val = getParameter(parakey);
        if (val == null) {
            return "";
        }

        return val;
    }

    /**
     * Maps a missing parameter to "0" so that Integer.parseInt in init gets a number; a present
     * but non-numeric value still throws NumberFormatException.
     */
    String safeGetNumParameter(String parakey) {
        String val = getParameter(parakey);
        if (val == null) {
            return "0";
        }

        return val;
    }

    /**
     * Prepares state only: it raises ultracamInit so that the first play() builds the GUI, and it
     * leaves both worker loops off.
     */
    public void init() {
        ultracamInit = true;
        checkSize = false;
        pullStatus = false;

        r = Runtime.getRuntime();

        WindowUtilities.setNativeLookAndFeel();

        Mode = Integer.parseInt(safeGetNumParameter("mode"));
    }

    /**
     * Every getFunctionStatus call is an HTTP request, so the host, port and credentials must be
     * set before this runs, which play() does on the first call after a setter. In
     * AUDIODETECT_MODE no VideoPanel is built; the audio-detect panel is built instead, and only
     * when the microphone is reported.
     */
    public void initGUI() {
        modelName = getFunctionStatus("ModelName");

        CManage = new CookieManage(this);

        getContentPane().setLayout(null);

        // NORMAL_MODE skips the capability queries and the language setup, so the four *_enb flags
        // keep their current values and vLang stays null.
        if (Mode != NORMAL_MODE) {
            // a function the camera does not report is off
            talk_enb = getFunctionStatus("AudioOut").equals("1") ? 1 : 0;
            listen_enb = getFunctionStatus("MicIn").equals("1") ? 1 : 0;
            trig_enb = getFunctionStatus("TriggerOut").equals("1") ? 1 : 0;
            zoom_enb = getFunctionStatus("Zoom").equals("1") ? 1 : 0;

            // cameraLocale comes from cameralang, and a null or empty value gives locale 0.
            checkLanguage(cameralang);
            vLang = new ViewerLanguage(turl, AccountCode, cameraLocale);
        }

        if (Mode != AUDIODETECT_MODE) {
            // Added at index 0 of the null layout; CheckSizeThread later sizes the applet from
            // this panel.
            VPanel = new VideoPanel(turl, AccountCode, Username, Password, Mode, userGrp, vprofileId, CManage);

            getContentPane().add(VPanel, 0);

            // In live mode each optional panel exists only when its capability flag is 1, so
            // APanel may be null when it is handed to the muxers and the RecordPanel below.
            if (Mode == LIVE_MODE) {
                if (listen_enb == 1) {
                    APanel = new ListenPanel(turl, AccountCode, Username, Password, vLang, aprofileId);
                }

                if (talk_enb == 1) {
                    TlkPanel = new TalkPanel(turl, AccountCode, Username, Password, vLang, VPanel);
                }

                if (zoom_enb == 1) {
                    ZPanel = new ZoomPanel(VPanel, 1);
                }

                if (trig_enb == 1) {
                    TPanel = new TriggerPanel(turl, AccountCode, userGrp, vLang);
                }

                // The final branch runs only if recordFileFormat holds neither 0 nor 1, a value
                // that SetRecType never stores.
                if (recordFileFormat == RECORD_MP4) { //video/mp4
                    fileMuxer = new Mp4Muxer(VPanel, APanel, vprofileId, aprofileId);
                }
                else if (recordFileFormat == RECORD_AVI) { //video/avi
                    fileMuxer = new AviMuxer(VPanel, APanel, vprofileId, aprofileId);
                }
                else { //default video/avi
                    fileMuxer = new AviMuxer(VPanel, APanel, vprofileId, aprofileId);
                }

                // The RecordPanel drives the chosen muxer; SetRecType replaces both together when
                // the format changes after startup.
                RPanel = new RecordPanel(CManage, VPanel, APanel, vLang, fileMuxer);
            }
            else if (Mode == MASK_MODE) {
                OlPanel = new OverlayPanel(turl, AccountCode, VPanel, vLang);
            }
        }
        else {
            // The audio-detect panel needs the microphone capability; without it nothing is added,
            // and CheckSizeThread only sleeps.
            if (Mode == AUDIODETECT_MODE && listen_enb == 1) {
                ADPanel = new AudioDetectPanel(turl, AccountCode, Username, Password, vLang, aprofileId);
                getContentPane().add(ADPanel, 0);
            }
        }

        setVisible(true);
        // Cleared last, so a later play() skips the rebuild until a setter raises the flag again.
        ultracamInit = false;
    }

    /**
     * Parses the language value as a locale index; for example "3" gives 3, while "-2", null or ""
     * give 0. A non-numeric value throws NumberFormatException out of initGUI.
     */
    private void checkLanguage(String lang) {
        if (lang == null || lang.equals("")) cameraLocale = 0;
        else {
            int tmp = Integer.parseInt(lang);

            if (tmp >= 0) cameraLocale = tmp;
            else cameraLocale = 0;
        }
    }

    /**
     * Runs about every 500 ms while checkSize is true. Each pass sizes the applet to the video
     * panel, tells the page through setUCXSize when the size or ratio changed, and in live mode
     * stops an active recording when disk space runs out or the source width changes. About every
     * 15 passes, roughly 7.5 seconds, it asks the runtime to collect garbage.
     */
    public void CheckSizeThread() {
        int cnt = 0, imgWidth = 0;

        while (checkSize) {
            try {
                if (VPanel != null) {
                    // LPHeight is reset to 0 on every pass and nothing else sets it, so the
                    // branches below pick VPHeight unless it is negative.
                    LPHeight = 0;
                    // Dynamic zoom follows the panel's actual bounds; fixed zoom uses the scaled
                    // size that VPanel reports in scale_w_d/scale_h_d.
                    if (zoom_fix_dyna == ZOOM_DYNA) {
                        VPHeight = VPanel.getBounds().height;
                        VPWidth = VPanel.getBounds().width;
                    }
                    else {
                        VPHeight = VPanel.scale_h_d;
                        VPWidth = VPanel.scale_w_d;
                    }

                    if (vpscale_n != VPanel.vscale_n || vpscale_d != VPanel.vscale_d || VPHeight != VPHeightOld || VPWidth != VPWidthOld) {
                        imgSizeChanged = 1;
                        vpscale_n = VPanel.vscale_n;
                        vpscale_d = VPanel.vscale_d;
                        VPHeightOld = VPHeight;
                        VPWidthOld = VPWidth;

                        if (ZPanel != null) {
                            // At a 1:1 ratio the zoom buttons are reset from the original image
                            // width, but only after a resolution change or after a different ratio
                            // was used; any other ratio marks scaleInit so that the next return to
                            // 1:1 does not reset them again.
                            if (vpscale_n == 1 && vpscale_d == 1) {
                               if (VPanel.resolutionChg) {
                                   VPanel.resolutionChg = false;
                                   ZPanel.scaleInit = false;
                               }
                               if (!ZPanel.scaleInit) {
                                   ZPanel.setZoomButton(VPanel.oriImgWidth);
                               }
                            }
                            else {
                               ZPanel.scaleInit = true;
                            }
                        }
                    }

                    if (VPHeight >= LPHeight) {
                        setSize(VPWidth, VPHeight);
                    }
                    else {
                        setSize(VPWidth, LPHeight);
                    }

                    // Only live and normal modes report their size to the page, and only once per
                    // detected change because the flag is cleared right after.
                    if (Mode == LIVE_MODE || Mode == NORMAL_MODE) {
                        if (CManage != null && imgSizeChanged == 1) {
                            if (VPHeight >= LPHeight) {
                                CManage.UseJScriptFunction("javascript:setUCXSize(" + VPWidth + "," + VPHeight + ")");
                            }
                            else {
                                CManage.UseJScriptFunction("javascript:setUCXSize(" + VPWidth + "," + LPHeight + ")");
                            }

                            imgSizeChanged = 0;
                        }
                    }

                    Thread.sleep(500);

                    // stop recording when disk space runs out or the stream resolution changes
                    if (Mode == LIVE_MODE) {
                        // imgWidth holds the width seen on the previous pass, and 0 on the first
                        // pass, so any difference from oriImgWidth while recording ends the
                        // recording.
                        if (fileMuxer instanceof Mp4Muxer) {
                            if (((Mp4Muxer)fileMuxer).RECORD_START) {
                                if (RPanel.checkDiskSpace(CManage.SAVE_PATH) == -1)  {
                                    RPanel.changeToRecordStop();
                                }

                                if (imgWidth != VPanel.oriImgWidth) RPanel.changeToRecordStop();
                            }
                        }
                        else if (fileMuxer instanceof AviMuxer) {
                            if (((AviMuxer)fileMuxer).RECORD_START) {
                                if (RPanel.checkDiskSpace(CManage.SAVE_PATH) == -1)  {
                                    RPanel.changeToRecordStop();
                                }

                                if (imgWidth != VPanel.oriImgWidth) RPanel.changeToRecordStop();
                            }
                        }
                        else {
                            // Returning ends this thread while checkSize stays true, so
                            // checkSizeStart will not start another thread until checkSizeStop
                            // clears the flag.
                            return;
                        }
                    }
                    imgWidth = VPanel.oriImgWidth;
                }
                else if (ADPanel != null) {
                    ADPanel.setBounds(new Rectangle(0, 0, ADPanel.getBounds().width, ADPanel.getBounds().height));
                    setSize(ADPanel.getBounds().width, ADPanel.getBounds().height);

                    Thread.sleep(500);
                }
                else {
                    Thread.sleep(500);
                }

                if (++cnt >= 15) {
                    r.gc();
                    cnt = 0;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls /users/notify.cgi with the Basic header, reads the lines that are already buffered,
     * and updates motionDetectStatus and recordStatus from them. It then derives fps from the
     * frame count VPanel gathered since the last poll and sleeps 3 seconds. A failure resets both
     * statuses to 0, marks connStatus 1 and retries at once without the sleep.
     */
    public void PullCamStatusThread() {
        HttpURLConnection httpconn = null;
        URL myurl;
        String notify_stream_cgi = "/users/notify.cgi";
        String line = "";
        String p[];

        while (pullStatus) {
            try {
                int mdStatus = 0;

                // A non-numeric RemotePort throws here and is handled like a failed connection.
                myurl = new URL(RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort), notify_stream_cgi);
                httpconn = (HttpURLConnection)myurl.openConnection();
                httpconn.setRequestProperty("Authorization", "Basic " + AccountCode);
                httpconn.setConnectTimeout(15000);
                httpconn.connect();
                // Any status other than 200 is thrown so that the catch block marks the connection
                // broken.
                if (httpconn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("response  = " + httpconn.getResponseCode());
                }

                BufferedReader rd = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));

                // read the pending motion / recording notifications
                while (pullStatus) {
                    // Reads only while data is ready; once nothing is buffered the reader and
                    // connection are closed, so each poll handles only the notifications that have
                    // already arrived.
                    if (!rd.ready()) {
                        rd.close();
                        httpconn.disconnect();
                        httpconn = null;
                        break;
                    }

                    connStatus = 0;
                    line = rd.readLine();

                    // Lines for md1, md2 and md3 are split at "=". mdStatus counts the "on" values
                    // across the whole poll, so one active area keeps the status at 1: md1=off,
                    // md2=on, md3=off gives counts 0, 1, 1 and a final status of 1. A line without
                    // "=" throws at p[1], which ends up in the catch block.
                    if (line.startsWith("md1") || line.startsWith("md2") || line.startsWith("md3")) {
                        p = line.split("=");
                        if (p[1].startsWith("on")) {
                            mdStatus++;
                        }

                        if (mdStatus > 0) {
                            motionDetectStatus = 1;
                        } else {
                            motionDetectStatus = 0;
                        }
                    } else if (line.startsWith("recording")) {
                        p = line.split("=");
                        if (p[1].startsWith("on")) {
                            recordStatus = 1;
                        } else {
                            recordStatus = 0;
                        }
                    }
                }

                // The count covers roughly the 3-second sleep plus the request time: 75 frames
                // give 25 fps, while 100 frames give 33, which is capped at 30. Resetting
                // frameSeqNum starts the next window.
                if (VPanel != null) {
                    fps = VPanel.frameSeqNum/3;
                    VPanel.frameSeqNum = 0;
                    if (fps > 30) fps = 30;
                }

                Thread.sleep(3000);
            } catch (Exception e) {
                if (httpconn != null) httpconn.disconnect();
                httpconn = null;
                connStatus = 1;
                motionDetectStatus = 0;
                recordStatus = 0;
            }
        }
        if (httpconn != null)  {
            httpconn.disconnect();
        }
    }

    /**
     * Left empty; playback starts only when the page calls play().
     */
    public void start() {
    }

    /**
     * In live mode an active recording is stopped before audio, talk and video, so the muxer is
     * finished while its sources still run. The worker flags are cleared last; the threads are not
     * joined and leave their loops at the next check.
     */
    public void stop() {
        if (Mode == LIVE_MODE) {
            if (fileMuxer instanceof Mp4Muxer) {
                if (((Mp4Muxer)fileMuxer).RECORD_START) {
                    RPanel.changeToRecordStop();
                }
            }
            else if (fileMuxer instanceof AviMuxer) {
                if (((AviMuxer)fileMuxer).RECORD_START) {
                    RPanel.changeToRecordStop();
                }
            }

            // In live mode APanel exists exactly when listen_enb was 1 during initGUI.
            if (listen_enb == 1) {
                APanel.listenStop();
            }

            // Guests skip talkStop.
            if (talk_enb == 1 && userGrp != GUEST) {
                TlkPanel.talkStop();
            }

            VPanel.videoStop();
        }
        else if (Mode == CAMERA_MODE) {
            VPanel.videoStop();
        }
        else if (Mode == MOTION_MODE) {
            VPanel.videoStop();
        }
        else if (Mode == MASK_MODE) {
            VPanel.videoStop();
            OlPanel.overlayMaskStop();
        }
        else if (Mode == NORMAL_MODE) {
            VPanel.videoStop();
        }
        else if (Mode == AUDIODETECT_MODE) {
            if (ADPanel != null) ADPanel.audioDetectStop();
        }

        checkSizeStop();
        pullStatuStop();
    }

    /**
     * Both worker threads enter here; the thread's identity chooses the loop, and any other thread
     * returns at once.
     */
    public void run() {
        Thread me = Thread.currentThread();

        if (me == ckSize) {
            CheckSizeThread();
        }
        else if (me == plStatus) {
            PullCamStatusThread();
        }
    }

    /**
     * Starts a new thread only when the flag is off, so repeated play() calls do not stack
     * size-checking threads.
     */
    public void checkSizeStart() {
        if (!checkSize) {
            checkSize = true;
            ckSize = new Thread(this);
            ckSize.start();
        }
    }

    /**
     * Only clears the flag; the running thread leaves after its current pass.
     */
    public void checkSizeStop() {
        if (checkSize) {
            checkSize = false;
        }
    }

    public void pullStatusStart() {
        if (!pullStatus) {
            pullStatus = true;
            plStatus = new Thread(this);
            plStatus.start();
        }
    }

    /**
     * Same pattern as checkSizeStop, for the polling thread.
     */
    public void pullStatuStop() {
        if (pullStatus) {
            pullStatus = false;
        }
    }

    /**
     * Substring tests in a fixed order: "/cgi/admin/x" gives ADMIN (0), "/users/x" gives USERS
     * (1), a path with "guest" gives GUEST (2), and anything else gives -1. A path that contains
     * both "admin" and "users" counts as ADMIN.
     */
    public int getUserGroup(String path) {
        if (path.indexOf("admin") >= 0) return ADMIN;
        else if (path.indexOf("users") >= 0) return USERS;
        else if (path.indexOf("guest") >= 0) return GUEST;
        else return -1;
    }

    /**
     * Asks serverreport.cgi for one named setting and returns the value from the first parameter
     * table that holds the name. It returns "" on a non-200 reply, a missing name or any
     * exception, and initGUI treats that as a disabled function.
     */
    private String getFunctionStatus(String name) {
        String cfg = "/cgi/serverreport.cgi";
        String val = "";
        try {
            HttpRequest gt = new HttpRequest(new URL(RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort), cfg), AccountCode);
            int i=0, ret=0;
            ret = gt.getConfig(name);

            if (ret == HttpURLConnection.HTTP_OK) {
                for (i=0; i < gt.param.size(); i++) {
                    Hashtable<String, String> t = gt.param.get(i);

                    if (t.containsKey(name)) {
                        val = t.get(name);
                        return val;
                    }
                }
            }
            else {
                return val;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return val;
    }

    /**
     * Sends one configuration request built from the given path; it returns 1 for HTTP 200 and 0
     * for any other status or exception.
     */
    private int setCameraConfig(String cfg) {
        try {
            HttpRequest gt = new HttpRequest(new URL(RemoteProtocol, RemoteHost, Integer.parseInt(RemotePort), cfg), AccountCode);
            int ret=0;

            ret = gt.setConfig();

            if (ret != 200) {
                return 0;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        return 1;
    }

    public void ApiInit() {
    }
    /**
     * The result looks like "width=640 height=480", taken from the applet's current bounds.
     */
    public String GetAppletSize() {
        return "width=" + getBounds().width + " height=" + getBounds().height;
    }



    /**
     * Changes the display ratio vscale_n/vscale_d by one step in live mode. Zooming in first
     * lowers the denominator and then raises the numerator, so 1/3 becomes 1/2, then 1/1, then
     * 2/1; zooming out mirrors this. The FIX variants use fixed sizing only while magnifying and
     * dynamic sizing below 1:1. An unknown zMode changes nothing.
     */
    private void SetZoom(int zMode) {
        if (Mode != LIVE_MODE) return;
        if (VPanel == null) return;

        switch(zMode) {
            case ZOOM_MODE_IN_DYNA:
                if (VPanel.vscale_d > 1) {
                    zoom_fix_dyna = ZOOM_DYNA;
                    VPanel.zoom_fix_dyna = ZOOM_DYNA;
                    --VPanel.vscale_d;
                }
                else {
                    zoom_fix_dyna = ZOOM_DYNA;
                    VPanel.zoom_fix_dyna = ZOOM_DYNA;
                    ++VPanel.vscale_n;
                }
                break;
            case ZOOM_MODE_OUT_DYNA:
                if (VPanel.vscale_n > 1) {
                    zoom_fix_dyna = ZOOM_DYNA;
                    VPanel.zoom_fix_dyna = ZOOM_DYNA;
                    --VPanel.vscale_n;
                }
                else {
                    zoom_fix_dyna = ZOOM_DYNA;
                    VPanel.zoom_fix_dyna = ZOOM_DYNA;
                    ++VPanel.vscale_d;
                }
                break;
            case ZOOM_MODE_ORIGINAL:
                // Resets to 1:1 with dynamic sizing, so the applet follows the panel bounds again.
                zoom_fix_dyna = ZOOM_DYNA;
                VPanel.zoom_fix_dyna = ZOOM_DYNA;
                VPanel.vscale_n = 1;
                VPanel.vscale_d = 1;
                break;
            case ZOOM_MODE_FULL_SCREEN:
                VPanel.useFullScreen();
                break;
            case ZOOM_MODE_IN_FIX:
                if (VPanel.vscale_d > 1) {
                    zoom_fix_dyna = ZOOM_DYNA;
                    VPanel.zoom_fix_dyna = ZOOM_DYNA;
                    --VPanel.vscale_d;
                }
                else {
                    zoom_fix_dyna = ZOOM_FIX;
                    VPanel.zoom_fix_dyna = ZOOM_FIX;
                    ++VPanel.vscale_n;
                }
                break;
            case ZOOM_MODE_OUT_FIX:
                if (VPanel.vscale_n > 1) {
                    zoom_fix_dyna = ZOOM_FIX;
                    VPanel.zoom_fix_dyna = ZOOM_FIX;
                    --VPanel.vscale_n;
                }
                else {
                    zoom_fix_dyna = ZOOM_DYNA;
                    VPanel.zoom_fix_dyna = ZOOM_DYNA;
                    ++VPanel.vscale_d;
                }
                break;
        }
    }

    /**
     * Sets the ratio directly: the IN modes give level/1, and OUT gives 1/level, so level 3 shows
     * the image at one third.
     */
    private void SetZoomLevel(int zMode, int level) {
        if (Mode != LIVE_MODE) return;
        if (VPanel == null) return;

        switch(zMode) {
            case ZOOM_MODE_IN_LEVEL_FIX:
                zoom_fix_dyna = ZOOM_FIX;
                VPanel.zoom_fix_dyna = ZOOM_FIX;
                VPanel.vscale_n = level;
                VPanel.vscale_d = 1;
                break;
            case ZOOM_MODE_IN_LEVEL_DYNA:
                zoom_fix_dyna = ZOOM_DYNA;
                VPanel.zoom_fix_dyna = ZOOM_DYNA;
                VPanel.vscale_n = level;
                VPanel.vscale_d = 1;
                break;
            case ZOOM_MODE_OUT_LEVEL:
                zoom_fix_dyna = ZOOM_DYNA;
                VPanel.zoom_fix_dyna = ZOOM_DYNA;
                VPanel.vscale_n = 1;
                VPanel.vscale_d = level;
                break;
        }
    }

    /**
     * Sets the ratio to maxToFit over the original image dimension: maxToFit 800 with a width of
     * 1600 gives 800/1600, which is half size.
     */
    private void SetZoomFit(int zMode, int maxToFit) {
        if (Mode != LIVE_MODE) return;
        if (VPanel == null) return;

        switch(zMode) {
            case ZOOM_MODE_FIT_WIDTH:
                zoom_fix_dyna = ZOOM_DYNA;
                VPanel.zoom_fix_dyna = ZOOM_DYNA;
                VPanel.vscale_n = maxToFit;
                VPanel.vscale_d = VPanel.oriImgWidth;
                break;
            case ZOOM_MODE_FIT_HEIGHT:
                zoom_fix_dyna = ZOOM_DYNA;
                VPanel.zoom_fix_dyna = ZOOM_DYNA;
                VPanel.vscale_n = maxToFit;
                VPanel.vscale_d = VPanel.oriImgHeight;
                break;
        }
    }

    /**
     * Needs APanel as well, so scripted recording does nothing on a camera without microphone
     * input. Audio recording starts before the file muxer; the same doManual call also serves
     * RecStop, and recordStatus guards whether it starts or stops.
     */
    public void RecStart() {
        if (Mode != LIVE_MODE) return;
        if (RPanel == null || VPanel == null || APanel == null) return;

        if (fileMuxer instanceof Mp4Muxer) {
            if (RPanel.recordStatus == RPanel.RECORD_STOP) {
                APanel.recordStart();
                RPanel.doManualMp4Record();
            }
        }
        else if (fileMuxer instanceof AviMuxer) {
            if (RPanel.recordStatus == RPanel.RECORD_STOP) {
                APanel.recordStart();
                RPanel.doManualAviRecord();
            }
        }
    }

    /**
     * Stops the file first and then the audio, the reverse of RecStart.
     */
    public void RecStop() {
        if (Mode != LIVE_MODE) return;
        if (RPanel == null || VPanel == null || APanel == null) return;

        if (fileMuxer instanceof Mp4Muxer) {
            if (RPanel.recordStatus == RPanel.RECORD_START) {
                RPanel.doManualMp4Record();
                APanel.recordStop();
            }
        }
        else if (fileMuxer instanceof AviMuxer) {
            if (RPanel.recordStatus == RPanel.RECORD_START) {
                RPanel.doManualAviRecord();
                APanel.recordStop();
            }
        }
    }

    /**
     * Opens the save folder through the record panel in live mode only.
     */
    public void OpenFolder() {
        if (Mode != LIVE_MODE) return;
        if (RPanel != null) RPanel.browseEvent();
    }

    /**
     * Returns -4 outside live mode or without an audio panel; otherwise it returns the result of
     * listenStart.
     */
    public int PlayAudio() {
        int status = -4;

        if (Mode != LIVE_MODE) return status;
        if (APanel != null) status = APanel.listenStart();
        return status;
    }

    /**
     * Same -4 convention as PlayAudio, for listenStop.
     */
    public int StopAudio() {
        int status = -4;

        if (Mode != LIVE_MODE) return status;
        if (APanel != null) status = APanel.listenStop();
        return status;
    }

    /**
     * Returns -4 outside live mode or without talk support; otherwise the talk panel's result.
     */
    public int TalkOn() {
        int status = -4;
        if (Mode != LIVE_MODE) return status;
        if (TlkPanel != null) status = TlkPanel.talkStart();
        return status;
    }

    public int TalkOff() {
        int status = -4;
        if (Mode != LIVE_MODE) return status;
        if (TlkPanel != null) status = TlkPanel.talkStop();
        return status;
    }

    /**
     * Only 0 and 1 are stored; other values are ignored. VPanel is used without a null check.
     */
    public void SetDrawMode(int drawMode) {
        if (Mode != MOTION_MODE) return;

        if (drawMode == 1 || drawMode == 0) {
            VPanel.motionBlockDrawMode = drawMode;
        }
    }

    /**
     * Passes the block string to the panel unchanged, and only in motion mode.
     */
    public void SetMotionBlockInfo(String blockInfo) {
        if (Mode != MOTION_MODE) return;

        if (VPanel != null) {
            VPanel.setMotionBlockInfo(blockInfo);
        }
    }

    /**
     * Returns "" outside motion mode or without a video panel.
     */
    public String GetMotionBlockInfo() {
        String blockInfo = "";

        if (Mode != MOTION_MODE) return blockInfo;

        if (VPanel != null) {
            blockInfo = VPanel.getMotionBlockInfo();
        }

        return blockInfo;
    }

    /**
     * Maps window ids 1 and 2 to panel indexes 0 and 1; any other id is ignored.
     */
    public void SwitchMaskWindow(int id) {
        if (Mode != MASK_MODE) return;

        if (id > 0 && id < 3) {
            VPanel.changeWin(id-1);
        }
    }

    /**
     * Stores the coordinates for window 1 or 2 without checking the mode; other ids change
     * nothing.
     */
    public void SetMaskWinInfo(int id, int top, int left, int bottom, int right) {
        switch (id) {
            case 1:
                VPanel.tmp_w1_top = top;
                VPanel.tmp_w1_left = left;
                VPanel.tmp_w1_bottom = bottom;
                VPanel.tmp_w1_right = right;
                break;
            case 2:
                VPanel.tmp_w2_top = top;
                VPanel.tmp_w2_left = left;
                VPanel.tmp_w2_bottom = bottom;
                VPanel.tmp_w2_right = right;
                break;
        }
    }

    /**
     * Builds JSON by concatenation; for example {"top":10,"left":20,"bottom":100,"right":200}. It
     * returns "{}" outside mask mode, without the panels, or for an id other than 1 or 2.
     */
    public String GetMaskWindowInfo(int id) {
        String winInfo = "{}";

        if (Mode != MASK_MODE) return winInfo;
        if (OlPanel == null || VPanel == null) return winInfo;

        switch (id) {
            case 1:
                winInfo = "{\""+ "top\":" + VPanel.tmp_w1_top + ",\"" + "left\":" + VPanel.tmp_w1_left + ",\"" +
                            "bottom\":" + VPanel.tmp_w1_bottom + ",\"" + "right\":" + VPanel.tmp_w1_right + "}";
                break;
            case 2:
                winInfo = "{\""+ "top\":" + VPanel.tmp_w2_top + ",\"" + "left\":" + VPanel.tmp_w2_left + ",\"" +
                            "bottom\":" + VPanel.tmp_w2_bottom + ",\"" + "right\":" + VPanel.tmp_w2_right + "}";
                break;
        }

        return winInfo;
    }

    /**
     * When all three channels lie in 0..255 the mask is enabled with that colour on both the video
     * panel and the overlay; any channel outside that range, such as -1, disables the mask for
     * that window.
     */
    public void FillMaskWindowColor(int id, int red, int green, int blue) {
        if (Mode != MASK_MODE) return;
        if (OlPanel == null || VPanel == null) return;

        switch (id)  {
            case 1:
                if (red >= 0 && red <= 255 && green >= 0 && green <= 255 && blue >= 0 && blue <= 255) {
                    VPanel.mask1_enb = 1;
                    VPanel.mask_color1 = new Color(red, green, blue);

                    OlPanel.tmp_win1_enb = 1;
                    OlPanel.tmp_win1_clr = new Color(red, green, blue);
                }
                else {
                    VPanel.mask1_enb = 0;
                    OlPanel.tmp_win1_enb = 0;
                }
                break;
            case 2:
                if (red >= 0 && red <= 255 && green >= 0 && green <= 255 && blue >= 0 && blue <= 255) {
                    VPanel.mask2_enb = 1;
                    VPanel.mask_color2 = new Color(red, green, blue);

                    OlPanel.tmp_win2_enb = 1;
                    OlPanel.tmp_win2_clr = new Color(red, green, blue);
                }
                else {
                    VPanel.mask2_enb = 0;
                    OlPanel.tmp_win2_enb = 0;
                }
                break;
        }
    }

    /**
     * Builds the GUI when a setter or init asked for it, starts the media for the mode, and then
     * starts both worker threads.
     */
    public void play() {
        if (Mode == AUDIODETECT_MODE) {
            if (ultracamInit) initGUI();
            if (ADPanel != null) ADPanel.audioDetectStart();
        }
        else {
            if (ultracamInit) initGUI();

            // Outside audio-detect mode initGUI always creates VPanel, so it exists here.
            VPanel.videoStart();

            if (Mode==LIVE_MODE) {
                PlayAudio();
            }
            else if (Mode == MASK_MODE) {
                OlPanel.overlayMaskStart();
            }
        }

        checkSizeStart();
        pullStatusStart();
    }

    /**
     * Toggles listening: a stopped stream starts, a playing one stops, and any other state is left
     * alone.
     */
    public void mute() {
        if (Mode != LIVE_MODE) return;

        if (APanel != null) {
            if (APanel.audioStatus == APanel.AUDIO_STOP) {
                APanel.listenStart();
            }
            else if (APanel.audioStatus == APanel.AUDIO_PLAY) {
                APanel.listenStop();
            }
        }
    }

    /**
     * 0 starts listening, 1 stops it, and other values are ignored.
     */
    public void muteon(int muteon) {
        if (Mode != LIVE_MODE) return;

        if (APanel != null) {
            if (muteon == 0) {
                APanel.listenStart();
            }
            else if (muteon == 1) {
                APanel.listenStop();
            }
        }
    }

    /**
     * Any value other than 1 turns SSL off. The URL is rebuilt only when host and port are already
     * known; otherwise only the flag is kept, and set_conn_host applies it later, so the two calls
     * work in either order.
     */
    public void SSLEnable(int enb) {
        try {
            if (enb == 1) {
                sslEnable = 1;
            }
            else {
                sslEnable = 0;
            }

            if (RemoteHost != null && !RemoteHost.equals("") && RemotePort != null && !RemotePort.equals("")) {
                if (sslEnable == 1) {
                    turl = new URL("https", RemoteHost, Integer.parseInt(RemotePort), "");
                }
                else {
                    turl = new URL("http", RemoteHost, Integer.parseInt(RemotePort), "");
                }

                RemoteProtocol = turl.getProtocol();
            }

            // Forces initGUI on the next play() so that the panels reconnect with the new
            // protocol.
            ultracamInit = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the URL with the current SSL choice and stores its parts. A port of -1 yields
     * URL.getPort() -1, so the protocol's default port is stored instead: 443 for https and 80 for
     * http.
     */
    public void set_conn_host(String hostname, String port) {
        try {
            if (sslEnable == 1) {
                turl = new URL("https", hostname, Integer.parseInt(port), "");
            }
            else {
                turl = new URL("http", hostname, Integer.parseInt(port), "");
            }

            RemoteProtocol = turl.getProtocol();
            RemoteHost = turl.getHost();
            if (turl.getPort() <= 0) {
                RemotePort = String.valueOf(turl.getDefaultPort());
            }
            else {
                RemotePort = String.valueOf(turl.getPort());
            }

            ultracamInit = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the page's type to a stream profile id: 0 gives 1, 1 gives 0, and 2 gives 5. Other
     * types change nothing and do not force a rebuild.
     */
    public void set_video_type(int type) {
        switch(type) {
            case 0:
                vprofileId = 1;
                ultracamInit = true;
                break;
            case 1:
                vprofileId = 0;
                ultracamInit = true;
                break;
            case 2:
                vprofileId = 5;
                ultracamInit = true;
                break;
        }
    }

    /**
     * Audio types 0 to 3 become the same profile ids; other values are ignored.
     */
    public void set_audio_type(int type) {
        switch(type) {
            case 0:
                aprofileId = 0;
                ultracamInit = true;
                break;
            case 1:
                aprofileId = 1;
                ultracamInit = true;
                break;
            case 2:
                aprofileId = 2;
                ultracamInit = true;
                break;
            case 3:
                aprofileId = 3;
                ultracamInit = true;
                break;
        }
    }

    /**
     * Encodes "username:password" with the platform's default charset and keeps the raw values for
     * the panels that take them separately.
     */
    public void set_authentication(String username, String password) {
        String auth = username + ":" + password;

        Username = username;
        Password = password;

        AccountCode = DatatypeConverter.printBase64Binary(auth.getBytes());

        ultracamInit = true;
    }

    public int get_fps() {
        return fps;
    }

    /**
     * The level is a percentage. 100 gives 1:1 fixed; 0 gives 1:1 with the scale size reset to the
     * original image; below 100 the scale is dynamic, so 50 gives 50/100; above 100 it is fixed,
     * so 200 gives 200/100. Negative levels fall into the below-100 branch.
     */
    public void zoom(int level) {
        if (Mode != LIVE_MODE) return;
        if (VPanel == null) return;

        if (level == 100) {
            zoom_fix_dyna = ZOOM_FIX;
            VPanel.zoom_fix_dyna = ZOOM_FIX;
            VPanel.vscale_n = 1;
            VPanel.vscale_d = 1;
        }
        else if (level == 0) {
            zoom_fix_dyna = ZOOM_FIX;
            VPanel.zoom_fix_dyna = ZOOM_FIX;
            VPanel.vscale_n = 1;
            VPanel.vscale_d = 1;
            VPanel.scale_w = VPanel.oriImgWidth;
            VPanel.scale_h = VPanel.oriImgHeight;
        }
        else if (level < 100) {
            zoom_fix_dyna = ZOOM_DYNA;
            VPanel.zoom_fix_dyna = ZOOM_DYNA;
            VPanel.vscale_n = level;
            VPanel.vscale_d = 100;
        }
        else if (level > 100) {
            zoom_fix_dyna = ZOOM_FIX;
            VPanel.zoom_fix_dyna = ZOOM_FIX;
            VPanel.vscale_n = level;
            VPanel.vscale_d = 100;
        }
    }

    /**
     * Requests a target width and zeroes the height; the width-and-height variant below sets both.
     */
    public void fit_to_width(int width) {
        if (Mode != LIVE_MODE) return;
        if (VPanel == null) return;

        VPanel.scale_w = width;
        VPanel.scale_h = 0;
    }

    public void fit_to_height(int height) {
        if (Mode != LIVE_MODE) return;
        if (VPanel == null) return;

        VPanel.scale_w = 0;
        VPanel.scale_h = height;
    }

    public void fit_to_width_n_height(int width, int height) {
        if (Mode != LIVE_MODE) return;
        if (VPanel == null) return;

        VPanel.scale_w = width;
        VPanel.scale_h = height;
    }

    /**
     * Only 1 acts; this method has no way to leave full screen.
     */
    public void SetFullScreen(int enable) {
        if (Mode != LIVE_MODE) return;
        if (VPanel == null) return;

        if (enable == 1) {
            VPanel.useFullScreen();
        }
    }

    /**
     * Returns the path that the record panel reports for the saved image, or "" outside live mode
     * or without the panels.
     */
    public String snapshot() {
        String path = "";

        if (Mode != LIVE_MODE) return path;

        if (RPanel == null || VPanel == null) return path;

        path = RPanel.doSnapshot();
        return path;
    }

    /**
     * Accepts any value and does nothing.
     */
    public void pt_move(int config) {
        switch(config) {
            default:
                break;
        }
    }

    /**
     * Accepts 0 to 100 and returns setCameraConfig's 1 or 0; values out of range return 0 without
     * a request.
     */
    public int set_brightness(int val) {
        String cfg = "";

        if (val < 0 || val > 100) {
            return 0;
        }

        cfg = "/cgi/admin/param.cgi?action=update&group=" + "Image.ISP" + "&Brightness=" + val;
        return setCameraConfig(cfg);
    }

    /**
     * 0 selects day and 1 selects night for the IR-cut setting; other values return 0 without a
     * request.
     */
    public int set_night_mode(int mode) {
        String cfg = "";

        if (mode < 0 || mode > 1) {
            return 0;
        }

        switch (mode) {
            case 0:
                cfg = "/cgi/admin/param.cgi?action=update&group=" + "IRCUT" + "&Usage=day";
                break;
            case 1:
                cfg = "/cgi/admin/param.cgi?action=update&group=" + "IRCUT" + "&Usage=night";
                break;
            default:
                break;
        }

        return setCameraConfig(cfg);
    }

    /**
     * Same range check as set_brightness, but the result of the request is dropped.
     */
    public void volume(int val) {
        String cfg = "";

        if (val < 0 || val > 100) {
            return;
        }

        cfg = "/cgi/admin/param.cgi?action=update&group=Audio&MicVolume=" + val;
        setCameraConfig(cfg);
    }

    public void set_pt_speed(int val) {
    }

    /**
     * Stores 0 (AVI) or 1 (MP4) and ignores other values. Before the GUI exists only the choice is
     * kept for initGUI; afterwards in live mode any running recording is stopped, and a new muxer
     * and RecordPanel are built around the existing audio and video panels.
     */
    public void SetRecType(int format) {
        switch (format) {
            case RECORD_AVI:
                recordFileFormat = RECORD_AVI;
                break;
            case RECORD_MP4:
                recordFileFormat = RECORD_MP4;
                break;
            default:
                break;
        }

        if (Mode == LIVE_MODE && !ultracamInit) {
            if (fileMuxer instanceof Mp4Muxer) {
                if (((Mp4Muxer)fileMuxer).RECORD_START) {
                    RPanel.changeToRecordStop();
                }
            }
            else if (fileMuxer instanceof AviMuxer) {
                if (((AviMuxer)fileMuxer).RECORD_START) {
                    RPanel.changeToRecordStop();
                }
            }

            if (recordFileFormat == RECORD_MP4) { //video/mp4
                fileMuxer = new Mp4Muxer(VPanel, APanel, vprofileId, aprofileId);
            }
            else if (recordFileFormat == RECORD_AVI) { //video/avi
                fileMuxer = new AviMuxer(VPanel, APanel, vprofileId, aprofileId);
            }
            else { //default video/avi
                fileMuxer = new AviMuxer(VPanel, APanel, vprofileId, aprofileId);
            }

            RPanel = new RecordPanel(CManage, VPanel, APanel, vLang, fileMuxer);
        }
    }

    /**
     * Accepts 0 to 100 only, and only in audio-detect mode with a panel present.
     */
    public void set_audio_detect_sensitivity(int sen) {
        if (Mode != AUDIODETECT_MODE) return;

        if (ADPanel != null && (sen >= 0 && sen <= 100)) {
            ADPanel.detectSensitivity = sen;
        }
    }

    /**
     * These three getters return the fields that the polling thread writes, so their values can be
     * up to one poll old.
     */
    public int conn_broken() {
        return connStatus;
    }

    public int recording() {
        return recordStatus;
    }

    public int motion_detecting() {
        return motionDetectStatus;
    }

    /**
     * Shows the image file in a new window titled with its path and sized to the image.
     * ImageIO.read returns null for an unreadable format, and the getWidth call that follows then
     * throws into the catch block.
     */
    public void OpenSnapshot(String filePath)   {
        try {
            JFrame f = new JFrame(filePath);
            Image image = null;
            JLabel label = null;

            image = ImageIO.read(new File(filePath));
            label = new JLabel(new ImageIcon(image));

            f.getContentPane().add(label);
            f.pack();
            f.setSize(image.getWidth(null), image.getHeight(null));
            f.setVisible(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 while the record panel reports recording; it returns -1 in every other case,
     * including outside live mode.
     */
    public int GetJavaRecordStatus() {
        if (Mode != LIVE_MODE) return -1;

        if (RPanel != null) {
            if (RPanel.recordStatus == RPanel.RECORD_START) {
                return 0;
            }
            else {
                return -1;
            }
        }
        else {
            return -1;
        }
    }
}
