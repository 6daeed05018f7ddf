/*
 * Decodes a whole GIF from a stream into full-canvas frames, each a Bitmap plus a display delay in
 * milliseconds. read buffers the stream into data, and decode then walks the blocks with one
 * shared cursor, pos, through u8, u16, colorTable and subBlocks. A graphic control extension sets
 * the delay, transparency and disposal for the next image only. Each image's LZW-compressed
 * indices are painted onto a canvas that carries over from frame to frame.
 */
package com.oblelix.go.engine;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * GIF 解码，得到每一帧的图片与停留时间
 */
public class GifHelper {
	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;

	public static class GifFrame {
		public Bitmap image;
		/** 毫秒 */
		public int delay;
	}

	private byte[] data;
	private int pos;
	private int width, height;
	private int[] globalTable;
	private List<GifFrame> frames = new ArrayList<GifFrame>();

	/**
	 * Consumes up to three bytes of the stream, so read needs a fresh or reset stream afterwards.
	 */
	public boolean isGif(InputStream is) {
		try {
			byte[] head = new byte[3];
			return is != null && is.read(head) == 3 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F';
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * An IOException maps to STATUS_OPEN_ERROR. A RuntimeException during decoding, such as
	 * reading past the end of truncated data, maps to STATUS_FORMAT_ERROR.
	 */
	public int read(InputStream is) {
		if (is == null)
			return STATUS_OPEN_ERROR;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) > 0)
				out.write(buffer, 0, len);
			is.close();
			data = out.toByteArray();
			return decode();
		} catch (IOException e) {
			return STATUS_OPEN_ERROR;
		} catch (RuntimeException e) {
			return STATUS_FORMAT_ERROR;
		}
	}

	public GifFrame[] getFrames() {
		return frames.toArray(new GifFrame[frames.size()]);
	}

	private int u8() {
		// The mask removes the sign, so the byte 0xC8 reads as 200 instead of -56.
		return data[pos++] & 0xff;
	}

	private int u16() {
		// Little-endian: the bytes 0x40 0x01 give 0x0140, which is 320.
		return u8() | (u8() << 8);
	}

	private int[] colorTable(int size) {
		int[] table = new int[size];
		for (int i = 0; i < size; i++)
			table[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
		return table;
	}

	/** 连续读取子块 */
	private byte[] subBlocks() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size;
		// Each sub-block is a length byte followed by that many bytes, and a zero length ends the
		// sequence.
		while ((size = u8()) > 0) {
			out.write(data, pos, size);
			pos += size;
		}
		return out.toByteArray();
	}

	private int decode() {
		if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F')
			return STATUS_FORMAT_ERROR;
		// Skips the 3-byte signature and the 3-byte version to reach the screen width.
		pos = 6;
		width = u16();
		height = u16();
		int packed = u8();
		// Skips the background index and aspect bytes that follow the packed byte.
		pos += 2;
		if ((packed & 0x80) != 0)
			globalTable = colorTable(2 << (packed & 7));
		// The canvas persists across frames, so each image is drawn over what the previous frames
		// left.
		int[] canvas = new int[width * height];
		int delay = 0, transparent = -1, dispose = 0;
		while (pos < data.length) {
			int block = u8();
			if (block == 0x21) {
				int label = u8();
				byte[] ext = subBlocks();
				if (label == 0xf9 && ext.length >= 4) {
					// Disposal is bits 2–4, bit 0 flags ext[3] as the transparent index, and the
					// delay is in hundredths of a second, so 5 becomes 50 ms.
					dispose = (ext[0] >> 2) & 7;
					transparent = (ext[0] & 1) != 0 ? ext[3] & 0xff : -1;
					delay = ((ext[1] & 0xff) | ((ext[2] & 0xff) << 8)) * 10;
				}
			} else if (block == 0x2c) {
				int left = u16(), top = u16(), w = u16(), h = u16();
				packed = u8();
				int[] table = (packed & 0x80) != 0 ? colorTable(2 << (packed & 7)) : globalTable;
				int minCodeSize = u8();
				byte[] indices = lzw(subBlocks(), minCodeSize, w * h);
				boolean interlaced = (packed & 0x40) != 0;
				// Disposal 3 restores the canvas as it was before this image, so a copy is taken
				// before painting.
				int[] before = dispose == 3 ? canvas.clone() : null;
				for (int i = 0; i < h; i++) {
					int row = interlaced ? interlacedRow(i, h) : i;
					for (int x = 0; x < w; x++) {
						int index = indices[i * w + x] & 0xff;
						int cx = left + x, cy = top + row;
						// Transparent indices leave the canvas pixel unchanged, and pixels outside
						// the logical screen are dropped.
						if (index != transparent && cx < width && cy < height)
							canvas[cy * width + cx] = table[index];
					}
				}
				GifFrame frame = new GifFrame();
				frame.image = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
				// A delay of 0 becomes 100 ms.
				frame.delay = delay > 0 ? delay : 100;
				frames.add(frame);
				// This runs after the bitmap is taken, so clearing the rectangle to 0 only affects
				// the following frames.
				if (dispose == 2) {
					for (int y = top; y < top + h && y < height; y++)
						for (int x = left; x < left + w && x < width; x++)
							canvas[y * width + x] = 0;
				} else if (dispose == 3) {
					canvas = before;
				}
				// Resets the control values so they do not carry over to an image that has no
				// extension of its own.
				delay = 0;
				transparent = -1;
				dispose = 0;
			} else {
				// The trailer byte or any unknown block ends decoding, keeping the frames already
				// collected.
				break;
			}
		}
		return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
	}

	/**
	 * Maps the i-th stored row to its display row across four passes. With h=10, pass 0 holds rows
	 * 0 and 8, pass 1 holds row 4, and pass 2 holds rows 2 and 6, so i=3 maps to 2.
	 */
	private static int interlacedRow(int i, int h) {
		int[] starts = { 0, 4, 2, 1 }, steps = { 8, 8, 4, 2 };
		for (int pass = 0; pass < 4; pass++) {
			int rows = (h - starts[pass] + steps[pass] - 1) / steps[pass];
			if (i < rows)
				return starts[pass] + i * steps[pass];
			i -= rows;
		}
		return 0;
	}

	/** LZW 解压出颜色索引 */
	private static byte[] lzw(byte[] in, int minCodeSize, int count) {
		byte[] out = new byte[count];
		// With minCodeSize 8, clear is 256, end is 257, the first new entry is 258, and codes
		// start 9 bits wide.
		int clear = 1 << minCodeSize, end = clear + 1;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++)
			suffix[i] = (byte) i;
		int codeSize = minCodeSize + 1, next = end + 1, old = -1, first = 0;
		int bits = 0, bitCount = 0, inPos = 0, outPos = 0;
		while (outPos < count) {
			while (bitCount < codeSize && inPos < in.length) {
				// Bytes are appended above the bits still pending, so codes are read least
				// significant bit first.
				bits |= (in[inPos++] & 0xff) << bitCount;
				bitCount += 8;
			}
			if (bitCount < codeSize)
				break;
			int code = bits & ((1 << codeSize) - 1);
			bits >>= codeSize;
			bitCount -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				next = end + 1;
				old = -1;
				continue;
			}
			if (code == end)
				break;
			if (old == -1) {
				first = suffix[code] & 0xff;
				out[outPos++] = (byte) first;
				old = code;
				continue;
			}
			int current = code, sp = 0;
			// The code is not yet in the table, so its string is the previous string plus that
			// string's first byte.
			if (code >= next) {
				stack[sp++] = (byte) first;
				code = old;
			}
			// Walks the prefix chain back to a root code, pushing suffixes onto the stack so they
			// come out in reverse, in the right order.
			while (code >= clear) {
				stack[sp++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xff;
			stack[sp++] = (byte) first;
			if (next < 4096) {
				prefix[next] = (short) old;
				suffix[next] = (byte) first;
				next++;
				// The code width grows once the next free entry reaches 2^codeSize, up to 12 bits,
				// matching the 4096-entry table.
				if (next == (1 << codeSize) && codeSize < 12)
					codeSize++;
			}
			while (sp > 0 && outPos < count)
				out[outPos++] = stack[--sp];
			old = current;
		}
		return out;
	}
}
