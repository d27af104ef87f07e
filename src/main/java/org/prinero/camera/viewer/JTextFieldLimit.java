/*
 * Caps a Swing text document at limit characters. An insertion that would take the length past
 * limit is dropped whole, not trimmed, so pasting 5 characters after 8 under a limit of 10 adds
 * none.
 */
package org.prinero.camera.viewer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** A text document that refuses text past its limit. */
public class JTextFieldLimit extends PlainDocument {

    private static final long serialVersionUID = 1L;
    private int limit;

    public JTextFieldLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        if (str != null && getLength() + str.length() <= limit) {
            super.insertString(offset, str, attr);
        }
    }
}
