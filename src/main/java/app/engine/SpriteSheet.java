/*
 * Loads sprite sheets from a packed byte array and draws sprites, composed parts and timed
 * sequences of parts. One constructor decodes run-length block references into 16-bit ARGB 4444
 * pixels on demand and caches each decoded sprite in a pixel buffer; several sheets can share one
 * static buffer and its write offset. The other constructor builds one PNG Image per sprite from a
 * shared header, palette and trailer. Both read the same part and shape tables: drawSequenceTimed
 * finds the current frame through locateFrame, drawParts places each sprite of that part, and draw
 * sends each sprite to the image path or the cached-pixel path.
 */
package app.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	/**
	 * When true, the sheet decodes into sharedBuffer and registers in instances, so running out of
	 * room invalidates the caches of every shared sheet.
	 */
	public boolean shared = false;

	public short[] pixelBuffer = null;
	public static short[] sharedBuffer = null;
	private short[] currentBuffer;
	/**
	 * Indexed by spriteCount * currentSequence + spriteIndex; each entry is the start of that
	 * decoded sprite in pixelBuffer, or -1 when it must be decoded again.
	 */
	public int[] frameCache;
	public static int sharedOffset;
	public int bufferOffset;

	/**
	 * One table per sequence of frameHeight entries, each entry repeated scale times, so a block
	 * reference can copy up to scale identical values with one arraycopy.
	 */
	public short[] pixels;
	public int[] frameStart;
	/**
	 * Each byte packs a table entry index in its low (8 - scaleShift) bits and a run length minus
	 * one in its top scaleShift bits.
	 */
	public byte[] blockRefs;
	public byte shiftBits;
	public int mask;
	public int spriteCount;
	public byte[] spriteData;
	public byte[] rawPixels = null;
	/**
	 * The first spriteCount slots hold the regular images and the next spriteCount hold optional
	 * alternates that drawImage uses for flipped draws.
	 */
	public Image[] images;

	public short[] partStart;
	public byte[] partData;
	public short[] shapeStart;
	public byte[] shapeData;

	public int[] shapeTotals;

	public int bufferSize;
	public int frameHeight;
	public int scaleShift;
	public int scale;
	public byte sequenceCount;
	public byte currentSequence = 0;
	public short shapeCount;
	public boolean ended;
	public int lastFrame;

	public boolean useImages;
	/**
	 * Selects whether spriteData, partData values and sprite sizes are one unsigned byte each or
	 * two big-endian bytes; readValue and the read helpers double value indexes in that mode.
	 */
	public boolean wideValues;
	public static Vector instances;
	private static int[] crcTable;

	public SpriteSheet(byte[] data, int requestedBufferSize, boolean useSharedBuffer) {
		this(data, 0, null, false, requestedBufferSize, false, useSharedBuffer);
	}

	public SpriteSheet(byte[] data, int offset, int[] frameOrder, boolean saveRawData,
			int requestedBufferSize, boolean useSharedBuffer) {
		this(data, offset, frameOrder, saveRawData, requestedBufferSize, false, useSharedBuffer);
	}

	/**
	 * Reads, in order: version, optional wide flag, sprite sizes, the colour tables, block
	 * references per sprite, the part table and the shape table. On any read error the stack trace
	 * is printed and the object keeps only the fields set so far.
	 */
	private SpriteSheet(byte[] data, int offset, int[] frameOrder, boolean saveRawData,
			int requestedBufferSize, boolean unused, boolean useSharedBuffer) {
		shared = useSharedBuffer;
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(data, offset, data.length - offset);
			DataInputStream reader = new DataInputStream(input);
			useImages = false;

			byte formatVersion = reader.readByte();
			if (formatVersion == 1) {
				wideValues = reader.readByte() == 1;
			}

			short spriteRecordCount = reader.readShort();
			spriteCount = spriteRecordCount;
			spriteData = new byte[wideValues ? (spriteCount << 2) : (spriteCount << 1)];
			int maxFrameSize = 0;

			for (int i = 0; i < spriteRecordCount; i++) {
				int index = i << 1;
				readValue(reader, spriteData, index);
				readValue(reader, spriteData, index + 1);
				// maxFrameSize tracks the largest width * height, so a non-shared buffer always
				// has room for at least one decoded sprite.
				int area = readUnsignedValue(spriteData, index) * readUnsignedValue(spriteData, index + 1);
				maxFrameSize = area > maxFrameSize ? area : maxFrameSize;
			}

			int frameCountInFile = reader.readByte();
			frameHeight = 0xFF & reader.readByte();
			scaleShift = 0xFF & reader.readByte();
			// This is 2 to the power scaleShift; for example, scaleShift 2 gives 2 << 1 = 4, and 0
			// gives 1.
			scale = scaleShift == 0 ? 1 : (2 << (scaleShift - 1));

			// With no frameOrder, every table in the file becomes a sequence in file order;
			// otherwise frameOrder picks which tables are kept and in what order.
			if (frameOrder == null) {
				frameOrder = new int[frameCountInFile];
				for (int i = 0; i < frameCountInFile; i++) {
					frameOrder[i] = i;
				}
			}

			sequenceCount = (byte) frameOrder.length;
			pixels = new short[sequenceCount * frameHeight * scale];

			byte[] rawPixelData = new byte[frameCountInFile * frameHeight * 2];
			reader.read(rawPixelData);

			if (frameOrder != null) {
				for (int seq = 0; seq < frameOrder.length; seq++) {
					int rawOffset = frameOrder[seq] * frameHeight * 2;
					for (int row = 0; row < frameHeight; row++) {
						short value = readShort(rawPixelData, rawOffset);
						rawOffset += 2;
						for (int s = 0; s < scale; s++) {
							pixels[seq * frameHeight * scale + row * scale + s] = value;
						}
					}
				}
			}

			if (saveRawData) {
				rawPixels = new byte[frameCountInFile * (frameHeight << 1)];
				System.arraycopy(rawPixelData, 0, rawPixels, 0, frameCountInFile * (frameHeight << 1));
			}

			frameCache = new int[spriteRecordCount * sequenceCount];
			// Every entry starts at -1, so the first draw of each sprite decodes it.
			invalidateFrames();

			int frameDataLength = reader.readInt();
			frameStart = new int[spriteRecordCount + 1];
			for (int i = 0; i < spriteRecordCount; i++) {
				frameStart[i] = reader.readInt();
			}
			// The extra end entry lets sprite i read its references from frameStart[i] up to
			// frameStart[i + 1] without a special case for the last sprite.
			frameStart[spriteRecordCount] = frameDataLength;

			blockRefs = new byte[frameDataLength];
			for (int i = 0; i < frameDataLength; i++) {
				blockRefs[i] = reader.readByte();
			}

			shiftBits = (byte) (8 - scaleShift);
			mask = (0xFF >>> scaleShift);

			short partTableCount = reader.readShort();
			partStart = new short[partTableCount + 1];
			partStart[0] = 0;
			for (int i = 0; i < partTableCount; i++) {
				// Each value read is the end of part i counted in entries; times 3 turns it into
				// an index into the (sprite, x offset, y offset) triples.
				partStart[i + 1] = (short) (reader.readShort() * 3);
			}
			partData = wideValues ? new byte[partStart[partTableCount] << 1]
					: new byte[partStart[partTableCount]];

			if (wideValues) {
				for (int i = 0; i < partData.length / 6; i++) {
					int index = i * 3;
					readValue(reader, partData, index);
					readValue(reader, partData, index + 1);
					readValue(reader, partData, index + 2);
				}
			} else {
				for (int i = 0; i < partData.length / 3; i++) {
					int index = i * 3;
					readValue(reader, partData, index);
					readValue(reader, partData, index + 1);
					readValue(reader, partData, index + 2);
				}
			}

			shapeCount = reader.readShort();
			shapeStart = new short[shapeCount + 1];
			shapeStart[0] = 0;
			for (int i = 0; i < shapeCount; i++) {
				shapeStart[i + 1] = (short) (reader.readShort() * 3);
			}

			shapeData = new byte[shapeStart[shapeCount]];
			reader.read(shapeData);

			shapeTotals = new int[shapeStart.length - 1];
			for (int i = 0; i < shapeTotals.length; i++) {
				shapeTotals[i] = 0;
				int segmentLength = (shapeStart[i + 1] - shapeStart[i]) / 3;
				for (int j = 0; j < segmentLength; j++) {
					// A shape is a list of (part, duration, flags) triples; the total sums the
					// duration bytes so locateFrame can wrap or clamp time.
					shapeTotals[i] += 0xFF & shapeData[shapeStart[i] + j * 3 + 1];
				}
			}

			// Shared sheets always use 16000 entries; the buffer is allocated only by the first
			// shared sheet, and later ones reuse it together with sharedOffset.
			bufferSize = shared ? 16000 : (maxFrameSize > requestedBufferSize ? maxFrameSize : requestedBufferSize);
			if (shared) {
				if (sharedBuffer == null) {
					sharedBuffer = new short[bufferSize];
					sharedOffset = 0;
				}
				pixelBuffer = sharedBuffer;
			} else {
				pixelBuffer = new short[bufferSize];
			}

			if (shared) {
				if (instances == null) {
					instances = new Vector();
				}
				instances.addElement(this);
			}

			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Called only when a decode would run past bufferSize; decoding then restarts at offset 0, so
	 * every sprite cached earlier is dropped.
	 */
	private void resetCache() {
		if (shared) {
			invalidateAll();
			sharedOffset = 0;
		} else {
			invalidateFrames();
			bufferOffset = 0;
		}
	}

	private void invalidateFrames() {
		int cacheLength = frameCache.length;
		for (int i = 0; i < cacheLength; i++) {
			frameCache[i] = -1;
		}
	}

	private static void invalidateAll() {
		Enumeration enumeration = instances.elements();
		while (enumeration.hasMoreElements()) {
			((SpriteSheet) enumeration.nextElement()).invalidateFrames();
		}
	}

	public final void setSequence(int sequence) {
		if (sequence >= sequenceCount) {
			return;
		}
		currentSequence = (byte) sequence;
	}

	private void drawCached(Graphics g, int spriteIndex, int x, int y, byte flags) {
		if (shared) {
			// Another shared sheet may have moved the write position, so the local offset is
			// re-synced first.
			bufferOffset = sharedOffset;
		}

		int w = getWidth(spriteIndex);
		int h = getHeight(spriteIndex);
		int cacheKey = spriteCount * currentSequence + spriteIndex;
		int startIdx = bufferOffset;
		int cachedOffset = frameCache[cacheKey];

		if (cachedOffset == -1) {
			// For example, bufferSize 16000, offset 15900 and a 20 by 10 sprite give 16000 - 16100
			// = -100, so the cache is reset and decoding starts at 0.
			int remaining = bufferSize - (startIdx + w * h);
			if (remaining < 0) {
				resetCache();
				startIdx = 0;
			}

			cachedOffset = startIdx;
			frameCache[cacheKey] = startIdx;

			// Decode the run-length block references into the pixel buffer
			int startRef = frameStart[spriteIndex];
			int endRef = frameStart[spriteIndex + 1];
			for (int i = startRef; i < endRef; i++) {
				// With scaleShift 2, mask is 0x3F and shiftBits 6, so byte 0xC5 gives entry 5 and
				// run (0xC5 >>> 6) + 1 = 4, copying four values from entry 5 of the current
				// sequence's table.
				int srcStart = mask & blockRefs[i];
				int run = ((0xFF & blockRefs[i]) >>> shiftBits) + 1;
				System.arraycopy(pixels, currentSequence * scale * frameHeight + srcStart * scale,
						pixelBuffer, startIdx, run);
				startIdx += run;
			}

			bufferOffset = startIdx;
			if (shared) {
				sharedOffset = bufferOffset;
			}
		}

		currentBuffer = pixelBuffer;

		int translateX = 0;
		int translateY = 0;
		// Negative positions are moved into the graphics translation, so drawPixels only gets
		// coordinates of 0 or more; the translation is undone after the draw.
		boolean needsTranslate = x < 0 || y < 0;
		if (needsTranslate) {
			translateX = x;
			translateY = y;
			x = 0;
			y = 0;
			g.translate(translateX, translateY);
		}

		int flagBits = 0;
		if (flags == 1) {
			flagBits = DirectGraphics.FLIP_HORIZONTAL;
		}

		// transparency is true, so the alpha bits of each 4444 pixel take effect; a flags value of
		// 1 flips the sprite horizontally.
		DirectUtils.getDirectGraphics(g).drawPixels(currentBuffer, true, cachedOffset, w, x, y, w, h,
				flagBits, DirectGraphics.TYPE_USHORT_4444_ARGB);

		if (needsTranslate) {
			g.translate(-translateX, -translateY);
		}
	}

	public SpriteSheet(byte[] data, int position) {
		useImages = true;

		try {
			DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data, position,
					data.length - position));

			byte version = reader.readByte();
			if (version == 1) {
				wideValues = reader.readByte() == 1;
			}

			spriteCount = reader.readShort();
			spriteData = new byte[wideValues ? (spriteCount << 2) : (spriteCount << 1)];
			for (int i = 0; i < spriteCount; i++) {
				int index = i << 1;
				readValue(reader, spriteData, index);
				readValue(reader, spriteData, index + 1);
			}

			images = new Image[spriteCount << 1];
			byte[] header = new byte[reader.readInt()];
			reader.read(header);

			byte[] palette = new byte[reader.readInt()];
			reader.read(palette);

			byte[] tail = new byte[reader.readInt()];
			reader.read(tail);

			// The buffer is sized from a length in the stream plus the shared pieces, and it is
			// reused for each image; header and palette are copied in only once.
			byte[] pngBuffer = new byte[reader.readInt() + header.length + palette.length + tail.length];
			System.arraycopy(header, 0, pngBuffer, 0, header.length);
			System.arraycopy(palette, 0, pngBuffer, header.length, palette.length);

			for (int i = 0; i < spriteCount; i++) {
				images[i] = readImage(reader, pngBuffer, header, palette, tail, getWidth(i), getHeight(i));
			}

			// Optional alternative images, stored after the regular ones
			int extraCount = 0xFF & reader.readByte();
			for (int i = 0; i < extraCount; i++) {
				int extraIndex = 0xFF & reader.readByte();
				images[extraIndex + spriteCount] = readImage(reader, pngBuffer, header, palette, tail,
						getWidth(extraIndex), getHeight(extraIndex));
			}

			short tableRows = reader.readShort();
			partStart = new short[tableRows + 1];
			partStart[0] = 0;
			for (int i = 0; i < tableRows; i++) {
				partStart[i + 1] = (short) (reader.readShort() * 3);
			}

			partData = wideValues ? new byte[partStart[tableRows] << 1]
					: new byte[partStart[tableRows]];
			reader.read(partData);

			shapeCount = reader.readShort();
			shapeStart = new short[shapeCount + 1];
			shapeStart[0] = 0;
			for (int i = 0; i < shapeCount; i++) {
				shapeStart[i + 1] = (short) (reader.readShort() * 3);
			}

			shapeData = new byte[shapeStart[shapeCount]];
			reader.read(shapeData);

			shapeTotals = new int[shapeStart.length - 1];
			for (int i = 0; i < shapeTotals.length; i++) {
				shapeTotals[i] = 0;
				int segmentLength = (shapeStart[i + 1] - shapeStart[i]) / 3;
				for (int j = 0; j < segmentLength; j++) {
					shapeTotals[i] += 0xFF & shapeData[shapeStart[i] + j * 3 + 1];
				}
			}

			sequenceCount = 1;
			currentSequence = 0;
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Assembles a PNG from the shared header, palette and trailer: writes the width and
	// height into the header and recomputes the header checksum.
	private static Image readImage(DataInputStream reader, byte[] buffer, byte[] header, byte[] palette,
			byte[] trailer, int width, int height) throws IOException {
		int headerLength = header.length + palette.length;
		int dataLength = reader.readInt();
		reader.read(buffer, headerLength, dataLength);

		System.arraycopy(trailer, 0, buffer, headerLength + dataLength, trailer.length);
		// Under the PNG layout, bytes 16 and 20 are the IHDR width and height; the chunk CRC
		// covers the 17 bytes from offset 12 (type plus 13 data bytes) and is stored at 29.
		writeInt(width, buffer, 16);
		writeInt(height, buffer, 20);
		writeInt((int) crc32(buffer, 12, 17), buffer, 29);

		return Image.createImage(buffer, 0, dataLength + headerLength + trailer.length);
	}

	private void drawImage(Graphics g, int spriteIndex, int x, int y, byte flags) {
		// A flipped draw uses the alternate image when one exists; otherwise the regular image is
		// drawn unflipped.
		if (flags == 1 && images[spriteIndex + spriteCount] != null) {
			spriteIndex += spriteCount;
		}
		// Skip images that lie entirely outside the 176 pixel wide screen
		if (x < 176 && x + images[spriteIndex].getWidth() > 0) {
			g.drawImage(images[spriteIndex], x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	private static long crc32(byte[] data, int offset, int length) {
		// The table is built on first use with the table-driven CRC-32 used by PNG chunks; the
		// result is masked to an unsigned 32-bit value in a long.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int i = 0; i < 256; i++) {
				int crc = i;
				for (int bit = 8; --bit >= 0;) {
					if ((crc & 1) != 0) {
						crc = -306674912 ^ (crc >>> 1);
					} else {
						crc >>>= 1;
					}
				}
				crcTable[i] = crc;
			}
		}

		int checksum = -1;
		while (true) {
			if (--length < 0) {
				return ~checksum & 4294967295L;
			}
			checksum = crcTable[(checksum ^ data[offset++]) & 255] ^ (checksum >>> 8);
		}
	}

	private static short readShort(byte[] data, int offset) {
		return (short) (((0xFF & data[offset]) << 8) | (0xFF & data[offset + 1]));
	}

	private int readValue(DataInputStream reader, byte[] buffer, int offset) {
		int read = 0;
		try {
			if (wideValues) {
				buffer[offset <<= 1] = reader.readByte();
				buffer[offset + 1] = reader.readByte();
				read = 2;
			} else {
				buffer[offset] = reader.readByte();
				read = 1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return read;
	}

	private static void writeInt(int value, byte[] buffer, int offset) {
		buffer[offset] = (byte) ((value & -16777216) >> 24);
		buffer[offset + 1] = (byte) ((value & 16711680) >> 16);
		buffer[offset + 2] = (byte) ((value & 65280) >> 8);
		buffer[offset + 3] = (byte) (value & 255);
	}

	public final int getWidth(int spriteIndex) {
		return readUnsignedValue(spriteData, spriteIndex << 1);
	}

	public final int getHeight(int spriteIndex) {
		return readUnsignedValue(spriteData, (spriteIndex << 1) + 1);
	}

	public final int getPartWidth(int partIndex) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		// The width spans from the leftmost offset to the farthest right edge; for example, pieces
		// at x offset -3 with width 10 and at 4 with width 8 give 12 - (-3) = 15.
		for (int i = partStart[partIndex]; i < partStart[partIndex + 1]; i += 3) {
			int offsetX = readSignedValue(partData, i + 1);
			int spriteWidth = getWidth(readUnsignedValue(partData, i));
			min = Math.min(min, offsetX);
			max = Math.max(max, offsetX + spriteWidth);
		}
		return max - min;
	}

	private int readSignedValue(byte[] data, int offset) {
		if (wideValues) {
			// offset counts values, so in wide mode it is doubled to a byte index before reading a
			// signed big-endian 16-bit value.
			return (data[offset <<= 1] << 8) | (0xFF & data[offset + 1]);
		}
		return data[offset];
	}

	private int readUnsignedValue(byte[] data, int offset) {
		if (wideValues) {
			return 65535 & ((data[offset <<= 1] << 8) | (0xFF & data[offset + 1]));
		}
		return 255 & data[offset];
	}

	public final int getPartHeight(int partIndex) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int i = partStart[partIndex]; i < partStart[partIndex + 1]; i += 3) {
			int offsetY = readSignedValue(partData, i + 2);
			int spriteHeight = getHeight(readUnsignedValue(partData, i));
			min = Math.min(min, offsetY);
			max = Math.max(max, offsetY + spriteHeight);
		}
		return max - min;
	}

	public final void draw(Graphics g, int spriteIndex, int x, int y, byte flags) {
		if (useImages) {
			drawImage(g, spriteIndex, x, y, flags);
		}
		if (!useImages) {
			drawCached(g, spriteIndex, x, y, flags);
		}
	}

	public final void drawParts(Graphics g, int partIndex, int x, int y, byte flags) {
		int end = partStart[partIndex + 1];
		for (int i = partStart[partIndex]; i < end; i += 3) {
			int spriteIndex = readUnsignedValue(partData, i);
			// A flipped piece is mirrored about x; with offset 5, width 10 and x 100, it moves
			// from 105..115 to 85..95.
			int drawX = flags == 1
					? x - readSignedValue(partData, i + 1) - getWidth(spriteIndex)
					: x + readSignedValue(partData, i + 1);
			draw(g, spriteIndex, drawX, y + readSignedValue(partData, i + 2), flags);
		}
	}

	public final int drawSequenceTimed(Graphics g, int shapeId, long elapsedTime, int x, int y,
			byte flags, boolean loop) {
		int startIndex = locateFrame(shapeId, elapsedTime, loop);
		// The frame's own flag byte is XORed in, so a frame marked as flipped turns a caller's
		// flipped draw back to normal.
		flags ^= shapeData[startIndex + 2];
		drawParts(g, 255 & shapeData[startIndex], x, y, flags);
		// A non-looping shape that ran out returns -1 even though its last frame was still drawn.
		return ended ? -1 : lastFrame;
	}

	public final void drawSequence(Graphics g, int shapeId, long elapsedTime, int x, int y,
			byte flags) {
		drawSequenceTimed(g, shapeId, elapsedTime, x, y, flags, true);
	}

	public final void drawFrame(Graphics g, int shapeId, int elapsedTime, int x, int y, boolean loop) {
		drawSequenceTimed(g, shapeId, elapsedTime, x, y, (byte) 0, loop);
	}

	private int locateFrame(int shapeId, long elapsedTime, boolean loop) {
		ended = false;
		int consumed = 0;
		// Time is counted in 10 ms units; looping wraps it by the shape total, and otherwise it is
		// clamped to the total and ended is set.
		long wrappedTime = elapsedTime / 10L;
		int frameIndex;
		if (loop) {
			wrappedTime %= shapeTotals[shapeId];
		} else if (wrappedTime >= shapeTotals[shapeId]) {
			wrappedTime = shapeTotals[shapeId];
			ended = true;
		}

		frameIndex = 0;
		// For example, durations 5, 5, 5 and 120 ms give 12: the sum reaches 5 and 10 (index moves
		// to 1, then 2), then 15 stops the walk, so frame 2 is chosen; 0 ms chooses frame 0.
		while (consumed < wrappedTime) {
			consumed += shapeData[shapeStart[shapeId] + frameIndex * 3 + 1] & 255;
			if (consumed < wrappedTime) {
				frameIndex++;
			}
		}

		lastFrame = frameIndex;
		return shapeStart[shapeId] + frameIndex * 3;
	}

	public final int getShapeByte(int shapeId, int index) {
		int offset = shapeStart[shapeId] + index * 3;
		// Returns -1 once index passes the shape's last triple, so callers can walk the frames
		// until that value.
		if (offset >= shapeStart[shapeId + 1]) {
			return -1;
		}
		return 255 & shapeData[offset];
	}

}
