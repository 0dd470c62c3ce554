/*
 * Replacement for the third-party RTF kit's AdvancedRTFDocument, which no registry serves: a plain
 * styled document that AdvancedRTFEditorKit reads into.
 */
package rtf;

import javax.swing.text.DefaultStyledDocument;

public class AdvancedRTFDocument extends DefaultStyledDocument {
}
