/*
 * Shared small system font and its sizes for classes implementing this interface; lineSpacing is
 * the ink height plus 2 pixels, and chineseWidth is the width of one Chinese character.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface GameConfig {
    
    public static final TextMetrics fontMetrics = new TextMetrics(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    public static final int fontHeight = fontMetrics.getInkHeight();
    public static final int chineseWidth = fontMetrics.getFont().stringWidth("中");
    public static final int lineSpacing = fontHeight + 2;

}
