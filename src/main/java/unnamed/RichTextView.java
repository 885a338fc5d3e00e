package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * RichTextView implements a small tag markup, which includes basic coloring,
 * paletting, inline images and labelled links.
 */
public class RichTextView implements GameConfig
{
    private static int[] palette = null;
    
    private static Image[] images = null;

    private MapObject[][] segments = new MapObject[0][];
    private int[] lineHeights = new int[0];
    private int maxWidth;
    private int defaultColor;
    private int totalHeight = 0;
    
    private int viewHeight = -1;
    private boolean highlightEnabled = false;
    private int highlightColor = 0xFFFFFF;
    // current scroll position; a change triggers recomputing the visible lines
    private int scrollOffset = Integer.MAX_VALUE;
    
    // the selectedLine thing only applies when highlightEnabled
    private int selectedLine = -1;
    private int selectedSegment = -1;
    
    private int firstLine;
    private int lastLine;
    private int firstLineOffset;
    
    

    public RichTextView( String  s, int maxWidth, int defaultColor )
    {
        this.maxWidth = maxWidth;
        this.defaultColor = defaultColor;
        setText( s );
    }
    

    public void setText( String s )
    {
        segments = new MapObject[0][];
        lineHeights = new int[0];
        totalHeight = 0;
        layout( s );
    }
    
    public int layout(final String s)
    {
        final int n = 0;
        final int length = s.length();
        int id = n;
        int tx = 0;
        Font font = GameConfig.font;
        Vector lines = new Vector();
        Vector line = new Vector();

        Vector tags = new Vector();
        Vector colors = new Vector();
        StringBuffer buffer = new StringBuffer();
        int color = defaultColor;
        String label = null;
        String seq;
        
        // '<' opens a tag (!label, #rgb colour, %palette colour, *image),
        // '>' closes the innermost open tag; "<<" and "<>" are literal brackets
        for (int state = 0, i = n; i < length; i++)
        {
            final char ch = s.charAt(i);
            
            switch (state)
            {
                case 0:

                    switch (ch)
                    {
                        case '\n':
                            if (buffer.length() > 0)
                            {
                                line.addElement(new MapObject(id, tx - id, buffer.toString(),
                                        color, label));
                                buffer.delete(0, buffer.length());
                            }
                            lines.addElement(line);
                            line = new Vector();
                            tx = id = n;
                            continue;
        
                        case '<':
                            if (buffer.length() > 0)
                            {
                                line.addElement(new MapObject(id, tx - id, buffer.toString(),
                                        color, label));
                                buffer.delete(0, buffer.length());
                                tx = id = tx;
                                
                            }
                            state = 1;
                            continue;
        
                        case '>':
                            seq = (String) tags.lastElement();
                            tags.removeElementAt(tags.size() - 1);
                            if (buffer.length() > 0)
                            {
                                line.addElement(new MapObject(id, tx - id, buffer.toString(),
                                        color, label));
                                buffer.delete(0, buffer.length());
                                tx = id = tx;
                            }
                            switch (seq.charAt(0))
                            {
                                case '#':
                                case '%':
                                    color = ((Integer) colors
                                            .lastElement()).intValue();
                                    colors.removeElementAt(colors.size() - 1);
                                    break;
        
                                case '!':
                                    label = null;
                                    break;
                            }
                            continue;
        
                        default:
                            int charWidth = font.charWidth(ch);
                            if (((tx += charWidth) >= maxWidth))
                            {
                                line.addElement(new MapObject(id, tx - charWidth - id,
                                        buffer.toString(), color, label));
                                buffer.delete(0, buffer.length());
                                lines.addElement(line);
                                line = new Vector();
                                id = tx = 0;
                                tx += charWidth;
                            }
                            buffer.append(ch);
                            continue;
                    }
        
                case 1:
                    if (ch == '<' || ch == '>')
                    {
                        buffer.append(ch);
                        state = 0;
                        continue;
                    }
                    int keyIndex = s.indexOf('|', i + 1);
                    
                    int terminatorIndex = s.indexOf('>', i + 1);
                    if (keyIndex == -1 || keyIndex > terminatorIndex)
                    {
                        keyIndex = terminatorIndex;
                    }
                    seq = s.substring(i + 1, keyIndex);
                    i = keyIndex;
                    state = 0;
                    switch (ch)
                    {
                        case '!':
                            tags.addElement("!" + seq);
                            label = seq;
                            break;
        
                        case '*':
                            final int imageIndex = Integer.parseInt(seq);
                            final int width = images[imageIndex].getWidth();
                            if (((tx += width) >= maxWidth))
                            {
                                lines.addElement(line);
                                line = new Vector();
                                id = n;
                                tx = width;
                            }
                            line.addElement(new MapObject(id,
                                    images[imageIndex].getWidth(),
                                    images[imageIndex], label));
                            tx = id = tx;
        
                            break;
        
                        case '#':
                            tags.addElement("#" + seq);
                            colors.addElement(new Integer(color));
                            color = Integer.parseInt(seq, 16);
                            break;
        
                        case '%':
        
                            tags.addElement("%" + seq);
                            colors.addElement(new Integer(color));
                            color = palette[Integer.parseInt(seq)];
                            break;
        
                        default:
                            throw new NullPointerException("unknown op: " + ch);
                    }
                    continue;
            }
        }
        if (buffer.length() > 0)
        {
            line.addElement(new MapObject(id, tx - id, buffer.toString(), color,
                    label));
        }
        lines.addElement(line);
        
        final int oldLineCount = segments.length;
        
        MapObject[][] nsegs = new MapObject[segments.length + lines.size()][];
        int[] nheights = new int[lineHeights.length + lines.size()];
        System.arraycopy(segments, 0, nsegs, 0, segments.length);
        System.arraycopy(lineHeights, 0, nheights, 0, lineHeights.length);
        segments = nsegs;
        lineHeights = nheights;
        
        for (int i = 0, index = oldLineCount; i < lines.size(); i++, index++)
        {
            Vector currentLine = (Vector) lines.elementAt(i);
            segments[index] = new MapObject[currentLine.size()];
            int tallest = lineSpacing; 
                // the main line spacing
            for (int j =0; j < currentLine.size(); j++)
            {
                final MapObject mapObject = (MapObject) currentLine.elementAt(j);
                segments[index][j] = mapObject;
                if (mapObject.payload instanceof Image)
                {
                    Image seg = (Image) mapObject.payload;
                    tallest = Math.max( tallest, seg.getHeight() + 2 );
                }
            }
            
            lineHeights[index] = tallest;
            totalHeight += tallest;
        }
        return lines.size();
    }

    public int getLineCount()
    {
        return segments.length;
    }

    public int getHeightBetween( int count, int line )
    {
        int cheight = 0;
        for (int i = count; i < line; i++)
        {
            cheight += lineHeights[i];
        }
        return cheight;
    }

    public void paint(final int x, int y, Graphics g)
    {
        if (getLineCount() < 0)
        {
            return;
        }
        
        final int lastOffset = scrollOffset;
        
        if (GameCanvas.wasKeyPressed(65))
        {
            boolean scrolled = false;
            if (selectedLine != -1)
            {
                int newSegment = -1;
                int heightLoop = selectedLine -1;
                while (heightLoop >= firstLine)
                {
                    if ((newSegment = findClosestSegment(heightLoop)) != -1)
                    {
                        break;
                    }
                    heightLoop--;
                }
                if (newSegment != -1)
                {
                    selectedLine = heightLoop;
                    selectedSegment = newSegment;
                    if (selectedLine == firstLine && firstLineOffset < 0)
                    {
                        scrollOffset -= firstLineOffset;
                        firstLineOffset = 0;
                    }
                    scrolled = true;
                    
                }
            }
            if (!scrolled)
            {
                scrollOffset += lineSpacing;
                if (scrollOffset > 0)
                {
                    scrollOffset = 0;
                }
            }
        }
        
        if (GameCanvas.consumeKeyPress(5243392))
        {
            boolean scrolled = false;
            if (selectedLine != -1)
            {
                int newSegment = -1;
                int heightLoop = selectedLine + 1;
                while (heightLoop < lastLine)
                {
                    if ((newSegment = findClosestSegment(heightLoop)) != -1)
                    {
                        break;
                    }
                    heightLoop++;
                }
                if (newSegment != -1)
                {
                    selectedLine = heightLoop;
                    selectedSegment = newSegment;
                    if (selectedLine == lastLine - 1)
                    {
                        int excessScroll = getHeightBetween(firstLine, lastLine) + firstLineOffset - viewHeight;
                        if (excessScroll > 0)
                        {
                            scrollOffset -= excessScroll;
                            firstLineOffset -= excessScroll;
                        }
                    }
                    scrolled = true;
                }
            }
            if (!scrolled)
            {
                scrollOffset -= lineSpacing;
                if (scrollOffset + totalHeight < viewHeight)
                {
                    // scrolled past the end: close the message
                    scrollOffset = Math.min(0, viewHeight - totalHeight);
                    GameCanvas.instance.showingMessage = false;
                    GameCanvas.instance.requestRedraw();
                    GameCanvas.instance.runCallback();
                    return;
                }
            }
        }
        
        if (GameCanvas.wasKeyPressed(260) && selectedLine != -1)
        {
            for(int i = selectedSegment-1; i >= 0;i--)
            {
                if (segments[selectedLine][i].label != null)
                {
                    selectedSegment = i;
                    break;
                }
            }
        }
        if (GameCanvas.wasKeyPressed(1032) && selectedLine != -1)
        {
            for(int i = selectedSegment+1; i < segments[selectedLine].length; i++)
            {
                if (segments[selectedLine][i].label != null)
                {
                    selectedSegment = i;
                    break;
                }
            }
        }
        
        if (lastOffset != scrollOffset)
        {
            firstLine = 0;
            int condition = scrollOffset;
            while ((condition <= 0) && firstLine < getLineCount())
            {
                condition += lineHeights[firstLine ++];
            }
            firstLine --;
            firstLineOffset = condition - lineHeights[firstLine];
            lastLine = firstLine + 1;
            while ((condition < viewHeight) && lastLine < getLineCount())
            {
                condition += lineHeights[lastLine ++];
            }
        }
        if (firstLine >= 0)
        {
            paintLines(x, y + firstLineOffset, firstLine, lastLine, g);
        }
    }

    public void paintLines(final int x, int y, final int first, final int last, Graphics g)
    {
        for (int flag = 1, line = first; line < last; line++)
        {
            final int lineBottom = y + lineHeights[line] - 1;
            for (int index = 0; index < segments[line].length; index++)
            {
                final MapObject mapObject = segments[line][index];
                if (mapObject.payload instanceof Image)
                {
                    g.drawImage((Image) mapObject.payload, mapObject.tileX + x, lineBottom,
                            Graphics.BOTTOM | Graphics.LEFT);
                }
                else
                {
                    int thisColor = mapObject.groupId;
                    if (highlightEnabled && mapObject.label != null)
                    {
                        if (line == selectedLine && index == selectedSegment)
                        {
                            g.setColor(mapObject.groupId);
                            g.fillRect(mapObject.tileX + x, y, mapObject.tileY, lineHeights[line]);
                            thisColor = highlightColor;
                        }
                        else
                        {
                            g.setColor(mapObject.groupId);
                            g.drawLine(mapObject.tileX + x, lineBottom + 1, mapObject.tileX + x
                                    + mapObject.tileY, lineBottom + 1);
                        }
                    }
                    g.setColor(thisColor);
                    
                    fontMetrics.drawText( (String) mapObject.payload, mapObject.tileX + x, lineBottom, g );
                    
                }
            }
            y += lineHeights[line];
        }
    }

    private int findClosestSegment(int lineIndex)
    {
        int closestIndex = -1;
        int closestDistance = Integer.MAX_VALUE;
        for (int x = 0; x < segments[lineIndex].length; x++)
        {
            if (segments[lineIndex][x].label != null)
            {
                int distance = Math
                        .abs( 
                                (( segments[lineIndex][x].tileX + ((int) ( segments[lineIndex][x].tileY / 2 )) ) - 
                        ( segments[selectedLine][selectedSegment].tileX + ((int) ( segments[selectedLine][selectedSegment].tileY / 2 )) ) )
                        );
                if (distance < closestDistance)
                {
                    closestIndex = x;
                    closestDistance = distance;
                }
            }
        }
        return closestIndex;
    }

    public void setViewport(int h, boolean disable, int color)
    {
        this.viewHeight = h;
        this.highlightEnabled = disable;
        this.highlightColor = color;
        
        firstLine = 0;
        scrollOffset = 0;
        firstLineOffset = 0;
        lastLine = 1;
        int c = lineHeights[firstLine];
        while (c < h && lastLine < getLineCount())
        {
            c += lineHeights[lastLine ++];
        }
        if (disable)
        {
            for (int z = firstLine; z < lastLine; z++)
            {
                for (int x = 0; x < segments[z].length; x++)
                {
                    if (segments[z][x].label != null)
                    {
                        selectedLine = z;
                        selectedSegment = x;
                        return;
                    }
                }
            }
        }
    }
}
