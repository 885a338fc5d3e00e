package unnamed;

import javax.microedition.lcdui.Graphics;

/***
 * The animator class can render and animate the frames stored in an Animation object.
 ***/

public class Animator 
{
	
	// reference to the animation data
	private Animation data;

	// the current animation sequence
	public short sequence = -1;
	
	// start and end frame pointers
	private short startFrame = -1;
	public short endFrame = -1;
	/**
	 * currentFrame keeps counting and never wraps; lookups take it modulo the sequence length, so
	 * a looping sequence keeps playing after isFinished is true.
	 */
	public short currentFrame = -1;
	
	// how many more frames to run before moving to the next
	private byte frameTicks = -1;

	private boolean flipped = false;
	
	// creates a new animator
	public Animator(Animation a)
	{
		// save reference to data
		data = a;

		// The constructor selects sequence 0, so every Animation needs a sequence 0 with at least
		// one frame, or setRange throws here.
		setSequence(0);
	}
	
	// sets a particular animation sequence
	public void setSequence(int sequence)
	{
		// run the full sequence
		setRange(sequence, 0, -1, true);
	}

	// sets the animation range
	public void setRange(int sequence, int start, int end, boolean flip)
	{
		// sequence and flipped are set before the range check, so if the check throws they already
		// hold the new values.
		this.sequence = (short)sequence;
		
		flipped = flip;

		// check if the range is invalid
		int length = data.getSequenceLength(sequence);
		
		if (start < 0 || start >= length ||
			end < -1 || end >= length)
		{
			throw new IndexOutOfBoundsException();
		}

		// set the start and end pointers
		startFrame = (short)start;

		// An end of -1 means the whole sequence, so endFrame becomes the length and isFinished
		// turns true only after the last frame has been passed.
		if (end == -1)
			endFrame = (short)length;
		else
			endFrame = (short)end;

		// set start of animation
		currentFrame = startFrame;
		frameTicks = data.stepTicks[sequence][currentFrame];
	}

	// runs the sequence
	public void advanceFrame()
	{
		// decrease the frame time counter
		frameTicks--;
		
		// switch to the next frame?
		if (frameTicks == 0)
		{
			// go to the next frame
			currentFrame++;
			
			// move back to the beginning?
			int index = currentFrame % data.stepTicks[sequence].length;

			// update the length of time the animation is displayed
			frameTicks = data.stepTicks[sequence][index];
		}
	}
	
	// paints the current frame at the given X,Y position
	public void paint(int x, int y, Graphics g)
	{
		// Each paint also advances the frame timer, so one paint call counts as one tick.
		paintFrame(x, y, false, 0, g);
	}
	
	/**
	 * Sets currentFrame directly, so frameTicks stays at whatever count the previous frame left.
	 */
	public void paintAt(int x, int y, Graphics g, short cf)
	{
		currentFrame = cf;
		paintFrame(x, y, false, 0, g);
	}

	// paints the current frame, allows to specify if any part should be flipped or not
	private void paintFrame(int x, int y, boolean flip, int fparts, Graphics g)
	{
		// the frame index, and whether or not it is flipped
		int i = currentFrame % data.sequenceFrames[sequence].length,
			frame = data.sequenceFrames[sequence][i];
		
		// set the flipped flag
		boolean isFlipped = flip ^ data.mirrored[sequence][i];
		
		// reference to the parts we need to draw (3 values per part)
		short[] parts = data.partsData[frame];
		
		short partCount = data.groupIds[frame];
		
		// what we need the limits to be in order to draw proper parts
		short spritePartStart;
		int spritePartEnd;
		
		// check which parts to draw: 0 = all, 1 = the first partCount parts, else the rest
		if (fparts == 0)
		{
			spritePartStart = 0;
			// parts holds three shorts per part (source index, x, y), so 12 shorts give 4 parts.
			spritePartEnd = parts.length / 3;
		}
		else if (fparts == 1)
		{
			spritePartStart = 0;
			spritePartEnd = partCount;
		}
		else
		{
			spritePartStart = partCount;
			spritePartEnd = parts.length / 3;
		}	
		
		// draw the sprites for the frame
		short anchorX = data.offsets[frame * 2],
			  anchorY = data.offsets[frame * 2 + 1];
		
		// make the offsets relative to the frame location
		short dx = data.stepDx[sequence][i],
		  	  dy = data.stepDy[sequence][i];
		
		// draw relative to origin and a slot
		int ox = x - anchorX + dx,
			oy = y - anchorY + dy;
		
		// s always equals p * 3, the start of part p in parts.
		for (int p = spritePartStart, s = spritePartStart * 3; p < spritePartEnd; p++, s += 3)
		{
			// reference to the current part we're drawing
			short[] part = data.entries[parts[s]];
			
			// get the offsets to adjust
			int xOffset = parts[s + 1],
				yOffset = parts[s + 2],
				flipFlags = data.partExtras[frame][p];
			
			// mirror the part around the frame origin?
			if (isFlipped)
			{
				// Mirrors the part about the origin column, e.g. anchorX=10, xOffset=4, width 3 gives
				// 20-4-3=13.
				xOffset = anchorX * 2 - xOffset - part[2];
				// Toggling bit 2 reverses the part's own flip setting, so a part already flipped
				// in the data is drawn unflipped.
				flipFlags ^= 2;
			}
			
			TileDraw.drawTileRegion(data.images[part[4]], part[0], part[1], 
								 part[2], part[3], flipFlags, xOffset + ox,
								 yOffset + oy, g);
		}
		
		// run the frame sequence
		advanceFrame();
	}

	public boolean isFinished()
	{
		return currentFrame >= endFrame;
	}
}
