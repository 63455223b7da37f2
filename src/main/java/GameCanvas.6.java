import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private String serverUrl = "http://portal.example/gamecms/go/jpgd";
    private int counter = 0;
    private static boolean loaded;
    private Image buttonImage;
    private byte charIndex;
    private int charPos = 0;

    /**
     * The update logic keeps these rules: actors[1] through actors[6] are the other actors checked
     * for hiding, and the player is the separate static field.
     */
    private boolean ready = false;
    private char[] alphabet = new char[] {
        'A', 'B', 'C', 'D', 'E',
        'F', 'G', 'H', 'I', 'J', 'K',
        'L', 'M', 'N', 'O', 'P', 'Q', 'R',
        'S', 'T', 'U', 'V', 'W', 'X', 'Y',
        'Z' };

    private static Graphics screenGraphics;
    private static byte gameState;
    public static int screenWidth;
    public static int screenHeight;
    static Actor player;
    private static Actor[] actors;
    private int mapCols;
    private int mapRows;
    private int tileWidth;
    private int tileHeight;
    private static int globalTick;
    private static String[] currentText;
    public static Particle[] particles;
    static int lineCount;

    // Per-kind update: ends finished animations, wakes further actors and moves the actor inside the map.
    private void updateActor(Actor actor) {
        // Hidden and inactive actors are skipped entirely, so the activation steps below are the
        // only way a dormant actor starts being updated.
        if (actor.hidden)
            return;
        if (!actor.active) {
            return;
        }
        // Kinds other than 1, 2, 3, 7, 8 and 9 fall to the default branch and are never updated
        // here.
        switch (actor.kind) {
            case 1:
            case 3:
                // When the player is in animation 7 while this actor is in animation 9, the actor
                // switches to animation 10; this runs before the finished check, so it can replace
                // an animation that just ended.
                if (actor.animIndex == 9 && player.animIndex == 7) {
                    actor.setAnimation(10);
                }
                // Any finished animation is handled once and the method returns, so movement below
                // never runs on the same tick as an animation ending.
                if (actor.animFinished) {
                    // Animation 8 ending hides the actor and releases its lock; what follows
                    // depends on the mode of particles[2].
                    if (actor.animIndex == 8) {
                        actor.hidden = true;
                        actor.locked = false;

                        // In modes 0, 1 and 7, once actors[1] to actors[6] are all hidden the
                        // player goes back to animation 0, the state becomes 4 and the global tick
                        // restarts; the return also skips the effect spawn below.
                        if (particles[2].mode == 0) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
                                globalTick = 0; return;
                            }
                            // Hiding the actor with sprite 2 or 4 wakes the next pair of actors,
                            // so the actors appear in waves as earlier ones are hidden.
                            if (actor.spriteIndex == 2) {
                                if (!actors[3].active) {
                                    actors[3].active = true;
                                }
                                if (!actors[4].active) {
                                    actors[4].active = true;
                                }
                            } else if (actor.spriteIndex == 4) {
                                if (!actors[5].active) {
                                    actors[5].active = true;
                                }
                                if (!actors[6].active) {
                                    actors[6].active = true;
                                }
                            }
                        } else if (particles[2].mode == 1) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
                                globalTick = 0; return;
                            }
                            // In mode 1 the waves differ from mode 0: sprite 2 wakes only
                            // actors[4], and sprite 4 wakes actors[3], actors[5] and actors[6].
                            if (actor.spriteIndex == 2) {
                                if (!actors[4].active) {
                                    actors[4].active = true;
                                }
                            } else if (actor.spriteIndex == 4) {
                                if (!actors[3].active) {
                                    actors[3].active = true;
                                }
                                if (!actors[5].active) {
                                    actors[5].active = true;
                                }
                                if (!actors[6].active) {
                                    actors[6].active = true;
                                }
                            }
                        } else if (particles[2].mode == 2) {
                            // Mode 2 has no all-hidden check, and while the state is 30 no further
                            // actors are woken.
                            if (gameState != 30) {
                                if (actor.spriteIndex == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                } else if (actor.spriteIndex == 3 &&
                                    !actors[4].active)
                                {
                                    actors[4].active = true;
                                }
                            }
                        } else if (particles[2].mode == 7) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
                                globalTick = 0; return;
                            }
                            if (actor.spriteIndex == 2) {
                                if (!actors[3].active) {
                                    actors[3].active = true;
                                }
                                if (!actors[4].active) {
                                    actors[4].active = true;
                                }
                            } else if (actor.spriteIndex == 4) {
                                if (!actors[5].active) {
                                    actors[5].active = true;
                                }
                                if (!actors[6].active) {
                                    actors[6].active = true;
                                }
                            }
                        } else if (particles[2].mode == 9 && gameState != 30) {
                            if (actor.spriteIndex == 1) {
                                if (!actors[2].active) {
                                    actors[2].active = true;
                                }
                            } else if (actor.spriteIndex == 2) {
                                if (!actors[3].active) {
                                    actors[3].active = true;
                                }
                                if (!actors[4].active) {
                                    actors[4].active = true;
                                }
                            } else if (actor.spriteIndex == 3) {
                                if (!actors[4].active) {
                                    actors[4].active = true;
                                }
                            } else if (actor.spriteIndex == 4) {
                                if (!actors[5].active) {
                                    actors[5].active = true;
                                }
                                if (!actors[6].active) {
                                    actors[6].active = true;
                                }
                            }
                        }

                        // A negative lastDirection means no effect is spawned.
                        if (actor.lastDirection >= 0) {
                            spawnEffect(actor.lastDirection, actor);
                        }
                    } else if (actor.animIndex == 7) {
                        actor.setAnimation(3);
                    } else if (actor.animIndex != 9) {
                        actor.setAnimation(0);
                        actor.dirty = false;
                    }
                    // Ending an animation that started from 10 moves the actor back 36 pixels
                    // against its facing, but only if the shifted position stays on the map. For
                    // example, with facing 1 and offsetX 100, the new offsetX is 64.
                    if (actor.prevAnim == 10) {
                        if (actor.offsetX >= 36 && actor.offsetY >= 0 && actor.offsetX + (actor.width >> 1) - 36 < this.mapCols * this.tileWidth &&
                            actor.offsetY + actor.height < this.mapRows * this.tileHeight)
                        {
                            actor.offsetX -= actor.facing * 36; }
                        actor.prevAnim = 0;
                    }
                    // The state points away from the facing (facing 1 gives 4), which is the
                    // opposite of the movement branches below, where facing -1 gives 4.
                    actor.state = (byte)((actor.facing == 1) ? 4 : 3);
                    actor.animFinished = false;
                    return;
                }
                // Animation 4 moves the actor 2 units in its current state, but only while it is
                // at least two widths from the left edge and its right edge is inside the map
                // width.
                if (actor.animIndex == 4 && actor.frameIndex > 0 && !actor.animFinished) {
                    if (actor.offsetX < 2 * actor.width ||
                        actor.offsetX + actor.width >= this.mapCols * this.tileWidth)
                        return;
                    if (!canMove(actor)) {
                        return;
                    }
                    actor.move(actor.state, 0, 0, screenWidth, screenHeight, 2);
                } else if ((actor.animIndex == 7 || actor.animIndex == 8) && actor.frameIndex > 0 &&
                    actor.frameIndex < 5 && !actor.animFinished) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 2 * actor.width ||
                        actor.offsetX + actor.width >= this.mapCols * this.tileWidth)
                        return;
                    if (canMove(actor)) {
                        step(actor);
                    }
                } else if (actor.animIndex == 11 && actor.frameIndex > 0 &&
                    actor.frameIndex < 5 && !actor.animFinished) {
                    actor.state = 2;
                    if (actor.offsetX < 0 || actor.offsetY < 0 || actor.offsetX + (actor.width >> 1) >= this.mapCols * this.tileWidth)
                        return;
                    if (actor.offsetY + actor.height < this.mapRows * this.tileHeight)
                    {
                        step(actor); }
                } else if (player.animIndex == 10 && loaded && actor.dirty) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 0 || actor.offsetY < 0 || actor.offsetX + (actor.width >> 1) >= this.mapCols * this.tileWidth)
                        return;
                    if (actor.offsetY + actor.height < this.mapRows * this.tileHeight) {
                        step(actor);
                    }
                }
                return;

            case 2:
                // Kind 2 follows the same scheme as kinds 1 and 3 but uses different particle
                // modes and a larger pull-back.
                if (actor.animIndex == 9 && player.animIndex == 7) {
                    actor.setAnimation(10);
                }
                if (actor.animFinished) {
                    if (actor.animIndex == 8) {
                        actor.hidden = true;
                        actor.locked = false;
                        if (particles[2].mode == 3) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
                                globalTick = 0;

                                return;
                            }
                            if (gameState != 30) {
                                if (actor.spriteIndex == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                } else if (actor.spriteIndex == 4) {
                                    if (!actors[5].active) {
                                        actors[5].active = true;
                                    }
                                    if (!actors[6].active) {
                                        actors[6].active = true;
                                    }
                                }
                            }
                        } else if (particles[2].mode == 4) {
                            // Modes 4 and 8 only wait for actors[1] to actors[4], so levels in
                            // these modes use four actors.
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
                                globalTick = 0;

                                return;
                            }
                            if (actor.spriteIndex == 2) {
                                if (!actors[3].active) {
                                    actors[3].active = true;
                                }
                                if (!actors[4].active) {
                                    actors[4].active = true;
                                }
                            }
                        } else if (particles[2].mode == 5) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
                                globalTick = 0;

                                return;
                            }
                            if (gameState != 30) {
                                if (actor.spriteIndex == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                } else if (actor.spriteIndex == 4) {
                                    if (!actors[5].active) {
                                        actors[5].active = true;
                                    }
                                    if (!actors[6].active) {
                                        actors[6].active = true;
                                    }
                                }
                            }
                        } else if (particles[2].mode == 6) {
                            // Mode 6 has no all-hidden check; sprites 2, 3 and 4 each wake one
                            // further actor, and nothing is woken while the state is 30.
                            if (gameState != 30) {
                                if (actor.spriteIndex == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                } else if (actor.spriteIndex == 3) {
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                } else if (actor.spriteIndex == 4 &&
                                    !actors[5].active) {
                                    actors[5].active = true;
                                }
                            }
                        } else if (particles[2].mode == 8) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
                                globalTick = 0;

                                return;
                            }
                            if (actor.spriteIndex == 2) {
                                if (!actors[3].active) {
                                    actors[3].active = true;
                                }
                                if (!actors[4].active) {
                                    actors[4].active = true;
                                }
                            }
                        }

                        if (actor.lastDirection >= 0) {
                            spawnEffect(actor.lastDirection, actor);
                        }
                    } else if (actor.animIndex == 7) {
                        actor.setAnimation(3);
                    } else if (actor.animIndex != 9) {
                        actor.setAnimation(0);
                        actor.dirty = false;
                    }
                    // Kind 2 moves back 72 pixels instead of 36, and its bounds check does not
                    // test map height.
                    if (actor.prevAnim == 10) {
                        if (actor.offsetX >= 72 && actor.offsetY >= 0 && actor.offsetX + (actor.width >> 1) - 72 < this.mapCols * this.tileWidth)
                        {
                            actor.offsetX -= actor.facing * 72; }
                        actor.prevAnim = 0;
                    }
                    actor.state = (byte)((actor.facing == 1) ? 4 : 3);
                    actor.animFinished = false;
                    return;
                }
                // Unlike kinds 1 and 3, kind 2 never moves during animation 4.
                if (actor.animIndex == 4 && actor.frameIndex > 0 && !actor.animFinished) {
                    return;
                }
                // Animation 11 is included here, so the separate animation 11 branch below can
                // never run for kind 2.
                if ((actor.animIndex == 7 || actor.animIndex == 8 || actor.animIndex == 11) && actor.frameIndex > 0 &&
                    actor.frameIndex < 5 && !actor.animFinished) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 0 || actor.offsetY < 0 || actor.offsetX + (actor.width >> 1) >= this.mapCols * this.tileWidth)
                        return;
                    if (actor.offsetY + actor.height < this.mapRows * this.tileHeight) {
                        step(actor); return;
                    }
                } else if (actor.animIndex == 11 && actor.frameIndex > 0 &&
                    actor.frameIndex < 5 && !actor.animFinished) {
                    actor.state = 2;
                    if (actor.offsetX >= 0 && actor.offsetY >= 0 && actor.offsetX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.offsetY + actor.height < this.mapRows * this.tileHeight)
                    {
                        step(actor); }
                } else if (player.animIndex == 10 && loaded && actor.dirty) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 0 || actor.offsetY < 0 || actor.offsetX + (actor.width >> 1) >= this.mapCols * this.tileWidth)
                        return;
                    if (actor.offsetY + actor.height < this.mapRows * this.tileHeight) {
                        step(actor);
                    }
                }
                return;

            // Kinds 7, 8 and 9 do no wave bookkeeping; when animation 8 ends the actor is only
            // hidden, and there is no all-hidden check.
            case 7:
                if (actor.animFinished) {
                    if (actor.animIndex == 8) {
                        actor.hidden = true;
                        actor.locked = false;
                    } else if (actor.animIndex == 7) {
                        actor.setAnimation(4);
                        if (!actors[2].active) {
                            actors[2].active = true;
                        }
                    } else {
                        actor.setAnimation(0);
                        actor.dirty = false;
                    }

                    actor.state = (byte)((actor.facing == 1) ? 4 : 3);
                    actor.animFinished = false;
                    return;
                }
                if ((actor.animIndex == 7 || actor.animIndex == 8) && actor.frameIndex > 0 &&
                    actor.frameIndex < 5 && !actor.animFinished) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 2 * actor.width ||
                        actor.offsetX + actor.width >= this.mapCols * this.tileWidth)
                        return;
                    step(actor);
                } else if (actor.animIndex == 11 && actor.frameIndex > 0 &&
                    actor.frameIndex < 7) {
                    // Frame 4 of animation 11 opens the first help text and sets the state to 8.
                    // It restarts the character position so the text is shown again from the
                    // start, and marks the animation finished so the next tick handles its end.
                    if (actor.frameIndex == 4) {
                        this.charIndex = 0;
                        this.charPos = 0;
                        // The text is wrapped to the screen width minus 25 pixels, and lineCount
                        // must match the wrapped array.
                        currentText = wrapText(helpLines[0], screenWidth - 25);
                        lineCount = currentText.length;
                        gameState = 8;
                        actor.animFinished = true;
                    }
                    actor.state = 2;
                    if (actor.offsetX >= 0 && actor.offsetY >= 0 && actor.offsetX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.offsetY + actor.height < this.mapRows * this.tileHeight)
                    {
                        step(actor); }
                } else if (player.animIndex == 10 && loaded && actor.dirty) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 0 || actor.offsetY < 0 || actor.offsetX + (actor.width >> 1) >= this.mapCols * this.tileWidth)
                        return;
                    if (actor.offsetY + actor.height < this.mapRows * this.tileHeight) {
                        step(actor);
                    }
                }
                return;

            case 8:
                if (actor.animFinished) {
                    if (actor.animIndex == 8) {
                        actor.hidden = true;
                        actor.locked = false;
                    } else if (actor.animIndex == 7) {
                        actor.setAnimation(4);
                        if (!actors[2].active) {
                            actors[2].active = true;
                        }
                    } else {
                        // For kind 8, animation 2 keeps playing after it ends and only dirty is
                        // cleared.
                        if (actor.animIndex != 2) {
                            actor.setAnimation(0);
                        }
                        actor.dirty = false;
                    }

                    actor.state = (byte)((actor.facing == 1) ? 4 : 3);
                    actor.animFinished = false;
                    return;
                }
                if ((actor.animIndex == 7 || actor.animIndex == 8) && actor.frameIndex > 0 &&
                    actor.frameIndex < 5 && !actor.animFinished) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 2 * actor.width ||
                        actor.offsetX + actor.width >= this.mapCols * this.tileWidth)
                        return;
                    step(actor);
                } else if (actor.animIndex == 9 && actor.frameIndex > 0 &&
                    actor.frameIndex < 7) {
                    // For kind 8 the help text is opened by animation 9 at frame 5, not by
                    // animation 11.
                    if (actor.frameIndex == 5) {
                        this.charIndex = 0;
                        this.charPos = 0;
                        currentText = wrapText(helpLines[0], screenWidth - 25);
                        lineCount = currentText.length;
                        gameState = 8;
                        actor.animFinished = true;
                    }
                    actor.state = 2;
                    if (actor.offsetX >= 0 && actor.offsetY >= 0 && actor.offsetX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.offsetY + actor.height < this.mapRows * this.tileHeight)
                    {
                        step(actor); }
                } else if (player.animIndex == 10 && loaded && actor.dirty) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 0 || actor.offsetY < 0 || actor.offsetX + (actor.width >> 1) >= this.mapCols * this.tileWidth)
                        return;
                    if (actor.offsetY + actor.height < this.mapRows * this.tileHeight) {
                        step(actor);
                    }
                }
                return;

            case 9:
                if (actor.animFinished) {
                    if (actor.animIndex == 8) {
                        actor.hidden = true;
                        actor.locked = false;
                    } else if (actor.animIndex == 7) {
                        actor.setAnimation(3);
                    } else if (actor.animIndex != 9) {
                        actor.setAnimation(0);
                        actor.dirty = false;
                    }

                    actor.state = (byte)((actor.facing == 1) ? 4 : 3);
                    actor.animFinished = false;
                    return;
                }
                // For kind 9, animations 7 and 8 move even after the animation has finished, and
                // the bounds check here includes map height.
                if ((actor.animIndex == 7 || actor.animIndex == 8) && actor.frameIndex > 0 &&
                    actor.frameIndex < 5) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX >= 0 && actor.offsetY >= 0 && actor.offsetX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.offsetY + actor.height < this.mapRows * this.tileHeight)
                    {
                        step(actor); }
                } else if (actor.animIndex == 11 && actor.frameIndex > 0 &&
                    actor.frameIndex < 5) {
                    actor.state = 2;
                    if (actor.offsetX >= 0 && actor.offsetY >= 0 && actor.offsetX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.offsetY + actor.height < this.mapRows * this.tileHeight)
                    {
                        step(actor); }

                    // This runs after the step, so the actor still moves on the frame that opens
                    // the help text.
                    if (actor.frameIndex == 4) {
                        this.charIndex = 0;
                        this.charPos = 0;
                        currentText = wrapText(helpLines[0], screenWidth - 25);
                        lineCount = currentText.length;
                        gameState = 8;
                        actor.animFinished = true;
                    }

                } else if (player.animIndex == 10 && loaded && actor.dirty) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 0 || actor.offsetY < 0 || actor.offsetX + (actor.width >> 1) >= this.mapCols * this.tileWidth)
                        return;
                    if (actor.offsetY + actor.height < this.mapRows * this.tileHeight) {
                        step(actor);
                    }
                }
                return;
            default:
                return;
        }
    }
}
