/*
 * Parses a small markup into wrapped lines of positioned segments and draws a scrolling window
 * over them, with keyboard selection of labelled segments. layout turns the text into rows of
 * MapObject segments, each with an x offset, a width, a colour, an optional label and a string or
 * image payload, and appends the rows to segments and to the parallel lineHeights array.
 * setViewport must run after the text is laid out and before painting: it sets the view height and
 * the visible line range. After that, each paint call reads keys, moves the selection or
 * scrollOffset, recomputes firstLine, lastLine and firstLineOffset when the offset changed, and
 * hands that range to paintLines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * RichTextView implements a small tag markup, which includes basic coloring,
 * paletting, inline images and labelled links.
 */
public class RichTextView implements GameConfig
{
    /**
     * Colour table indexed by the number in a % tag.
     */
    private static int[] palette = null;
    
    /**
     * Image table indexed by the number in a * tag.
     */
    private static Image[] images = null;

    /**
     * One array of segments per laid-out line; lineHeights holds the pixel height of the same line
     * at the same index.
     */
    private MapObject[][] segments = new MapObject[0][];
    private int[] lineHeights = new int[0];
    /**
     * Wrap limit in pixels. A character or image whose right edge would reach this value starts a
     * new line.
     */
    private int maxWidth;
    private int defaultColor;
    private int totalHeight = 0;
    
    /**
     * Stays -1 until setViewport gives the real height.
     */
    private int viewHeight = -1;
    private boolean highlightEnabled = false;
    private int highlightColor = 0xFFFFFF;
    // current scroll position; a change triggers recomputing the visible lines
    private int scrollOffset = Integer.MAX_VALUE;
    
    // the selectedLine thing only applies when highlightEnabled
    private int selectedLine = -1;
    /**
     * Index into segments[selectedLine] of the highlighted labelled segment.
     */
    private int selectedSegment = -1;
    
    /**
     * Visible lines run from firstLine up to but not including lastLine. firstLineOffset is the y
     * of firstLine's top relative to the view top, and is 0 or negative when that line is partly
     * scrolled off.
     */
    private int firstLine;
    private int lastLine;
    private int firstLineOffset;
    
    

    public RichTextView( String  s, int maxWidth, int defaultColor )
    {
        this.maxWidth = maxWidth;
        this.defaultColor = defaultColor;
        setText( s );
    }
    

    /**
     * Discards all earlier lines before laying out, whereas layout on its own appends to what is
     * already there.
     */
    public void setText( String s )
    {
        segments = new MapObject[0][];
        lineHeights = new int[0];
        totalHeight = 0;
        layout( s );
    }
    
    /**
     * Returns the number of lines this call added, which is always at least one, because the last
     * line is appended even for an empty string.
     */
    public int layout(final String s)
    {
        final int length = s.length();
        // tx is the running pen x on the current line. segmentX is where the pending text in
        // buffer began.
        int segmentX = 0;
        int tx = 0;
        Vector lines = new Vector();
        Vector line = new Vector();

        Vector tags = new Vector();
        Vector colors = new Vector();
        StringBuffer buffer = new StringBuffer();
        // colors stacks the colour in force before each # or % tag, so closing the tag restores
        // it. tags stacks the opened tags so each '>' knows which kind it closes.
        int color = defaultColor;
        String label = null;
        String seq;
        
        // '<' opens a tag (!label, #rgb colour, %palette colour, *image),
        // '>' closes the innermost open tag; "<<" and "<>" are literal brackets
        for (int state = 0, i = 0; i < length; i++)
        {
            final char ch = s.charAt(i);
            
            switch (state)
            {
                // Every branch below ends in continue, so state 0 never falls through into state
                // 1.
                case 0:

                    switch (ch)
                    {
                        case '\n':
                            // A newline flushes the pending text as a segment, ends the line and
                            // resets both x positions to 0.
                            if (buffer.length() > 0)
                            {
                                line.addElement(new MapObject(segmentX, tx - segmentX, buffer.toString(),
                                        color, label));
                                buffer.delete(0, buffer.length());
                            }
                            lines.addElement(line);
                            line = new Vector();
                            tx = segmentX = 0;
                            continue;
        
                        case '<':
                            // The pending text is flushed, so that any colour or label the tag
                            // sets applies only to text that comes after it.
                            if (buffer.length() > 0)
                            {
                                line.addElement(new MapObject(segmentX, tx - segmentX, buffer.toString(),
                                        color, label));
                                buffer.delete(0, buffer.length());
                                segmentX = tx;
                                
                            }
                            state = 1;
                            continue;
        
                        case '>':
                            // Example: for "<!go|Go>", this '>' pops "!go", flushes "Go" as a
                            // segment labelled "go", and then clears the label.
                            seq = (String) tags.lastElement();
                            tags.removeElementAt(tags.size() - 1);
                            if (buffer.length() > 0)
                            {
                                line.addElement(new MapObject(segmentX, tx - segmentX, buffer.toString(),
                                        color, label));
                                buffer.delete(0, buffer.length());
                                segmentX = tx;
                            }
                            switch (seq.charAt(0))
                            {
                                case '#':
                                case '%':
                                    color = ((Integer) colors
                                            .lastElement()).intValue();
                                    colors.removeElementAt(colors.size() - 1);
                                    break;
        
                                // Closing a label tag sets label to null rather than restoring an
                                // outer label.
                                case '!':
                                    label = null;
                                    break;
                            }
                            continue;
        
                        default:
                            int charWidth = font.charWidth(ch);
                            // Wrapping is per character, not at word boundaries. Example with
                            // maxWidth 100: tx 95 plus a 6-pixel glyph gives 101, so the pending
                            // text is flushed with width 95 - segmentX, a new line starts, and tx
                            // becomes 6, making the glyph the first one on the new line.
                            if (((tx += charWidth) >= maxWidth))
                            {
                                line.addElement(new MapObject(segmentX, tx - charWidth - segmentX,
                                        buffer.toString(), color, label));
                                buffer.delete(0, buffer.length());
                                lines.addElement(line);
                                line = new Vector();
                                segmentX = tx = 0;
                                tx += charWidth;
                            }
                            buffer.append(ch);
                            continue;
                    }
        
                case 1:
                    // "<<" and "<>" put the second bracket into the text as a literal.
                    if (ch == '<' || ch == '>')
                    {
                        buffer.append(ch);
                        state = 0;
                        continue;
                    }
                    // The tag argument runs up to the first '|' or '>', whichever comes first.
                    // With '|', i stops on the '|' and the text that follows, up to the matching
                    // '>', takes the tag's effect, as in "<#ff0000|red>". With '>', the loop's i++
                    // steps past that '>'.
                    int keyIndex = s.indexOf('|', i + 1);
                    
                    int terminatorIndex = s.indexOf('>', i + 1);
                    if (keyIndex == -1 || keyIndex > terminatorIndex)
                    {
                        keyIndex = terminatorIndex;
                    }
                    seq = s.substring(i + 1, keyIndex);
                    // i now points at the terminator, so the loop increment resumes scanning just
                    // after it.
                    i = keyIndex;
                    state = 0;
                    switch (ch)
                    {
                        case '!':
                            tags.addElement("!" + seq);
                            label = seq;
                            break;
        
                        case '*':
                            // An image tag pushes nothing onto tags, so the form "<*3>" is
                            // complete. When the image would reach maxWidth it moves to x 0 of a
                            // new line.
                            final int imageIndex = Integer.parseInt(seq);
                            final int width = images[imageIndex].getWidth();
                            if (((tx += width) >= maxWidth))
                            {
                                lines.addElement(line);
                                line = new Vector();
                                segmentX = 0;
                                tx = width;
                            }
                            line.addElement(new MapObject(segmentX,
                                    images[imageIndex].getWidth(),
                                    images[imageIndex], label));
                            segmentX = tx;
        
                            break;
        
                        case '#':
                            tags.addElement("#" + seq);
                            colors.addElement(new Integer(color));
                            // The # argument is parsed as hexadecimal RGB, for example "ff0000".
                            // The % argument is a decimal palette index.
                            color = Integer.parseInt(seq, 16);
                            break;
        
                        case '%':
        
                            tags.addElement("%" + seq);
                            colors.addElement(new Integer(color));
                            color = palette[Integer.parseInt(seq)];
                            break;
        
                        default:
                            // Any other character after '<' aborts the layout with an exception
                            // naming that character.
                            throw new NullPointerException("unknown op: " + ch);
                    }
                    continue;
            }
        }
        // Text still pending at the end of the string becomes the last segment.
        if (buffer.length() > 0)
        {
            line.addElement(new MapObject(segmentX, tx - segmentX, buffer.toString(), color,
                    label));
        }
        lines.addElement(line);
        
        final int oldLineCount = segments.length;
        
        // The arrays are grown and copied, so the new lines follow the ones from earlier layout
        // calls.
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
            // A line is never shorter than lineSpacing. An image raises it to the image height
            // plus 2, for example a 20-pixel image gives 22.
            int tallest = lineSpacing; 
                // the main line spacing
            for (int j =0; j < currentLine.size(); j++)
            {
                final MapObject mapObject = (MapObject) currentLine.elementAt(j);
                segments[index][j] = mapObject;
                if (mapObject.payload instanceof Image)
                {
                    tallest = Math.max( tallest, ((Image) mapObject.payload).getHeight() + 2 );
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

    /**
     * Sums the heights of lines from index from up to but not including to. It returns 0 when from
     * >= to.
     */
    public int getHeightBetween( int from, int to )
    {
        int height = 0;
        for (int i = from; i < to; i++)
        {
            height += lineHeights[i];
        }
        return height;
    }

    public void paint(final int x, int y, Graphics g)
    {
        if (getLineCount() < 0)
        {
            return;
        }
        
        final int lastOffset = scrollOffset;
        
        // This key moves the selection to an earlier visible line, or scrolls toward the top when
        // there is no selection or no labelled segment above. It checks lines from selectedLine -
        // 1 down to firstLine only.
        if (GameCanvas.wasKeyPressed(65))
        {
            boolean scrolled = false;
            if (selectedLine != -1)
            {
                int newSegment = -1;
                int lineIndex = selectedLine -1;
                while (lineIndex >= firstLine)
                {
                    if ((newSegment = findClosestSegment(lineIndex)) != -1)
                    {
                        break;
                    }
                    lineIndex--;
                }
                if (newSegment != -1)
                {
                    selectedLine = lineIndex;
                    selectedSegment = newSegment;
                    // When the new selection is on a partly hidden first line, the view scrolls by
                    // the hidden amount so that the line's top is at the view top.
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
                // scrollOffset is 0 or negative; 0 means the top of the text is at the top of the
                // view.
                if (scrollOffset > 0)
                {
                    scrollOffset = 0;
                }
            }
        }
        
        // This key does the reverse: it looks for a labelled segment on later visible lines before
        // lastLine, or else scrolls one lineSpacing further into the text.
        if (GameCanvas.consumeKeyPress(5243392))
        {
            boolean scrolled = false;
            if (selectedLine != -1)
            {
                int newSegment = -1;
                int lineIndex = selectedLine + 1;
                while (lineIndex < lastLine)
                {
                    if ((newSegment = findClosestSegment(lineIndex)) != -1)
                    {
                        break;
                    }
                    lineIndex++;
                }
                if (newSegment != -1)
                {
                    selectedLine = lineIndex;
                    selectedSegment = newSegment;
                    if (selectedLine == lastLine - 1)
                    {
                        // How far the bottom of the last visible line extends below the view.
                        // Example: visible heights sum to 60, firstLineOffset is -4 and viewHeight
                        // is 50, so the excess is 6 and both offsets move up by 6.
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
                // Once the end of the text would rise above the view bottom, the offset is
                // clamped, the message is closed, the canvas callback runs, and this paint draws
                // nothing.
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
        
        // The horizontal keys move to the nearest labelled segment on the same line, toward the
        // start or the end. The selection stays put if there is none.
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
        
        // The visible range is recomputed only when the offset moved, so a paint without scrolling
        // reuses the range from setViewport or from the last change.
        if (lastOffset != scrollOffset)
        {
            firstLine = 0;
            int bottom = scrollOffset;
            // Adds line heights to the offset until the running bottom passes 0. The last line
            // added is the first visible one. Example: heights 12 each and offset -15 give -3,
            // then 9, so firstLine is 1 and firstLineOffset is 9 - 12 = -3.
            while ((bottom <= 0) && firstLine < getLineCount())
            {
                bottom += lineHeights[firstLine ++];
            }
            firstLine --;
            firstLineOffset = bottom - lineHeights[firstLine];
            lastLine = firstLine + 1;
            // bottom already includes firstLine, so lines are added from firstLine + 1 until the
            // view height is filled.
            while ((bottom < viewHeight) && lastLine < getLineCount())
            {
                bottom += lineHeights[lastLine ++];
            }
        }
        if (firstLine >= 0)
        {
            paintLines(x, y + firstLineOffset, firstLine, lastLine, g);
        }
    }

    public void paintLines(final int x, int y, final int first, final int last, Graphics g)
    {
        for (int line = first; line < last; line++)
        {
            // Each segment is aligned to the bottom pixel row of its line. Images are anchored
            // there bottom-left, and text is placed by fontMetrics relative to that row.
            final int lineBottom = y + lineHeights[line] - 1;
            for (int index = 0; index < segments[line].length; index++)
            {
                final MapObject mapObject = segments[line][index];
                if (mapObject.payload instanceof Image)
                {
                    g.drawImage((Image) mapObject.payload, mapObject.x + x, lineBottom,
                            Graphics.BOTTOM | Graphics.LEFT);
                }
                else
                {
                    int thisColor = mapObject.color;
                    if (highlightEnabled && mapObject.label != null)
                    {
                        // With highlighting on, the selected labelled segment is drawn inverted: a
                        // box in its own colour with the text in highlightColor. Other labelled
                        // segments are underlined one pixel below the line.
                        if (line == selectedLine && index == selectedSegment)
                        {
                            g.setColor(mapObject.color);
                            g.fillRect(mapObject.x + x, y, mapObject.width, lineHeights[line]);
                            thisColor = highlightColor;
                        }
                        else
                        {
                            g.setColor(mapObject.color);
                            g.drawLine(mapObject.x + x, lineBottom + 1, mapObject.x + x
                                    + mapObject.width, lineBottom + 1);
                        }
                    }
                    g.setColor(thisColor);
                    
                    fontMetrics.drawText( (String) mapObject.payload, mapObject.x + x, lineBottom, g );
                    
                }
            }
            // Lines are stacked by their own heights, so lines with images push the following
            // lines down.
            y += lineHeights[line];
        }
    }

    /**
     * Picks the labelled segment on lineIndex whose horizontal centre is nearest to the centre of
     * the current selection; on a tie the earlier one wins. It returns -1 when the line has no
     * labels, and needs a valid selection. Example: current centre 40 and candidate centres 10 and
     * 55 give distances 30 and 15, so the second is chosen.
     */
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
                                (( segments[lineIndex][x].x + segments[lineIndex][x].width / 2 ) - 
                        ( segments[selectedLine][selectedSegment].x + segments[selectedLine][selectedSegment].width / 2 ) )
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

    public void setViewport(int h, boolean highlight, int color)
    {
        this.viewHeight = h;
        this.highlightEnabled = highlight;
        this.highlightColor = color;
        
        // Resets to the top of the text and fills lastLine the same way paint does. It reads
        // lineHeights[0], which exists once layout has run.
        firstLine = 0;
        scrollOffset = 0;
        firstLineOffset = 0;
        lastLine = 1;
        int c = lineHeights[firstLine];
        while (c < h && lastLine < getLineCount())
        {
            c += lineHeights[lastLine ++];
        }
        // Selects the first labelled segment among the visible lines. If there is none, the
        // earlier selection, initially -1, stays.
        if (highlight)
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
