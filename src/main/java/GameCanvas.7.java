import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

    private String portalUrl = "http://portal.example/gamecms/go/jpgd";
    private Image img_backgroundLevel1;
    private Image[] images_background;
    private static boolean videoAvailable;
    private byte currentState;
    private static boolean vidLoaded;
    public static Image logoImage2;
    private Image overlayImage;
    private Image[] spriteImages;
    private Image frameImage;
    private boolean ready;
    private boolean loading;

    private static byte afterState;
	public static int screenWidth;
    private static Image        backgroundImage;
    private static Image    anyKeyImage;
    static Actor player;
    private static int spriteCount;
    private static Actor[] actors;

    private int mapCols;
    private int mapRows;
    private int menuIndex;
    private static int globalTick;
    private int scrollOffset;

	// Per-frame AI for an enemy actor: picks its next move from its state,
	// the player's position and the other actors around it.
	private void updateUnit (Actor actor) { // Choosing action according to current situation
		
		// Hidden, zero-width and inactive actors get no AI at all. Their facing is not touched
		// either, because these checks run before the flip logic.
		if ( actor.hidden ) return;
		if (actor.baseWidth <= 0) return;
		if ( !actor.active ) return;
		
		// Face the player
		if (player.facing > 0) { // Player is facing right
			
			// Compares the actor's leading half-width edge with the player's. width>>1 is half the
			// width, so a width of 24 gives an offset of 12. The sign of the player's half-width
			// term swaps with the player's facing at line 51.
			if ( actor.facing > 0 && (actor.drawX + (actor.width>>1) - player.drawX - (player.width>>1) ) > 0) actor.flip();
			else if ( actor.facing < 0 && (actor.drawX - (actor.width>>1) - player.drawX - (player.width>>1) ) < 0) actor.flip();
			}
		else { // Player is facing left
			
			if ( actor.facing > 0 && (actor.drawX + (actor.width>>1) - player.drawX + (player.width>>1) ) > 0) actor.flip();
			else if ( actor.facing < 0 && (actor.drawX - (actor.width>>1) - player.drawX + (player.width>>1)  ) < 0) actor.flip();
			}
			
		switch (actor.kind) {
			
            // Kind 1 (and kind 2 below) runs two AI paths. The first is for the single "locked"
            // actor. The second is for the rest, which keep running the same steps with looser
            // timings.
            case 1:
                // While animIndex is 6 to 10 the actor's current animation runs undisturbed and no
                // AI step is taken.
                if (actor.animIndex == 6 || actor.animIndex == 8 || actor.animIndex == 7 || actor.animIndex == 9 || actor.animIndex == 10) return;
                
				// Flipped as soon as another visible actor is dirty
				for (int i = 1; i < spriteCount; i++) { 
					 if (actors[i].active && actors[i].spriteIndex != actor.spriteIndex) {
						 if (actors[i].dirty && !actors[i].hidden) { actor.flipped = true; break; }
					 }
				}
				
                // Only one actor (kind 7 aside) may be locked at a time
                actor.locked = true;
				// The lock goes to this actor unless another active actor (kind 7 excluded)
				// already holds it. Because locked is set to true before this scan, any actor
				// scanned earlier in the same tick still counts as holding the lock.
				for (int i = 1; i < spriteCount; i++) {
					if (actors[i].active && actors[i].spriteIndex != actor.spriteIndex && actors[i].kind != 7) {
						if (actors[i].locked) { actor.locked = false; break; }
					}
				}
				
				if (actor.locked) {
				
					if (!actor.flipped) {
					
						// The step switch only runs while the actor is not dirty and not in
						// animation 9 or 4. Otherwise shotCount does not advance and the step
						// stalls.
						if ( !actor.dirty && actor.animIndex != 9 &&  actor.animIndex != 4) {
							switch (actor.totalFrames) {
	
								case 0:
									if (++ actor.shotCount > 5)  { 
										resetScroll(actor, 1); 
										return; 
									}
									break;
	
								case 1:
									if (actor.animIndex != 0) actor.setAnimation(0);
									if (++ actor.shotCount > 4)  { 
										resetScroll(actor, 2); 
										return; 
									}
									break;
	
								case 2:
									// This is the approach step. If the vertical gap is over 7 the
									// actor only closes vertically this tick. Within 7 it moves
									// horizontally, and within 25 on frontX it hands over to step
									// 8. After 19 ticks it gives up and hands over to step 3.
									if (++ actor.shotCount < 20) {
										int d = Math.abs(actor.offsetY - player.offsetY);
										if ( d > 7 ) {
											if (actor.offsetY - player.offsetY < 0) moveDown(actor);
											else moveUp(actor); 
											return;
											}
										else moveRightwards(actor);
										if (Math.abs(actor.frontX - player.frontX) < 25) { 
											resetScroll(actor, 8); 
											return; }
										}
									
									else {
										resetScroll(actor, 3); 
										return;
										}
									break;
	
								// Both branches return, so this step lasts one tick. It goes to
								// step 8 when the actor is within 30 horizontally and under 7
								// vertically, and to step 2 otherwise.
								case 3: // Moving to player
									if (++ actor.shotCount < 20) { 
										if (actor.offsetY - player.offsetY < 0) moveDown(actor);
										else moveUp(actor);
										}
									moveRightwards(actor);
									if ( Math.abs(actor.frontX - player.frontX) < 30  && Math.abs(actor.offsetY - player.offsetY) < 7) { 
										resetScroll(actor, 8); 
										return; }
									
									else  { 
										resetScroll(actor, 2); 
										return; }
	
								case 4:
									// Ticks 1 to 9 move left, tick 10 halts, and tick 11 hands
									// over to step 3.
									if (++ actor.shotCount < 10) moveLeftwards(actor);
									else if (actor.shotCount < 11) halt(actor);
									else { 
										resetScroll(actor, 3); 
										return; }
									break;
	
								case 5:
									if (++ actor.shotCount > 4)  { 
										resetScroll(actor, 3); 
										return; 
									}
									break;
									
								// Steps 6 and 7 leave the actor idle here without advancing
								// shotCount.
								case 6:
								case 7:
									return;
	
								// When shotCount passes 2, a player that is not dirty sends the
								// actor to step 5 and a dirty player sends it to step 4. Only the
								// step-5 path returns at once.
								case 8:
									if (actor.animIndex != 3) actor.setAnimation(3);
									if (++ actor.shotCount > 2)  { 
										if (!player.dirty) {
											resetScroll(actor, 5);
											return;
											}
										else {
											resetScroll(actor, 4);
										}
									}
									break;
								}
							}
						}
	
					else {
						// This flipped path skips the step switch. With the same facing as the
						// player, the actor closes the vertical gap first, then follows
						// horizontally and drops flipped.
						if (actor.facing == player.facing) { 
							if (Math.abs(actor.offsetY - player.offsetY) > 7) {
								if (actor.offsetY - player.offsetY < 0) moveDown(actor); 
								else moveUp(actor); // following the player
								return;
								}
							else {
								moveRightwards(actor); // already following the player
								if (Math.abs(actor.frontX - player.frontX) < 30) resetScroll(actor, 8);
								actor.flipped = false;
								return;
							}
						}
						else {
							// The screen test covers drawX from 0 to screenWidth, both ends
							// included. Outside that range the actor resets to animation 0 and
							// clears flipped.
							if (actor.drawX <= screenWidth && actor.drawX >= 0) {
								moveLeftwards(actor); // still on screen
								return;
								}
							else {
								if (actor.animIndex != 0) actor.setAnimation(0);
								actor.flipped = false;
								return;
								}
						}
					} // if (!actor.flipped)
					
				} // if (actor.locked)
				
				else {
					
					if (!actor.flipped) {
						
						// In the unlocked path the steps do not return after resetScroll. The
						// proximity check at line 265 therefore still runs in the same tick and
						// can override the new step with step 8.
						if ( !actor.dirty  && actor.animIndex != 9 && actor.animIndex != 4) {
							switch (actor.totalFrames) {

								case 0:
									if (++ actor.shotCount > 4)  { 
										resetScroll(actor, 1); 
									}
									break;

								case 1:
									if (actor.animIndex != 0) actor.setAnimation(0);
									if (++ actor.shotCount > 4)  { 
										resetScroll(actor, 2); 
									}
									break;

								case 2:
									// Unlocked actors keep approaching for up to 29 ticks and move
									// left rather than right when level with the player.
									if (++ actor.shotCount < 30) {
										int d = Math.abs(actor.offsetY - player.offsetY);
										if ( d > 7 ) {
											if (actor.offsetY - player.offsetY < 0) moveDown(actor);
											else moveUp(actor); 
											}
										else moveLeftwards(actor);
									}
									else { resetScroll(actor, 3); }
									break;

								case 3: // Moving to player
									if (++ actor.shotCount < 20) { 
										if (actor.offsetY - player.offsetY < 0) moveDown(actor);
										else moveUp(actor);
										moveRightwards(actor);
										}
									else resetScroll(actor, 1);
									break;

								case 4:
									if (++ actor.shotCount < 10) moveLeftwards(actor);
									else if (actor.shotCount < 11) halt(actor);
									else { 
										resetScroll(actor, 3); 
									}
									break;

									
								case 5:
									if (++ actor.shotCount > 4)  { 
										resetScroll(actor, 2); 
									}
									break;
									
								case 8:
									if (actor.animIndex != 3) actor.setAnimation(3);
									if (++ actor.shotCount > 2)  { 
										if (player.dirty) {
											resetScroll(actor, 2);
											}
										else {
											resetScroll(actor, 5);
										}
									}
									break;
								}
							}
							
						// Any unlocked, non-flipped actor within 25 horizontally and under 7
						// vertically goes straight to step 8, whatever its step.
						if ( Math.abs(actor.frontX - player.frontX) < 25  && Math.abs(actor.offsetY - player.offsetY) < 7) { 
							resetScroll(actor, 8);
							return;
							}
							
						}
					else {
						if (actor.facing == player.facing) {
							if ( Math.abs(actor.offsetY - player.offsetY) > 7) {
								if (actor.offsetY - player.offsetY < 0) moveDown(actor); 
								else moveUp(actor); // following the player
								return;
								}
							else {
								moveRightwards(actor); // already following the player
								if ( Math.abs(actor.frontX - player.frontX) < 30  ) { resetScroll(actor, 8); actor.flipped = false; return; }
							}
							}
						else {
							if (actor.drawX <= screenWidth && actor.drawX >= 0) { moveLeftwards(actor); return; } // still on screen
							else {
								if (actor.animIndex != 0) actor.setAnimation(0);
								actor.flipped = false;
							}
						}
					} // if (!actor.flipped)
				}// if (actor.locked)
				break;
				
            // Same as kind 1, except that step 8 uses animation 2 and waits 4 ticks, and the
            // step-3 attack range is 25.
            case 2:
            	if (actor.animIndex == 6 || actor.animIndex == 8 || actor.animIndex == 7 || actor.animIndex == 9 || actor.animIndex == 10) return;
				
				// Flipped as soon as another visible actor is dirty
				for (int i = 1; i < spriteCount; i++) { 
					 if (actors[i].active && actors[i].spriteIndex != actor.spriteIndex) {
						 if (actors[i].dirty && !actors[i].hidden) { actor.flipped = true; break; }
					 }
				}
				
                actor.locked = true;
                
                // The lock scan runs only when kind is not 9.
                if (actor.kind != 9) {
	                for (int i = 1; i < spriteCount; i++) {
						if (actors[i].active && actors[i].spriteIndex != actor.spriteIndex && actors[i].kind != 7) {
							if (actors[i].locked) { actor.locked = false; break; }
						}
					}
                }
                
				if (actor.locked) {
				
					if (!actor.flipped) {
					
						if ( !actor.dirty  && actor.animIndex != 9 && actor.animIndex != 4) {
							switch (actor.totalFrames) {
	
								case 0:
									if (++ actor.shotCount > 4)  { 
										resetScroll(actor, 1); 
										return; 
									}
									break;
	
								case 1:
									if (actor.animIndex != 0) actor.setAnimation(0);
									if (++ actor.shotCount > 4)  { resetScroll(actor, 2); 
									return; }
									break;
	
								case 2:
									if (++ actor.shotCount < 20) {
										int d = Math.abs(actor.offsetY - player.offsetY);
										if ( d > 7 ) {
											if (actor.offsetY - player.offsetY < 0) moveDown(actor);
											else moveUp(actor); 
											return;
											}
										else moveRightwards(actor);
										if (Math.abs(actor.frontX - player.frontX) < 25) { 
											resetScroll(actor, 8); 
											return; 
										}
									}
									else { 
										resetScroll(actor, 3); 
										return; 
									}
									break;
	
								case 3: // Moving to player
									if (++ actor.shotCount < 20) { 
										if (actor.offsetY - player.offsetY < 0) moveDown(actor);
										else moveUp(actor);
										}
									moveRightwards(actor);
									if (Math.abs(actor.frontX - player.frontX) < 25  && Math.abs(actor.offsetY - player.offsetY) < 7) { 
										resetScroll(actor, 8); 
										return; }
									else  { 
										resetScroll(actor, 2);
										return; }
	
								case 4:
									if (++ actor.shotCount < 10) moveLeftwards(actor);
									else if (actor.shotCount < 11) halt(actor);
									else { 
										resetScroll(actor, 3); 
										return; }
									break;
	
								case 5:
									if (++ actor.shotCount > 4)  { resetScroll(actor, 3); 
									return; }
									break;

								case 6:
								case 7:
									return;
	
								case 8:
									if (actor.animIndex != 2) actor.setAnimation(2);
									if (++ actor.shotCount > 4)  { 
										if (!player.dirty) {
											resetScroll(actor, 5);
											return;
											}
										else {
											resetScroll(actor, 4);
									
									}
								}
								break;
							}
						}
						}
						else {
							if (actor.facing == player.facing) { 
								if ( Math.abs(actor.offsetY - player.offsetY) > 7 ) {
									if (actor.offsetY - player.offsetY < 0) moveDown(actor); else moveUp(actor); // following the player
									return;
								}
								else {
									moveRightwards(actor); // already following the player
									// In range, animation 3 is started and flipped is cleared.
									// Line 410 clears flipped anyway.
									if (Math.abs(actor.frontX - player.frontX) < 25) if (actor.animIndex != 3) { actor.setAnimation(3); actor.flipped = false; } 
								}
								actor.flipped = false;
								return;
							}
							else {
								if (actor.drawX <= screenWidth && actor.drawX >= 0) { moveLeftwards(actor); return; } // still on screen
								else {
									if (actor.animIndex != 0) actor.setAnimation(0);
									actor.flipped = false;
									}
							}
						} // if (!actor.flipped)
					
					}  // if (actor.locked) 
					
					else {
					
						if (!actor.flipped) {
							
							if ( !actor.dirty  && actor.animIndex != 9 && actor.animIndex != 4) {
								switch (actor.totalFrames) {
	
								case 0:
										if (++ actor.shotCount > 4)  { 
											resetScroll(actor, 1); 
										}
										break;
	
								case 1:
										if (actor.animIndex != 0) actor.setAnimation(0);
										if (++ actor.shotCount > 4)  { 
											resetScroll(actor, 2); 
										}
										break;
	
								case 2:
										if (++ actor.shotCount < 30) {
											int d = Math.abs(actor.offsetY - player.offsetY);
											if ( d > 7 ) {
												if (actor.offsetY - player.offsetY < 0) moveDown(actor);
												else moveUp(actor); 
												}
											else moveLeftwards(actor);
										}
										else { 
											resetScroll(actor, 3); 
										}
										break;
	
								case 3: // Moving to player
										if (++ actor.shotCount < 20) { 
											if (actor.offsetY - player.offsetY < 0) moveDown(actor);
											else moveUp(actor);
											moveRightwards(actor);
											}
										else resetScroll(actor, 1);
										break;
	
								case 4:
										if (++ actor.shotCount < 10) moveLeftwards(actor);
										else if (actor.shotCount < 11) halt(actor);
										else { 
											resetScroll(actor, 3); 
										}
										break;
	
								case 5:
										if (++ actor.shotCount > 4)  { 
											resetScroll(actor, 2); 
											}
										break;
								case 6:
								case 7:
										break;
	
								case 8:
										if (actor.animIndex != 2) actor.setAnimation(2);
										if (++ actor.shotCount > 4)  { 
											if (player.dirty) {
												resetScroll(actor, 2);
												}
											else {
												resetScroll(actor, 5);
										
										}
								}
								break;
								}
							}
							// Unlocked kind-2 actors share the same forced hand-over to step 8 as
							// kind 1.
							if ( Math.abs(actor.frontX - player.frontX) < 25  && Math.abs(actor.offsetY - player.offsetY) < 7) { 
								resetScroll(actor, 8); 
								return; }
	
							}
					else {
						if (actor.facing == player.facing) { 
							if ( Math.abs(actor.offsetY - player.offsetY) > 7 ) {
								if (actor.offsetY - player.offsetY < 0) moveDown(actor); else moveUp(actor); // following the player
								return;
							}
							else {
								moveRightwards(actor); // already following the player
								if (Math.abs(actor.frontX - player.frontX) < 25) {
									if (actor.animIndex != 3) actor.setAnimation(3); 
									actor.flipped = false; } 
								actor.flipped = false; }
							actor.flipped = false;
							}
						else {
							if (actor.drawX <= screenWidth && actor.drawX >= 0) { moveLeftwards(actor); return; } // still on screen
							else {
								if (actor.animIndex != 0) actor.setAnimation(0);
								actor.flipped = false;
								}
						}
					} // if (!actor.flipped)
				} // if (actor.locked)
				break;
				
			// Kind 7 takes part in no locking and no flip scan. It runs one step machine with a
			// 50-pixel attack range and a step-9 wind-down.
			case 7:
				if (actor.animIndex == 6 || actor.animIndex == 7 || actor.animIndex == 8) return;
				switch (actor.totalFrames) {

					case 0:
						if (++ actor.shotCount > 7)  { 
							resetScroll(actor, 1); 
							return; 
						}
						break;

					case 1:
							if (actor.animIndex != 0) actor.setAnimation(0);
							if (++ actor.shotCount > 7)  { 
								resetScroll(actor, 2); 
								return; 
							}
							break;

					case 2:
							if (++ actor.shotCount < 20) {
								int d = Math.abs(actor.offsetY - player.offsetY);
								if ( d > 7 ) {
									if (actor.offsetY - player.offsetY < 0) moveDown(actor);
									else moveUp(actor); 
									return;
									}
								else {
									moveRightwards(actor); 
									// The wider range of 50 lets this kind start its attack from
									// further away than kinds 1 and 2.
									if (Math.abs(actor.frontX - player.frontX) < 50) { 
										resetScroll(actor, 8); 
										return; }
								}
							}
							else {
								resetScroll(actor, 3); 
								return; }
							break;

					case 3: // Moving to player
						if (++ actor.shotCount < 20) { 
							if (actor.offsetY - player.offsetY < 0) moveDown(actor);
							else moveUp(actor); }
						moveRightwards(actor);
						// Unlike the other kinds, this uses <= 7, so a vertical gap of exactly 7
						// still counts as aligned.
						if ( Math.abs(actor.frontX - player.frontX) < 50 && Math.abs(actor.offsetY - player.offsetY) <= 7) { 
							resetScroll(actor, 8); return; }
						else  { 
							resetScroll(actor, 2); return; }

					case 4:
							if (++ actor.shotCount < 10) moveLeftwards(actor);
							else {
								resetScroll(actor, 3); 
								}
								break;
									
					case 5:
							if (++ actor.shotCount > 4)  { 
								resetScroll(actor, 3); 
								return; 
							}
							break;

					case 6:
					case 7:
						return;
						
					case 8:
						if (actor.animIndex != 5) actor.setAnimation(5);
						// After 8 ticks in animation 5, a player that is not dirty sends the actor
						// to step 5 and a dirty player sends it to step 9.
						if (++ actor.shotCount > 8)  { 
							if (!player.dirty) {
								resetScroll(actor, 5);
								return;
								}
							else {
								resetScroll(actor, 9);
								return;
							}
					}
							
					break;
					
				// Step 9 holds animation 10 for 9 ticks, then hands over to step 4.
				case 9:
					if (actor.animIndex != 10) actor.setAnimation(10);
					if (++actor.shotCount > 9) resetScroll(actor, 4);
					break;
				}
				break;
				
			// Kind 8 reaches 65 pixels and adds steps 6 and 7, which advance and retreat before
			// returning to steps 1 and 3.
			case 8:
				if (actor.animIndex == 6 || actor.animIndex == 7 || actor.animIndex == 8) return;
				
				switch (actor.totalFrames) {
				
				case 0:
					if (++ actor.shotCount > 4)  { 
						resetScroll(actor, 1); 
						return; 
					}
					break;

				case 1:
					if (actor.animIndex != 0) actor.setAnimation(0);
					if (++ actor.shotCount > 7)  { 
						resetScroll(actor, 2); 
						return; 
					}
					break;
					
				case 2:
					if (++ actor.shotCount < 20) {
						int d = Math.abs(actor.offsetY - player.offsetY);
						if ( d > 7 ) {
							if (actor.offsetY - player.offsetY < 0) moveDown(actor);
							else moveUp(actor); 
							return;
							}
						else {
							moveRightwards(actor); 
							if (Math.abs(actor.frontX - player.frontX) < 65) { 
								resetScroll(actor, 8); 
								return; 
						}
					}
					
					}
					else {
						resetScroll(actor, 3); 
						return; }
					break;

				case 3: // Moving to player
					if (++ actor.shotCount < 20) { 
						if (actor.offsetY - player.offsetY < 0) moveDown(actor);
						else moveUp(actor); }
					moveRightwards(actor);
					if ( Math.abs(actor.frontX - player.frontX) < 65 && Math.abs(actor.offsetY - player.offsetY) < 7) { 
						// In range, this kind goes to step 5 rather than step 8, and step 5 leads
						// back to step 0 after 5 ticks.
						resetScroll(actor, 5); return; }
					else  { 
						resetScroll(actor, 2); return; }

				case 4:
					if (++ actor.shotCount < 10) moveLeftwards(actor);
					else resetScroll(actor, 7);
					break;
					
				case 5:
					if (++ actor.shotCount > 5)  { 
						resetScroll(actor, 0); 
						return; 
					} 
					break;

				case 6:
					// shotCount goes up twice per tick once the first test fails. Ticks 1 to 8
					// move right. On the ninth tick the count reaches 10 and animation 3 starts.
					// The next tick takes it to 12 and hands over to step 1.
					if (++ actor.shotCount < 9) moveRightwards(actor);
					else if (++actor.shotCount < 11) {
						if (actor.animIndex != 3) {
							actor.setAnimation(3); }
						}
					else {
						resetScroll(actor, 1); return; }
					break;
					
				case 7:
					// Same double increment: ticks 1 to 5 move left, the sixth tick reaches 7 and
					// sets animation 3, and the next tick hands over to step 3.
					if (++ actor.shotCount < 6) moveLeftwards(actor);
					else if (++actor.shotCount < 8) {
						if (actor.animIndex != 3) {
							actor.setAnimation(3); }
						}
					else {
						resetScroll(actor, 3); return; }
					break;
					
				case 8:
						if (actor.animIndex != 4) actor.setAnimation(4);
						if (++ actor.shotCount > 4)  { 
							// A player that is not dirty leads to step 6, and a dirty player leads
							// to step 9.
							if (!player.dirty) {
								resetScroll(actor, 6);
								return;
								}
							else {
								resetScroll(actor, 9);
								return;
							}
					}
							
					break;
					
				case 9:
					if (actor.animIndex != 5) actor.setAnimation(5);
					if (++actor.shotCount > 9) resetScroll(actor, 4);
					break;
					
				} //switch (actor.totalFrames)
				break;
			
				
			// Kind 9 follows kind 8 with the outcomes of step 8 swapped: step 9 when the player is
			// not dirty, step 6 when dirty.
			case 9:
				if (actor.animIndex == 6 || actor.animIndex == 7 || actor.animIndex == 8 || actor.animIndex == 9 || actor.animIndex == 10) return;				
				switch (actor.totalFrames) {

					case 0:
						if (++ actor.shotCount > 4)  { 
							resetScroll(actor, 1); 
							return; 
						}
						break;
					
					case 1:
							if (actor.animIndex != 0) actor.setAnimation(0);
							if (++ actor.shotCount > 7)  { 
								resetScroll(actor, 2); 
								return; 
							}
							break;
	
					case 2:
							if (++ actor.shotCount < 20) {
								int d = Math.abs(actor.offsetY - player.offsetY);
								if ( d > 7 ) {
									if (actor.offsetY - player.offsetY < 0) moveDown(actor);
									else moveUp(actor); 
									return;
									}
								else {
									moveRightwards(actor); 
									if (Math.abs(actor.frontX - player.frontX) < 65) { 
										resetScroll(actor, 8); 
										return; }
								}
							}
							else {
								resetScroll(actor, 3); 
								return; }
							break;
	
					case 3: // Moving to player
						if (++ actor.shotCount < 20) { 
							if (actor.offsetY - player.offsetY < 0) moveDown(actor);
							else moveUp(actor); }
						moveRightwards(actor);
						if ( Math.abs(actor.frontX - player.frontX) < 65 && Math.abs(actor.offsetY - player.offsetY) < 7) { 
							resetScroll(actor, 5); return; }
						else  { 
							resetScroll(actor, 2); return; }
	
					case 4:
							if (++ actor.shotCount < 10) moveLeftwards(actor);
							else {
								resetScroll(actor, 7); 
								}
								break;
									
					case 5:
							if (++ actor.shotCount > 5)  { 
								resetScroll(actor, 0); 
								return; 
							}
							break;
	
						case 6:
								if (++ actor.shotCount < 9) moveRightwards(actor);
								else if (++ actor.shotCount < 17) {
									if (actor.animIndex != 3) {
										actor.setAnimation(3); return; }
									}
								else { resetScroll(actor, 1); return; }
								break;
							
						case 7:
								// Returns after every move, so no other step logic runs on these
								// ticks.
								if (++ actor.shotCount < 6) {
									moveLeftwards(actor);
									return;
								}
								else if (++actor.shotCount < 8) {
									if (actor.animIndex != 3) {
										actor.setAnimation(3);
										return;
									}
								}
								else { 
									resetScroll(actor, 3); 
									return; }
								break;
							
						case 8:
								if (actor.animIndex != 2) actor.setAnimation(2);
								if (++ actor.shotCount > 4)  { 
									if (!player.dirty) resetScroll(actor, 9);
									else  {	resetScroll(actor, 6); }
								}
									
							break;
							
						case 9:
							if (actor.animIndex != 3) actor.setAnimation(3);
							if (++actor.shotCount > 9) resetScroll(actor, 4);
							break;
					}
					break;
				}
			}
}
