package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Animation {
	short[][] entries = new short[0][5];
	public short[][] cellIndices;
	byte[][] cellTypes;
	public short[][] extraX;
	public short[][] extraY;
	boolean[][] mirrored;
	short[][] cellExtras;
	public short frameCount;
	short[] groupIds;
	short[] offsets;
	short[][] partsData;
	byte[][] partExtras;
	public int[][] bounds;
	short[][] rects;
	Image[] images;
	private short flags;
	String basePath;

	public void load(String path) {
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
			flags = (short) stream.readByte();
			images = new Image[stream.readUnsignedByte()];
			readEntries(stream);
			readParts(stream);
			frameCount = (short) stream.readUnsignedByte();
			readCells(stream);
			computeBounds();
			if ((flags & 32) != 0) {
				for (int i = 0; i < frameCount; ++i) {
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

			short[][] newEntries = new short[this.entries.length + count][5];
			System.arraycopy(this.entries, 0, newEntries, 0, this.entries.length);
			this.entries = newEntries;

			for (int j = 0; j < count; ++j) {
				this.entries[newEntries.length - count + j][4] = (short) i;

				for (int k = 0; k < 4; ++k) {
					this.entries[newEntries.length - count + j][k] = (short) stream.read();
				}
			}
		}

	}

	public int getBoundWidth(int cellIndex) {
		return cellIndex < 0 || cellIndex >= bounds.length ? -1 : bounds[cellIndex][2];
	}

	public int getBoundHeight(int cellIndex) {
		return cellIndex < 0 || cellIndex >= bounds.length ? -1 : bounds[cellIndex][3];
	}

	public short getOffsetX(int cellIndex) {
		short partIndex = cellIndices[cellIndex][0];
		return this.offsets[partIndex * 2];
	}

	public int getOffsetY(int cellIndex) {
		short partIndex = cellIndices[cellIndex][0];
		return this.offsets[partIndex * 2 + 1];
	}

	private void readParts(DataInputStream stream) throws IOException {
		short numParts = (short) stream.readUnsignedByte();
		this.groupIds = new short[numParts];
		this.offsets = new short[numParts * 2];
		this.partsData = new short[numParts][];
		this.partExtras = new byte[numParts][];
		this.rects = new short[numParts][];

		for (int i = 0; i < numParts; ++i) {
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

	private void readCells(DataInputStream stream) throws IOException {
		cellExtras = new short[frameCount][];
		cellIndices = new short[frameCount][];
		cellTypes = new byte[frameCount][];
		extraX = new short[frameCount][];
		extraY = new short[frameCount][];
		mirrored = new boolean[frameCount][];

		for (int i = 0; i < frameCount; ++i) {
			short count = (short) stream.readUnsignedByte();
			short extras = 0;
			if ((count & 128) != 0) {
				extras = (short) stream.readUnsignedByte();
			}

			cellExtras[i] = new short[extras];

			int k;
			for (k = 0; k < extras; ++k) {
				cellExtras[i][k] = (short) stream.readUnsignedByte();
			}

			count = (short) (count & 127);
			cellIndices[i] = new short[count];
			cellTypes[i] = new byte[count];
			extraX[i] = new short[count];
			extraY[i] = new short[count];
			mirrored[i] = new boolean[count];

			for (k = 0; k < count; ++k) {
				cellIndices[i][k] = (short) stream.readUnsignedByte();
				byte meta = stream.readByte();
				cellTypes[i][k] = (byte) (meta & 31);
				if ((meta & 32) != 0) {
					extraX[i][k] = (short) stream.readByte();
				}

				if ((meta & 64) != 0) {
					extraY[i][k] = (short) stream.readByte();
				}

				mirrored[i][k] = (meta & 128) != 0;
			}
		}

	}

	public void loadImages(String baseNamePrefix) {
		try {
			System.out.println("loadPng=" + baseNamePrefix);
			for (int i = 0; i < images.length; ++i) {
				images[i] = Image.createImage(baseNamePrefix + "_" + i + ".ap");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int getCellCount(int cellIndex) {
		return this.cellIndices[cellIndex].length;
	}

	public final int[] getRect(int cellIndex, int rectIndex) {
		int base = rectIndex * 4;
		try {
			short x0 = this.rects[cellIndex][base];
			short y0 = this.rects[cellIndex][base + 1];
			short w = this.rects[cellIndex][base + 2];
			short h = this.rects[cellIndex][base + 3];
			base = cellIndex * 2;
			int[] result = new int[]{(short) (x0 - offsets[base]), (short) (y0 - offsets[base + 1]), w, h};
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void computeBounds() {
		this.bounds = new int[frameCount][4];

		int i;
		for (i = 0; i < this.bounds.length; ++i) {
			int n = this.cellIndices[i].length;

			for (int j = 0; j < n; ++j) {
				int partIndex = this.cellIndices[i][j];
				short[] parts = this.partsData[partIndex];
				int entryGroup = this.groupIds[partIndex];
				int l = 0;

				for (int count = parts.length / 3; l < count; ++l) {
					short xx = this.offsets[partIndex * 2];
					short yy = this.offsets[partIndex * 2 + 1];
					short cx = this.extraX[i][j];
					short cy = this.extraY[i][j];
					short x = (short) (parts[l * 3 + 1]);
					short y = parts[l * 3 + 2];
					short w = this.entries[parts[l * 3]][2];
					short h = this.entries[parts[l * 3]][3];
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

	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T)throwable;
	}
}
