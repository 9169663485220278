/*
 * Loads and caches the game's PNG images and holds a fixed-size draw queue that other classes fill
 * each frame and that drawQueuedSprite renders entry by entry. Images load lazily by slot into
 * imageCache, with mirrored, vertically flipped and half-turned copies made on demand, or built up
 * front into mapImageCache for map frames. Each add method writes one entry across the parallel
 * sprite arrays at queueIndex, skipping shapes that isOnScreen finds outside the view around
 * BattleView's scroll, and advanceQueue records that entry in queueOrder.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteManager {
	
	
		/**
		 * A map slot packs group * SLOTS_PER_GROUP + index, so each of mapImageCache's 10 groups
		 * can address up to 200 frames.
		 */
		public static final int SLOTS_PER_GROUP = 200;
	/**
	 * Array position is the image slot used throughout; each name is loaded from
	 * /images/<name>.png.
	 */
	public static final String[] IMAGE_NAMES = { "baoqi", "bg0", "bg1", "bg2",
			"bg3", "bg4", "bg4_4", "blood", "chars", "dust", "eff_baoqi",
			"eff_skill", "end", "hit", "hitNum", "iconFrame", "iconFrame2",
			"icons", "icons1", "icons_yc", "interface0", "interface1", "kj_01",
			"kj_02", "kj_03", "kj_bg", "kj_bg2", "kj_line", "kj_str",
			"kj_str1", "kj_str2", "kj_str3", "kj_str4", "kj_str5", "kl",
			"menu", "menuFrame", "menuFrame2", "monternet", "move", "name",
			"num", "openBg", "openDeck", "player", "r0", "r1", "r2", "r3",
			"r4", "r4_4", "round", "roundNum", "s0", "s1", "s2", "s3", "s4",
			"sign", "sound", "start", "super", "superBg", "time", "vschar",
			"z0", "z1", "z2", "kj_bg3", "sp", "cp" };
	public static final byte TILE_ID_0 = 0;
	public static final byte TILE_ID_1 = 1;
	public static final byte TILE_ID_2 = 2;
	public static final byte TILE_ID_3 = 3;
	public static final byte TILE_ID_4 = 4;
	public static final byte TILE_ID_5 = 5;
	public static final byte TILE_ID_6 = 6;
	public static final byte TILE_ID_7 = 7;
	public static final byte TILE_ID_8 = 8;
	public static final byte TILE_ID_9 = 9;
	public static final byte TILE_ID_10 = 10;
	public static final byte TILE_ID_11 = 11;
	public static final byte TILE_ID_12 = 12;
	public static final byte TILE_ID_13 = 13;
	public static final byte TILE_ID_14 = 14;
	public static final byte TILE_ID_15 = 15;
	public static final byte TILE_ID_16 = 16;
	public static final byte TILE_ID_17 = 17;
	public static final byte TILE_ID_18 = 18;
	public static final byte TILE_ID_19 = 19;
	public static final byte TILE_ID_20 = 20;
	public static final byte TILE_ID_21 = 21;
	public static final byte TILE_ID_22 = 22;
	public static final byte TILE_ID_23 = 23;
	public static final byte TILE_ID_24 = 24;
	public static final byte TILE_ID_25 = 25;
	public static final byte TILE_ID_26 = 26;
	public static final byte TILE_ID_27 = 27;
	public static final byte TILE_ID_28 = 28;
	public static final byte TILE_ID_29 = 29;
	public static final byte TILE_ID_30 = 30;
	public static final byte TILE_ID_31 = 31;
	public static final byte TILE_ID_32 = 32;
	public static final byte TILE_ID_33 = 33;
	public static final byte TILE_ID_34 = 34;
	public static final byte TILE_ID_35 = 35;
	public static final byte TILE_ID_36 = 36;
	public static final byte TILE_ID_37 = 37;
	public static final byte TILE_ID_38 = 38;
	public static final byte TILE_ID_39 = 39;
	public static final byte TILE_ID_40 = 40;
	public static final byte TILE_ID_41 = 41;
	public static final byte TILE_ID_42 = 42;
	public static final byte TILE_ID_43 = 43;
	public static final byte TILE_ID_44 = 44;
	public static final byte TILE_ID_45 = 45;
	public static final byte TILE_ID_46 = 46;
	public static final byte TILE_ID_47 = 47;
	public static final byte TILE_ID_48 = 48;
	public static final byte TILE_ID_49 = 49;
	public static final byte TILE_ID_50 = 50;
	public static final byte TILE_ID_51 = 51;
	public static final byte TILE_ID_52 = 52;
	public static final byte TILE_ID_53 = 53;
	public static final byte TILE_ID_54 = 54;
	public static final byte TILE_ID_55 = 55;
	public static final byte TILE_ID_56 = 56;
	public static final byte TILE_ID_57 = 57;
	public static final byte TILE_ID_58 = 58;
	public static final byte TILE_ID_59 = 59;
	public static final byte TILE_ID_60 = 60;
	public static final byte TILE_ID_61 = 61;
	public static final byte TILE_ID_62 = 62;
	public static final byte TILE_ID_63 = 63;
	public static final byte TILE_ID_64 = 64;
	public static final byte TILE_ID_65 = 65;
	public static final byte TILE_ID_66 = 66;
	public static final byte TILE_ID_67 = 67;
	public static final byte TILE_ID_68 = 68;
	public static final byte TILE_ID_69 = 69;
	public static final byte TILE_ID_70 = 70;
	public static final byte TILE_ID_75 = 75;
	public static final byte TILE_ID_76 = 76;
	public static final byte TILE_ID_77 = 77;
	public static final byte TILE_ID_78 = 78;
	public static final byte TILE_ID_79 = 79;
	public static final int LIMIT_20 = 20;
	public static final int LIMIT_24 = 24;
	public static final int LIMIT_36 = 36;
	public static final int LIMIT_40 = 40;
	public static final int LIMIT_17 = 17;
	public static final int LIMIT_33 = 33;
	public static final int LIMIT_3 = 3;
	public static final int LIMIT_17B = 17;
	/**
	 * Per slot, entry 0 holds the loaded image and entries 1 to 3 its mirrored, vertically flipped
	 * and half-turned copies; clearImageSlot drops and recreates a row.
	 */
	private static Image[][] imageCache = new Image[IMAGE_NAMES.length][4];
	private static Image[] baseImages = new Image[IMAGE_NAMES.length];
	/**
	 * One row of frames per group, each frame holding the same four variants as imageCache;
	 * loadMapImages and buildMapImages replace a whole row.
	 */
	private static Image[][][] mapImageCache = new Image[10][][];
	public static final byte PHASE_0 = 0;
	public static final byte PHASE_1 = 1;
	public static final byte PHASE_2 = 2;
	public static final byte PHASE_3 = 3;
	public static final byte FACING_0 = 0;
	public static final byte FACING_1 = 1;
	public static final byte FACING_2 = 2;
	public static final byte FACING_3 = 3;
	public static final byte FACING_4 = 4;
	public static final byte FACING_5 = 5;
	public static final int MAX_SPRITES = 300;
	/**
	 * Next entry to write in the sprite arrays; it wraps to 0 after MAX_SPRITES entries, reusing
	 * the oldest.
	 */
	static int queueIndex = 0;
	/**
	 * Entry indices in the order they were queued, with queueCount as the number recorded.
	 */
	public static int[] queueOrder = new int[MAX_SPRITES];
	public static short queueCount = 0;
	static short[] spriteFrameX = new short[MAX_SPRITES];
	static short[] spriteFrameY = new short[MAX_SPRITES];
	static short[] spriteFrameW = new short[MAX_SPRITES];
	static short[] spriteFrameH = new short[MAX_SPRITES];
	static short[] spriteX = new short[MAX_SPRITES];
	static short[] spriteY = new short[MAX_SPRITES];
	static short[] spriteW = new short[MAX_SPRITES];
	static short[] spriteH = new short[MAX_SPRITES];
	static short[] spriteArcStart = new short[MAX_SPRITES];
	static short[] spriteArcSweep = new short[MAX_SPRITES];
	static short[] spriteLayer = new short[MAX_SPRITES];
	static short[] spriteImageId = new short[MAX_SPRITES];
	static int[] spriteAnchor = new int[MAX_SPRITES];
	static byte[] spriteTransform = new byte[MAX_SPRITES];
	static boolean[] spriteFill = new boolean[MAX_SPRITES];
	static int[] spriteColor = new int[MAX_SPRITES];
	static String[] spriteText = new String[MAX_SPRITES];
	/**
	 * 0 round rect, 1 rect, 2 arc, 3 line, 4 text, 5 image region; drawQueuedSprite switches on it
	 * and draws nothing for other values.
	 */
	static byte[] spriteType = new byte[MAX_SPRITES];
	public static final byte STATE_15 = 15;
	public static final byte STATE_14 = 14;
	public static final byte STATE_13 = 13;
	public static final byte STATE_12 = 12;
	public static final byte STATE_11 = 11;
	public static final byte STATE_10 = 10;
	public static final byte STATE_9 = 9;
	public static final byte STATE_8 = 8;
	public static final byte STATE_7 = 7;
	public static final byte STATE_6 = 6;
	public static final byte STATE_5 = 5;
	public static final byte STATE_4 = 4;
	public static final byte STATE_3 = 3;
	public static final byte STATE_2 = 2;
	public static final byte STATE_1 = 1;
	public static final byte STATE_0 = 0;

	/**
	 * Loads the slot's base image on first request and keeps it in entry 0; a failed load caches
	 * null, so each later call tries the file again.
	 */
	public static Image getImage(int slot) {
		Image image = imageCache[slot][0];
		if (image == null) {
			imageCache[slot][0] = loadImageFile(IMAGE_NAMES[slot]);
			image = imageCache[slot][0];
		}
		return image;
	}

	/**
	 * Transform 2 is the MIDP Sprite TRANS_MIRROR constant, a left-right mirror of the whole
	 * image.
	 */
	public static Image mirrorHorizontal(Image original) {
		Image image = null;
		image = Image.createImage(original, 0, 0, original.getWidth(),
				original.getHeight(), 2);
		return image;
	}

	/**
	 * Transform 1 is TRANS_MIRROR_ROT180, which flips top to bottom.
	 */
	public static Image flipVertical(Image original) {
		Image image = null;
		image = Image.createImage(original, 0, 0, original.getWidth(),
				original.getHeight(), 1);
		return image;
	}

	/**
	 * Transform 3 is TRANS_ROT180.
	 */
	public static Image rotate180(Image original) {
		Image image = null;
		image = Image.createImage(original, 0, 0, original.getWidth(),
				original.getHeight(), 3);
		return image;
	}

	/**
	 * Variant numbers match the transform codes stored by the add methods: 1 mirror, 2 vertical
	 * flip, 3 half turn. Variant 0 returns the base image directly, and the others are built once
	 * from it and reused.
	 */
	public static Image getImageVariant(int slot, int variant) {
		Image image = getImage(slot);
		if (imageCache[slot][variant] == null) {
			switch (variant) {
			case 0:
				return image;
			case 1:
				imageCache[slot][variant] = mirrorHorizontal(image);
				break;
			case 2:
				imageCache[slot][variant] = flipVertical(image);
				break;
			case 3:
				imageCache[slot][variant] = rotate180(image);
				break;
			}
		}
		return imageCache[slot][variant];
	}

	// slot encodes group * 200 + index within the group
	public static Image getMapImage(int slot, int variant) {
		// For example, slot 412 gives group 2 and index 12.
		int offset = slot / SLOTS_PER_GROUP;
		int index = slot % SLOTS_PER_GROUP;
		return mapImageCache[offset][index][variant];
	}

	/**
	 * Clears the group, then for each name loads /images/map/<name>.png and derives its three
	 * variants; a file that fails to load leaves that frame's four entries null and loading
	 * continues. The frames live only in mapImageCache, and the method returns null.
	 */
	public static Image[] loadMapImages(String[] names, int offset) {
		mapImageCache[offset] = null;
		mapImageCache[offset] = new Image[names.length][4];
		for (int i = 0; i < names.length; i++) {
			try {
				mapImageCache[offset][i][0] = Image
						.createImage("/images/map/" + names[i] + ".png");
				mapImageCache[offset][i][1] = mirrorHorizontal(mapImageCache[offset][i][0]);
				mapImageCache[offset][i][2] = flipVertical(mapImageCache[offset][i][0]);
				mapImageCache[offset][i][3] = rotate180(mapImageCache[offset][i][0]);
			} catch (IOException ioe) {
			}
		}
		return null;
	}

	/**
	 * Returns null instead of throwing when the resource is missing or can't be decoded, after
	 * printing the stack trace.
	 */
	public static Image loadImageFile(String filename) {
		Image image = null;
		try {
			image = Image.createImage("/images/" + filename + ".png");
		} catch (Exception e) {
			e.printStackTrace();
			image = null;
		}
		return image;
	}

	/**
	 * Cuts each frame out of the image in slot idxSrc using the row's x, y, width and height, read
	 * as unsigned bytes (0 to 255), and stores it with its three variants under group offset. The
	 * source sheet is then dropped from imageCache, so a later getImage(idxSrc) reloads it from
	 * file.
	 */
	public static void buildMapImages(int idxSrc, byte[][] frameTable, int offset) {
		int i = 0;
		mapImageCache[offset] = new Image[frameTable.length][4];
		while (i < frameTable.length) {
			mapImageCache[offset][i][0] = Image.createImage(getImage(idxSrc),
					unsignedByte(frameTable[i][0]),
					unsignedByte(frameTable[i][1]),
					unsignedByte(frameTable[i][2]),
					unsignedByte(frameTable[i][3]), 0);
			mapImageCache[offset][i][1] = mirrorHorizontal(mapImageCache[offset][i][0]);
			mapImageCache[offset][i][2] = flipVertical(mapImageCache[offset][i][0]);
			mapImageCache[offset][i][3] = rotate180(mapImageCache[offset][i][0]);
			i++;
		}
		clearImageSlot(idxSrc);
	}

	/**
	 * Replaces the slot's row with a fresh empty one, so the next getImage reloads from file and
	 * the variants are rebuilt.
	 */
	public static void clearImageSlot(int slot) {
		imageCache[slot] = null;
		imageCache[slot] = new Image[4];
	}

	public static void clearAllImageSlots() {
		for (int i = 0; i < imageCache.length; i++) {
			clearImageSlot(i);
		}
	}

	/**
	 * Queues the shape only if it survives culling; type is stored as given, so it decides which
	 * shape drawQueuedSprite draws. Coordinates are narrowed to short.
	 */
	public static void addFilledRect(byte type, int x, int y, int w, int h,
			boolean fill, int anchor, int color, int layer) {
		if (isOnScreen(x, y, w, h, anchor)) {
			spriteType[queueIndex] = type;
			spriteX[queueIndex] = (short) x;
			spriteY[queueIndex] = (short) y;
			spriteW[queueIndex] = (short) w;
			spriteH[queueIndex] = (short) h;
			spriteAnchor[queueIndex] = anchor;
			spriteColor[queueIndex] = color;
			spriteFill[queueIndex] = fill;
			spriteLayer[queueIndex] = (short) layer;
			advanceQueue();
		}
	}

	/**
	 * Same as addFilledRect with fill forced off.
	 */
	public static void addRect(byte type, int x, int y, int w, int h,
			int anchor, int color, int layer) {
		if (isOnScreen(x, y, w, h, anchor)) {
			spriteType[queueIndex] = type;
			spriteX[queueIndex] = (short) x;
			spriteY[queueIndex] = (short) y;
			spriteW[queueIndex] = (short) w;
			spriteH[queueIndex] = (short) h;
			spriteAnchor[queueIndex] = anchor;
			spriteColor[queueIndex] = color;
			spriteFill[queueIndex] = false;
			spriteLayer[queueIndex] = (short) layer;
			advanceQueue();
		}
	}

	/**
	 * Text is never culled, since its size isn't known here; drawQueuedSprite clears the string
	 * once it has drawn it.
	 */
	public static void addText(byte type, String str, int x, int y, int anchor,
			int color, int layer) {
		spriteText[queueIndex] = str;
		spriteType[queueIndex] = type;
		spriteX[queueIndex] = (short) x;
		spriteY[queueIndex] = (short) y;
		spriteAnchor[queueIndex] = anchor;
		spriteColor[queueIndex] = color;
		spriteLayer[queueIndex] = (short) layer;
		advanceQueue();
	}

	/**
	 * Like addText, but keeps align in the entry's spriteH.
	 */
	public static void addAlignedText(byte type, String str, int x, int y,
			int anchor, int color, int layer, int align) {
		spriteText[queueIndex] = str;
		spriteType[queueIndex] = type;
		spriteX[queueIndex] = (short) x;
		spriteY[queueIndex] = (short) y;
		spriteAnchor[queueIndex] = anchor;
		spriteColor[queueIndex] = color;
		spriteLayer[queueIndex] = (short) layer;
		spriteH[queueIndex] = (short) align;
		advanceQueue();
	}

	/**
	 * arcStart and arcSweep become the arc width and height for round rectangles (type 0), and the
	 * start and sweep angles for arcs (type 2).
	 */
	public static void addRoundRect(byte type, int x, int y, int w, int h,
			int arcStart, int arcSweep, boolean fill, int anchor, int color,
			int layer) {
		if (isOnScreen(x, y, w, h, anchor)) {
			spriteType[queueIndex] = type;
			spriteX[queueIndex] = (short) x;
			spriteY[queueIndex] = (short) y;
			spriteW[queueIndex] = (short) w;
			spriteH[queueIndex] = (short) h;
			spriteArcStart[queueIndex] = (short) arcStart;
			spriteArcSweep[queueIndex] = (short) arcSweep;
			spriteFill[queueIndex] = fill;
			spriteAnchor[queueIndex] = anchor;
			spriteColor[queueIndex] = color;
			spriteLayer[queueIndex] = (short) layer;
			advanceQueue();
		}
	}

	// mapData holds records of 5 bytes: tile index, x, y, mirrored x, transform
	public static void addMapSprites(byte type, int x, int y, boolean flip,
			byte[][] tileTable, byte[] mapData, int layer) {
		// mapData's length must be a multiple of 5. Each tile's x offset comes from byte 1, or
		// from byte 3 when flip is set, and its y from byte 2, all signed; its source rectangle
		// comes from tileTable as unsigned bytes. Flipping also XORs the transform with 1, turning
		// none into mirror and vertical flip into half turn, and back. The type argument is passed
		// on as the image slot, and tiles are bottom-left anchored.
		int i = 0;
		while (i < mapData.length) {
			int idx = unsignedByte(mapData[i]);
			addImageRegion(type, x + mapData[i + (flip ? 3 : 1)], y
					+ mapData[i + 2], unsignedByte(tileTable[idx][0]),
					unsignedByte(tileTable[idx][1]),
					unsignedByte(tileTable[idx][2]),
					unsignedByte(tileTable[idx][3]), 36,
					flip ? (byte) (mapData[i + 4] ^ 1) : mapData[i + 4], layer);
			i += 5;
		}
	}

	/**
	 * Queues the whole image, culled against its own size; the image must load, since its width
	 * and height are read before queuing.
	 */
	public static void addImageSprite(int slot, int x, int y, int anchor,
			byte transform, int layer) {
		if (isOnScreen(x, y, getImage(slot).getWidth(), getImage(slot)
				.getHeight(), anchor)) {
			spriteImageId[queueIndex] = (short) slot;
			spriteX[queueIndex] = (short) x;
			spriteY[queueIndex] = (short) y;
			spriteFrameX[queueIndex] = 0;
			spriteFrameY[queueIndex] = 0;
			spriteFrameW[queueIndex] = (short) getImage(slot).getWidth();
			spriteFrameH[queueIndex] = (short) getImage(slot).getHeight();
			spriteAnchor[queueIndex] = anchor;
			spriteTransform[queueIndex] = transform;
			spriteLayer[queueIndex] = (short) layer;
			spriteType[queueIndex] = 5;
			advanceQueue();
		}
	}

	/**
	 * Only the region size drives culling; the region is clamped to the image at draw time.
	 */
	public static void addImageRegion(int slot, int x, int y, int srcX,
			int srcY, int srcW, int srcH, int anchor, byte transform, int layer) {
		if (isOnScreen(x, y, srcW, srcH, anchor)) {
			spriteImageId[queueIndex] = (short) slot;
			spriteX[queueIndex] = (short) x;
			spriteY[queueIndex] = (short) y;
			spriteFrameX[queueIndex] = (short) srcX;
			spriteFrameY[queueIndex] = (short) srcY;
			spriteFrameW[queueIndex] = (short) srcW;
			spriteFrameH[queueIndex] = (short) srcH;
			spriteAnchor[queueIndex] = anchor;
			spriteTransform[queueIndex] = transform;
			spriteLayer[queueIndex] = (short) layer;
			spriteType[queueIndex] = 5;
			advanceQueue();
		}
	}

	/**
	 * Region values are signed bytes used as they are, so x, y, width and height each need to lie
	 * in 0 to 127; addMapSprites widens its bytes with unsignedByte instead.
	 */
	public static void addImageFromBytes(int slot, int x, int y, byte[] region,
			int anchor, byte transform, int layer) {
		if (isOnScreen(x, y, region[2], region[3], anchor)) {
			spriteImageId[queueIndex] = (short) slot;
			spriteX[queueIndex] = (short) x;
			spriteY[queueIndex] = (short) y;
			spriteFrameX[queueIndex] = (short) region[0];
			spriteFrameY[queueIndex] = (short) region[1];
			spriteFrameW[queueIndex] = (short) region[2];
			spriteFrameH[queueIndex] = (short) region[3];
			spriteAnchor[queueIndex] = anchor;
			spriteTransform[queueIndex] = transform;
			spriteLayer[queueIndex] = (short) layer;
			spriteType[queueIndex] = 5;
			advanceQueue();
		}
	}

	/**
	 * Same as addImageFromBytes, with the region given as shorts in the order x, y, width, height.
	 */
	public static void addImageFromShorts(int slot, int x, int y,
			short[] region, int anchor, byte transform, int layer) {
		if (isOnScreen(x, y, region[2], region[3], anchor)) {
			spriteImageId[queueIndex] = (short) slot;
			spriteX[queueIndex] = (short) x;
			spriteY[queueIndex] = (short) y;
			spriteFrameX[queueIndex] = region[0];
			spriteFrameY[queueIndex] = region[1];
			spriteFrameW[queueIndex] = region[2];
			spriteFrameH[queueIndex] = region[3];
			spriteAnchor[queueIndex] = anchor;
			spriteTransform[queueIndex] = transform;
			spriteLayer[queueIndex] = (short) layer;
			spriteType[queueIndex] = 5;
			advanceQueue();
		}
	}

	public static void addImageFromInts(int slot, int x, int y, int[] region,
			int anchor, byte transform, int layer) {
		if (isOnScreen(x, y, region[2], region[3], anchor)) {
			spriteImageId[queueIndex] = (short) slot;
			spriteX[queueIndex] = (short) x;
			spriteY[queueIndex] = (short) y;
			spriteFrameX[queueIndex] = (short) region[0];
			spriteFrameY[queueIndex] = (short) region[1];
			spriteFrameW[queueIndex] = (short) region[2];
			spriteFrameH[queueIndex] = (short) region[3];
			spriteAnchor[queueIndex] = anchor;
			spriteTransform[queueIndex] = transform;
			spriteLayer[queueIndex] = (short) layer;
			spriteType[queueIndex] = 5;
			advanceQueue();
		}
	}

	/**
	 * The stored transform uses this class's variant numbering and is translated to Sprite
	 * constants: 1 to TRANS_MIRROR, 2 to TRANS_MIRROR_ROT180, 3 unchanged, anything else none.
	 */
	public static void drawImageRegion(Graphics g, int slot, int x, int y,
			int srcX, int srcY, int w, int h, int anchor, int transform) {
		Image image = getImage(slot);
		int mirrorMode = 0;
		switch (transform) {
		case 1:
			mirrorMode = 2;
			break;
		case 2:
			mirrorMode = 1;
			break;
		case 3:
			mirrorMode = 3;
			break;
		}
		// Trims a region that reaches the right or bottom edge: a 100-wide image with srcX 80 and
		// w 30 is cut to w 20.
		if (srcX + w >= image.getWidth()) {
			w = image.getWidth() - srcX;
		}
		if (srcY + h >= image.getHeight()) {
			h = image.getHeight() - srcY;
		}
		// Skips a region that is empty after trimming or starts before the image, so drawRegion
		// never receives out-of-bounds source values.
		if (w <= 0 || h <= 0 || srcX < 0 || srcY < 0) {
			return;
		}
		g.drawRegion(image, srcX, srcY, w, h, mirrorMode, x, y, anchor);
	}

	/**
	 * Positions are world coordinates, compared with BattleView's scroll over a fixed 176 by 220
	 * view. Anchor 20 (top-left) needs the box to overlap the view on both axes; anchor 36
	 * (bottom-left) treats y as the bottom edge, so the bottom must lie below the view's top and
	 * less than h past its bottom. Any other anchor is always queued. With scrollX 74, a 30-wide
	 * box at x 40 sits at -34 and is culled.
	 */
	public static final boolean isOnScreen(int x, int y, int w, int h,
			int anchor) {
		switch (anchor) {
		case 20:
			if (x - BattleView.scrollX > -w
					&& x - BattleView.scrollX < 176
					&& y - BattleView.scrollY > -h
					&& y - BattleView.scrollY < 220) {
				return true;
			}
			return false;
		case 36:
			if (x - BattleView.scrollX > -w
					&& x - BattleView.scrollX < 176
					&& y - BattleView.scrollY > 0
					&& y - BattleView.scrollY < 220 + h) {
				return true;
			}
			return false;
		default:
			return true;
		}
	}

	/**
	 * Boxes use a bottom-left origin, spanning x to x + w and y - h to y. Edges that only touch
	 * don't count, so (0, 10, 10, 10) and (10, 10, 10, 10) return false.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		if (x1 >= x2 + w2 || x1 + w1 <= x2 || y1 <= y2 - h2 || y1 - h1 >= y2) {
			return false;
		}
		return true;
	}

	public static void drawText(Graphics g, String str, int x, int y,
			int anchor, int color) {
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Records the entry just written, then moves to the next one, wrapping at MAX_SPRITES.
	 */
	private static void advanceQueue() {
		queueOrder[queueCount++] = queueIndex;
		if (++queueIndex == MAX_SPRITES) {
			queueIndex = 0;
		}
	}

	public static void drawQueuedSprite(Graphics g, int idx) {
		switch (spriteType[idx]) {
		case 0:
			// Round rects, rects and arcs are drawn from their top edge, so unless the anchor is
			// top-left (0x10 | 4, which is 20), y is taken as the bottom and h is subtracted.
			int ry = spriteY[idx];
			if (spriteAnchor[idx] != (0x10 | 4)) {
				ry = spriteY[idx] - spriteH[idx];
			}
			g.setColor(spriteColor[idx]);
			if (spriteFill[idx]) {
				g.fillRoundRect(spriteX[idx], ry, spriteW[idx], spriteH[idx],
						spriteArcStart[idx], spriteArcSweep[idx]);
			} else {
				g.drawRoundRect(spriteX[idx], ry, spriteW[idx], spriteH[idx],
						spriteArcStart[idx], spriteArcSweep[idx]);
			}
			break;
		case 1:
			ry = spriteY[idx];
			if (spriteAnchor[idx] != (0x10 | 4)) {
				ry = spriteY[idx] - spriteH[idx];
			}
			g.setColor(spriteColor[idx]);
			if (spriteFill[idx]) {
				g.fillRect(spriteX[idx], ry, spriteW[idx], spriteH[idx]);
			} else {
				g.drawRect(spriteX[idx], ry, spriteW[idx], spriteH[idx]);
			}
			break;
		case 2:
			ry = spriteY[idx];
			if (spriteAnchor[idx] != 20) {
				ry = spriteY[idx] - spriteH[idx];
			}
			g.setColor(spriteColor[idx]);
			if (spriteFill[idx]) {
				g.fillArc(spriteX[idx], ry, spriteW[idx], spriteH[idx],
						spriteArcStart[idx], spriteArcSweep[idx]);
			} else {
				g.drawArc(spriteX[idx], ry, spriteW[idx], spriteH[idx],
						spriteArcStart[idx], spriteArcSweep[idx]);
			}
			break;
		case 3:
			g.setColor(spriteColor[idx]);
			// For lines, the width and height entries hold the end point.
			g.drawLine(spriteX[idx], spriteY[idx], spriteW[idx], spriteH[idx]);
			break;
		case 4:
			drawText(g, spriteText[idx], spriteX[idx], spriteY[idx],
					spriteAnchor[idx], spriteColor[idx]);
			// Drops the string reference once drawn.
			spriteText[idx] = null;
			break;
		case 5:
			drawImageRegion(g, spriteImageId[idx], spriteX[idx], spriteY[idx],
					spriteFrameX[idx], spriteFrameY[idx], spriteFrameW[idx],
					spriteFrameH[idx], spriteAnchor[idx], spriteTransform[idx]);
			break;
		}
	}

	/**
	 * True when bit number bit of value is set; testBit(5, 2) is true and testBit(5, 1) is false.
	 */
	public static boolean testBit(short value, byte bit) {
		return ((value >> bit) & 0x1) == 1;
	}

	/**
	 * Widens a byte to the range 0 to 255, so -1 becomes 255.
	 */
	public static int unsignedByte(byte b) {
		int value = b;
		if (b < 0) {
			value += 256;
		}
		return value;
	}
}
