/*
 * Plays a two-figure maze game on a full-screen canvas. One key press moves a player and a partner
 * in the same direction across an 8-by-15 grid, each stopped by its own walls, and a level ends
 * when both stand on their goal cells. The constructor cuts sprite images out of packed resource
 * bytes. loadLevel reads a map, draws the static maze into an off-screen buffer and places both
 * figures. A separate thread repaints about every 50 ms, and paint copies the buffer, advances
 * movement, falls and goal checks, then draws the figures and any result slide; keyPressed only
 * sets flags that paint consumes on later frames.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MazeCanvas extends Canvas implements Runnable {

    /**
     * Values of gameState. STATE_IDLE holds until the first loadLevel sets STATE_PLAYING.
     * STATE_RESULT is set only ten frames after a result image finishes sliding in, and only that
     * state lets keyPressed advance the level.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_RESULT = 2;
    /**
     * Map size. loadLevel reads exactly GRID_ROWS * GRID_COLS * 2 = 240 bytes per map, and the
     * edge guards in paint use these bounds to keep neighbour lookups inside tiles.
     */
    private static final int GRID_ROWS = 8;
    private static final int GRID_COLS = 15;

    /**
     * Highest level index. Levels run 0..11, each mapped in loadLevel to its own map resource, and
     * after 11 the level wraps to 0.
     */
    private static final int MAX_LEVEL = 11;

    /**
     * Frames per cell move. With moveSpeed 1 a figure shifts 1 px per frame, so 12 frames cover
     * the 12-px cell pitch used by loadLevel and resetPositions; at the 50 ms pace one cell takes
     * about 0.6 s. moveSpeed * STEP_PX must stay 12 or pixel positions drift off the cell grid.
     */
    private static final int STEP_PX = 12;

    /**
     * Values of playerDirection, which paint applies to both figures; 0 means no move yet and
     * falls to the default case.
     */
    private static final int DIR_RIGHT = 1;
    private static final int DIR_LEFT  = 2;
    private static final int DIR_UP    = 3;
    private static final int DIR_DOWN  = 4;

    /**
     * Glyph order of the font strip: the character at index k is drawn from the strip at
     * horizontal offset k * 7. Characters missing from this table are skipped when text is drawn.
     */
    private static final char[] CHAR_MAP = {
        'a','b','v','g','d','e','j','z',
        'i','k','l','m','n','o','p','r',
        's','t','y','f','x','c','q','w',
        'h',')','&','(','%','u','$',':',
        '.','-','*','#',' '
    };

    /**
     * Holds the background, maze and captions, drawn once per level; paint copies it each frame
     * and draws only the moving parts on top.
     */
    private Image screenBuffer;
    private Graphics backGraphics;

    /**
     * Four slices: [0] floor, [1] wall drawn at a cell's left or right edge, [2] wall drawn at its
     * top or bottom edge, [3] overlay drawn on both kinds of goal cell.
     */
    private Image[] tileImages;
    /**
     * Index is the figure's frame: 0 while standing, 1 to 3 while falling into a floorless cell.
     * The constructor fills these slots with the same Image objects as partnerFrames.
     */
    private Image[] playerFrames;
    private Image[] partnerFrames = new Image[4];

    /**
     * Caption images drawn into the buffer near the bottom of each level; the constructor replaces
     * this array with the one passed in.
     */
    private Image[] titleImages = new Image[10];
    /**
     * [1] is drawn as a marker at the top of the screen for each figure standing on its goal; [4]
     * is the full-screen background that loadLevel draws first.
     */
    private Image[] menuImages;
    /**
     * Image that slides up at the end of levels 1, 5 and 11; loadLevel decodes it when entering
     * those levels.
     */
    private Image resultImage;

    /**
     * Horizontal strip of 7-px-wide glyphs, indexed through CHAR_MAP.
     */
    private Image fontImage;

    private Stripmaze midlet;
    private MenuCanvas menu;

    /**
     * Fixed size of the buffer and of each repaint region; the layout offsets used elsewhere
     * assume 176 by 208.
     */
    private int screenWidth  = 176;
    private int screenHeight = 208;
    private int anchor = Graphics.LEFT | Graphics.TOP;

    /**
     * Created anew by each startGame call; run loops while running is true, and keyPressed clears
     * it when returning to the menu.
     */
    private Thread gameThread;
    private boolean running = true;
    /**
     * True from the frame both figures reach their goals on a result level until the next
     * loadLevel; while set, the exit key is ignored.
     */
    private boolean showingResult = false;
    /**
     * Cleared when both figures reach their goals so keyPressed stops accepting moves; loadLevel
     * sets it again.
     */
    private boolean active = true;
    /**
     * Gates the result screen's key: loadLevel clears it and paint sets it ten frames after the
     * slide ends.
     */
    private boolean canAdvance = true;
    /**
     * Set one frame before the result tune starts, so the start happens on the following frame.
     */
    private boolean musicPending = false;
    /**
     * Limits vibration to one pulse per fall; resetPositions clears it. Both figures share it, so
     * falling together vibrates once.
     */
    private boolean vibrated = false;

    private int gameState = STATE_IDLE;
    /**
     * Direction of the current or last move. It stays set after a move ends, so paint keeps
     * entering the same case, where the pending flags decide whether anything moves.
     */
    private int playerDirection = 0;

    // drawing position of the current maze cell while the level is built
    private int cellX = -1;
    /**
     * X each row restarts from while loadLevel walks the grid. Together with the cellY start of 58
     * it must match the origin resetPositions uses, col * 12 - 1 and row * 12 + 58.
     */
    private int rowStartX = -1;
    private int cellY = 58;

    /**
     * Pixel position where the player frame is drawn; it changes by moveSpeed each frame during a
     * step.
     */
    private int playerX, playerY;
    /**
     * Tile coordinates of the map's kind-4 cell; falls and loadLevel return the player here. If a
     * map has no such cell, the values left by the previous map remain.
     */
    private int playerStartX,   playerStartY;
    /**
     * Frames taken in the current cell move, 0..11; reaching STEP_PX commits the tile change.
     */
    private int playerStep;
    /**
     * Cell used for the player's wall, goal and fall tests. It changes only when a step completes,
     * so during a step these tests still use the cell being left.
     */
    private int playerTileX,    playerTileY;
    private int playerFrame;
    /**
     * Set by keyPressed to request a move; paint clears it once the move ends or is blocked.
     */
    private boolean playerRightPending;
    private boolean playerLeftPending;
    private boolean playerUpPending;
    private boolean playerDownPending;
    /**
     * True while a move in that direction is underway; keyPressed refuses new moves while any of
     * these, or the partner's, is set.
     */
    private boolean playerCanRight;
    private boolean playerCanLeft;
    private boolean playerCanUp;
    private boolean playerCanDown;
    /**
     * Recomputed each frame from the kind of the player's committed cell.
     */
    private boolean playerAtGoal;
    /**
     * Set together with the move on key press and all cleared on any key release; a move keeps
     * chaining into the next cell only while its flag stays set.
     */
    private boolean rightHeld, leftHeld, upHeld, downHeld;

    /**
     * Partner fields mirror the player's; the partner starts on the map's kind-2 cell and its goal
     * is kind 3.
     */
    private int partnerX, partnerY;
    private int partnerStartX,  partnerStartY;
    private int partnerStep;
    private int partnerTileX,   partnerTileY;
    private int partnerFrame;
    private boolean partnerRightPending;
    private boolean partnerLeftPending;
    private boolean partnerUpPending;
    private boolean partnerDownPending;
    private boolean partnerCanRight;
    private boolean partnerCanLeft;
    private boolean partnerCanUp;
    private boolean partnerCanDown;
    private boolean partnerAtGoal;

    /**
     * Index 0..11 of the current map; passed to menu.saveSettings on exit.
     */
    private int level = 0;
    private int[][][] tiles = new int[GRID_ROWS][GRID_COLS][2]; // [row][col][kind, walls]

    /**
     * Pixels moved per frame; see STEP_PX for the pairing this value must keep.
     */
    private int moveSpeed = 1;

    /**
     * Frames since the result image reached y 0; values 1, 2 and 10 trigger the tune and the
     * unlock.
     */
    private int resultFrameCount = 0;
    /**
     * Initialized from screenHeight, which is declared earlier and so already holds 208; the slide
     * starts just below the screen.
     */
    private int resultY = screenHeight;    // top of the sliding result image

    /**
     * Supplied by startGame; stopped on exit and started after a result slide, with exceptions
     * from either call ignored.
     */
    private Player resultMusic;
    private boolean soundOn = true;
    private boolean vibrationOn = true;

    /**
     * Must run before startGame, since it builds the buffer and the images that loadLevel draws
     * with.
     */
    public MazeCanvas(Stripmaze midlet, MenuCanvas menu,
                      Image fontImage, Image[] titleImages) {
        this.playerFrames = new Image[4];
        this.tileImages   = new Image[4];
        this.menuImages   = new Image[5];
        this.midlet = midlet;
        this.menu   = menu;
        this.fontImage   = fontImage;
        this.titleImages = titleImages;

        setFullScreenMode(true);

        try {
            // Reads the whole resource into memory, then decodes each image from a fixed offset
            // and length in that byte array. If the read or a decode throws, the message prints
            // and the slots not yet filled stay null.
            InputStream fis = getClass().getResourceAsStream("/g.aga");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;
            while ((ch = fis.read()) != -1) bos.write(ch);
            fis.close();
            byte[] data = bos.toByteArray();
            partnerFrames[0] = Image.createImage(data,  0, 156);
            partnerFrames[1] = Image.createImage(data,  156, 145);
            partnerFrames[2] = Image.createImage(data,  301, 131);
            partnerFrames[3] = Image.createImage(data,  1313, 106);
            // The player reuses the partner's four Image objects, so both figures look alike and
            // no extra decoding is done.
            playerFrames[0] = partnerFrames[0];
            playerFrames[1] = partnerFrames[1];
            playerFrames[2] = partnerFrames[2];
            playerFrames[3] = partnerFrames[3];
            tileImages[0]  = Image.createImage(data,  864, 125);
            tileImages[1]  = Image.createImage(data,  989, 101);
            tileImages[2]  = Image.createImage(data,  1090, 98);
            tileImages[3]  = Image.createImage(data,  1188, 125);
            System.gc();
        } catch (Exception ex) {
            System.out.println("here cast");
        }

        try {
            InputStream fis2 = getClass().getResourceAsStream("/gm.aga");
            ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
            int ch;
            while ((ch = fis2.read()) != -1) bos2.write(ch);
            fis2.close();
            byte[] data2 = bos2.toByteArray();
            // Slices lie back to back, so each offset is the sum of the earlier lengths: the last
            // image starts at 142 + 149 + 138 + 138 = 567 and runs 3240 bytes.
            int offset = 0;
            menuImages[0] = Image.createImage(data2,  offset, 142); offset += 142;
            menuImages[1] = Image.createImage(data2,  offset, 149); offset += 149;
            menuImages[2] = Image.createImage(data2,  offset, 138); offset += 138;
            menuImages[3] = Image.createImage(data2,  offset, 138); offset += 138;
            menuImages[4] = Image.createImage(data2,  offset, 3240);
            System.gc();
        } catch (Exception ex) {
            System.out.println("here g_menu");
        }

        // Mutable image the size of the screen; backGraphics draws into it and paint copies it
        // whole at 0,0.
        screenBuffer   = Image.createImage(screenWidth, screenHeight);
        backGraphics   = screenBuffer.getGraphics();

    }

    /**
     * Runs on the event thread. It only changes flags and, on the result screen, loads the next
     * level, while paint performs the actual movement.
     */
    public final void keyPressed(int keyCode) {
        getGameAction(keyCode);
        // Exit key, refused while a result is showing: stops the tune, shows the menu, saves the
        // level and ends run's loop. The switch below still runs for the same key.
        if ((keyCode == Canvas.KEY_NUM0 || keyCode == -7) && !showingResult) {
            if (resultMusic != null) {
                try { resultMusic.stop(); } catch (Exception ex) {}
            }
            Stripmaze.display.setCurrent(menu);
            if (showingResult) level++;
            menu.saveSettings(level);
            Stripmaze.display.setCurrent(menu);
            running = false;
        }

        switch (gameState) {
            case STATE_PLAYING:
                if (!active) break;
                // A new move is accepted only when neither figure is moving. Both figures get the
                // same direction, but paint tests each against its own walls, so one may move
                // while the other is blocked.
                if (!partnerCanRight && !partnerCanLeft && !partnerCanUp && !partnerCanDown && !playerMoving()) {
                    // Each direction has a number key and a paired negative key code; either one
                    // sets playerDirection, both pending flags and the held flag.
                    if (keyCode == Canvas.KEY_NUM6 || keyCode == -4) {
                        playerDirection  = DIR_RIGHT;
                        partnerRightPending = true;
                        playerRightPending  = true;
                        rightHeld = true;
                    }
                    if (keyCode == Canvas.KEY_NUM4 || keyCode == -3) {
                        playerDirection  = DIR_LEFT;
                        partnerLeftPending = true;
                        playerLeftPending  = true;
                        leftHeld = true;
                    }
                    if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
                        playerDirection  = DIR_UP;
                        partnerUpPending   = true;
                        playerUpPending    = true;
                        upHeld = true;
                    }
                    if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
                        playerDirection  = DIR_DOWN;
                        partnerDownPending = true;
                        playerDownPending  = true;
                        downHeld = true;
                    }
                }
                break;
            // After the slide has ended and the ten-frame wait has passed, any key resets the
            // slide and loads the next level, wrapping from 11 to 0.
            case STATE_RESULT:
                if (!canAdvance) break;
                showingResult = false;
                resultY    = screenHeight;
                resultFrameCount   = 0;
                if (level < MAX_LEVEL) level += 1;
                else                   level  = 0;
                loadLevel();
                break;
            default:
                break;
        }
    }

    /**
     * Any release clears every held flag, not just the released key's, so a held move stops at the
     * next cell boundary.
     */
    public final void keyReleased(int keyCode) {
        rightHeld = leftHeld = upHeld = downHeld = false;
    }

    /**
     * Called once per run iteration through serviceRepaints, and it is also the game step, so
     * movement speed follows the frame rate. Order: copy the buffer, advance the current move,
     * update goal flags, animate falls, draw markers and figures, then handle level end and the
     * result slide.
     */
    public final void paint(Graphics g) {

        g.drawImage(screenBuffer, 0, 0, anchor);

        // walls of a cell: 1 right, 2 left, 3 top, 4 bottom,
        // 5 left+bottom, 6 top+right, 7 top+left, 8 bottom+right, 9 left+right, 10 top+bottom
        switch (playerDirection) {

            // Moving right is blocked when the current cell has a right wall (1, 6, 8, 9) or the
            // next cell has a left wall (2, 5, 7, 9); the edge guard keeps partnerTileX + 1 inside
            // the row.
            case DIR_RIGHT:
                if (partnerRightPending && partnerTileX < GRID_COLS - 1) {
                    if (tiles[partnerTileY][partnerTileX][1]     == 1
                            || tiles[partnerTileY][partnerTileX][1]     == 6
                            || tiles[partnerTileY][partnerTileX][1]     == 8
                            || tiles[partnerTileY][partnerTileX][1]     == 9
                            || tiles[partnerTileY][partnerTileX + 1][1] == 2
                            || tiles[partnerTileY][partnerTileX + 1][1] == 5
                            || tiles[partnerTileY][partnerTileX + 1][1] == 7
                            || tiles[partnerTileY][partnerTileX + 1][1] == 9)
                        partnerCanRight = false;
                    else
                        partnerCanRight = true;

                    // The pixel position moves every frame, but the cell index changes only after
                    // STEP_PX frames. Example: a partner leaving column 3 reaches column 4 on the
                    // twelfth frame, with partnerX 12 px further right.
                    if (partnerCanRight) {
                        partnerX += moveSpeed;
                        if (++partnerStep == STEP_PX) {
                            ++partnerTileX;
                            partnerStep = 0;
                            // While the key stays down the move goes on into the following cell,
                            // but not past the grid edge. The wall test is repeated at every frame.
                            if (!rightHeld || partnerTileX == GRID_COLS - 1) {
                                partnerRightPending = false;
                                partnerCanRight = false;
                            }
                        }
                    } else {
                        partnerRightPending = false;
                        partnerStep = 0;
                    }
                }

                // The player runs the same test on its own cell, independent of the partner's
                // result.
                if (playerRightPending && playerTileX < GRID_COLS - 1) {
                    if (tiles[playerTileY][playerTileX][1]     == 1
                            || tiles[playerTileY][playerTileX][1]     == 6
                            || tiles[playerTileY][playerTileX][1]     == 8
                            || tiles[playerTileY][playerTileX][1]     == 9
                            || tiles[playerTileY][playerTileX + 1][1] == 2
                            || tiles[playerTileY][playerTileX + 1][1] == 5
                            || tiles[playerTileY][playerTileX + 1][1] == 7
                            || tiles[playerTileY][playerTileX + 1][1] == 9)
                        playerCanRight = false;
                    else
                        playerCanRight = true;

                    if (playerCanRight) {
                        playerX += moveSpeed;
                        if (++playerStep == STEP_PX) {
                            ++playerTileX;
                            playerStep = 0;
                            if (!rightHeld || playerTileX == GRID_COLS - 1) {
                                playerRightPending = false;
                                playerCanRight = false;
                            }
                        }
                    } else {
                        playerRightPending = false;
                        playerStep = 0;
                    }
                }
                break;

            // Left mirrors right: a left wall here (2, 5, 7, 9) or a right wall on the cell to the
            // left (1, 6, 8, 9) blocks it, and the guard tileX > 0 keeps tileX - 1 valid.
            case DIR_LEFT:
                if (partnerLeftPending && partnerTileX > 0) {
                    if (tiles[partnerTileY][partnerTileX][1]     == 2
                            || tiles[partnerTileY][partnerTileX][1]     == 5
                            || tiles[partnerTileY][partnerTileX][1]     == 7
                            || tiles[partnerTileY][partnerTileX][1]     == 9
                            || tiles[partnerTileY][partnerTileX - 1][1] == 1
                            || tiles[partnerTileY][partnerTileX - 1][1] == 6
                            || tiles[partnerTileY][partnerTileX - 1][1] == 8
                            || tiles[partnerTileY][partnerTileX - 1][1] == 9)
                        partnerCanLeft = false;
                    else
                        partnerCanLeft = true;

                    if (partnerCanLeft) {
                        partnerX -= moveSpeed;
                        if (++partnerStep == STEP_PX) {
                            --partnerTileX;
                            partnerStep = 0;
                            if (!leftHeld || partnerTileX == 0) {
                                partnerLeftPending = false;
                                partnerCanLeft = false;
                            }
                        }
                    } else {
                        partnerLeftPending = false;
                        partnerStep = 0;
                    }
                }

                if (playerLeftPending && playerTileX > 0) {
                    if (tiles[playerTileY][playerTileX][1]     == 2
                            || tiles[playerTileY][playerTileX][1]     == 5
                            || tiles[playerTileY][playerTileX][1]     == 7
                            || tiles[playerTileY][playerTileX][1]     == 9
                            || tiles[playerTileY][playerTileX - 1][1] == 1
                            || tiles[playerTileY][playerTileX - 1][1] == 6
                            || tiles[playerTileY][playerTileX - 1][1] == 8
                            || tiles[playerTileY][playerTileX - 1][1] == 9)
                        playerCanLeft = false;
                    else
                        playerCanLeft = true;

                    if (playerCanLeft) {
                        playerX -= moveSpeed;
                        if (++playerStep == STEP_PX) {
                            --playerTileX;
                            playerStep = 0;
                            if (!leftHeld || playerTileX == 0) {
                                playerLeftPending = false;
                                playerCanLeft = false;
                            }
                        }
                    } else {
                        playerLeftPending = false;
                        playerStep = 0;
                    }
                }
                break;

            // Up is blocked by a top wall here (3, 6, 7, 10) or a bottom wall on the cell above
            // (4, 5, 8, 10); y decreases by moveSpeed each frame.
            case DIR_UP:
                if (partnerUpPending && partnerTileY > 0) {
                    if (tiles[partnerTileY][partnerTileX][1]     == 3
                            || tiles[partnerTileY][partnerTileX][1]     == 6
                            || tiles[partnerTileY][partnerTileX][1]     == 7
                            || tiles[partnerTileY][partnerTileX][1]     == 10
                            || tiles[partnerTileY - 1][partnerTileX][1] == 4
                            || tiles[partnerTileY - 1][partnerTileX][1] == 5
                            || tiles[partnerTileY - 1][partnerTileX][1] == 8
                            || tiles[partnerTileY - 1][partnerTileX][1] == 10)
                        partnerCanUp = false;
                    else
                        partnerCanUp = true;

                    if (partnerCanUp) {
                        partnerY -= moveSpeed;
                        if (++partnerStep == STEP_PX) {
                            --partnerTileY;
                            partnerStep = 0;
                            if (!upHeld || partnerTileY == 0) {
                                partnerUpPending = false;
                                partnerCanUp = false;
                            }
                        }
                    } else {
                        partnerUpPending = false;
                        partnerStep = 0;
                    }
                }

                if (playerUpPending && playerTileY > 0) {
                    if (tiles[playerTileY][playerTileX][1]     == 3
                            || tiles[playerTileY][playerTileX][1]     == 6
                            || tiles[playerTileY][playerTileX][1]     == 7
                            || tiles[playerTileY][playerTileX][1]     == 10
                            || tiles[playerTileY - 1][playerTileX][1] == 4
                            || tiles[playerTileY - 1][playerTileX][1] == 5
                            || tiles[playerTileY - 1][playerTileX][1] == 8
                            || tiles[playerTileY - 1][playerTileX][1] == 10)
                        playerCanUp = false;
                    else
                        playerCanUp = true;

                    if (playerCanUp) {
                        playerY -= moveSpeed;
                        if (++playerStep == STEP_PX) {
                            --playerTileY;
                            playerStep = 0;
                            if (!upHeld || playerTileY == 0) {
                                playerUpPending = false;
                                playerCanUp = false;
                            }
                        }
                    } else {
                        playerUpPending = false;
                        playerStep = 0;
                    }
                }
                break;

            // Down is blocked by a bottom wall here (4, 5, 8, 10) or a top wall on the cell below
            // (3, 6, 7, 10).
            case DIR_DOWN:
                if (partnerDownPending && partnerTileY < GRID_ROWS - 1) {
                    if (tiles[partnerTileY][partnerTileX][1]     == 4
                            || tiles[partnerTileY][partnerTileX][1]     == 8
                            || tiles[partnerTileY][partnerTileX][1]     == 5
                            || tiles[partnerTileY][partnerTileX][1]     == 10
                            || tiles[partnerTileY + 1][partnerTileX][1] == 3
                            || tiles[partnerTileY + 1][partnerTileX][1] == 6
                            || tiles[partnerTileY + 1][partnerTileX][1] == 7
                            || tiles[partnerTileY + 1][partnerTileX][1] == 10)
                        partnerCanDown = false;
                    else
                        partnerCanDown = true;

                    if (partnerCanDown) {
                        partnerY += moveSpeed;
                        if (++partnerStep == STEP_PX) {
                            ++partnerTileY;
                            partnerStep = 0;
                            if (!downHeld || partnerTileY == GRID_ROWS - 1) {
                                partnerDownPending = false;
                                partnerCanDown = false;
                            }
                        }
                    } else {
                        partnerDownPending = false;
                        partnerStep = 0;
                    }
                }

                if (playerDownPending && playerTileY < GRID_ROWS - 1) {
                    if (tiles[playerTileY][playerTileX][1]     == 4
                            || tiles[playerTileY][playerTileX][1]     == 8
                            || tiles[playerTileY][playerTileX][1]     == 5
                            || tiles[playerTileY][playerTileX][1]     == 10
                            || tiles[playerTileY + 1][playerTileX][1] == 3
                            || tiles[playerTileY + 1][playerTileX][1] == 6
                            || tiles[playerTileY + 1][playerTileX][1] == 7
                            || tiles[playerTileY + 1][playerTileX][1] == 10)
                        playerCanDown = false;
                    else
                        playerCanDown = true;

                    if (playerCanDown) {
                        playerY += moveSpeed;
                        if (++playerStep == STEP_PX) {
                            ++playerTileY;
                            playerStep = 0;
                            if (!downHeld || playerTileY == GRID_ROWS - 1) {
                                playerDownPending = false;
                                playerCanDown = false;
                            }
                        }
                    } else {
                        playerDownPending = false;
                        playerStep = 0;
                    }
                }
                break;

            default:
                break;
        }

        // cell kind 3 is the partner's goal, kind 5 the player's goal
        if (tiles[partnerTileY][partnerTileX][0] == 3) {
            partnerAtGoal = true;
        } else {
            partnerAtGoal = false;
        }
        if (tiles[playerTileY][playerTileX][0] == 5) {
            playerAtGoal = true;
        } else {
            playerAtGoal = false;
        }

        // cell kind 0 has no floor: play the fall frames, then restart from the start cells
        if (tiles[partnerTileY][partnerTileX][0] == 0) {
            // Each frame advances the fall by one frame. On the frame after frame 3 has shown,
            // resetPositions returns both figures to their starts, so one figure falling also
            // resets the other; the whole fall takes four frames, about 200 ms.
            switch (partnerFrame) {
                case 0:
                    partnerFrame = 1;
                    // Vibration happens on the first fall frame only, once per fall sequence
                    // because of vibrated.
                    if (vibrationOn && !vibrated) {
                        try {
                            Stripmaze.display.vibrate(250);
                            vibrated = true;
                        } catch (Exception ex) {}
                    }
                    break;
                case 1:
                    partnerFrame = 2;
                    break;
                case 2:
                    partnerFrame = 3;
                    break;
                case 3:
                    resetPositions();
                    break;
                default:
                    break;
            }
        }
        if (tiles[playerTileY][playerTileX][0] == 0) {
            switch (playerFrame) {
                case 0:
                    playerFrame = 1;
                    if (vibrationOn && !vibrated) {
                        try {
                            Stripmaze.display.vibrate(250);
                            vibrated = true;
                        } catch (Exception ex) {}
                    }
                    break;
                case 1:
                    playerFrame = 2;
                    break;
                case 2:
                    playerFrame = 3;
                    break;
                case 3:
                    resetPositions();
                    break;
                default:
                    break;
            }
        }

        // Goal markers sit at x 54 for the partner and x 110 for the player, both using
        // menuImages[1].
        if (partnerAtGoal) {
            g.drawImage(menuImages[1], 54, 13, anchor);
        }
        if (playerAtGoal) {
            g.drawImage(menuImages[1], 110, 13, anchor);
        }
        // Figures are drawn after the fall handling, so a reset to the start cells shows in this
        // same frame.
        g.drawImage(partnerFrames[partnerFrame], partnerX, partnerY, anchor);
        g.drawImage(playerFrames[playerFrame], playerX, playerY, anchor);

        // Only levels 1, 5 and 11 show a result slide; on other levels the next map is loaded into
        // the buffer during this paint and appears on the next frame, since this frame already
        // copied the old buffer. While a result shows, this block runs every frame and keeps
        // active false.
        if (partnerAtGoal && playerAtGoal) {
            active = false;
            switch (level) {
                case 1:
                    showingResult = true;
                    break;
                case 5:
                    showingResult = true;
                    break;
                case 11:
                    showingResult = true;
                    break;
                default:
                    break;
            }
            if (!showingResult) {
                if (level < MAX_LEVEL) level += 1;
                else                   level  = 0;
                loadLevel();
            }
        }

        if (showingResult) {
            // The image slides up 2 px a frame from resultY. From 208 it takes 104 frames, about
            // 5.2 s at the 50 ms pace.
            if (resultY > 0) {
                resultY -= 2;
            } else {
                resultFrameCount++;
                // Counts frames after the slide ends. Frame 1 marks the tune as pending, frame 2
                // starts it, and frame 10 lets a key advance the level.
                switch (resultFrameCount) {
                    case 1:
                        musicPending = true;
                        break;
                    case 2:
                        if (soundOn && musicPending) {
                            musicPending = false;
                            try {
                                resultMusic.start();
                            } catch (Exception ex) {}
                        }
                        break;
                    case 10:
                        gameState = STATE_RESULT;
                        canAdvance = true;
                        break;
                    default:
                        break;
                }
            }
            // Drawn last so it covers the maze and figures. Because 208 is even, resultY reaches
            // exactly 0 and stays there until a key loads the next level.
            g.drawImage(resultImage, 0, resultY, anchor);
        }
    }

    /**
     * True while the player has a move underway; keyPressed combines it with the partner's flags.
     */
    private boolean playerMoving() {
        return playerCanRight || playerCanLeft || playerCanUp || playerCanDown;
    }

    /**
     * Stores the settings and tune, loads the given level into the buffer, then starts a new game
     * thread. level must be 0..11 for a map to be chosen.
     */
    public final void startGame(int level, boolean vibrationOn, boolean soundOn, Player resultMusic) {
        this.level = level;
        this.vibrationOn = vibrationOn;
        this.soundOn = soundOn;
        this.resultMusic = resultMusic;
        loadLevel();
        running = true;
        try {
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds everything static for the current level: background, caption images, map data, maze
     * drawing, figure starts and the text caption, then switches to STATE_PLAYING. It clears
     * showingResult and re-enables input but leaves canAdvance false until the next result slide.
     */
    private void loadLevel() {
        showingResult = false;
        active = true;
        canAdvance = false;
        // The background covers the whole buffer first, erasing the previous maze.
        backGraphics.drawImage(menuImages[4], 0, 0, anchor);
        String mapFile = "";
        switch (level) {
            case 0:
                mapFile = "/m_1.aga";
                backGraphics.drawImage(titleImages[1], 84, 180, anchor);
                break;
            case 1:
                mapFile = "/m_2.aga";
                // Levels 1, 5 and 11 swap in their result image here; setting the field to null
                // and calling gc before decoding lets the old image be collected first.
                resultImage = null;
                System.gc();
                try {
                    resultImage = Image.createImage("/g1.aga");
                } catch (Exception ex) {}
                backGraphics.drawImage(titleImages[2], 84, 180, anchor);
                break;
            case 2:
                mapFile = "/m_3.aga";
                backGraphics.drawImage(titleImages[3], 84, 180, anchor);
                break;
            case 3:
                mapFile = "/m_4.aga";
                backGraphics.drawImage(titleImages[4], 84, 180, anchor);
                break;
            case 4:
                mapFile = "/m_5.aga";
                backGraphics.drawImage(titleImages[5], 84, 180, anchor);
                break;
            case 5:
                mapFile = "/m_6.aga";
                resultImage = null;
                System.gc();
                try {
                    resultImage = Image.createImage("/g2.aga");
                } catch (Exception ex) {}
                backGraphics.drawImage(titleImages[6], 84, 180, anchor);
                break;
            case 6:
                mapFile = "/m_7.aga";
                backGraphics.drawImage(titleImages[7], 84, 180, anchor);
                break;
            case 7:
                mapFile = "/m_8.aga";
                backGraphics.drawImage(titleImages[8], 84, 180, anchor);
                break;
            case 8:
                mapFile = "/m_9.aga";
                backGraphics.drawImage(titleImages[9], 84, 180, anchor);
                break;
            case 9:
                mapFile = "/m_10.aga";
                // Levels 9 to 11 draw two title images 7 px apart instead of one.
                backGraphics.drawImage(titleImages[1], 81, 180, anchor);
                backGraphics.drawImage(titleImages[0], 88, 180, anchor);
                break;
            case 10:
                mapFile = "/m_11.aga";
                backGraphics.drawImage(titleImages[1], 81, 180, anchor);
                backGraphics.drawImage(titleImages[1], 88, 180, anchor);
                break;
            case 11:
                mapFile = "/m_12.aga";
                resultImage = null;
                System.gc();
                try {
                    resultImage = Image.createImage("/g3.aga");
                } catch (Exception ex) {}
                backGraphics.drawImage(titleImages[1], 81, 180, anchor);
                backGraphics.drawImage(titleImages[2], 88, 180, anchor);
                break;
            default:
                break;
        }

        // Map bytes are row-major, two per cell: kind, then wall code. Example: row 1, column 2
        // uses bytes (1 * 15 + 2) * 2 = 34 and 35. If the resource is missing, getResourceAsStream
        // returns null, the read throws, the message prints and tiles keep the previous map's
        // values.
        try {
            InputStream fis = getClass().getResourceAsStream(mapFile);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;
            while ((ch = fis.read()) != -1) bos.write(ch);
            fis.close();
            byte[] data = bos.toByteArray();
            int pos = 0;
            for (int row = 0; row < GRID_ROWS; row++) {
                for (int col = 0; col < GRID_COLS; col++) {
                    for (int k = 0; k < 2; k++) {
                        // Java bytes are signed, so a stored byte above 127 would arrive here as a
                        // negative value.
                        tiles[row][col][k] = data[pos];
                        pos++;
                    }
                }
            }
            System.gc();
        } catch (Exception ex) {
            System.out.println("Error reading binary file");
        }

        // Only cells with a kind above 0 get a floor, so kind-0 cells keep showing the background
        // and act as holes in paint.
        for (int row = 0; row < GRID_ROWS; row++) {
            for (int col = 0; col < GRID_COLS; col++) {
                if (tiles[row][col][0] > 0) {
                    backGraphics.drawImage(tileImages[0], cellX, cellY, anchor);
                    // Kinds 2 and 4 record the partner and player start cells; kinds 3 and 5 get
                    // the goal overlay on top of the floor.
                    switch (tiles[row][col][0]) {
                        case 2:
                            partnerX = cellX;
                            partnerY = cellY;
                            partnerTileX = col;
                            partnerTileY = row;
                            partnerStartX = col;
                            partnerStartY = row;
                            break;
                        case 3:
                            backGraphics.drawImage(tileImages[3], cellX, cellY, anchor);
                            break;
                        case 4:
                            playerX = cellX;
                            playerY = cellY;
                            playerTileX = col;
                            playerTileY = row;
                            playerStartX = col;
                            playerStartY = row;
                            break;
                        case 5:
                            backGraphics.drawImage(tileImages[3], cellX, cellY, anchor);
                            break;
                        default:
                            break;
                    }
                    // Right and left walls use tileImages[1] at x offsets 10 and 0; top and bottom
                    // walls use tileImages[2] at y offsets 0 and 10. Combined codes draw both
                    // pieces.
                    switch (tiles[row][col][1]) {
                        case 1:
                            backGraphics.drawImage(tileImages[1], cellX + 10, cellY + 1, anchor);
                            break;
                        case 2:
                            backGraphics.drawImage(tileImages[1], cellX, cellY + 1, anchor);
                            break;
                        case 3:
                            backGraphics.drawImage(tileImages[2], cellX + 1, cellY, anchor);
                            break;
                        case 4:
                            backGraphics.drawImage(tileImages[2], cellX + 1, cellY + 10, anchor);
                            break;
                        case 5:
                            backGraphics.drawImage(tileImages[2], cellX + 1, cellY + 10, anchor);
                            backGraphics.drawImage(tileImages[1], cellX, cellY + 1, anchor);
                            break;
                        case 6:
                            backGraphics.drawImage(tileImages[2], cellX + 1, cellY, anchor);
                            backGraphics.drawImage(tileImages[1], cellX + 10, cellY + 1, anchor);
                            break;
                        case 7:
                            backGraphics.drawImage(tileImages[2], cellX + 1, cellY, anchor);
                            backGraphics.drawImage(tileImages[1], cellX, cellY + 1, anchor);
                            break;
                        case 8:
                            backGraphics.drawImage(tileImages[2], cellX + 1, cellY + 10, anchor);
                            backGraphics.drawImage(tileImages[1], cellX + 10, cellY + 1, anchor);
                            break;
                        case 9:
                            backGraphics.drawImage(tileImages[1], cellX, cellY + 1, anchor);
                            backGraphics.drawImage(tileImages[1], cellX + 10, cellY + 1, anchor);
                            break;
                        case 10:
                            backGraphics.drawImage(tileImages[2], cellX + 1, cellY + 10, anchor);
                            backGraphics.drawImage(tileImages[2], cellX + 1, cellY, anchor);
                            break;
                        default:
                            break;
                    }
                }
                // Example: with cellX starting at -1, column 3 is drawn at x 35 and row 2 at y 58
                // + 24 = 82, the same values resetPositions gives for that cell.
                cellX += 12;
            }
            cellY += 12;
            cellX = rowStartX;
        }
        // cellY returns to its start value, so the next loadLevel draws from the same origin.
        cellY = 58;
        // A step, fall or held key left from the last map, or from leaving mid-step, ends here.
        resetPositions();

        // caption drawn glyph by glyph from the bitmap font strip
        String label = "  yroven(  ";
        int textX = 56;
        for (int c = 0; c < label.length(); c++) {
            char ch = label.charAt(c);
            for (int k = 0; k < CHAR_MAP.length; k++) {
                if (ch == CHAR_MAP[k]) {
                    // Clips to one 7-by-9 glyph cell, then draws the strip shifted left by k * 7
                    // so only glyph k shows; index 2, for example, is drawn at textX - 14. Glyphs
                    // advance by 6 px, one less than their width.
                    backGraphics.setClip(textX, 192, 7, 9);
                    backGraphics.drawImage(fontImage, textX - k * 7, 192, anchor);
                    textX += 6;
                }
                // Restoring the full clip after each table entry keeps later drawing into the
                // buffer unclipped.
                backGraphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }

        // Starts the result tune that a result animation marked pending but has not started yet.
        if (soundOn && musicPending) {
            musicPending = false;
            try {
                resultMusic.start();
            } catch (Exception ex) {}
        }
        gameState = STATE_PLAYING;
    }

    /**
     * Puts both figures back on their start cells at pixel position col * 12 - 1, row * 12 + 58,
     * the origin loadLevel draws from; column 3, row 2 gives 35, 82. Clearing every moving flag
     * matters, because keyPressed refuses input while any of them is set.
     */
    private void resetPositions() {
        partnerTileX = partnerStartX;
        partnerTileY = partnerStartY;
        partnerX = partnerStartX * 12 - 1;
        partnerY = partnerStartY * 12 + 58;
        partnerFrame = 0;
        partnerStep = 0;
        playerTileX = playerStartX;
        playerTileY = playerStartY;
        playerX = playerStartX * 12 - 1;
        playerY = playerStartY * 12 + 58;
        playerFrame = 0;
        playerStep = 0;
        upHeld = downHeld = rightHeld = leftHeld = false;
        playerUpPending   = playerDownPending  = false;
        playerLeftPending = playerRightPending = false;
        partnerUpPending   = partnerDownPending  = false;
        partnerLeftPending = partnerRightPending = false;
        partnerCanUp   = partnerCanDown  = false;
        partnerCanLeft = partnerCanRight = false;
        playerCanUp   = playerCanDown  = false;
        playerCanLeft = playerCanRight = false;
        partnerAtGoal = playerAtGoal = false;
        vibrated = false;
    }

    /**
     * serviceRepaints waits until paint has run, so each iteration is one game step. The thread
     * then sleeps for the rest of 50 ms, and a frame that takes longer gets no sleep. Exceptions
     * from a frame are swallowed and the loop continues until running is cleared.
     */
    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            try {
                repaint(0, 0, screenWidth, screenHeight);
                serviceRepaints();
            } catch (Exception ex) {
            }
            int elapsed = (int)(System.currentTimeMillis() - start);
            if (elapsed < 50) {
                try { Thread.sleep(50 - elapsed); }
                catch (Exception ex) {}
            }
        }
    }
}
