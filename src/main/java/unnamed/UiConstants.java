package unnamed;

import javax.microedition.lcdui.Font;

public interface UiConstants {
    TextMetrics fontInfo = new TextMetrics(0, 0, 8);


    /**
     * Face 0, style 0, size 8 are the MIDP system face, plain style and small size.
     */
    Font defaultFont = Font.getFont(0, 0, 8);
    int fontHeight = fontInfo.getInkHeight();
    int cjkCharWidth = fontInfo.getFont()
            .stringWidth("\u4e2d");
    /**
     * Two pixels of leading per line.
     */
    int lineHeightPadded = fontHeight + 2;
}
