package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Measures where the glyphs of a font actually put ink, so that strings can be
 * drawn relative to a baseline.
 */
public class TextMetrics
{
    private Font font;
    
    // height in pixels of the inked part of the sample glyphs
    private int inkHeight;
    
    // row of the first inked pixel, and the space below the last inked pixel
    private int inkTop;
    private int descent;
    
    public TextMetrics( int face, int style, int size  )
    {
        this ( Font.getFont( face, style, size ) );
    }
    
    public TextMetrics( Font font )
    {
        this.font = font;
        calibrate();
    }
    
    public void drawText( final String s, int x, int y, Graphics g )
    {
        g.drawString( s, x, y - inkTop - inkHeight, Graphics.LEFT | Graphics.TOP );
    }
    
    public int getInkHeight(){ return inkHeight; }
    
    public Font getFont(){ return font; }
    
    private void calibrate()
    {
        // draw a sample in the real font and measure its pixels
        measure( "\u6C49\u5B57" );
    }
    
    private void measure( final String s )
    {
        // draw the sample string black on white
        int pad = 2;
        int w = font.stringWidth( s ) + pad + pad;
        int h = font.getHeight() + pad + pad;
        Image image = Image.createImage( w, h );
        Graphics g = image.getGraphics();
        g.setFont( font );
        g.setColor( 0xFFFFFF );
        g.fillRect(0,0, w,h);
        g.setColor( 0x000000 );
        g.drawString( s, pad,pad, Graphics.LEFT | Graphics.TOP );
        
        int[] rgb = new int[ w * h ];
        image.getRGB(rgb, 0, w, 0,0, w,h );

        // the ink height is the rows between the first and last dark pixels
        int gt = 0x808080;
        for( int n = 0; n < rgb.length; n++ )
        {
            boolean found = ( ( rgb[n] & 0x00FFFFFF ) < gt );
            if( found )
            {
                inkTop = ( n / w ) - pad;
                break;
            }
        }
        for( int n = rgb.length -1; n >= 0;n-- )
        {
            boolean found = ( ( rgb[n] & 0x00FFFFFF ) < gt );
            if( found )
            {
                descent = ( n / w ) - pad;
                break;
            }
        }
        inkHeight = descent - inkTop + 1;
        descent = font.getHeight() - descent;
    }
}
