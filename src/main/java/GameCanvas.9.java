import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas. It draws whichever screen gameState selects. Several states also advance animation
 * counters and actor updates while painting, so each paint call is one game step as well as one
 * frame.
 */
public final class GameCanvas extends Canvas implements Runnable {

	private String portalUrl = "http://games.example/gamecms/go/jpgd";
	private Image exitImage;
	private Image[] speakerImages;
	private int[] menuSlideX;
	private byte speakerVariant;
	private static boolean started;
	public static Image sparkImage;
	private Image soundOnImage;
	private Image soundOffImage;
	private Image yesImage;
	private Image noImage;
	private Image[] headImages;
	private Image stockIcon;
	private Image[] portraitImages;
	private Image hitBanner;
	private Image continueImage;
	private Image storyImage;
	private byte speaker;
	private int dialogTicks;
	private int hitDigitsX;
	private int hitBannerX;
	private int maxCombo;
	private int comboCount;
	private int bonusTotal;
	private boolean ready;
	private char[] letters = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
			'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
	private int[] rankScores = { 500, 400, 300, 200, 100 };
	private int currentLetter;
	private int blinkTicks;
	private boolean firstLetterSet;
	private boolean secondLetterSet;
	private boolean thirdLetterSet;
	private boolean enteringName;
	private int rankRow;
	private int[][] rankNames = new int[3][5];
	private int menuTicks;
	private static Image mapImage;
	public static String[] hintTexts;
	private static byte gameState;
	private boolean downHeld;
	private boolean upHeld;
	private static Font smallFont;
	private static Font baseFont;
	public static int lineHeight;
	private static int charWidth;
	private static int frameDelay;
	public static int screenWidth;
	public static int screenHeight;
	private static Image splashImage;
	static Image menuCursorImage;
	private static Image logoImage;
	private static Image titleImage;
	private Image startBackground;
	private static Image[] menuItemImages;
	private static Image[] barImages;
	private static Image[] loadingImages;
	private static Image panelBackground;
	private static Image pressKeyImage;
	private static Image hitDigitsImage;
	private static Image numberImage;
	static int soundSetting;
	static Actor player;
	private static int actorCount;
	private static int effectCount;
	private static Actor[] actors;
	private static Item[] items;
	private static Effect[] effects;
	private byte itemCount;
	private static int cameraX;
	private static int cameraY;
	private static int stateTicks;
	private int menuIndex = 0;
	private static String[] pageText;
	private int loadProgress;
	private int scrollY = 0;
	private static int painted;
	static int linesLeft;
	private static byte hitCount;
	static byte lastHitCount;
	static boolean screenFlash;

	/**
	 * Dispatches on gameState. Images are loaded lazily on the first paint that needs them and
	 * kept in fields, so later frames reuse them. Drawing code that assumes an image exists relies
	 * on an earlier state having loaded it.
	 */
	protected final void paint(Graphics graphics) {
		graphics.setFont(baseFont);
		switch (gameState) {
		case 1:
			if (logoImage != null) {
				// 16777215 is 0xFFFFFF, which is white.
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				drawSplash(graphics, logoImage);
			}
			break;
		case 2: {
			if (titleImage == null) {
				// Loaded only once. The field stays set across later visits to this state.
				titleImage = loadImage("/title.png");
			}
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(titleImage, 0, 0, 0);
			int[] rows = { 83, 106, 129, 152, 175, 198 };
			frameDelay = 40;
			menuTicks++;
			graphics.drawImage(menuItemImages[menuIndex], screenWidth >> 1, screenHeight - 50,
					Graphics.HCENTER | Graphics.TOP);
			break;
		}
		case 3:
		case 44:
			graphics.setFont(baseFont);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (panelBackground == null) {
				panelBackground = loadImage("/red.png");
			}
			graphics.drawImage(panelBackground, 0, 0, 0);
			drawTextPage(graphics, pageText, 0, 0, screenWidth, screenHeight);
			if (noImage == null) {
				noImage = loadImage("/no.png");
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			// The page scrolls 10 pixels per painted frame while a key is held. Up wins if both
			// keys are held, because of the break.
			if (upHeld && (gameState == 3 || gameState == 44)) {
				scrollY -= 10;
				break;
			}
			if (downHeld && (gameState == 3 || gameState == 44)) {
				scrollY += 10;
			}
			break;
		case 4:
		case 6:
		case 8:
		case 11:
		case 13:
		case 30:
		case 47:
		case 104: {
			// The scene is updated before drawing, so the camera values used below already belong
			// to this frame.
			updateScene();
			// the map image is drawn aligned to the 16 pixel tile grid
			int tileX = cameraX + ((-cameraX >> 4) << 4);
			int tileY = cameraY + ((-cameraY >> 4) << 4);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(mapImage, tileX, tileY, 0);
			for (int k = 0; k < itemCount; k++) {
				Item item;
				// The camera is a negative offset, so Math.abs(cameraX) is the world x of the
				// screen's left edge. An item is drawn only if its rectangle overlaps the screen
				// rectangle on both axes.
				if ((item = items[k]) != null && item.x + item.width > Math.abs(cameraX)
						&& item.y + item.height > Math.abs(cameraY)
						&& item.x < Math.abs(cameraX) + screenWidth && item.y < Math.abs(cameraY) + screenHeight) {
					item = items[k];
					int drawX = cameraX + item.x;
					int drawY = cameraY + item.y;
					switch (item.type) {
					case 10:
						graphics.setClip(drawX, drawY, item.width, item.height);
						// The clip is one frame wide, so only the part of the frame strip shifted
						// under the clip shows. Here the shift term is 0 % frameCount, which is
						// always 0.
						graphics.drawImage(item.frames[0], drawX - 0 % item.frameCount * item.width, drawY, 0);
						break;
					case 11:
						// The clip height is a fixed 163 pixels instead of item.height.
						graphics.setClip(drawX, drawY, item.width, 163);
						graphics.drawImage(item.frames[0], drawX - 0 % item.frameCount * item.width, drawY, 0);
						break;
					case 12:
						graphics.setClip(drawX, drawY + 11, item.width, item.height);
						// Frame selection shifts the strip left by whole frame widths. For
						// example, frame 6, frameCount 4 and width 20 shift it by 40 pixels, which
						// shows frame 2. The y offset of 11 is applied to both the clip and the
						// image.
						graphics.drawImage(item.frames[0], drawX - item.frame % item.frameCount * item.width,
								drawY + 11, 0);
						item.frameTimer++;
						// frameTimer counts 0, 1, 2 and then resets. The frame therefore advances
						// once every third paint of this item.
						if (item.frameTimer > 2) {
							item.frameTimer = 0;
							item.frame++;
						}
						break;
					case 13:
						graphics.setClip(drawX, drawY, item.width, item.height);
						graphics.drawImage(item.frames[0], drawX - item.frame % item.frameCount * item.width, drawY, 0);
						item.frameTimer++;
						if (item.frameTimer > 2) {
							item.frameTimer = 0;
							item.frame++;
						}
						break;
					case 14:
						graphics.setClip(drawX, drawY, item.width, item.height);
						graphics.drawImage(item.frames[0], drawX - 0 % item.frameCount * item.width, drawY, 0);
						break;
					default:
						break;
					}
				}
			}
			for (int k = 0; k < effectCount; k++) {
				if (effects[k] != null) {
					Effect effect = effects[k];
					for (int p = 0; p < effect.parts.length; p++) {
						if (!effect.parts[p].hidden) {
							// Kinds below 10 are animated strips that can face either way. Kinds
							// 10 to 19 are a still image with a spark overlay. Kinds 20 and above
							// are not drawn here.
							if (effect.kind < 10) {
								graphics.setClip(effect.parts[p].x + cameraX, effect.parts[p].y + cameraY,
										effect.frameWidth, effect.frameHeight);
								if (effect.parts[p].facing > 0) {
									graphics.drawImage(effect.image, effect.parts[p].x + cameraX
											- effect.frameWidth * (effect.frame % effect.frameCount),
											effect.parts[p].y + cameraY, 0);
								} else {
									// facing the other way: draw the strip mirrored
									Image image = effect.image;
									int partX = effect.parts[p].x + cameraX
											- effect.frameWidth * (effect.frame % effect.frameCount);
									int partY = effect.parts[p].y + cameraY;
									// Transform 2 is Sprite.TRANS_MIRROR. The whole strip is
									// mirrored, and the clip set above still limits the output to
									// one frame-sized window.
									graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2,
											partX, partY, 0);
								}
							} else if (effect.kind < 20) {
								graphics.setClip(effect.parts[p].x + cameraX, effect.parts[p].y + cameraY,
										effect.frameWidth, effect.frameHeight);
								// blinks once its age reaches 250
								if (effect.parts[p].age < 250 || effect.parts[p].age % 2 == 0) {
									graphics.drawImage(effect.image, effect.parts[p].x + cameraX,
											effect.parts[p].y + cameraY, 0);
								}
								// The spark image is a strip of 12 by 11 pixel frames. Effect
								// frames 0 to 3 and 8 to 11 show its first frame, and 4 to 7 show
								// its second. Frames 12 to 19 show no spark. The counter is reset
								// once it reaches 20.
								graphics.setClip(effect.parts[p].x + cameraX, effect.parts[p].y + cameraY, 12, 11);
								if (effect.frame < 4) {
									graphics.drawImage(sparkImage, effect.parts[p].x + cameraX,
											effect.parts[p].y + cameraY, 0);
								} else if (effect.frame < 8) {
									graphics.drawImage(sparkImage, effect.parts[p].x + cameraX - 12,
											effect.parts[p].y + cameraY, 0);
								} else if (effect.frame < 12) {
									graphics.drawImage(sparkImage, effect.parts[p].x + cameraX,
											effect.parts[p].y + cameraY, 0);
								} else if (effect.frame >= 20) {
									effect.frame = 0;
								}
							}
						}
					}
					// The frame advances once per effect per paint, after all its parts are drawn.
					// As a result, every part of one effect shows the same frame.
					effect.frame++;
				}
			}
			if (screenFlash) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// The flash alternates white and black on even and odd stateTicks. It covers the
				// map, items and effects, while actors and the HUD drawn later stay visible.
				if (stateTicks % 2 == 0) {
					graphics.setColor(16777215);
				} else {
					graphics.setColor(0);
				}
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			// draw visible actors sorted by their lower edge
			int[] order = new int[actorCount];
			int[] depth = new int[actorCount];
			int visible = 0;
			for (int k = 0; k < depth.length; k++) {
				if (isOnScreen(actors[k])) {
					depth[visible] = actors[k].y + actors[k].height;
					order[visible] = k;
					visible++;
				}
			}
			// Sorting is ascending by lower edge, so actors standing lower on screen are drawn
			// later and appear in front. Exchange sort is O(n²) in the number of visible actors.
			for (int k = 0; k < visible; k++) {
				for (int n = k + 1; n < visible; n++) {
					if (depth[k] > depth[n]) {
						int swap = depth[k];
						depth[k] = depth[n];
						depth[n] = swap;
						int swapIndex = order[k];
						order[k] = order[n];
						order[n] = swapIndex;
					}
				}
			}
			for (int k = 0; k < visible; k++) {
				actors[order[k]].draw(graphics, cameraX, cameraY);
			}
			drawHud(graphics);
			// States 11 and 104 are overlays drawn over a frozen scene. No actor is updated in
			// them.
			if (gameState != 11 && gameState != 104) {
				if (gameState == 30) {
					if (stateTicks < 20) {
						// For the first 20 ticks of state 30, every living hostile actor with
						// lives left is forced into state 8. All actors are still updated each
						// frame.
						for (int k = 0; k < actorCount; k++) {
							if (actors[k].hostile && !actors[k].dead && actors[k].lifeCount > 0
									&& actors[k].state != 8) {
								actors[k].state = 8;
							}
							actors[k].update();
						}
					} else if (stateTicks < 60) {
						// Between ticks 20 and 59 the frame delay is raised to 70, which slows the
						// scene. Actors keep updating.
						frameDelay = 70;
						for (int k = 0; k < actorCount; k++) {
							actors[k].update();
						}
					} else {
						// The state is switched before the stage is cleared and finished, and the
						// hit count resets, so the next paint shows the result screen.
						gameState = 106;
						clearStage();
						finishStage();
						hitCount = 0;
					}
				} else if (gameState == 13) {
					if (stateTicks < 50) {
						// Here stateTicks is advanced only while it is below 50. During that time
						// the black bars grow one pixel per frame from the top and bottom edges.
						stateTicks++;
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(0);
						graphics.fillRect(0, 0, screenWidth, stateTicks);
						graphics.fillRect(0, screenHeight - stateTicks, screenWidth, stateTicks);
					} else if (stateTicks < 90) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(0);
						// From tick 50 the bars stay at their full 50 pixels while the message
						// shows. At ticks 90 to 119 the state moves to 42.
						graphics.fillRect(0, 0, screenWidth, 50);
						graphics.fillRect(0, screenHeight - 50, screenWidth, 50);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(16777215);
						graphics.drawString("\u4efb\u52a1\u5931\u8d25", screenWidth >> 1, screenHeight >> 1,
								Graphics.HCENTER | Graphics.TOP);
					} else if (stateTicks < 120) {
						gameState = 42;
					}
				} else if (gameState == 8) {
					if (continueImage == null) {
						continueImage = loadImage("/continue.png");
					}
					if (noImage == null) {
						noImage = loadImage("/no.png");
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, 40);
					graphics.fillRect(0, screenHeight - 40, screenWidth, 40);
					graphics.setColor(255, 255, 255);
					// The current line is pageText.length - linesLeft. linesLeft must stay between
					// 1 and pageText.length, or the index falls outside the array.
					graphics.drawString(pageText[pageText.length - linesLeft], 2, screenHeight - 40, 0);
					// Speakers 0 and 2 use image 0. Speaker 1 picks images 1 to 3 by
					// speakerVariant. Any other speaker, or speaker 1 with another variant, draws
					// no picture.
					if (speaker != 0 && speaker != 2) {
						if (speaker == 1) {
							if (speakerVariant == 1) {
								graphics.drawImage(speakerImages[1], 0,
										screenHeight - speakerImages[1].getHeight() - 40, 0);
							} else if (speakerVariant == 2) {
								graphics.drawImage(speakerImages[2], 0,
										screenHeight - speakerImages[2].getHeight() - 40, 0);
							} else if (speakerVariant == 3) {
								graphics.drawImage(speakerImages[3], 0,
										screenHeight - speakerImages[3].getHeight() - 40, 0);
							}
						}
					} else {
						graphics.drawImage(speakerImages[0], 0, screenHeight - speakerImages[0].getHeight() - 40, 0);
					}
					dialogTicks++;
					graphics.drawImage(continueImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
				} else if (!screenFlash) {
					for (int k = 0; k < actorCount; k++) {
						actors[k].update();
					}
				}
			} else {
				menuTicks++;
				graphics.setColor(0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// Every other scan line between the 40 pixel bars is blacked out to dim the frozen
				// scene. State 104 also blacks every other column, which leaves a dot grid.
				for (int line = 40; line < screenHeight - 40; line += 2) {
					graphics.drawLine(0, line, screenWidth, line);
				}
				if (gameState == 104) {
					for (int column = 0; column < screenWidth; column += 2) {
						graphics.drawLine(column, 0, column, screenHeight);
					}
				}
				graphics.fillRect(0, 0, screenWidth, 40);
				graphics.fillRect(0, screenHeight - 40, screenWidth, 40);
				if (gameState == 11) {
					int[] menuY = { 43, 66, 89, 112, 135, 158 };
					// The last two entries of menuSlideX are not used by this menu. Each slide
					// value moves 10 pixels per frame until it is 70 or less.
					for (int k = 0; k < menuSlideX.length - 2; k++) {
						if (menuSlideX[k] > 70) {
							menuSlideX[k] -= 10;
						}
						graphics.setClip(0, 0, screenWidth, screenHeight);
						if (menuIndex != k) {
							graphics.drawImage(menuItemImages[k], screenWidth >> 1, menuY[k],
									Graphics.HCENTER | Graphics.TOP);
						} else {
							graphics.drawImage(menuItemImages[k], (screenWidth >> 1) - 17, menuY[k],
									Graphics.HCENTER | Graphics.TOP);
							// The cursor image is a strip of 54 by 9 pixel frames. Offsets 0, -54
							// and -432 show frames 0, 1 and 8 for menuTicks below 3, below 5 and
							// below 8. From menuTicks 8 onward no cursor is drawn.
							graphics.setClip(menuSlideX[k] - 17 + 20, menuY[k] + 4, 54, 9);
							if (menuTicks < 3) {
								graphics.drawImage(menuCursorImage, menuSlideX[k] - 17 + 20, menuY[k] + 4, 0);
							} else if (menuTicks < 5) {
								graphics.drawImage(menuCursorImage, menuSlideX[k] - 17 + 20 - 54, menuY[k] + 4, 0);
							} else if (menuTicks < 8) {
								graphics.drawImage(menuCursorImage, menuSlideX[k] - 17 + 20 - 432, menuY[k] + 4, 0);
							}
							graphics.setClip(0, 0, screenWidth, screenHeight);
						}
					}
					if (soundOnImage == null) {
						soundOnImage = loadImage("/sound.png");
					}
					if (soundOffImage == null) {
						soundOffImage = loadImage("/close.png");
					}
					if (yesImage == null) {
						yesImage = loadImage("/yes.png");
					}
					if (noImage == null) {
						noImage = loadImage("/no.png");
					}
					graphics.setColor(16777215);
					if (menuIndex == 0) {
						graphics.drawString("\u7ee7\u7eed\u6e38\u620f", screenWidth >> 1, (40 - lineHeight) >> 1,
								Graphics.HCENTER | Graphics.TOP);
					} else if (menuIndex == 1) {
						graphics.drawString("\u58f0\u97f3\u8bbe\u7f6e", screenWidth >> 1, (40 - lineHeight) >> 1,
								Graphics.HCENTER | Graphics.TOP);
						// Both sound images are placed using soundOnImage's height, so the two
						// pictures should share a height.
						graphics.drawImage(soundSetting == 1 ? soundOnImage : soundOffImage, screenWidth >> 1,
								screenHeight - 20 - ((40 - soundOnImage.getHeight()) >> 1),
								Graphics.HCENTER | Graphics.TOP);
						graphics.drawImage(yesImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					} else if (menuIndex == 2) {
						graphics.drawString("\u8fdb\u5165\u5e2e\u52a9", screenWidth >> 1, (40 - lineHeight) >> 1,
								Graphics.HCENTER | Graphics.TOP);
					} else if (menuIndex == 3) {
						graphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", screenWidth >> 1,
								(40 - lineHeight) >> 1, Graphics.HCENTER | Graphics.TOP);
					}
				} else {
					graphics.setClip(0, 41, screenWidth, screenHeight - 80);
					graphics.setColor(16777215);
					if (upHeld) {
						scrollY -= 10;
					} else if (downHeld) {
						scrollY += 10;
					}
					// wrap the scrolling text around at both ends
					if (scrollY + lineHeight * pageText.length < 30) {
						scrollY = screenHeight / 4 * 3;
					}
					if (scrollY >= screenHeight - 40) {
						scrollY = -(pageText.length * lineHeight) + 40;
					}
					for (int k = 0; k < pageText.length; k++) {
						graphics.drawString(pageText[k], 5, 41 + scrollY + k * lineHeight, 0);
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (gameState == 11) {
					graphics.drawImage(yesImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				}
				graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			}
			drawMessage(graphics, 1);
			if (gameState == 6) {
				// A combo counter shows only from 2 hits upward. The digits slide right 5 pixels
				// per frame and jump back to -20 after passing 10. The banner keeps sliding until
				// it reaches 0, then stays fixed there.
				if (hitCount > 1) {
					hitDigitsX += 5;
					hitBannerX += 5;
					if (hitDigitsX > 10) {
						hitDigitsX = -20;
					}
					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if (hitBannerX < 0) {
						graphics.fillRect(hitBannerX, screenHeight - hitBanner.getHeight(), 24, hitBanner.getHeight());
						graphics.drawImage(hitBanner, hitBannerX + 24, screenHeight - hitBanner.getHeight(), 0);
					} else {
						graphics.fillRect(0, screenHeight - hitBanner.getHeight(), 24, hitBanner.getHeight());
						graphics.drawImage(hitBanner, 24, screenHeight - hitBanner.getHeight(), 0);
					}
					// The digit image holds the ten digits side by side, so one digit is a tenth
					// of its width.
					drawDigits(graphics, "" + hitCount, hitDigitsImage, hitDigitsX,
							screenHeight - hitDigitsImage.getHeight(), hitDigitsImage.getWidth() / 10);
					// The break ends this case, so the previous combo is not drawn while a live
					// combo is showing.
					break;
				}
				if (lastHitCount > 1) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(0);
					graphics.fillRect(0, screenHeight - hitBanner.getHeight(), 24, hitBanner.getHeight());
					graphics.drawImage(hitBanner, 24, screenHeight - hitBanner.getHeight(), 0);
					drawDigits(graphics, "" + lastHitCount, hitDigitsImage, 0,
							screenHeight - hitDigitsImage.getHeight(), hitDigitsImage.getWidth() / 10);
				}
			}
			break;
		}
		case 5:
			graphics.drawImage(startBackground, 0, 0, 0);
			graphics.drawImage(pressKeyImage, screenWidth >> 1, screenHeight - pressKeyImage.getHeight() - 10,
					Graphics.HCENTER | Graphics.TOP);
			// The prompt is always drawn once. On every ninth tick it is drawn a second time over
			// itself.
			if (stateTicks % 9 == 0) {
				graphics.drawImage(pressKeyImage, screenWidth >> 1, screenHeight - pressKeyImage.getHeight() - 10,
						Graphics.HCENTER | Graphics.TOP);
			}
			break;
		case 9:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(loadingImages[0], screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
			// the filled bar is revealed in proportion to the loading progress
			graphics.setClip(0, (screenHeight - loadingImages[0].getHeight()) / 2, screenWidth,
					(loadingImages[0].getHeight() * loadProgress << 1) / 50);
			graphics.drawImage(loadingImages[1], screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 40:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			blinkTicks++;
			if (numberImage == null) {
				numberImage = loadImage("/number1.png");
			}
			if (panelBackground == null) {
				panelBackground = loadImage("/red.png");
			}
			if (panelBackground == null) {
				panelBackground = loadImage("/red.png");
			}
			graphics.drawImage(panelBackground, 0, 0, 0);
			graphics.setColor(255, 255, 255);
			graphics.drawString("\u6392\u884c\u699c", screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
			if (enteringName) {
				// rankNames[column][row] holds a letter index from 0 to 25 into letters. Rows are
				// 18 pixels apart from y = 90, and letter columns are 15 pixels apart from x = 85.
				for (int column = 0; column < 3; column++) {
					for (int row = 0; row < 5; row++) {
						// On the row being entered, confirmed letters are drawn steadily. The
						// letter in progress shows only on every fourth blinkTicks, which makes it
						// blink.
						if (row != rankRow) {
							graphics.drawString("" + letters[rankNames[column][row]], 85 + column * 15, 90 + row * 18, 0);
						} else if (!firstLetterSet) {
							if (blinkTicks % 4 == 0) {
								graphics.drawString("" + letters[currentLetter], 85, 90 + rankRow * 18, 0);
							}
						} else if (!secondLetterSet) {
							graphics.drawString("" + letters[rankNames[0][rankRow]], 85, 90 + rankRow * 18, 0);
							if (blinkTicks % 4 == 0) {
								graphics.drawString("" + letters[currentLetter], 100, 90 + rankRow * 18, 0);
							}
						} else if (!thirdLetterSet) {
							graphics.drawString("" + letters[rankNames[0][rankRow]], 85, 90 + rankRow * 18, 0);
							graphics.drawString("" + letters[rankNames[1][rankRow]], 100, 90 + rankRow * 18, 0);
							if (blinkTicks % 4 == 0) {
								graphics.drawString("" + letters[currentLetter], 115, 90 + rankRow * 18, 0);
							}
						}
						drawDigits(graphics, "" + rankScores[row], numberImage, 140, 97 + row * 18,
								numberImage.getWidth() / 10);
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
				}
				graphics.drawString("\u8bf7\u6309\u5de6\u53f3\u952e\u8f93\u5165\u540d\u5b57", screenWidth / 2,
						screenHeight - lineHeight - 3, Graphics.HCENTER | Graphics.TOP);
			} else {
				for (int column = 0; column < 3; column++) {
					for (int row = 0; row < 5; row++) {
						graphics.drawString("" + letters[rankNames[column][row]], 85 + column * 15, 90 + row * 18, 0);
						drawDigits(graphics, "" + rankScores[row], numberImage, 140, 97 + row * 18,
								numberImage.getWidth() / 10);
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
				}
			}
			if (headImages[0] == null) {
				headImages[0] = loadImage("/h_0.png");
			}
			graphics.drawString("1.", 10, 90, 0);
			graphics.drawImage(headImages[0], 34, 90, 0);
			graphics.drawString("2.", 10, 108, 0);
			graphics.drawImage(headImages[0], 34, 108, 0);
			graphics.drawString("3.", 10, 126, 0);
			graphics.drawImage(headImages[0], 34, 126, 0);
			graphics.drawString("4.", 10, 144, 0);
			graphics.drawImage(headImages[0], 34, 144, 0);
			graphics.drawString("5.", 10, 162, 0);
			graphics.drawImage(headImages[0], 34, 162, 0);
			if (yesImage == null) {
				yesImage = loadImage("/yes.png");
			}
			if (noImage == null) {
				noImage = loadImage("/no.png");
			}
			graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			graphics.drawImage(yesImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			break;
		case 42:
			drawMessage(graphics, 0);
			break;
		case 43:
			drawMessage(graphics, 1);
			break;
		case 46:
			if (splashImage == null) {
				splashImage = loadImage("/sp.png");
			}
			// The splash is drawn only while loadProgress is 50 or less. After that, this state
			// leaves the screen untouched.
			if (loadProgress <= 50) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(splashImage, 0, 0, 0);
			}
			break;
		case 80:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (exitImage == null) {
				// If loading fails, exitImage stays null, the picture is skipped, and loading is
				// tried again on the next paint.
				try {
					exitImage = Image.createImage("/logo/exit.png");
				} catch (Exception e) {
					// the picture is optional
				}
			}
			if (exitImage != null) {
				graphics.drawImage(exitImage, screenWidth >> 1, (screenHeight - exitImage.getHeight()) >> 1,
						Graphics.HCENTER | Graphics.TOP);
			}
			// A colour of -1 has all low 24 bits set, which gives white.
			graphics.setColor(-1);
			drawLines(graphics, screenWidth, screenHeight,
					wrapText("\u60a8\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f\u9891\u9053\n\u5e76\u9000\u51fa\u6e38\u620f\u5417?",
							screenWidth - 20, baseFont, '\n'));
			graphics.drawString("\u786e\u5b9a", 2, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("\u8fd4\u56de", screenWidth - 2, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 81:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(-1);
			graphics.drawString("\u662f\u5426\u9000\u51fa\uff1f", screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u662f", 5, screenHeight - 30, 0);
			graphics.drawString("\u5426", screenWidth - 5, screenHeight - 30, Graphics.TOP | Graphics.RIGHT);
			break;
		case 82:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (exitImage == null) {
				try {
					exitImage = Image.createImage("/logo/exit.png");
				} catch (Exception e) {
					// the picture is optional
				}
			}
			if (exitImage != null) {
				graphics.drawImage(exitImage, screenWidth >> 1, (screenHeight - exitImage.getHeight()) >> 1,
						Graphics.HCENTER | Graphics.TOP);
			}
			graphics.setColor(-1);
			drawLines(graphics, screenWidth, screenHeight,
					wrapText("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\n\u5c3d\u5728\u6e38\u620f\u9891\u9053\nwap.games.example",
							screenWidth - 20, baseFont, '\n'));
			graphics.drawString("\u786e\u5b9a", 2, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("\u9000\u51fa", screenWidth - 2, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 83:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(-1);
			graphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u662f", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("\u5426", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 84:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (exitImage == null) {
				try {
					exitImage = Image.createImage("/logo/exit.png");
				} catch (Exception e) {
					// the picture is optional
				}
			}
			if (exitImage != null) {
				graphics.drawImage(exitImage, screenWidth >> 1, (screenHeight - exitImage.getHeight()) >> 1,
						Graphics.HCENTER | Graphics.TOP);
			}
			graphics.setColor(-1);
			drawLines(graphics, screenWidth, screenHeight,
					wrapText("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\n\u5c3d\u5728\u6e38\u620f\u9891\u9053\nwap.games.example",
							screenWidth - 20, baseFont, '\n'));
			graphics.drawString("\u786e\u5b9a", 2, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("\u9000\u51fa", screenWidth - 2, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 88:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(-1);
			graphics.drawString("\u662f\u5426\u4fdd\u5b58\u8fdb\u5ea6\uff1f", screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u662f", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("\u5426", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 101:
			if (logoImage != null) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				drawSplash(graphics, logoImage);
			}
			break;
		case 102:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (soundOnImage == null) {
				soundOnImage = loadImage("/sound.png");
			}
			if (soundOffImage == null) {
				soundOffImage = loadImage("/close.png");
			}
			if (yesImage == null) {
				yesImage = loadImage("/yes.png");
			}
			if (noImage == null) {
				noImage = loadImage("/no.png");
			}
			if (panelBackground == null) {
				panelBackground = loadImage("/red.png");
			}
			graphics.drawImage(panelBackground, 0, 0, 0);
			if (soundSetting == 1) {
				graphics.drawImage(soundOnImage, screenWidth >> 1, (screenHeight - soundOnImage.getHeight()) >> 1,
						Graphics.HCENTER | Graphics.TOP);
			} else {
				graphics.drawImage(soundOffImage, screenWidth >> 1, (screenHeight - soundOnImage.getHeight()) >> 1,
						Graphics.HCENTER | Graphics.TOP);
			}
			graphics.setColor(16777215);
			graphics.drawString("\u9700\u8981\u5f00\u542f\u58f0\u97f3\uff1f", screenWidth >> 1,
					((screenHeight - soundOnImage.getHeight()) >> 1) + soundOnImage.getHeight() + 10,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawImage(yesImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 103:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (soundOnImage == null) {
				soundOnImage = loadImage("/sound.png");
			}
			if (soundOffImage == null) {
				soundOffImage = loadImage("/close.png");
			}
			if (yesImage == null) {
				yesImage = loadImage("/yes.png");
			}
			if (noImage == null) {
				noImage = loadImage("/no.png");
			}
			if (panelBackground == null) {
				panelBackground = loadImage("/red.png");
			}
			graphics.drawImage(panelBackground, 0, 0, 0);
			if (soundSetting == 1) {
				graphics.drawImage(soundOnImage, screenWidth >> 1, (screenHeight - soundOnImage.getHeight()) >> 1,
						Graphics.HCENTER | Graphics.TOP);
			} else {
				graphics.drawImage(soundOffImage, screenWidth >> 1, (screenHeight - soundOnImage.getHeight()) >> 1,
						Graphics.HCENTER | Graphics.TOP);
			}
			graphics.drawImage(yesImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 105:
			if (storyImage == null) {
				storyImage = loadImage("/story.png");
			}
			if (continueImage == null) {
				continueImage = loadImage("/continue.png");
			}
			if (noImage == null) {
				noImage = loadImage("/no.png");
			}
			graphics.drawImage(storyImage, 0, 40, 0);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, 40);
			graphics.fillRect(0, screenHeight - 40, screenWidth, 40);
			graphics.setColor(255, 255, 255);
			graphics.drawString(pageText[pageText.length - linesLeft], 2, screenHeight - 40, 0);
			if (speaker != 0 && speaker != 2 && speaker != 4 && speaker != 6) {
				if (speaker == 1) {
					graphics.drawImage(speakerImages[1], 0, screenHeight - speakerImages[1].getHeight() - 40, 0);
				} else {
					graphics.drawImage(speakerImages[0], 0, screenHeight - speakerImages[0].getHeight() - 40, 0);
				}
			} else {
				graphics.drawImage(speakerImages[2], 0, screenHeight - speakerImages[2].getHeight() - 40, 0);
			}
			dialogTicks++;
			graphics.drawImage(continueImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 106: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (panelBackground == null) {
				panelBackground = loadImage("/red.png");
			}
			if (panelBackground == null) {
				panelBackground = loadImage("/red.png");
			}
			graphics.drawImage(panelBackground, 0, 0, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(headImages[0], 6, 12, 0);
			graphics.drawImage(barImages[0], 6 + headImages[0].getWidth(), 17, 0);
			graphics.drawImage(portraitImages[player.portrait], 21, 17 + barImages[0].getHeight(), 0);
			// The stock icon and the digits are positioned from portraitImages[0]'s width,
			// whichever portrait is shown.
			graphics.drawImage(stockIcon, 6 + portraitImages[0].getWidth() + 22, 19 + barImages[0].getHeight(), 0);
			drawDigits(graphics, "" + player.stock, numberImage, 6 + portraitImages[0].getWidth() + 32,
					17 + barImages[0].getHeight(), numberImage.getWidth() / 10);
			drawDigits(graphics, "" + player.score, numberImage, 30, 1, numberImage.getWidth() / 10);
			// both bars are 65 pixels wide at full value
			graphics.setClip(6 + headImages[0].getWidth(), 17, player.health * 65 / player.maxHealth, 7);
			graphics.drawImage(barImages[1], 6 + headImages[0].getWidth(), 17, 0);
			// The image is still drawn at y = 17 while the clip starts at 24. The lower 7 pixel
			// row of barImages[1] therefore forms the power bar.
			graphics.setClip(6 + headImages[0].getWidth(), 24, player.power * 65 / player.maxPower, 7);
			graphics.drawImage(barImages[1], 6 + headImages[0].getWidth(), 17, 0);
			int labelWidth = charWidth;
			int height = smallFont.getHeight();
			int[] bonus = new int[5];
			// Health gives up to 1000, each diamond 300, each combo 100, and every full 5 of
			// maxCombo 500. For example, maxCombo 12 gives 1000. The sum is kept in bonusTotal.
			bonus[0] = player.health * 1000 / player.maxHealth;
			bonus[1] = player.diamonds * 300;
			bonus[2] = comboCount * 100;
			bonus[3] = maxCombo / 5 * 500;
			bonus[4] = bonus[0] + bonus[1] + bonus[2] + bonus[3];
			bonusTotal = bonus[4];
			String[] labels = { "\u751f\u547d\u5956\u52b1", "\u94bb\u77f3\u5956\u52b1", "\u8fde\u51fb\u5956\u52b1",
					"\u6700\u9ad8\u8fde\u51fb", "\u5956\u52b1\u603b\u5206" };
			graphics.setColor(16777215);
			for (int k = 0; k < labels.length; k++) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawString(labels[k], 12, 65 + k * height, 0);
				// The numbers column starts seven character widths right of the labels.
				drawDigits(graphics, "" + bonus[k], numberImage, 12 + labelWidth * 7, 65 + k * height,
						numberImage.getWidth() / 10);
			}
			break;
		}
		case 107:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(-1);
			graphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u662f", 0, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("\u5426", screenWidth, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 108:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(-1);
			graphics.drawString("\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u5426", 0, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("\u662f", screenWidth, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 109:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (noImage == null) {
				noImage = loadImage("/no.png");
			}
			if (panelBackground == null) {
				panelBackground = loadImage("/red.png");
			}
			if (panelBackground == null) {
				panelBackground = loadImage("/red.png");
			}
			graphics.drawImage(panelBackground, 0, 0, 0);
			drawTextPage(graphics, pageText, 0, 0, screenWidth, screenHeight);
			graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			if (upHeld) {
				// In this state only the up key scrolls, one pixel per frame.
				scrollY--;
			}
			break;
		case 110:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (panelBackground == null) {
				panelBackground = loadImage("/red.png");
			}
			if (panelBackground == null) {
				panelBackground = loadImage("/red.png");
			}
			graphics.drawImage(panelBackground, 0, 0, 0);
			graphics.setColor(-1);
			graphics.drawString("\u6e38\u620f\u6682\u505c\uff0c", screenWidth >> 1, screenHeight / 2 - 20,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u6309\u53f3\u8f6f\u952e\u8fd4\u56de", screenWidth >> 1, screenHeight / 2 + 20,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u8fd4\u56de", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		default:
			break;
		}
		// Set after every paint, whatever the state.
		painted = 1;
	}

}
