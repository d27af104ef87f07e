/*
 * Holds each caption and message the viewer panels read, as public fields set to fixed English
 * text. The constructor takes a camera URL, account code and locale but uses none of them, so the
 * texts stay as declared. The fields are public and not final, so a caller can still replace any
 * of them after construction.
 */
package org.prinero.camera.viewer;

import java.net.URL;

/**
 * The texts the panels show. The camera's language is never set, so the locale is always 0:
 * English.
 */
public class ViewerLanguage {

    public String listen = "Listen", listening = "Listening";
    public String talk = "Talk", talking = "Talking";
    public String record = "Record", recording = "Recording";
    public String recordingmsg = "", recordingmsgtitle = "Recording";
    public String snapshot = "Snapshot", saveok = "Saved", savefail = "Save failed";
    public String browse = "Browse", browse2 = "Folder";
    public String trigout = "Trigger Out", trigouting = "Triggering";
    public String motiondetect = "Motion Detection", privacymask = "Privacy Mask", imgoverlay = "Image Overlay";
    public String window = "Window", name = "Name", enable = "Enable", threshold = "Threshold";
    public String sensitivity = "Sensitivity", color = "Color", transparent = "Transparent";
    public String save = "Save", cancel = "Cancel", preview = "Preview", upload = "Upload", delete = "Delete";
    public String imgfile = "Image file";
    public String plsinputimg = "Please choose an image file.";
    public String fileaccesserr = "The file cannot be read.";
    public String colordeperr = "The image's color depth is not supported.";
    public String imgwidtherr = "The image is too wide.";
    public String imgheighterr = "The image is too high.";
    public String imgreserr = "The image does not fit the picture.";
    public String imgsizeerr = "The image is too large.";
    public String uploadimgwrr = "The image could not be uploaded.";
    public String deleteimgerr = "The image could not be deleted.";

    /**
     * All three arguments are ignored; nothing is fetched from the camera here.
     */
    public ViewerLanguage(URL url, String accountCode, int locale) {
    }
}
