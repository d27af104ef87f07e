/*
 * Switches Swing to the system look and feel; on failure it prints the trace and keeps the current
 * one.
 */
package org.prinero.camera.viewer;

import javax.swing.UIManager;

public class WindowUtilities {

    public static void setNativeLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
