/*
 * Shared small system-font metrics, initialised once when the interface loads: ink height, CJK
 * glyph width and padded line height.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface UiConstants {
    TextMetrics fontInfo = new TextMetrics(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);


    Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int fontHeight = fontInfo.getInkHeight();
    int cjkCharWidth = fontInfo.getFont()
            .stringWidth("\u4e2d");
    /**
     * Adds 2 px of spacing between lines.
     */
    int lineHeightPadded = fontHeight + 2;
}
