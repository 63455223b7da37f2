import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private String portalUrl = "http://portal.example/gamecms/go/jpgd";
	private Image logoImage;
	private int counter = 0;
	private Image[] menuImages;
	private int[] values;
	private boolean pending;
	private boolean ready;
	public static String[] menuTexts;
	public static String[] infoTexts;
	private static byte gameState;
	private boolean transitioning;
	public static boolean globalFlag;
	static Loader cacheLoader;
	private Image frameImage;
	private int bonusTick;
	private boolean enteringName;
	static byte bonusLevel;
	private int shakeX = 8;
	private int shakeY = 8;
	private int scrollOffsetX = 0;
	private int scrollOffsetY = 0;

	private static int cameraX, cameraY;
	private int mapCols;
	private int mapRows;
	private int tileWidth;
	private int tileHeight;
	private int viewCols;
	private int viewRows;
	public static int currentLevel;
	private int readPos;
	private int lastTile;
	private static int globalTick;
	private int attackPower;
	private static int fadeAlpha;
	public static Particle[] particles;
	private String[] labels2;
	private int[] costs;
	private byte blocked;
	private static boolean loaded;
	public static Image logoImage2;
	private static Image blinkIcon;
	private Image buttonImage;
	private Image titleImage;
	private Image[] bannerImages;
	private Image buttonImage2;
	private Image[] animFrames;
	private Image buttonImage3;
	private static boolean bonusUnlocked;
	private int animFrame2;
	private int animTick3;
	private static Image gemImage;
	private static Image bgImage2;
	private static Graphics screenGraphics;
	private static Font font;
	static Loader loader;
	public static int screenWidth, screenHeight;
	private static Image[] heroFrames;
	private static Image[] barImages;
	private static Image[] loadImages;
	private static Image backgroundImage;
	private static Image bigDigitImage;
	private static Image digitImage;
	private byte[][] groundLayer;
	private byte[][] collisionData;
	private Image buffer;
	static Actor player;
	private static int spriteCount;
	private static int effectCount;
	private static int decalCount;
	private static byte bonusCount;
	private static Actor[] actors;
	private static Item[] items;
	private static Effect[] effects;
	private int barWidth;

	/**
	 * Draws the HUD: the player's bars and counter, the current target's bar when currentLevel >
	 * 0, and the sliding bonus score. Each bar is drawn by clipping to a width proportional to a
	 * value over its maximum, then drawing the full bar image inside that clip.
	 */
	private void drawHud(Graphics gc) {
		gc.setClip(0, 0, screenWidth, screenHeight);
		gc.drawImage(titleImage, 0, screenHeight - 3, 0);
		gc.drawImage(this.bannerImages[0], 6, 12, 0);
		gc.drawImage(this.barImages[0], 6 + this.bannerImages[0].getWidth(), 17, 0);
		gc.drawImage(this.animFrames[player.hitboxSpan], 21, 17 + barImages[0].getHeight(), 0);
		gc.drawImage(buttonImage2, 22 + 6 + this.animFrames[0].getWidth(), 19 + barImages[0].getHeight(), 0);
		this.drawDigits(gc, new StringBuffer().append("").append(player.hitboxOffset).toString(), digitImage,
				32 + 6 + this.animFrames[0].getWidth(), 17 + this.barImages[0].getHeight(),
				digitImage.getWidth() / 10);
		if (currentLevel > 0) {
			if (!actors[currentLevel].hidden) {
				gc.setClip(0, 0, screenWidth, screenHeight);
				gc.drawImage(bannerImages[actors[currentLevel].kind], 6, 42, 0);
				gc.drawImage(barImages[2], 6 + bannerImages[0].getWidth(), 54, 0);
				if (actors[currentLevel].baseWidth <= 0 && globalTick % 2 == 0) {
					gc.drawImage(this.blinkIcon, 7, 43, 0);
				}
				// Clip width scales baseWidth to a 40 px bar, e.g. baseWidth 15 of attackRange 60
				// gives 10 px. attackRange must not be zero.
				gc.setClip(6 + this.bannerImages[0].getWidth(), 54,
						actors[currentLevel].baseWidth * 40 / actors[currentLevel].attackRange, 7);
				gc.drawImage(barImages[3], 6 + bannerImages[0].getWidth(), 54, 0);
			}
		}
		this.drawDigits(gc, new StringBuffer().append("").append(player.lastAnim).toString(), this.digitImage, 30, 1,
				this.digitImage.getWidth() / 10);
		// A bonusLevel from 0 to 9 resets the slide. -1 or anything above 9 slides the big score
		// in from the right by 10 px per frame, stopping once it reaches half the screen width.
		if (bonusLevel <= 9 && bonusLevel != -1) {
			this.animTick3 = 0;
		} else {
			if (this.animTick3 < screenWidth >> 1) {
				this.animTick3 += 10;
				this.drawDigits(gc,
						new StringBuffer().append("").append(bonusLevel != -1 ? ((bonusLevel / 5) * 500) : 500)
								.toString(),
						bigDigitImage, screenWidth - animTick3, 1, bigDigitImage.getWidth() / 10);
			}
			if (bonusLevel > 9) {
				this.bonusTick += 1;
			}
		}
		// Both player bars scale to 65 px: baseWidth over attackRange, then hitboxX over hitboxY.
		// Neither divisor may be zero.
		gc.setClip(6 + this.bannerImages[0].getWidth(), 17, player.baseWidth * 65 / player.attackRange, 7);
		gc.drawImage(barImages[1], 6 + this.bannerImages[0].getWidth(), 17, 0);
		gc.setClip(6 + this.bannerImages[0].getWidth(), 24, player.hitboxX * 65 / player.hitboxY, 7);
		gc.drawImage(barImages[1], 6 + this.bannerImages[0].getWidth(), 17, 0);
		if (bonusCount > 1) {
			// Width is ((bonusCount + 1) * 18 - barWidth) * 65 / 18, e.g. bonusCount 2 and
			// barWidth 18 give 130 px.
			gc.setClip(6 + this.bannerImages[0].getWidth(), 294, (((bonusCount + 1) * 18) - this.barWidth) * 65 / 18, 7);
			gc.drawImage(barImages[1], 6 + this.bannerImages[0].getWidth(), 287, 0);
			if (this.animFrame2 < bonusCount) {
				this.animFrame2 = bonusCount;
			}
		}
	}

	/**
	 * Sets state 42, loads the two loading images that are still missing, then runs the script
	 * named by labels2[nextIdx]. labels2[nextIdx] must be non-null.
	 */
	private void loadStage(int nextIdx) {
		gameState = 42;
		this.loadImages = new Image[2];
		for (int i = 0; i < this.loadImages.length; i++) {
			if (this.loadImages[i] == null) {
				this.loadImages[i] = this.loadImage(new StringBuffer().append("/load").append(i).append(".png").toString());
			}
		}
		this.attackPower = 0;
		this.loadScript(loader, new StringBuffer().append("/").append(this.labels2[nextIdx]).toString());
		fadeAlpha = 3;
	}

	private void handleMove(int dir) {
		player.setState(dir);
		// tile index under the centre of the player's hitbox
		int tile = ((player.offsetY + player.hitOffsetY + player.hitHeight / 2) / tileHeight * mapCols)
				+ ((player.offsetX + player.hitOffsetX + player.hitWidth / 2) / tileWidth);
		int target = tile;
		int found = -1, i = 0;
		// The first entry in costs equal to this tile that also has a non-null label wins.
		for (; i < costs.length; i++) {
			if ((target == costs[i]) && this.labels2[i] != null) {
				found = i;
				break;
			}
		}
		// A stage change fires only on entering a new tile, not while standing on it, only when
		// fadeAlpha is 5, and never while particles[2].variant is 3, 5 or 12.
		if ((found != -1) && (lastTile != tile) && fadeAlpha == 5
				&& particles[2].variant != 3 && particles[2].variant != 5 && particles[2].variant != 12) {
			this.loadStage(found);
		} else {
			lastTile = tile;
			byte savedState = player.state;
			Actor actor = player;
			// The state is inverted before canMove and restored afterwards. canMove flips the
			// direction again for kind 0, so the test checks the step moveView will take.
			switch (player.state) {
			case 4: {
				actor.setState(3);
				break;
			}
			case 3: {
				actor.setState(4);
				break;
			}
			case 2: {
				actor.setState(1);
				break;
			}
			case 1: {
				actor.setState(2);
				break;
			}
			}
			if (this.canMove(player)) {
				this.moveView(player.state);
			}
			player.setState(savedState);
		}
	}

	private void moveRightwards(Actor player) {
		// State 3 or 4 is chosen relative to facing, so "rightwards" means forward or backward
		// depending on where the actor faces.
		player.state = (player.facing == 1 ? (byte) 4 : (byte) 3);
		this.step(player);
	}

	private void moveLeftwards(Actor player) {
		player.state = player.facing == -1 ? (byte) 4 : (byte) 3;
		this.step(player);
	}

	private void moveUp(Actor actor) {
		actor.state = 1;
		this.step(actor);
	}

	private void moveDown(Actor actor) {
		actor.state = 2;
		this.step(actor);
	}

	private static void halt(Actor actor) {
		if (actor.animIndex != 4) {
			actor.setAnimation(4);
		}

	}

	/**
	 * Tests the actor's next step against map bounds, nine hitbox points on the walkable grid, and
	 * the hitboxes of other on-screen actors. Kind 0 moves opposite to the state's nominal
	 * direction. Horizontal steps are twice the speed.
	 */
	private boolean canMove(Actor actor) {
		int boxX = actor.offsetX + actor.hitOffsetX;
		int boxY = actor.offsetY + actor.hitOffsetY;
		int x = actor.offsetX;
		int y = actor.offsetY;
		switch (actor.state) {
		case 1: {
			boxY += (actor.kind == 0 ? actor.speed : -actor.speed);
			y += (actor.kind == 0 ? actor.speed : -actor.speed);
			break;
		}
		case 2: {
			boxY += (actor.kind == 0 ? -actor.speed : actor.speed);
			y += (actor.kind == 0 ? -actor.speed : actor.speed);
			break;
		}
		case 3: {
			boxX += (actor.kind == 0 ? 2 * actor.speed : -2 * actor.speed);
			x += (actor.kind == 0 ? 2 * actor.speed : -2 * actor.speed);
			break;
		}
		case 4: {
			boxX += (actor.kind == 0 ? -2 * actor.speed : 2 * actor.speed);
			x += (actor.kind == 0 ? -2 * actor.speed : 2 * actor.speed);
			break;
		}
		}
		// The left edge keeps a margin of one horizontal step, 2 * speed, so x never reaches 0.
		if (x < 2 * actor.speed || y < 0 || x + actor.width >= mapCols * tileWidth
				|| y + actor.height >= mapRows * tileHeight) {
			return false;
		}
		// The nine probes are the corners, the edge midpoints and the centre of the hitbox after
		// the step. Any blocked tile stops the move.
		if (!this.isWalkable((boxX + actor.hitWidth / 2) / tileWidth, boxY / tileHeight)) {
			return false;
		}
		if (!this.isWalkable((boxX + actor.hitWidth / 2) / tileWidth,
				(boxY + actor.hitHeight) / tileHeight)) {
			return false;
		}
		if (!this.isWalkable(boxX / tileWidth, (boxY + actor.hitHeight / 2) / tileHeight)) {
			return false;
		}
		if (!this.isWalkable((boxX + actor.hitWidth) / tileWidth, (boxY + actor.hitHeight / 2) / tileHeight)) {
			return false;
		}
		if (!this.isWalkable(boxX / tileWidth, boxY / tileHeight)) {
			return false;
		}
		if (!this.isWalkable((boxX + actor.hitWidth) / tileWidth, boxY / tileHeight)) {
			return false;
		}
		if (!this.isWalkable((boxX + actor.hitWidth) / tileWidth, (boxY + actor.hitHeight) / tileHeight)) {
			return false;
		}
		if (!this.isWalkable(boxX / tileWidth, (boxY + actor.hitHeight) / tileHeight)) {
			return false;
		}
		if (!this.isWalkable((boxX + actor.hitWidth / 2) / tileWidth,
				(boxY + actor.hitHeight / 2) / tileHeight)) {
			return false;
		}
		boolean passable = true;
		// Only actors with kind below 10 that are on screen and have a different spriteIndex can
		// block.
		for (int j = 0; j < spriteCount; j++) {
			if (this.isOnScreen(actors[j]) && actors[j].kind < 10) {
				Math.abs(actors[j].offsetX - actor.offsetX);
				Math.abs(actors[j].offsetY - actor.offsetY);
				if (actors[j].spriteIndex != actor.spriteIndex) {
					if (actors[j].hitsHitbox(boxX, boxY)) {
						passable = false;
					} else if (actors[j].hitsHitbox(boxX + actor.hitWidth, boxY)) {
						passable = false;
					} else if (actors[j].hitsHitbox(boxX, boxY + actor.hitHeight)) {
						passable = false;
					} else if (actors[j].hitsHitbox(boxX + actor.hitWidth, boxY + actor.hitHeight)) {
						passable = false;
					} else if (actors[j].hitsHitbox(boxX + actor.hitWidth / 2, boxY + actor.hitHeight / 2)) {
						passable = false;
					}
					// When initialY is 1 and the blocker still has baseWidth, the move is allowed
					// anyway and the loop returns true.
					if (!passable && actor.initialY == 1 && actors[j].baseWidth > 0) {
						if ((player.facing < 0 && player.drawX - (player.width >> 1) - actors[j].drawX
								- (actors[j].width >> 1) > 4
								&& player.drawX - (player.width >> 1) - actors[j].drawX - (actors[j].width >> 1) < 10)
								|| (player.facing > 0
										&& player.drawX + (player.width >> 1) - actors[j].drawX + (actors[j].width >> 1) < -4
										&& player.drawX + (player.width >> 1) - actors[j].drawX
												+ (actors[j].width >> 1) > -10)) {
							Math.abs(player.offsetY + player.height - actors[j].offsetY - actors[j].height);
						}
						return true;
					}
				}
			}
		}
		return true;
	}

	private void step(Actor player) {
		if (player != null && player.active) {
			if (!this.canMove(player)) {
				if (player.animIndex != 11) {
					return;
				}
			}
			// Unlike canMove, this lets offsetX go as far as half the width past the left edge.
			if (player.offsetX < -(player.width >> 1) || player.offsetY < 0
					|| player.offsetX + player.width >= mapCols * tileWidth
					|| player.offsetY + player.height >= mapRows * tileHeight) {
				return;
			}
			if (player.animIndex == 0) {
				player.setAnimation(1);
			}
			switch (player.state) {
			case 1:
				player.posY -= player.speed;
				player.offsetY -= player.speed;
				break;
			case 2:
				player.posY += player.speed;
				player.offsetY += player.speed;
				break;
			case 3:
				// Horizontal movement is double speed, matching the double step used in canMove
				// and scrollView.
				player.posX -= 2 * player.speed;
				player.offsetX -= 2 * player.speed;
				break;
			case 4:
				player.posX += 2 * player.speed;
				player.offsetX += 2 * player.speed;
				break;
			default:
				break;
			}
		}
	}

	private boolean isWalkable(int col, int row) {
		// Tiles off the map, tiles with ground <= 0, and tiles with negative collision data are
		// all blocked. Both layers are indexed [col][row].
		if (col < 0 || col >= mapCols || row < 0 || row >= mapRows || this.groundLayer[col][row] <= 0
				|| this.collisionData[col][row] < 0) {
			return false;
		}
		return true;
	}

	/**
	 * Uses the absolute camera offset because the camera moves into negative values. Horizontal
	 * slack lets wide actors count as visible before they fully enter the screen.
	 */
	private static boolean isOnScreen(Actor actor) {
		if (actor == null || actor.hidden) {
			return false;
		} else if (actor.offsetX + 2 * actor.width > Math.abs(cameraX)
				&& actor.offsetY + actor.height > Math.abs(cameraY)
				&& actor.offsetX - actor.width < Math.abs(cameraX) + screenWidth
				&& actor.offsetY < Math.abs(cameraY) + screenHeight) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true when the player's centre lies on the side of the screen centre that calls for
	 * scrolling in that direction. Unknown directions always return true.
	 */
	private static boolean isInDirection(int dir) {
		int centerX = player.posX + player.width / 2;
		int centerY = player.posY + player.height / 2;
		int halfX = screenWidth >> 1;
		int halfY = screenHeight >> 1;
		if (dir == 3) {
			if (centerX < halfX) {
				return false;
			} else {
				return true;
			}
		} else if (dir == 4) {
			if (centerX > halfX) {
				return false;
			} else {
				return true;
			}
		} else if (dir == 1) {
			if (centerY < halfY) {
				return false;
			} else {
				return true;
			}
		} else if (dir == 2) {
			if (centerY > halfY) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	private static Actor findActorById(int id) {
		if (id < 0) {
			return null;
		} else {
			for (int i = 0; i < spriteCount; i++) {
				if (actors[i].spriteIndex == id) {
					return actors[i];
				}
			}
			return null;
		}
	}

	/**
	 * Moves the camera unless it already sits at the map edge. cameraX ranges from screenWidth -
	 * mapCols * tileWidth up to 0. Horizontal steps are doubled. Returns false when clamped, so
	 * the caller moves the player on screen instead.
	 */
	private boolean scrollView(int dir, int step) {
		switch (dir) {
		case 3:
			if (cameraX > screenWidth - mapCols * tileWidth) {
				cameraX -= step * 2;
				return true;
			}
			return false;
		case 4:
			if (cameraX < 0) {
				cameraX += step * 2;
				return true;
			}
			return false;
		case 1:
			if (cameraY > screenHeight - mapRows * tileHeight) {
				cameraY -= step;
				return true;
			}
			return false;
		case 2:
			if (cameraY < 0) {
				cameraY += step;
				return true;
			}
			return false;
		default:
			return true;
		}
	}

	private void moveView(int dir) {
		if (isInDirection(dir)) {
			if (scrollView(dir, player.speed)) {
				player.move(dir);
			} else {
				player.moveWithin(dir, 0, 0, screenWidth, screenHeight, player.speed);
			}
		} else {
			player.moveWithin(dir, 0, 0, screenWidth, screenHeight, player.speed);
		}
	}

	/**
	 * Resets the camera and replays scroll steps, so the view ends up at the same place as if the
	 * player had walked there. The row count is padded by 7 tiles.
	 */
	private void centerView(int col, int row) {
		cameraY = cameraX = 0;
		player.reset();
		for (int i = 0; i < col * tileWidth; i += 2 * player.speed) {
			this.moveView(3);
		}
		for (int i = 0; i < (row + 7) * tileHeight; i += player.speed) {
			this.moveView(1);
		}
	}

	/**
	 * Steps the actor one row or column toward the target each call, rows first. Reaching the
	 * target cell starts stage 0. Input is driven only when spriteIndex is 0.
	 */
	private void pursue(Actor actor, int targetCol, int targetRow, int extra) {
		if (actor.facing == -1) {
			actor.facing = 1;
		}
		if (actor.offsetY / tileHeight > targetRow) {
			if (actor.spriteIndex == 0) {
				if (player.animIndex != 2) {
					player.setAnimation(2);
				}
				this.handleMove(1);
			}
		} else if (actor.offsetY / tileHeight < targetRow) {
			if (actor.spriteIndex == 0) {
				if (player.animIndex != 2) {
					player.setAnimation(2);
				}
				this.handleMove(2);
			}
		} else if (actor.offsetY / tileHeight == targetRow) {
			if (actor.offsetX / tileWidth < targetCol) {
				if (actor.spriteIndex == 0) {
					if (player.animIndex != 3) {
						player.setAnimation(3);
					}
					// Moves twice per call, so horizontal approach runs at twice the per-call
					// rate.
					this.handleMove(4);
					this.handleMove(4);
				}
			} else if (actor.offsetX / tileWidth == targetCol) {
				this.loadStage(0);
			}
		}
	}

	/**
	 * Clears the level. References are dropped before each System.gc() so that memory can be
	 * reclaimed. The counters are zeroed after the loops that rely on them.
	 */
	private void unloadLevel(boolean release) {
		player = null;
		for (int i = 0; i < spriteCount; i++) {
			actors[i] = null;
		}
		for (int i = 0; i < effectCount; i++) {
			effects[i] = null;
		}
		for (int i = 0; i < items.length; i++) {
			items[i] = null;
		}
		decalCount = 0;
		spriteCount = decalCount;
		effectCount = spriteCount;
		backgroundImage = null;
		buffer = null;
		barImages = null;
		gemImage = null;
		bgImage2 = null;
		heroFrames = null;
		clearSprites();
		System.gc();
		collisionData = null;
		groundLayer = null;
		cacheLoader = null;
		System.gc();
		this.attackPower = 0;
	}

	private void startLoading(String bg) {
		this.transitioning = true;
		globalTick = 0;
		gameState = 9;
	}

	private void loadHudImages() {
		this.loadImages = null;
		cacheLoader = null;
		System.gc();
		transitioning = false;
		this.attackPower = 0;
		globalTick = 0;
		// The banner set depends on particles[2].variant. Slots not loaded stay null, so drawHud
		// must only index loaded banners.
		if (particles[2].variant == 0) {
			bannerImages = new Image[4];
			for (int i = 0; i < bannerImages.length; i++) {
				bannerImages[i] = loadImage(new StringBuffer().append("/h_").append(i).append(".png").toString());
			}
		} else if (particles[2].variant == 1) {
			bannerImages = new Image[2];
			bannerImages[0] = loadImage("/h_0.png");
			bannerImages[1] = loadImage("/h_3.png");
		} else if (particles[2].variant == 2) {
			bannerImages = new Image[8];
			bannerImages[7] = loadImage("/h_7.png");
			bannerImages[0] = loadImage("/h_0.png");
			bannerImages[1] = loadImage("/h_5.png");
		} else if (particles[2].variant == 3) {
			bannerImages = new Image[3];
			bannerImages[2] = loadImage("/h_2.png");
			bannerImages[0] = loadImage("/h_0.png");
		} else if (particles[2].variant == 4) {
			bannerImages = new Image[3];
			bannerImages[2] = loadImage("/h_9.png");
			bannerImages[0] = loadImage("/h_0.png");
		} else if (particles[2].variant == 5) {
			bannerImages = new Image[3];
			bannerImages[2] = loadImage("/h_10.png");
			bannerImages[0] = loadImage("/h_0.png");
		} else if (particles[2].variant == 6) {
			bannerImages = new Image[9];
			bannerImages[8] = loadImage("/h_6.png");
			bannerImages[2] = loadImage("/h_10.png");
			bannerImages[0] = loadImage("/h_0.png");
		} else if (particles[2].variant == 7) {
			bannerImages = new Image[9];
			bannerImages[1] = loadImage("/h_3.png");
			bannerImages[0] = loadImage("/h_0.png");
		} else if (particles[2].variant == 8) {
			bannerImages = new Image[9];
			bannerImages[2] = loadImage("/h_10.png");
			bannerImages[0] = loadImage("/h_0.png");
		} else if (particles[2].variant == 9) {
			bannerImages = new Image[10];
			bannerImages[9] = loadImage("/h_11.png");
			bannerImages[1] = loadImage("/h_5.png");
			bannerImages[0] = loadImage("/h_0.png");
		}
		gameState = 6;
	}

	/**
	 * Draws a 16 px grid of black squares. dir 0 grows them until they cover the screen, then ends
	 * the level. dir 1 shrinks them back. Three steps run per frame.
	 */
	private void drawTransition(Graphics gc, int dir) {
		gc.setColor(0);
		gc.setClip(0, 0, this.screenWidth, this.screenHeight);
		int cols = this.screenWidth / 16 + 1;
		int rows = this.screenHeight / 16 + 1;
		for (int i = 0; i < cols; i++) {
			for (int j = 0; j < rows; j++) {
				gc.fillRect(this.shakeX + (i << 4), this.shakeY + (j << 4), this.scrollOffsetX, this.scrollOffsetY);
			}
		}
		if (dir == 0) {
			for (int i = 0; i < 3; i++) {
				if (this.shakeX >= 0) {
					this.shakeX--;
				}
				if (this.scrollOffsetX < 16) {
					this.scrollOffsetX++;
				}
				if (this.shakeY >= 0) {
					this.shakeY--;
				}
				if (this.scrollOffsetY < 16) {
					// Once the squares reach 16 px the screen is covered. The score is recorded
					// and the level unloaded before going to name entry (state 40) or to the menu.
					this.scrollOffsetY++;
				} else {
					this.recordScore();
					System.out.println("time");
					this.unloadLevel(true);
					if (this.enteringName) {
						this.bannerImages = new Image[1];
						gameState = 40;
						return;
					}
					this.loadMenu();
				}
			}
		} else if (dir == 1) {
			for (int idx = 0; idx < 3; idx++) {
				if (this.shakeX < 8) {
					this.shakeX++;
				}
				if (this.scrollOffsetX > 0) {
					this.scrollOffsetX--;
				}
				if (this.shakeY < 8) {
					this.shakeY++;
				}
				if (this.scrollOffsetY > 0) {
					this.scrollOffsetY--;
				}
			}
		}
	}
}
