package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimationPlayer
{
    private Animation data;
    public short sequence = -1;
    private short startFrame = -1;
    public short endFrame = -1;
    public short frameIndex = -1;
    private byte frameTicks = -1;
    private boolean looping = false;

    public AnimationPlayer(Animation animation)
    {
        this.data = animation;
        setSequence(0);
    }

    //start sequence seq from its first frame:
    public void setSequence(int seq)
    {
        startSequence(seq, 0, -1, true);
    }

    //set the current animation sequence to seq, and multiply its end frame by scale
    public void setSequenceScaled(int seq, short scale)
    {
        startSequence(seq, 0, -1, true);
        endFrame *= scale;
    }

    //set the current animation sequence to seq, starting at frame start and ending at end. if end is -1,
    // the end of the sequence is used.
    public void startSequence(int seq, int start, int end, boolean loop)
    {
        sequence = (short) seq;
        looping = loop;

        int count = data.getSequenceLength(seq);
        if(start < 0 || start >= count) throw new IndexOutOfBoundsException();
        if(end < -1 || end >= count) throw new IndexOutOfBoundsException();

        startFrame = (short) start;
        endFrame = end == -1? (short) count: (short) end;
        frameIndex = startFrame;
        frameTicks = data.stepTicks[seq][frameIndex];
    }

    //count down the ticks of the current frame and move to the next frame when they run out:
    public void advanceFrame()
    {
        frameTicks--;
        if(frameTicks == 0)
        {
            frameIndex++;
            int index = frameIndex % data.stepTicks[sequence].length;
            frameTicks = data.stepTicks[sequence][index];
        }
    }

    //draw the current animation frame with the anchor point at (x, y), then advance to the next frame:
    public void draw(int x, int y, Graphics graphics)
    {
        drawSequence(x, y, false, 0, graphics);
    }

    //draw a specific frame number:
    public void drawFrame(int x, int y, Graphics graphics, short frame)
    {
        frameIndex = frame;
        drawSequence(x, y, false, 0, graphics);
    }

    //draws the current animation frame, with the anchor point at (x, y). if flip is true, flip the frame horizontally.
    // options for part:
    // 0 -> draw entire frame
    // 1 -> draw the elements before the frame's split point
    // other -> draw the elements from the split point on
    private void drawSequence(int x, int y, boolean flip, int part, Graphics graphics)
    {
        int index = (frameIndex % data.sequenceFrames[sequence].length);
        short frame = data.sequenceFrames[sequence][index];

        flip ^= data.mirrored[sequence][index];

        short[] elements = data.partsData[frame];
        short staticCount = data.groupIds[frame];

        int start, count;
        if(part == 0)
        {
            start = 0;
            count = elements.length / 3;
        }
        else if(part == 1)
        {
            start = 0;
            count = staticCount;
        }
        else
        {
            start = staticCount;
            count = elements.length / 3;
        }

        short anchorX = data.offsets[frame * 2];
        short anchorY = data.offsets[frame * 2 + 1];

        short deltaX = data.stepDx[sequence][index];
        short deltaY = data.stepDy[sequence][index];

        int offX = x - anchorX + deltaX;
        int offY = y - anchorY + deltaY;

        for(int i = start, k = i * 3; i < count; i++, k += 3)
        {
            short[] piece = data.entries[elements[k + 0]];
            int pieceX = (flip)? anchorX * 2 - elements[k + 1] - piece[2]: elements[k + 1];
            short pieceY = elements[k + 2];

            int flipFlags = data.partExtras[frame][i];
            if(flip) flipFlags ^= 2;

            ImageDrawer.drawRegion(data.images[piece[4]],
                piece[0], piece[1], piece[2], piece[3], flipFlags, pieceX + offX, pieceY + offY, graphics);
        }
        advanceFrame();
    }

    public boolean isFinished()
    {
        return(frameIndex >= endFrame);
    }
}
