/*
 * Exits the whole JVM with status 0 as soon as a listened window starts closing.
 */
package org.prinero.camera.viewer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class ExitListener extends WindowAdapter {
	@Override
	public void windowClosing(WindowEvent e) {
		System.exit(0);
	}
}
