package org.prinero.camera.viewer;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;

import netscape.javascript.JSObject;

public class CookieManage {
	public JSObject myBrowser;
	public JSObject myDocument;
	public UltraCam ultraCam;
	
	public String SAVE_PATH = "";
	
	public CookieManage(UltraCam uc) {
		this.ultraCam = uc;
		
		this.SAVE_PATH = getCookie("SAVEPATH");
		if(this.SAVE_PATH.isEmpty()) {
			if(OSValidator.isWindows()) {			
				this.SAVE_PATH = System.getProperty("user.home") + File.separator + "My Documents" + File.separator + uc.modelName + File.separator;			
			}
			else if(OSValidator.isMac()) {
				this.SAVE_PATH = System.getProperty("user.home") + File.separator + "Documents" + File.separator + uc.modelName + File.separator;
			}
		}
	}
	
    /**
     * Get a cookie of specified name from HTML page document
     */
    public String getCookie(String name) {
    	try {
	        String myCookie = getCookie();
	        String search = name + "=";
	        if (myCookie.length() > 0) {
	            int offset = myCookie.indexOf(search);
	            if (offset != -1) {
	                offset += search.length();
	                int end = myCookie.indexOf(";", offset);
	                if (end == -1) {
	                    end = myCookie.length();
	                }
	                return (URLDecoder.decode(myCookie.substring(offset, end), "UTF-8")); 
	            }
	        }
	        return("");
    	} catch(Exception e) {
    		return("");
    	}
    }
    
    /**
     * Write a cookie value to a HTML document
     *
     * @param cookieName
     * @param value
     */
    public void writeCookie(String cookieName, String value) {
    	try {
    		// Cookie expires after 1 month
	        Calendar c = Calendar.getInstance();
	    	c.add(Calendar.MONTH, 1);
	    	String expires = "; expires=" + c.getTime().toString();
	
	    	this.SAVE_PATH = value;
	        value = URLEncoder.encode(value, "UTF-8");
	        String s = cookieName+"="+value+expires;
	
	        // Access the HTML document via JSObject
	        JSObject myBrowser = JSObject.getWindow(ultraCam);   // gives reference to browser
	        JSObject myDocument = (JSObject) myBrowser.getMember("document"); // gives reference to HTML document
	        myDocument.setMember("cookie",s);  // write the string "s" into the document cookie
	
	        String tmp = getCookie("SAVEPATH");
	        if(!tmp.equals("")) {
	        	this.SAVE_PATH = tmp;
	        }
    	} catch(Exception e) {}
    }

    /**
     * Delete a cookie of specified name
     *
     * @param cookieName
     */
    public void deleteCookie(String cookieName) {
	    	// Set the expiry date one month in the past
	    	Calendar c = Calendar.getInstance();
	    	c.add(Calendar.MONTH, -1);
	    	String expires = "; expires=" + c.getTime().toString();
	        // Overwrite with a dummy value that is already expired
	        String s = cookieName+"="+ "goodbye" + expires;
	        JSObject myBrowser = JSObject.getWindow(ultraCam);   // gives reference to browser
	        JSObject myDocument = (JSObject) myBrowser.getMember("document"); // gives reference to HTML document
	        myDocument.setMember("cookie", s);  // write the string "s" into the document cookie
    }

    private String getCookie()
    {       
         JSObject myBrowser = JSObject.getWindow(ultraCam);   // gives reference to browser
         JSObject myDocument = (JSObject) myBrowser.getMember("document"); // gives reference to HTML document
         String myCookie = (String) myDocument.getMember("cookie");  // get the string "s" containing document cookie        
         if (myCookie != null && myCookie.length() > 0)
         {
              return(myCookie);
         }

         return(""); // if there is no cookie, return empty string
    }

    /**
     * Let the browser open the given URL (e.g. a javascript: call)
     * @param callbackFunction
     */
    public void UseJScriptFunction(String callbackFunction){
    	if (callbackFunction == null || callbackFunction.equals("")) return;
	    try {
	    	ultraCam.getAppletContext().showDocument(new URL(callbackFunction));
	    } catch (Exception e) { e.printStackTrace(); }
    }
}
