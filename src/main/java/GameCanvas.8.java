import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a scrolling 16x16 tile map into an off-screen image (bgImage2, drawn through
 * screenGraphics). bufferGraphics and gemImage are used as a one-strip scratch buffer when
 * shifting the map.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private String serverUrl = "http://portal.example/gamecms/go/jpgd";
    private Image bgImage;
    private Image extraImage;
    private boolean running;
    private static Image bgImage2;
    private static Image gemImage;
    private static Graphics screenGraphics;
    private static Graphics bufferGraphics;
    public static int screenWidth;
    public static int screenHeight;
    private byte[][] groundLayer;
    private byte[][] collisionData;
    private Image buffer;
    private static int cameraX;
    private static int cameraY;
    private int mapCols;
    private int mapRows;
    private int tileWidth;
    private int tileHeight;
    private int viewCols;
    private int viewRows;
    private int lastCellX;
    private int lastCellY;
    private boolean fullRedraw;

    /**
     * Sets the actor's frame count to the given duration and clears its shot count. A negative or
     * zero duration is stored unchanged.
     */
    private static void resetScroll(Actor actor, int tmpDuration) {
        int totalFrames = tmpDuration;
        actor.totalFrames = totalFrames;
        actor.shotCount = 0;
    }

    // Draws the 16x16 tile map into the back buffer; after a camera move only the
    // buffer is shifted and the newly exposed edge tiles are drawn.
    private void redraw() {
        // A full redraw repaints every visible cell and resynchronises lastCellX/lastCellY. Set
        // fullRedraw whenever the map or camera jumps by more than one cell, because the
        // incremental path below only shifts by one tile.
        if (fullRedraw) {
            Graphics g = screenGraphics;
            byte[][] groundData = groundLayer;
            byte[][] collisionData = this.collisionData;
            int tileWidth = this.tileWidth;
            int tileHeight = this.tileHeight;
            Image tileImage = buffer;
            // Clears to black first, so cells outside the map bounds stay black rather than
            // showing the previous frame.
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, bgImage2.getWidth(), bgImage2.getHeight());
            // The camera offset is stored negated. An arithmetic shift by 4 floors to whole
            // 16-pixel cells, even for negative values. For example, cameraX = -40 gives 40 >> 4 =
            // 2, and cameraX = 8 gives -8 >> 4 = -1.
            int startCol = -cameraX >> 4;
            int startRow = -cameraY >> 4;
            // One extra column and row are drawn so that partly visible cells at the right and
            // bottom edges are covered.
            int endCol = startCol + viewCols + 1;
            int endRow = startRow + viewRows + 1;
            // buffer is the tileset sheet, with tiles in 16-pixel cells read left to right, then
            // top to bottom. A 128-pixel-wide sheet gives 8 tiles per row.
            int tilesPerRow = tileImage.getWidth() >> 4;

            for (int row = startRow; row < endRow; ++row) {
                int screenY = (row - startRow) << 4;
                // Rows and columns outside the map are skipped but still take up screen space, so
                // screenY is computed before this check.
                if (row < 0 || row >= mapRows) continue;

                for (int col = startCol; col < endCol; ++col) {
                    if (col < 0 || col >= mapCols) continue;

                    // Map arrays are indexed [col][row]. A value of 0 means an empty cell, and the
                    // sign is ignored through Math.abs.
                    int gId = Math.abs(groundData[col][row]);
                    int screenX = (col - startCol) << 4;
                    // The clip limits drawing to the destination cell. The whole sheet is then
                    // drawn offset so that only the wanted tile shows through.
                    g.setClip(screenX, screenY, tileWidth, tileHeight);

                    if (gId != 0) {
                        // Ids are 1-based, so subtract one to get the sheet index. For id 11 with
                        // 8 tiles per row, index 10 gives srcX = (10 % 8) * 16 = 32 and srcY = (10
                        // / 8) * 16 = 16.
                        gId--;
                        int srcX = (gId % tilesPerRow) << 4;
                        int srcY = (gId / tilesPerRow) << 4;
                        g.drawImage(tileImage, screenX - srcX, screenY - srcY, 0);
                    }

                    // The collision layer is drawn after the ground layer into the same cell, so
                    // its tiles appear on top.
                    int cId = Math.abs(collisionData[col][row]);
                    if (cId != 0) {
                        cId--;
                        int srcX = (cId % tilesPerRow) << 4;
                        int srcY = (cId / tilesPerRow) << 4;
                        g.drawImage(tileImage, screenX - srcX, screenY - srcY, 0);
                    }
                }
            }

            lastCellX = startCol;
            lastCellY = startRow;
            // Restores the clip, because later drawing through screenGraphics would otherwise be
            // limited to the last cell.
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            fullRedraw = false;
        } else {
            // This is the incremental path. It does nothing unless the camera has crossed into a
            // different cell since the last call.
            int newCellX = -cameraX >> 4;
            int newCellY = -cameraY >> 4;
            int colsToRender = viewCols + 1;
            int rowsToRender = viewRows + 1;

            if (lastCellX != newCellX || lastCellY != newCellY) {
                Graphics g = screenGraphics;
                byte[][] groundData = groundLayer;
                byte[][] collisionData = this.collisionData;
                Image tileImage = buffer;
                Image bgImg = bgImage2;
                Image gemImg = gemImage;
                int tileWidth = this.tileWidth;
                int tileHeight = this.tileHeight;
                // lastRef is the bottom-most cell row in view, and lastCol is the right-most cell
                // column. These are the rows and columns exposed when scrolling down or right.
                int lastRef = newCellY + rowsToRender - 1;
                int lastCol = newCellX + colsToRender - 1;
                int tilesPerRow = tileImage.getWidth() >> 4;

                // Resets the clip to the whole off-screen image so that the shift copies are not
                // cut to a single cell.
                g.setClip(0, 0, bgImg.getWidth(), bgImg.getHeight());

                int col;
                int row;
                int tileIdx;
                int idx;

                // This handles a diagonal move. The image is shifted by one tile on both axes,
                // then one new column and one new row of cells are drawn.
                if (lastCellX != newCellX && lastCellY != newCellY) {
                    g.setColor(0);
                    bufferGraphics.setColor(0);
                    // Camera moving up-left: content moves right and down. Rows are copied bottom
                    // first, so each source row is read before it is overwritten.
                    if (lastCellX > newCellX && lastCellY > newCellY) {
                        for (row = viewRows - 1; row >= 0; --row) {
                            // Each row goes through the gemImage strip: it is cleared, the row is
                            // copied in, and the strip is drawn back at its new position. The
                            // off-screen image is never drawn onto itself.
                            bufferGraphics.fillRect(0, 0, gemImg.getWidth(), gemImg.getHeight());
                            bufferGraphics.drawImage(bgImg, 0, -row * tileHeight, 0);
                            g.drawImage(gemImg, tileWidth, (row + 1) * tileHeight, 0);
                        }

                        // Draws the newly exposed left column. It is skipped when that column lies
                        // outside the map.
                        if (newCellX >= 0 && newCellX < mapCols) {
                            for (row = newCellY; row < newCellY + rowsToRender; ++row) {
                                if (row >= 0 && row < mapRows) {
                                    col = row - newCellY << 4;
                                    g.setClip(0, col, tileWidth, tileHeight);
                                    // Each new cell is filled black before its tiles are drawn, so
                                    // an empty id does not leave a stale tile from before the
                                    // shift.
                                    g.fillRect(0, col, tileWidth, tileHeight);

                                    if ((idx = Math.abs(groundData[newCellX][row])) != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, -((tileIdx % tilesPerRow) << 4), col - ((tileIdx / tilesPerRow) << 4), 0);
                                    }

                                    if ((idx = Math.abs(collisionData[newCellX][row])) != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, -((tileIdx % tilesPerRow) << 4), col - ((tileIdx / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        if (newCellY >= 0 && newCellY < mapRows) {
                            // Draws the newly exposed top row. It starts at newCellX + 1 because
                            // the corner cell was already drawn by the column loop.
                            for (row = newCellX + 1; row < newCellX + colsToRender; ++row) {
                                if (row >= 0 && row < mapCols) {
                                    col = row - newCellX << 4;
                                    g.setClip(col, 0, tileWidth, tileHeight);
                                    g.fillRect(col, 0, tileWidth, tileHeight);

                                    if ((idx = Math.abs(groundData[row][newCellY])) != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, col - ((tileIdx % tilesPerRow) << 4), -((tileIdx / tilesPerRow) << 4), 0);
                                    }

                                    if ((idx = Math.abs(collisionData[row][newCellY])) != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, col - ((tileIdx % tilesPerRow) << 4), -((tileIdx / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (lastCellX < newCellX && lastCellY > newCellY) {
                        // Camera moving up-right: each row is shifted left by one tile and down by
                        // one row, again bottom first.
                        for (row = viewRows - 1; row >= 0; --row) {
                            bufferGraphics.fillRect(0, 0, gemImg.getWidth(), gemImg.getHeight());
                            bufferGraphics.drawImage(bgImg, -tileWidth, -row * tileHeight, 0);
                            g.drawImage(gemImg, 0, (row + 1) * tileHeight, 0);
                        }

                        if (lastCol >= 0 && lastCol < mapCols) {
                            // Draws the right column from newCellY + 1, because the top-right
                            // corner is covered by the following top-row loop.
                            for (row = newCellY + 1; row < newCellY + rowsToRender; ++row) {
                                if (row >= 0 && row < mapRows) {
                                    col = lastCol - newCellX << 4;
                                    idx = row - newCellY << 4;
                                    g.setClip(col, idx, tileWidth, tileHeight);
                                    g.fillRect(col, idx, tileWidth, tileHeight);

                                    if ((tileIdx = Math.abs(groundData[lastCol][row])) != 0) {
                                        int lastVal = tileIdx - 1;
                                        g.drawImage(tileImage,
                                                col - ((lastVal % tilesPerRow) << 4),
                                                idx - ((lastVal / tilesPerRow) << 4), 0);
                                    }

                                    if ((tileIdx = Math.abs(collisionData[lastCol][row])) != 0) {
                                        int lastVal = tileIdx - 1;
                                        g.drawImage(tileImage,
                                                col - ((lastVal % tilesPerRow) << 4),
                                                idx - ((lastVal / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        if (newCellY >= 0 && newCellY < mapRows) {
                            for (row = newCellX; row < newCellX + colsToRender; ++row) {
                                if (row >= 0 && row < mapCols) {
                                    col = row - newCellX << 4;
                                    g.setClip(col, 0, tileWidth, tileHeight);
                                    g.fillRect(col, 0, tileWidth, tileHeight);

                                    if ((idx = Math.abs(groundData[row][newCellY])) != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, col - ((tileIdx % tilesPerRow) << 4), -((tileIdx / tilesPerRow) << 4), 0);
                                    }

                                    if ((idx = Math.abs(collisionData[row][newCellY])) != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, col - ((tileIdx % tilesPerRow) << 4), -((tileIdx / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (lastCellX > newCellX && lastCellY < newCellY) {
                        // For the up-to-down diagonal cases, the whole image is drawn onto itself,
                        // offset by one tile on each axis, instead of going through the strip.
                        g.drawImage(bgImg, tileWidth, -tileHeight, 0);

                        if (newCellX >= 0 && newCellX < mapCols) {
                            for (row = newCellY; row < newCellY + rowsToRender; ++row) {
                                if (row >= 0 && row < mapRows) {
                                    col = row - newCellY << 4;
                                    g.setClip(0, col, tileWidth, tileHeight);
                                    g.fillRect(0, col, tileWidth, tileHeight);

                                    if ((idx = Math.abs(groundData[newCellX][row])) != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, -((tileIdx % tilesPerRow) << 4), col - ((tileIdx / tilesPerRow) << 4), 0);
                                    }

                                    if ((idx = Math.abs(collisionData[newCellX][row])) != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, -((tileIdx % tilesPerRow) << 4), col - ((tileIdx / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        if (lastRef >= 0 && lastRef < mapRows) {
                            // Draws the newly exposed bottom row. It starts at newCellX + 1
                            // because the bottom-left corner came from the left-column loop.
                            for (row = newCellX + 1; row < newCellX + colsToRender; ++row) {
                                if (row >= 0 && row < mapCols) {
                                    col = row - newCellX << 4;
                                    idx = lastRef - newCellY << 4;
                                    g.setClip(col, idx, tileWidth, tileHeight);
                                    g.fillRect(col, idx, tileWidth, tileHeight);

                                    if ((tileIdx = Math.abs(groundData[row][lastRef])) != 0) {
                                        int lastVal = tileIdx - 1;
                                        g.drawImage(tileImage,
                                                col - ((lastVal % tilesPerRow) << 4),
                                                idx - ((lastVal / tilesPerRow) << 4), 0);
                                    }

                                    if ((tileIdx = Math.abs(collisionData[row][lastRef])) != 0) {
                                        int lastVal = tileIdx - 1;
                                        g.drawImage(tileImage,
                                                col - ((lastVal % tilesPerRow) << 4),
                                                idx - ((lastVal / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (lastCellX < newCellX && lastCellY < newCellY) {
                        g.drawImage(bgImg, -tileWidth, -tileHeight, 0);

                        if (lastCol >= 0 && lastCol < mapCols) {
                            for (row = newCellY; row < newCellY + rowsToRender; ++row) {
                                if (row >= 0 && row < mapRows) {
                                    col = lastCol - newCellX << 4;
                                    idx = row - newCellY << 4;
                                    g.setClip(col, idx, tileWidth, tileHeight);
                                    g.fillRect(col, idx, tileWidth, tileHeight);

                                    if ((tileIdx = Math.abs(groundData[lastCol][row])) != 0) {
                                        int lastVal = tileIdx - 1;
                                        g.drawImage(tileImage,
                                                col - ((lastVal % tilesPerRow) << 4),
                                                idx - ((lastVal / tilesPerRow) << 4), 0);
                                    }

                                    if ((tileIdx = Math.abs(collisionData[lastCol][row])) != 0) {
                                        int lastVal = tileIdx - 1;
                                        g.drawImage(tileImage,
                                                col - ((lastVal % tilesPerRow) << 4),
                                                idx - ((lastVal / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        if (lastRef >= 0 && lastRef < mapRows) {
                            for (row = newCellX; row < lastCol; ++row) {
                                if (row >= 0 && row < mapCols) {
                                    col = row - newCellX << 4;
                                    idx = lastRef - newCellY << 4;
                                    g.setClip(col, idx, tileWidth, tileHeight);
                                    g.fillRect(col, idx, tileWidth, tileHeight);

                                    if ((tileIdx = Math.abs(groundData[row][lastRef])) != 0) {
                                        int lastVal = tileIdx - 1;
                                        g.drawImage(tileImage,
                                                col - ((lastVal % tilesPerRow) << 4),
                                                idx - ((lastVal / tilesPerRow) << 4), 0);
                                    }

                                    if ((tileIdx = Math.abs(collisionData[row][lastRef])) != 0) {
                                        int lastVal = tileIdx - 1;
                                        g.drawImage(tileImage,
                                                col - ((lastVal % tilesPerRow) << 4),
                                                idx - ((lastVal / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                    }

                    // Both cell coordinates are updated together, so the next call compares
                    // against the shifted image.
                    lastCellX = newCellX;
                    lastCellY = newCellY;
                } else {
                    // Camera moved purely horizontally or vertically
                    if (lastCellX < newCellX) {
                        // --- Horizontal scroll right ---
                        for (row = viewRows; row >= 0; --row) {
                            // yOffset is the pixel top of this row. The row is copied one tile to
                            // the left, leaving the right-most column to be redrawn.
                            int yOffset = row * tileWidth;
                            bufferGraphics.fillRect(0, 0, gemImg.getWidth(), gemImg.getHeight());
                            bufferGraphics.drawImage(bgImg, -tileWidth, -yOffset, 0);
                            g.drawImage(gemImg, 0, yOffset, 0);
                        }

                        // Draws the newly exposed right column. It is skipped when lastCol falls
                        // outside the map.
                        if (lastCol >= 0 && lastCol < mapCols) {
                            for (row = newCellY; row < newCellY + rowsToRender; ++row) {
                                if (row >= 0 && row < mapRows) {
                                    idx = Math.abs(groundData[lastCol][row]);
                                    int destY = row - newCellY << 4;

                                    // The destination x is the right-most on-screen cell, which is
                                    // the same for every row in this loop.
                                    g.setClip(lastCol - newCellX << 4, destY, tileWidth, tileHeight);
                                    g.fillRect(lastCol - newCellX << 4, destY, tileWidth, tileHeight);

                                    if (idx != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage,
                                                (lastCol - newCellX << 4) - ((tileIdx % tilesPerRow) << 4),
                                                destY - ((tileIdx / tilesPerRow) << 4), 0);
                                    }

                                    idx = Math.abs(collisionData[lastCol][row]);
                                    if (idx != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage,
                                                (lastCol - newCellX << 4) - ((tileIdx % tilesPerRow) << 4),
                                                destY - ((tileIdx / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        // Only the x cell is updated, because in this branch the y cell is
                        // unchanged.
                        lastCellX = newCellX;
                    } else if (lastCellX > newCellX) {
                        // Scrolling left: each row is copied one tile to the right, leaving the
                        // left column to be redrawn.
                        for (row = viewRows; row >= 0; --row) {
                            bufferGraphics.fillRect(0, 0, gemImg.getWidth(), gemImg.getHeight());
                            bufferGraphics.drawImage(bgImg, 0, -(row << 4), 0);
                            g.drawImage(gemImg, tileWidth, row << 4, 0);
                        }

                        if (newCellX >= 0 && newCellX < mapCols) {
                            for (row = newCellY; row < newCellY + rowsToRender; ++row) {
                                if (row >= 0 && row < mapRows) {
                                    idx = Math.abs(groundData[newCellX][row]);
                                    int destY = row - newCellY << 4;

                                    g.setClip(0, destY, tileWidth, tileHeight);
                                    g.fillRect(0, destY, tileWidth, tileHeight);

                                    if (idx != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, -((tileIdx % tilesPerRow) << 4),
                                                destY - ((tileIdx / tilesPerRow) << 4), 0);
                                    }

                                    idx = Math.abs(collisionData[newCellX][row]);
                                    if (idx != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, -((tileIdx % tilesPerRow) << 4),
                                                destY - ((tileIdx / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        lastCellX = newCellX;
                    } else if (lastCellY < newCellY) {
                        // Scrolling down: row n is moved to row n-1. Ascending order reads each
                        // row before the row above it overwrites it.
                        for (row = 1; row <= viewRows; ++row) {
                            bufferGraphics.fillRect(0, 0, gemImg.getWidth(), gemImg.getHeight());
                            bufferGraphics.drawImage(bgImg, 0, -row * tileHeight, 0);
                            g.drawImage(gemImg, 0, (row - 1) * tileHeight, 0);
                        }

                        // Draws the newly exposed bottom row at lastRef.
                        if (lastRef >= 0 && lastRef < mapRows) {
                            for (row = newCellX; row < newCellX + colsToRender; ++row) {
                                if (row >= 0 && row < mapCols) {
                                    idx = Math.abs(groundData[row][lastRef]);
                                    int destY = lastRef - newCellY << 4;

                                    g.setClip(row - newCellX << 4, destY, tileWidth, tileHeight);
                                    g.fillRect(row - newCellX << 4, destY, tileWidth, tileHeight);

                                    if (idx != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage,
                                                (row - newCellX << 4) - ((tileIdx % tilesPerRow) << 4),
                                                destY - ((tileIdx / tilesPerRow) << 4), 0);
                                    }

                                    idx = Math.abs(collisionData[row][lastRef]);
                                    if (idx != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage,
                                                (row - newCellX << 4) - ((tileIdx % tilesPerRow) << 4),
                                                destY - ((tileIdx / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        lastCellY = newCellY;
                    } else if (lastCellY > newCellY) {
                        // Scrolling up: row n is moved to row n+1. Descending order ensures each
                        // row is copied before the row above it lands on it.
                        for (row = viewRows; row >= 0; --row) {
                            bufferGraphics.fillRect(0, 0, gemImg.getWidth(), gemImg.getHeight());
                            bufferGraphics.drawImage(bgImg, 0, -(row << 4), 0);
                            g.drawImage(gemImg, 0, row + 1 << 4, 0);
                        }

                        // Draws the newly exposed top row. Its screen y is always 0.
                        if (newCellY >= 0 && newCellY < mapRows) {
                            for (row = newCellX; row < newCellX + colsToRender; ++row) {
                                if (row >= 0 && row < mapCols) {
                                    idx = Math.abs(groundData[row][newCellY]);
                                    g.setClip(row - newCellX << 4, 0, tileWidth, tileHeight);
                                    g.fillRect(row - newCellX << 4, 0, tileWidth, tileHeight);

                                    if (idx != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage,
                                                (row - newCellX << 4) - ((tileIdx % tilesPerRow) << 4),
                                                -((tileIdx / tilesPerRow) << 4), 0);
                                    }

                                    idx = Math.abs(collisionData[row][newCellY]);
                                    if (idx != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage,
                                                (row - newCellX << 4) - ((tileIdx % tilesPerRow) << 4),
                                                -((tileIdx / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        lastCellY = newCellY;
                    }
                }
            }
        }
    }
}
