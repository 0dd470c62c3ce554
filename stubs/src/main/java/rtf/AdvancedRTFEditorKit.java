/*
 * Replacement for the third-party RTF kit's AdvancedRTFEditorKit, which no registry serves. The
 * JDK's RTF reader reads the text; each PNG or JPEG picture ({\pict} with \pngblip or \jpegblip,
 * also inside {\*\shppict} or a shape group {\shp}) becomes one space at its place that carries
 * the decoded image as an ImageIcon attribute. Other picture kinds are dropped, as the JDK reader
 * drops them.
 */
package rtf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

public class AdvancedRTFEditorKit extends RTFEditorKit {

    private static final Pattern PICTURE_GROUP = Pattern.compile("\\{\\\\(\\*\\\\shppict|shp|pict)(?![a-zA-Z])");
    private static final Pattern CONTROL_WORD = Pattern.compile("\\\\[a-zA-Z]+-?\\d* ?");
    // U+FFFC, the object replacement character, in a group of its own with its own one-character fallback count.
    private static final char MARKER = '\uFFFC';
    private static final String RTF_MARKER = "{\\uc1\\u65532?}";

    @Override
    public void read(InputStream in, Document doc, int pos) throws IOException, BadLocationException {
        String rtf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        List<ImageIcon> pictures = new ArrayList<>();
        StringBuilder marked = new StringBuilder();
        int copied = 0;
        Matcher matcher = PICTURE_GROUP.matcher(rtf);
        while (matcher.find(copied)) {
            int end = groupEnd(rtf, matcher.start());
            ImageIcon picture = decodePicture(rtf.substring(matcher.start(), end));
            marked.append(rtf, copied, matcher.start());
            if (picture != null) {
                pictures.add(picture);
                marked.append(RTF_MARKER);
            } else {
                marked.append(rtf, matcher.start(), end);
            }
            copied = end;
        }
        marked.append(rtf, copied, rtf.length());

        int lengthBefore = doc.getLength();
        super.read(new ByteArrayInputStream(marked.toString().getBytes(StandardCharsets.ISO_8859_1)), doc, pos);

        // Each marker becomes a space holding its picture, the way a text pane stores an icon.
        String text = doc.getText(pos, doc.getLength() - lengthBefore);
        int picture = 0;
        for (int i = text.indexOf(MARKER); i >= 0 && picture < pictures.size(); i = text.indexOf(MARKER, i + 1)) {
            SimpleAttributeSet attributes = new SimpleAttributeSet();
            StyleConstants.setIcon(attributes, pictures.get(picture++));
            doc.remove(pos + i, 1);
            doc.insertString(pos + i, " ", attributes);
        }
    }

    /**
     * The image of a PNG or JPEG picture group, null for any other kind.
     */
    private static ImageIcon decodePicture(String group) throws IOException {
        int start = group.indexOf("{\\pict");
        if (start < 0) {
            return null;
        }
        String picture = topLevelText(group.substring(start, groupEnd(group, start)));
        if (!picture.contains("\\pngblip") && !picture.contains("\\jpegblip")) {
            return null;
        }
        String hex = CONTROL_WORD.matcher(picture).replaceAll("").replaceAll("[^0-9a-fA-F]", "");
        byte[] data = HexFormat.of().parseHex(hex, 0, hex.length() & ~1);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        return image == null ? null : new ImageIcon(image);
    }

    /**
     * Index just past the closing brace of the group that opens at start.
     */
    private static int groupEnd(String rtf, int start) {
        int depth = 0;
        for (int i = start; i < rtf.length(); i++) {
            char c = rtf.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i + 1;
            }
        }
        return rtf.length();
    }

    /**
     * The group's own content, without its braces and without the groups nested in it.
     */
    private static String topLevelText(String group) {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < group.length(); i++) {
            char c = group.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
            } else if (depth == 1) {
                sb.append(c);
                if (c == '\\' && i + 1 < group.length()) {
                    sb.append(group.charAt(++i));
                }
            } else if (c == '\\') {
                i++;
            }
        }
        return sb.toString();
    }
}
