/*
 * Loads a binary sprite description and its images, then answers size and offset queries. load
 * derives a base resource path and hands the stream to readFrom, which reads sections in stream
 * order: per-image entries, then frames made of parts that index those entries, then sequences of
 * frame steps. computeBounds runs once sequences are read and turns each sequence's parts into one
 * bounding box. Image data follows inline or comes from separate resources named after the base
 * path.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Animation {
	/**
	 * Starts with no rows, and readEntries grows it once per image. Numbering runs across images,
	 * so with 3 entries for image 0 and 2 for image 1, rows 3 and 4 hold 1 in column 4.
	 */
	short[][] entries = new short[0][5];
	public short[][] sequenceFrames;
	byte[][] stepTicks;
	public short[][] stepDx;
	public short[][] stepDy;
	boolean[][] mirrored;
	short[][] sequenceExtras;
	public short sequenceCount;
	short[] groupIds;
	/**
	 * Two values per frame: x at 2*frame and y at 2*frame+1.
	 */
	short[] offsets;
	short[][] partsData;
	byte[][] partExtras;
	public int[][] bounds;
	short[][] rects;
	Image[] images;
	private short flags;
	String basePath;

	public void load(String path) {
		// Everything before the first ".a" becomes the base path for loadImages; a path without
		// ".a" makes substring throw.
		basePath = path.substring(0, path.indexOf(".a"));
		DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
		try {
			readFrom(stream);
			return;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	public void readFrom(DataInputStream stream) {
		try {
			// Flag bits: 128 widens entry counts and part entry indexes to shorts, 1 adds frame
			// group ids, 2 widens frame offsets, 16 adds rectangles, 32 adds a block to skip, and
			// 4 embeds images.
			flags = stream.readByte();
			images = new Image[stream.readUnsignedByte()];
			readEntries(stream);
			readFrames(stream);
			sequenceCount = (short) stream.readUnsignedByte();
			readSequences(stream);
			computeBounds();
			if ((flags & 32) != 0) {
				for (int i = 0; i < sequenceCount; ++i) {
					// Each sequence has one count byte followed by count*2 bytes, which are
					// skipped rather than stored.
					stream.skipBytes(stream.readUnsignedByte() * 2);
				}
			}

			// images are either embedded in the stream or loaded from separate resources
			if ((flags & 4) != 0) {
				for (int i = 0; i < images.length; ++i) {
					int imgLen = stream.readInt();
					byte[] imgData = new byte[imgLen];
					stream.readFully(imgData);
					images[i] = Image.createImage(imgData, 0, imgLen);
				}
			} else {
				loadImages(basePath);
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	private void readEntries(DataInputStream stream) throws IOException {
		for (int i = 0; i < images.length; ++i) {
			int count = 0;
			if ((flags & 128) != 0) {
				count = stream.readShort();
			} else {
				count = stream.readUnsignedByte();
			}

			// Growing by copy keeps earlier images' entries at the same indexes, which the parts
			// read later refer to.
			short[][] newEntries = new short[this.entries.length + count][5];
			System.arraycopy(this.entries, 0, newEntries, 0, this.entries.length);
			this.entries = newEntries;

			for (int j = 0; j < count; ++j) {
				this.entries[newEntries.length - count + j][4] = (short) i;

				for (int k = 0; k < 4; ++k) {
					// read() yields unsigned bytes here; computeBounds uses columns 2 and 3 as
					// width and height.
					this.entries[newEntries.length - count + j][k] = (short) stream.read();
				}
			}
		}

	}

	public int getBoundWidth(int sequence) {
		return sequence < 0 || sequence >= bounds.length ? -1 : bounds[sequence][2];
	}

	public int getBoundHeight(int sequence) {
		return sequence < 0 || sequence >= bounds.length ? -1 : bounds[sequence][3];
	}

	public short getOffsetX(int sequence) {
		// Uses the frame of the first step, so an empty sequence throws.
		short frame = sequenceFrames[sequence][0];
		return this.offsets[frame * 2];
	}

	public int getOffsetY(int sequence) {
		short frame = sequenceFrames[sequence][0];
		return this.offsets[frame * 2 + 1];
	}

	private void readFrames(DataInputStream stream) throws IOException {
		short numFrames = (short) stream.readUnsignedByte();
		this.groupIds = new short[numFrames];
		this.offsets = new short[numFrames * 2];
		this.partsData = new short[numFrames][];
		this.partExtras = new byte[numFrames][];
		this.rects = new short[numFrames][];

		for (int i = 0; i < numFrames; ++i) {
			// The low 7 bits give the part count, and bit 7 means each part carries one extra
			// byte; for example 0x83 gives 3 parts with extras.
			byte count = stream.readByte();
			if ((flags & 1) != 0) {
				groupIds[i] = (short) stream.readUnsignedByte();
			}

			if ((flags & 2) != 0) {
				offsets[i * 2] = stream.readShort();
				offsets[i * 2 + 1] = stream.readShort();
			} else {
				offsets[i * 2] = (short) stream.readUnsignedByte();
				offsets[i * 2 + 1] = (short) stream.readUnsignedByte();
			}

			int partCount = count & 127;
			partsData[i] = new short[partCount * 3];
			partExtras[i] = new byte[partCount];

			int k;
			for (k = 0; k < partCount; ++k) {
				if ((flags & 128) != 0) {
					// Each part is three shorts: an entry index, then the x and y that
					// computeBounds reads.
					partsData[i][k * 3 + 0] = stream.readShort();
				} else {
					partsData[i][k * 3 + 0] = (short) stream.readUnsignedByte();
				}

				partsData[i][k * 3 + 1] = (short) stream.readUnsignedByte();
				partsData[i][k * 3 + 2] = (short) stream.readUnsignedByte();
				if ((count & 128) != 0) {
					partExtras[i][k] = stream.readByte();
				} else {
					partExtras[i][k] = 0;
				}
			}

			k = 0;
			if ((flags & 16) != 0) {
				k = stream.readUnsignedByte();
			}

			rects[i] = new short[k * 4];
			int idx = 0;

			for (int m = 0; m < k; ++m) {
				rects[i][idx++] = (short) stream.readUnsignedByte();
				rects[i][idx++] = (short) stream.readUnsignedByte();
				rects[i][idx++] = (short) stream.readUnsignedByte();
				rects[i][idx++] = (short) stream.readUnsignedByte();
			}
		}

	}

	private void readSequences(DataInputStream stream) throws IOException {
		sequenceExtras = new short[sequenceCount][];
		sequenceFrames = new short[sequenceCount][];
		stepTicks = new byte[sequenceCount][];
		stepDx = new short[sequenceCount][];
		stepDy = new short[sequenceCount][];
		mirrored = new boolean[sequenceCount][];

		for (int i = 0; i < sequenceCount; ++i) {
			short count = (short) stream.readUnsignedByte();
			short extras = 0;
			// Bit 7 of the count byte announces a length-prefixed list of extra bytes; the low 7
			// bits give the step count.
			if ((count & 128) != 0) {
				extras = (short) stream.readUnsignedByte();
			}

			sequenceExtras[i] = new short[extras];

			int k;
			for (k = 0; k < extras; ++k) {
				sequenceExtras[i][k] = (short) stream.readUnsignedByte();
			}

			count = (short) (count & 127);
			sequenceFrames[i] = new short[count];
			stepTicks[i] = new byte[count];
			stepDx[i] = new short[count];
			stepDy[i] = new short[count];
			mirrored[i] = new boolean[count];

			for (k = 0; k < count; ++k) {
				sequenceFrames[i][k] = (short) stream.readUnsignedByte();
				// In the meta byte, the low 5 bits give ticks 0 to 31, bits 5 and 6 announce
				// signed dx and dy bytes that follow in that order, and bit 7 marks the step
				// mirrored.
				byte meta = stream.readByte();
				stepTicks[i][k] = (byte) (meta & 31);
				if ((meta & 32) != 0) {
					stepDx[i][k] = stream.readByte();
				}

				if ((meta & 64) != 0) {
					stepDy[i][k] = stream.readByte();
				}

				mirrored[i][k] = (meta & 128) != 0;
			}
		}

	}

	public void loadImages(String baseNamePrefix) {
		try {
			System.out.println("loadPng=" + baseNamePrefix);
			for (int i = 0; i < images.length; ++i) {
				// Names run base_0.ap, base_1.ap and so on; the first failure ends the loop and
				// leaves that image and all later ones null.
				images[i] = Image.createImage(baseNamePrefix + "_" + i + ".ap");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int getSequenceLength(int sequence) {
		return this.sequenceFrames[sequence].length;
	}

	public final int[] getRect(int frame, int rectIndex) {
		int base = rectIndex * 4;
		try {
			short x0 = this.rects[frame][base];
			short y0 = this.rects[frame][base + 1];
			short w = this.rects[frame][base + 2];
			short h = this.rects[frame][base + 3];
			base = frame * 2;
			// Shifts the rectangle by the frame offset, so a rectangle at x 20 in a frame with
			// offset 8 returns x 12. Bad indexes print a trace and return null.
			return new int[]{(short) (x0 - offsets[base]), (short) (y0 - offsets[base + 1]), w, h};
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void computeBounds() {
		this.bounds = new int[sequenceCount][4];

		int i;
		for (i = 0; i < this.bounds.length; ++i) {
			int n = this.sequenceFrames[i].length;

			for (int j = 0; j < n; ++j) {
				int frame = this.sequenceFrames[i][j];
				short[] parts = this.partsData[frame];
				int l = 0;

				for (int count = parts.length / 3; l < count; ++l) {
					short x = parts[l * 3 + 1];
					short y = parts[l * 3 + 2];
					short w = this.entries[parts[l * 3]][2];
					short h = this.entries[parts[l * 3]][3];
					// The first part of the first step seeds the box; if that frame has no parts,
					// the box grows from 0, 0, 0, 0 instead.
					if (j == 0 && l == 0) {
						this.bounds[i][0] = x;
						this.bounds[i][1] = y;
						this.bounds[i][2] = w;
						this.bounds[i][3] = h;
					} else {
						int bx = this.bounds[i][0];
						int by = this.bounds[i][1];
						int bw = this.bounds[i][2];
						int bh = this.bounds[i][3];
						// Union along x: a box at x 0 with width 10 and a part at x -4 with width
						// 6 give x -4 and width 10 - (-4) = 14; y follows the same rule.
						if (x <= bx) {
							this.bounds[i][0] = x;
							if (bx + bw > w + x) {
								this.bounds[i][2] = bx + bw - x;
							} else {
								this.bounds[i][2] = w;
							}
						} else if (w + x > bx + bw) {
							this.bounds[i][2] = w + x - bx;
						}

						if (y <= by) {
							this.bounds[i][1] = y;
							if (y + h < by + bh) {
								this.bounds[i][3] = by + bh - y;
							} else {
								this.bounds[i][3] = h;
							}
						} else if (y + h > by + bh) {
							this.bounds[i][3] = h + y - by;
						}
					}
				}
			}
		}

	}

	/**
	 * The cast is unchecked, so T is inferred as RuntimeException and the original throwable is
	 * thrown unchanged; the return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T)throwable;
	}
}
