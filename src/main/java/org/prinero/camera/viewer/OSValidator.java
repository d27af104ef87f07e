/*
 * Classifies the platform by substring tests on the lower-cased os.name and os.arch system
 * properties, which are read once when the class loads.
 */
package org.prinero.camera.viewer;

public class OSValidator
{

    public static String OS = System.getProperty("os.name").toLowerCase();
    public static String ARCH = System.getProperty("os.arch").toLowerCase();

    public static boolean isWindows()
    {
        if (OS.indexOf("win") >= 0) return true;
        return false;
    }

    public static boolean isMac()
    {
        if (OS.indexOf("mac") >= 0) return true;
        return false;
    }

    public static boolean isUnix()
    {
        // "nux" matches Linux names, so Linux counts as Unix here.
        if ((OS.indexOf("nix") >= 0)||(OS.indexOf("nux") >= 0)||(OS.indexOf( "aix" ) >= 0)) return true;
        return false;
    }

    public static boolean isSolaris()
    {
        if (OS.indexOf("sunos") >= 0) return true;
        return false;
    }

    public static  boolean is32Bit()
    {
        // "x86_64" contains both "86" and "64", so it counts as 64-bit only; 32-bit needs "86"
        // without "64".
        if (ARCH.indexOf("86") >= 0 && !is64Bit()) return true;
        return false;
    }

    public static  boolean is64Bit()
    {
        if (ARCH.indexOf("64") >= 0) return true;
        return false;
    }

    public static void listAllSystemProperties()
    {
    	java.util.Properties prop=System.getProperties();
    	prop.list(System.out);
    }
    
}
