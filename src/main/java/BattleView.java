/**
 * Runs the battle camera and queues the stage backdrop and full-screen effects into SpriteManager;
 * nothing here draws directly. scrollX and scrollY are static because SpriteManager.isOnScreen
 * reads them to cull every queued sprite. followTarget eases the camera toward a target and
 * applies the shake, while updateTimers picks one backdrop per call from the effect timers.
 */
public class BattleView {
	static int screenWidth;
	static int screenHeight;
	public static final byte MARGIN_20 = 20;
	public static final byte MARGIN_30 = 30;
	static int mapWidth;
	static int screenBottom;
	int centerOffset;
	int tick;
	static int scrollX;
	static int scrollY;
	BattleGame parent;
	int attackTimer;
	int deathTimer;
	int hitTimer;
	int flashTimer;
	static int bgOffset = 0;
	/**
	 * Image slot for each stage index, here slots 1 to 5 of SpriteManager.IMAGE_NAMES.
	 */
	static byte[] stageImages = { 1, 2, 3, 4, 5 };
	public static final int PANEL_OFFSET_47 = 47;
	public static final int ROW_HEIGHT_39 = 39;
	int rowCount;
	static byte shakeFrames = 0;

	public BattleView(int w, int h, BattleGame parent) {
		screenWidth = w;
		screenHeight = h;
		this.parent = parent;
		centerOffset = w / 2;
		tick = 0;
		mapWidth = 250;
		screenBottom = screenHeight;
	}

	/**
	 * Moves the camera at most 20 pixels per call toward targetX minus half the screen, snapping
	 * once within 20, then clamps to [0, mapWidth - screenWidth]; with a 176-wide screen, targetX
	 * 200 and scrollX 0, the gap is 112, so scrollX becomes 20.
	 */
	public void followTarget(int targetX, int wordCount) {
		if (Math.abs(targetX - scrollX - centerOffset) > 20) {
			if (targetX - scrollX - centerOffset >= 20) {
				scrollX += 20;
			} else {
				scrollX -= 20;
			}
		} else {
			scrollX = targetX - centerOffset;
		}
		scrollX = Math.max(scrollX, 0);
		scrollX = Math.min(scrollX, mapWidth - screenWidth);
		updateShake();
	}

	public void clampScroll(int targetX, int wordCount) {
		scrollX = targetX - centerOffset;
		scrollX = Math.max(scrollX, 0);
		scrollX = Math.min(scrollX, mapWidth - screenWidth);
	}

	/**
	 * flashTimer's overlay is queued independently of the chain below, whose timers are exclusive
	 * in the order death, hit, attack; when deathTimer counts down to 0 it sets
	 * GameMIDlet.resetDelay to 100.
	 */
	public void updateTimers() {
		if (flashTimer > 0) {
			flashTimer--;
			drawThrowBackdrop();
		}
		if (deathTimer > 0) {
			deathTimer--;
			drawRedFlash();
			if (deathTimer == 0) {
				GameMIDlet.resetDelay = 100;
			}
		} else if (hitTimer > 0) {
			hitTimer--;
			drawBlackFlash();
		} else if (attackTimer > 0) {
			attackTimer--;
			drawSuperBackdrop();
		} else {
			drawStage();
		}
	}

	public static void drawScrollingBackground(int imageId, int x, int y,
			int speed, int layer) {
		int imgW = SpriteManager.getImage(imageId).getWidth();
		// One tile more than fits, plus one spare, covers the gap left by the negative offset:
		// imgW 100 on a 176-wide screen gives 3 tiles.
		int n = screenWidth / imgW + 2;
		// bgOffset is shared by every call, so each call advances it again; adding imgW keeps it
		// above -imgW, so -99 minus a speed of 3 becomes -2.
		bgOffset -= speed;
		if (bgOffset <= -imgW) {
			bgOffset = imgW + bgOffset;
		}
		for (int i = 0; i < n; i++) {
			SpriteManager.addImageSprite(imageId, x + bgOffset + i * imgW, y, 20, (byte) 0, layer);
		}

		if (GameScreen.currentState == GameScreen.STATE_MAIN_MENU) {
			for (int i = 0; i < n; i++) {
				SpriteManager.addImageRegion(imageId, x + bgOffset + i * imgW, y, 0, 0, imgW, 62,
						20, (byte) 0, layer + 25);
			}
			for (int i = 0; i < n; i++) {
				SpriteManager.addImageRegion(imageId, x + bgOffset + i * imgW, y + screenHeight - 62,
						0, screenHeight - 62, imgW, 98, 20, (byte) 0,
						layer + 25);
			}
		}
	}

	private void drawStage() {
		switch (GameScreen.stageIndex) {
		case 0:
			SpriteManager.addFilledRect((byte) 1, 0, 22, 250, 27, true, 20,
					7786449, 0);
		}
		// Stages 3 and 4 add a mirrored copy of the stage image, bottom-anchored at x 125 beside
		// the unmirrored one at x 0.
		if (GameScreen.stageIndex == 3
				|| GameScreen.stageIndex == 4) {
			SpriteManager.addImageSprite(
					stageImages[GameScreen.stageIndex], 125, 199, 36,
					(byte) 1, 0);
		}
		if (GameScreen.stageIndex == 4) {
			SpriteManager.addImageSprite(6, 88, 133, 20, (byte) 0, 0);
		}

		SpriteManager.addImageSprite(stageImages[GameScreen.stageIndex],
				0, 199, 36, (byte) 0, 0);

		SpriteManager
				.addFilledRect((byte) 1, 0, 300, 250, 20, true, 20, 0, 0);
	}

	public void drawRowGrid(int x, int y, int layer, int imageId) {
		rowCount = mapWidth / 39 + 1;
		for (int i = 0; i < rowCount; i++) {
			SpriteManager.addImageSprite(imageId, x + i * 39, y, 36, (byte) 0,
					layer);
		}
	}

	public void drawSuperBackdrop() {
		SpriteManager
				.addImageSprite(
						GameMIDlet.blinkPhase % 2 == 0 ? 61
								: 62, scrollX, scrollY
								+ 22, 20, (byte) 0, 0);
	}

	private void drawThrowBackdrop() {
		SpriteManager.addFilledRect((byte) 1, scrollX, scrollY, screenWidth,
				screenHeight, true, 20, 0, 199);
	}

	private void drawRedFlash() {
		int color = GameMIDlet.blinkPhase % 2 == 0 ? 16711680 : 16777215;
		SpriteManager.addFilledRect((byte) 1, scrollX, scrollY, screenWidth,
				screenHeight, true, 20, color, 10);
	}

	private void drawBlackFlash() {
		int color = GameMIDlet.blinkPhase % 2 == 0 ? 0 : 16777215;
		SpriteManager.addFilledRect((byte) 1, scrollX, scrollY, screenWidth,
				screenHeight, true, 20, color, 10);
	}

	// shakes the view vertically by alternating the vertical scroll
	public void updateShake() {
		// The sign follows the parity after the decrement, so 4 frames move by -2, +2, -2, +2 and
		// end where they began before scrollY is reset to 0.
		if (shakeFrames > 0) {
			shakeFrames--;
			scrollY = shakeFrames % 2 == 0 ? scrollY + 2
					: scrollY - 2;
		} else {
			scrollY = 0;
		}
	}
}
