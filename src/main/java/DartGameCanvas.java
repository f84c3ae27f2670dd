/*
 * Runs a dart-throwing game on a 128x128 full-screen canvas. A background thread calls run every
 * 70 ms or so: it reads the key bitmask that the key callbacks maintain, applies that input to the
 * current state, then repaints and waits for the paint to finish. Most state changes go through
 * setState, which clears frameCount and keyState and does each state's setup: loading images,
 * placing the wobbling dart, scoring a throw, and saving progress. paint draws the menus, text
 * pages and board by gameState, and drawGame also moves the throw, points, round-info and
 * game-over screens forward by frame count. Won levels are kept as bits of one byte in record 1 of
 * the "pf" record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class DartGameCanvas extends FullCanvas implements Runnable {

    static final int VIEW_WIDTH = 128;
    static final int VIEW_HEIGHT = 128;
    
    static final int KEY_SOFT_LEFT  = -6;
    static final int KEY_SOFT_RIGHT = -7;

    static final int ORIGIN_X     = 0;
    static final int ORIGIN_Y     = 0;
    static final int VIEW_EXTENT  = VIEW_WIDTH < VIEW_HEIGHT ? VIEW_WIDTH : VIEW_HEIGHT;
    /**
     * Squared ring radii, so scoreAt can compare squared distances without a square root. Entries
     * 0 and 1 are the 3 and 6 px bull rings, 2..3 bound the treble band (30 to 34 px) and 4..5 the
     * double band (51 to 55 px); a hit at or beyond 55 px scores nothing.
     */
    static final int RING_RADII_SQ[] = { 3*3, 6*6, 30*30, 34*34, 51*51, 55*55 };

    static final int MAX_THROWS   = 5;
    static final int ROUND_COUNT  = 10;
    static final int TARGET_SLOTS = 4;
    static final int MENU_LIMIT   = 10;

    static final int LEVEL_LIMIT     = TARGET_SLOTS + 11;
    /**
     * Each entry to STATE_PLAY gives the player 30 s to throw; when the time runs out, drawGame
     * starts the throw itself.
     */
    static final int ROUND_TIME_MS   = 30 * 1000;

    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    Image boardImage;
    Image arrowImage;
    Image arrowAnimImage;
    Image backgroundGirlImage;
    Image backImage;
    Image logoImage;
    Image pointerImage;
    Image levelTilesImage;
    Image digitsImage;

    /**
     * Current dart position, used for drawing and scoring; updateDart moves it on a small circle
     * around aimX/aimY, which the arrow keys shift.
     */
    int dartX;
    int dartY;
    
    int aimX;
    int aimY;
    
    /**
     * Kept in 0..255 by the wrap in updateDart and passed to Polar together with radius; angleStep
     * is +5 or -5.
     */
    int angle;
    int angleStep;
    
    /**
     * Wobble radius in pixels, clamped to 4..10 by updateDart; radiusGrowing picks whether the
     * next nudge adds or subtracts.
     */
    int radius;

    boolean radiusGrowing;

    /**
     * Landing spots of the darts thrown in the current round; throwCount is the next free slot and
     * also the number drawn by drawGame.
     */
    int hitPositions[][] = new int[MAX_THROWS][2];
    int throwCount;

    String[] menuItems;
    int menuIndex;

    /**
     * Index 0..3 into levelTargets, roundParams and winTexts, and the bit number set in saveData
     * when the level is won.
     */
    int level;
    /**
     * Running total the score must reach by the end of the current round; it grows by the
     * roundParams formula as rounds advance.
     */
    int targetScore;
    int score;
    int roundNumber;

    int lastPoints;

    static final Random RANDOM = new Random();
    /**
     * Absolute end time in ms while playing; while paused it holds only the milliseconds left, and
     * run adds the current time back when play resumes.
     */
    long roundDeadline;

    /**
     * A single byte in which bit n is set once level n is won; the download page opens only when
     * the byte equals 7, which means levels 0, 1 and 2 are all won.
     */
    byte[] saveData;

    /**
     * Ascending upper bounds for the hit slope in thousandths; the index of the first bound above
     * the slope picks the sector. Example: a hit 10 px right of centre at the centre's height has
     * slope 0, the first bound above it is 160 at index 5, and sectorScores[5] gives 6 points.
     */
    static final int slopeThresholds[] = { -5900, -1916, -972, -500, -156, 160, 494, 1000, 1909, 5900, 100000 };
    /**
     * Indexes 0..10 serve hits right of centre; hits on the left add 10, giving 10..20. Example: a
     * hit 10 px left at the centre's height has slope 0, index 5 plus 10 is 15, and that entry
     * gives 11 points.
     */
    static final byte sectorScores[]   = { 3, 17, 2, 15, 10, 6, 13, 4, 18, 1, 20, 5, 12, 9, 14, 11, 8, 16, 7, 19, 3 };

    /**
     * Total score that wins each level at once; STATE_GAME_OVER also uses it to scale the score
     * when it picks a message.
     */
    static final int levelTargets[]  = { 300, 500, 500, 700 };
    /**
     * Pairs of {base, step}. The first round's target is the base, and after round n the target
     * grows by base + n*step. Level 0: 120, then 120+120+5 = 245, then 245+120+10 = 375.
     */
    static final int roundParams[][] = { { 120, 5 }, { 120, 5 }, { 150, 10 }, { 180, 15 } };

    /**
     * Rows picked by textIndex, which STATE_GAME_OVER computes as score*4/levelTargets[level].
     */
    static final String gameOverTexts[][] = {
        { "Bu oyunu ilk kez", "oynuyorsun galiba?" },
        { "Daha fazla",       "çalışmalısın!" },
        { "Bu yapabileceğinin", "en iyisi mi?" },
        { "Yavaş yavaş",      "işi kapıyorsun ;)" },
        { "Fena değil!",      "ama daha iyi olmalısın" }
    };

    /**
     * One row for each level, shown by drawLevelWon.
     */
    static final String winTexts[][] = {
        { "Seni çooook uzun",  "zamandır bekliyordum" },
        { "Bravo!",            "beni kalbimden vurdun" },
        { "Şampiyonlar beni her", "zaman heyecanlandırır ;)" },
        { "Sonunda....",       "Kahramanımı buldum...." }
    };

    /**
     * drawTextPage draws the first line in yellow as a title and the other lines in white.
     */
    static final String helpLines[] = {
        "Dart'n'Girls",
        "Oyun 5'er atışlık turlar", "halinde oynanır.Oyuna",
        "devam edebilmek için", "her turda belirtilen", "en az puanı",
        "tutturmalısınız.", "Bol şanslar..."
    };

    static final String downloadLockedLines[] = {
        "- Bölüm İndirme -",
        "Yeni bölüm indirebilmek", "için tüm kızları", "açmalısınız"
    };

    static final String downloadOpenLines[] = {
        "- Bölüm İndirme -",
        "Yeni bölüm indirmek için",
        "J1419 yazıp", "1116'ya gönderin"
    };

    int textIndex;

    /**
     * Bitmask of the KEY_* bits now held. handleKey sets and clears the bits, while setState, the
     * menu draws and drawLevelWon clear the whole mask so that older presses don't carry over.
     */
    int keyState;

    static final int KEY_LEFT  = 1;
    static final int KEY_RIGHT = 2;
    static final int KEY_UP    = 4;
    static final int KEY_DOWN  = 8;
    static final int KEY_FIRE  = 16;
    static final int KEY_PAUSE = 32;
    static final int KEY_MENU  = 64;

    /**
     * frameCount is zeroed by setState. The menus and pause screen use it as a flag meaning
     * "already drawn", and the timed screens use it as a frame counter.
     */
    int gameState;
    int frameCount;

    static final int STATE_PLAY            = 0;
    static final int STATE_THROW           = 1;
    static final int STATE_POINTS          = 2;
    static final int STATE_MAIN_MENU       = 3;
    static final int STATE_LEVEL_MENU      = 4;
    static final int STATE_ROUND_INFO      = 5;
    static final int STATE_LEVEL_START     = 6;
    static final int STATE_GAME_OVER       = 7;
    static final int STATE_LEVEL_WON       = 8;
    static final int STATE_HELP            = 9;
    static final int STATE_PAUSED          = 10;
    static final int STATE_DOWNLOAD_LOCKED = 11;
    static final int STATE_DOWNLOAD_OPEN   = 12;

    /**
     * Loads the saved byte from record 1, or starts with a zero byte when the store is empty. It
     * then loads the images shared by every screen and enters the main menu before the thread
     * starts, so run's first tick sees a state that is already set up.
     */
    public DartGameCanvas() {
        try {
            RecordStore rs = RecordStore.openRecordStore("pf", true);
            if (rs.getNumRecords() > 0) {
                saveData = rs.getRecord(1);
                if (counter != 0) {
                    saveData = new byte[1];
                }
            } else {
                saveData = new byte[1];
            }
            rs.closeRecordStore();
            rs = null;
        } catch(Exception e) {}
        try {
            pointerImage = Image.createImage( "/pointer.png" );
            digitsImage = Image.createImage( "/num.png" );
        } catch (Exception e) {}
        setState(STATE_MAIN_MENU);
        new Thread(this).start();
    }

    /**
     * The cases are chained by fall-through, and each link is guarded by a flag read from counter.
     * With counter at zero, each case stops at its break, so only the requested state's setup
     * runs. setState calls made inside a case (level won, game over) re-enter and finish before
     * the outer case breaks.
     */
    void setState(int state) {
        int flag = counter;
        gameState = state;
        frameCount = 0;
        keyState = 0;
        switch (gameState) {
            case STATE_MAIN_MENU: {
                // Drops the board and dart images and asks for a collection before the menu images
                // load, so the two sets need not be held together; nulling the girl image also
                // makes a won level's picture get replaced.
                backgroundGirlImage = null;
                arrowAnimImage = null;
                arrowImage = null;
                boardImage = null;
                System.gc();
                try {
                    if (backgroundGirlImage == null) {
                        backgroundGirlImage = Image.createImage("/girl.png");
                    }
                    if (backImage == null) {
                        backImage = Image.createImage("/back.png");
                    }
                    if (logoImage == null) {
                        logoImage = Image.createImage("/logo.png");
                    }
                    if (levelTilesImage == null) {
                        levelTilesImage = Image.createImage("/gs.png");
                    }
                    // run maps these indexes to actions: 0 opens the level menu, 1 help, 2 the
                    // download page and 3 quits.
                    menuItems = new String[4];
                    menuItems[0] = "Yeni Oyun";
                    menuItems[1] = "Yardım";
                    menuItems[2] = "Yeni bölüm indir!";
                    menuItems[3] = "Çıkış";
                    menuIndex = 0;
                    break;
                } catch (Exception e) {
                    System.out.println(e.toString());
                    if (flag == 0) {
                        break;
                    }
                }
            }
            case STATE_LEVEL_MENU: {
                // Indexes 0..2 become the level number in run, and 3 returns to the main menu.
                menuItems = new String[4];
                menuItems[0] = "Gizem";
                menuItems[1] = "Deniz";
                menuItems[2] = "Selin";
                menuItems[3] = "Geri";
                menuIndex = 0;
                if (flag == 0) {
                    break;
                }
            }
            case STATE_PLAY: {
                // halfWidth is a random 1..64, and the starting aim falls inside a square that
                // wide around the board centre (64,64). Example: halfWidth 20 gives x and y in
                // 54..73.
                int halfWidth = Math.abs(RANDOM.nextInt()) % (ORIGIN_X + VIEW_WIDTH/2) + 1;
                dartX = aimX = ORIGIN_X + VIEW_WIDTH/2 - halfWidth/2 + Math.abs(RANDOM.nextInt()) % halfWidth;
                dartY = aimY = ORIGIN_Y + VIEW_HEIGHT/2 - halfWidth/2 + Math.abs(RANDOM.nextInt()) % halfWidth;
                angle = (int)(Math.abs(RANDOM.nextLong()) % 256);
                angleStep       = Math.abs(RANDOM.nextLong() % 100) > 50 ? 5 : -5;
                radius          = 4;
                // STATE_PLAY is entered again after every throw's round-info screen, so each throw
                // gets a fresh dart position and a full 30 s.
                roundDeadline = System.currentTimeMillis() + ROUND_TIME_MS;
                if (flag == 0) {
                    break;
                }
            }
            // run leaves the pause by setting gameState directly and adding the current time back,
            // so the time left survives the pause. Going through setState(STATE_PLAY) instead
            // would re-place the dart and restart the full 30 s.
            case STATE_PAUSED: {
                // keep only the remaining time while paused
                roundDeadline   = roundDeadline - System.currentTimeMillis();
                if (flag == 0) {
                    break;
                }
            }
            case STATE_POINTS: {
                // throwCount must be below MAX_THROWS here; STATE_ROUND_INFO resets it once five
                // throws are made.
                hitPositions[throwCount][0] = dartX;
                hitPositions[throwCount][1] = dartY;
                throwCount++;
                // Scoring samples the point one pixel left of and nine pixels below dartX/dartY.
                // The sprite is drawn from (dartX-6, dartY), so changing either offset moves which
                // pixel counts as the hit.
                lastPoints = scoreAt(dartX - 1, dartY + 9);
                score += lastPoints;
                // Reaching the level total in levelTargets ends the level as won, whatever round
                // it is.
                if (score < levelTargets[level]) {
                    break;
                }
                // The nested call saves the won level and loads its picture; the points screen is
                // not shown for a winning throw.
                setState(STATE_LEVEL_WON);
                if (flag == 0) {
                    break;
                }
            }
            // Frees the menu images, resets the score and counters for a fresh level, loads the
            // board and dart images, and then shows the round-1 info screen.
            case STATE_LEVEL_START:
            {
                levelTilesImage = null;
                logoImage = null;
                backgroundGirlImage = null;
                System.gc();
                // The first round's target is the level's base value, for example 150 for level 2.
                targetScore = roundParams[level][0];
                score = 0;
                throwCount = 0;
                roundNumber = 0;
                try {
                    if (boardImage == null) {
                        boardImage = Image.createImage("/board.png");
                    }
                    if (arrowImage == null) {
                        arrowImage = Image.createImage("/arr.png");
                    }
                    if (arrowAnimImage == null) {
                        arrowAnimImage = Image.createImage("/arranim.png");
                    }
                } catch (Exception e) {
                }
                // Assigned directly so the STATE_ROUND_INFO entry logic, which checks for a
                // finished round, does not run on a fresh level.
                gameState = STATE_ROUND_INFO;
                if (flag == 0) {
                    break;
                }
            }
            case STATE_ROUND_INFO: {
                // The points screen enters this state after each throw; while fewer than five
                // throws are made, it only shows the info overlay.
                if (throwCount <= 4) {
                    break;
                }
                // After five throws, a score short of the round target ends the game with the
                // STATE_GAME_OVER text screen.
                if (score < targetScore) {
                    // Once the game is over, the round counter is left alone; the game-over text
                    // is picked from the score reached.
                    setState(STATE_GAME_OVER);
                    if (flag == 0) {
                        break;
                    }
                }
                roundNumber++;
                // Example for level 0 after the first round: roundNumber becomes 1, and the target
                // goes from 120 to 120 + 120 + 1*5 = 245.
                targetScore = targetScore + roundParams[level][0] + roundNumber * roundParams[level][1];
                throwCount = 0;
                if (flag == 0) {
                    break;
                }
            }
            case STATE_GAME_OVER: {
                // Computes score*4/levelTarget in 16.16 fixed point. Example: level 0 with score
                // 200 gives 200*65536/300 = 43690, times 4 is 174762, and shifting right by 16
                // gives row 2.
                textIndex = (score * 65536 / levelTargets[level] * 4 >> 16);
                if (flag == 0) {
                    break;
                }
            }
            case STATE_LEVEL_WON: {
                // Sets the bit for this level, for example 4 for level 2, then writes the byte to
                // record 1, or adds the record when the store is empty.
                saveData[0] |= 1 << level;
                try {
                    RecordStore rs = RecordStore.openRecordStore("pf", true);
                    if (rs.getNumRecords() > 0) {
                        rs.setRecord(1, saveData, 0, 1);
                        if (flag != 0) {
                            rs.addRecord(saveData, 0, 1);
                        }
                    } else {
                        rs.addRecord(saveData, 0, 1);
                    }
                    rs.closeRecordStore();
                    rs = null;
                } catch (Exception e) {
                }
                try {
                    // Loads the level's own picture, such as /g0.png, which drawLevelWon shows
                    // after the win text.
                    backgroundGirlImage = Image.createImage(("/g" + level) + ".png");
                } catch (Exception e) {
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves the dart on a circle of the current radius around the aim point, advancing the angle
     * each tick.
     */
    void updateDart() {
        int flag = counter;
        // y is subtracted because screen y grows downward, so positive Polar.sin values move the
        // dart up.
        dartX = aimX + Polar.cos(angle, radius);
        dartY = aimY - Polar.sin(angle, radius);
        angle += angleStep;
        // A step of 5 never passes a full turn, so one correction of 256 brings the angle back
        // into 0..255.
        if (angle < 0) {
            angle += 256;
            if (flag != 0) {
                MainMidlet.counter++;
                if (angle > 255) {
                    angle -= 256;
                }
            }
        } else if (angle > 255) {
            angle -= 256;
        }
        // About one tick in seven (values 86..99) re-picks the turning direction and nudges the
        // radius by one, growing or shrinking per radiusGrowing, clamped to 4..10.
        if (Math.abs(RANDOM.nextLong()) % 100 > 85) {
            angleStep = Math.abs(RANDOM.nextLong() % 100) > 50 ? 5 : -5;
            if (radiusGrowing) {
                radius++;
                if (flag != 0) {
                    radius--;
                }
            } else {
                radius--;
            }
            if (radius > 10) {
                radius = 10;
            }
            if (radius < 4) {
                radius = 4;
            }
            if (Math.abs(RANDOM.nextLong()) % 100 > 85) {
                radiusGrowing = !radiusGrowing;
            }
        }
    }
    
    /**
     * Moves the hit so it is relative to the board centre, returns 0 outside the outer ring, picks
     * a sector value from the slope, then lets the bull rings replace that value or the treble and
     * double bands multiply it.
     */
    int scoreAt(int x, int y) {
        int flag = counter;
        int cx = x - (ORIGIN_X + VIEW_WIDTH/2);
        int cy = y - (ORIGIN_Y + VIEW_HEIGHT/2);
        int distSq = cx * cx + cy * cy;
        if (distSq >= RING_RADII_SQ[5]) {
            return 0;
        }
        int slope = 0;
        if (cx != 0) {
            // cy is negated so that up counts as positive, and integer division truncates.
            // Example: cx=10, cy=-10 (up and right) gives 1000; the first bound above it is 1909
            // at index 8, which scores 18.
            slope = 1000 * -cy / cx;
        }
        int points = 1;
        // the sector is found from the slope of the hit; the left half uses the second half of the table
        int sector = 0;
        while (sector < slopeThresholds.length) {
            if (slope < slopeThresholds[sector]) {
                if (cx < 0) {
                    sector += 10;
                } else if (cx == 0) {
                    // On the vertical line through the centre the slope stays 0. Below the centre
                    // this uses index 0 (3 points); above it uses index 10 (20 points).
                    if (cy > 0) {
                        sector = 0;
                        if (flag != 0) {
                            sector = 10;
                        }
                    } else {
                        sector = 10;
                    }
                }
                points = sectorScores[sector];
                if (flag == 0) {
                    break;
                }
            }
            sector++;
            if (flag != 0) {
                break;
            }
        }
        // Example: within 3 px a hit scores 50, within 6 px it scores 25, and a sector-20 hit 32
        // px out falls in the treble band and scores 60. The early return above caps the double
        // band below 55 px.
        if (distSq <= RING_RADII_SQ[0]) {
            points = 50;
            if (flag == 0) {
                return points;
            }
        }
        if (distSq <= RING_RADII_SQ[1]) {
            points = 25;
            if (flag == 0) {
                return points;
            }
        }
        if (distSq >= RING_RADII_SQ[2] && distSq < RING_RADII_SQ[3]) {
            points *= 3;
            if (flag == 0) {
                return points;
            }
        }
        if (distSq >= RING_RADII_SQ[4]) {
            points *= 2;
        }
        return points;
    }

    /**
     * Anchor 20 is Graphics.TOP|LEFT, and the x value centres the text inside the 128 px view.
     */
    void drawCentered(Graphics g, String txt, int y, Font f, int color) {
        g.setFont(f);
        g.setColor(color);
        g.drawString(txt, ORIGIN_X + (VIEW_WIDTH - f.stringWidth(txt)) / 2, y, 20);
    }

    /**
     * digitsImage holds 3 px wide glyphs side by side. A 3x5 clip, with the strip shifted left by
     * 3*digit, shows one glyph, and each glyph advances 4 px. With rightAlign, 125 drawn at x 122
     * starts at 114 and its last digit lands at 122. The clip is left narrowed, so callers reset
     * it.
     */
    void drawNumber(Graphics g, int value, int x, int y, boolean rightAlign) {
        String valueText = String.valueOf(value);
        if (rightAlign && valueText.length() > 1) {
            x -= 4 * (valueText.length() - 1);
        }
        int xOff = x;
        int i = 0;
        while (i < valueText.length()) {
            g.setClip(xOff, y, 3, 5);
            g.drawImage(digitsImage, xOff - 3 * (valueText.charAt(i) - 48), y, 20);
            xOff += 4;
            i++;
            if (counter != 0) {
                return;
            }
        }
    }

    /**
     * Draws the board, the darts already landed, the throws left and the score, then the overlay
     * for the current state. The throw, points, round-info and game-over overlays also move the
     * game to its next state.
     */
    void drawGame(Graphics g) {
        int flag = counter;

        g.drawImage(boardImage, 0, 0, 20);
        for (int i = 0; i < throwCount; i++) {
            // Each landed dart shows the fourth 11 px frame of arrowAnimImage, found 33 px into
            // the strip.
            g.setClip(hitPositions[i][0] - 6, hitPositions[i][1], 11, 19);
            g.drawImage(arrowAnimImage, (hitPositions[i][0] - 6) - 33, hitPositions[i][1], 20);
            if (flag != 0) {
                break;
            }
        }
        drawNumber(g, MAX_THROWS - throwCount, 20, 3, false);
        drawNumber(g, score, VIEW_WIDTH - 6, 3, true);
        g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        switch (gameState) {
            case STATE_PLAY: {
                g.drawImage(arrowImage, dartX - 6, dartY, 20);
                // The bar is 21 px wide at full time and shrinks in step with the time left; with
                // 15 s left it is 21*15000/30000 = 10 px. When no time is left, the throw starts
                // from here.
                int roundTimeLeft = (int)(roundDeadline - System.currentTimeMillis());
                if (roundTimeLeft > 0) {
                    g.setColor(222 * 256 + 219);
                    int barWidth = 21 * roundTimeLeft / ROUND_TIME_MS;
                    g.fillRect(105, 121, Math.min(21, barWidth), 4);
                    if (flag == 0) {
                        break;
                    }
                }
                setState(STATE_THROW);
                if (flag == 0) {
                    break;
                }
            }
            case STATE_THROW: {
                if (frameCount > 2) {
                    g.setClip(dartX - 6, dartY, 11, 19);
                    // On frames 0..2 the dart is still. Frames 3, 4 and 5 show animation frames 0,
                    // 1 and 2, and after frame 5 the throw is scored through
                    // setState(STATE_POINTS).
                    g.drawImage(arrowAnimImage, dartX - 6 - Math.min(frameCount - 3, 3) * 11, dartY, 20);
                    if (flag != 0) {
                        g.drawImage(arrowImage, dartX - 6, dartY, 20);
                    }
                } else {
                    g.drawImage(arrowImage, dartX - 6, dartY, 20);
                }
                if (++frameCount <= 5) {
                    break;
                }
                setState(STATE_POINTS);
                if (flag == 0) {
                    break;
                }
            }
            case STATE_ROUND_INFO:
            {
                int txtY = 32 + 6;
                g.setColor(0);
                // The box is taller while the target is unmet, to hold the two lines with the
                // throws left and the points still needed.
                g.fillRect(0, txtY - 4, VIEW_WIDTH, score < targetScore ? 58 : 28);
                drawCentered(g, roundNumber + 1 + ". Tur", txtY, smallFont, 16777215);
                txtY += 10;
                if (score < targetScore) {
                    drawCentered(g, "Hedef : en az " + targetScore + " puan", txtY, smallFont, 16777215);
                    if (flag != 0) {
                        drawCentered(g, "Hedef : karşılandı", txtY, smallFont, 16777215);
                    }
                } else {
                    drawCentered(g, "Hedef : karşılandı", txtY, smallFont, 16777215);
                }
                txtY += 20;
                if (score < targetScore) {                                   
                    drawCentered(g, (MAX_THROWS - throwCount) + " atışta", txtY, smallFont, 16777215);
                    
                    txtY += 10;
                    drawCentered(g, "en az " + (targetScore - score) + " yapmalısın", txtY, smallFont, 16777215);
                }
                // The screen moves on by itself on its 33rd frame, about 2.3 s at 70 ms a tick, or
                // sooner on any key; mask 255 covers every KEY_* bit.
                if (++frameCount <= 32 && !isKeyDown(255)) {
                    break;
                }
                setState(STATE_PLAY);
                if (flag == 0) {
                    break;
                }
            }
            case STATE_POINTS:
            {
                int txtY = 54;
                g.setColor(0);
                g.fillRect(0, txtY, VIEW_WIDTH, 19);
                drawCentered(g, lastPoints + " puan", txtY + 2, largeFont, 16777215);
                if (++frameCount <= 32 && !isKeyDown(255)) {
                    break;
                }
                // Entering STATE_ROUND_INFO through setState checks whether five throws ended the
                // round and either advances the target or ends the game.
                setState(STATE_ROUND_INFO);
                if (flag == 0) {
                    break;
                }
            }
            case STATE_GAME_OVER: {
                int txtY = 52;
                g.setColor(0);
                g.fillRect(0, txtY, VIEW_WIDTH, 3 * 8);
                drawCentered(g, gameOverTexts[textIndex][0], txtY + 2, smallFont, 16777215);
                drawCentered(g, gameOverTexts[textIndex][1], txtY + 12, smallFont, 16777215);
                // The game-over text stays for about 33 frames or until a key is pressed, then the
                // main menu reloads its images.
                if (++frameCount>32 || isKeyDown(255)) {
                    setState(STATE_MAIN_MENU);
                }
                break;
            }
            default:
                break;
        }
        if (MainMidlet.counter != 0) {
            flag++;
            counter = flag;
        }
    }

    void drawBackground(Graphics g) {
        if (backImage == null) {
            try {
                backImage = Image.createImage("/back.png");
            } catch (Exception e) {
            }
        }
        // Tiles back.png down the view; one image height per step, starting at y 0.
        for (int y = 0; y < VIEW_HEIGHT; y += backImage.getHeight()) {
            g.drawImage(backImage, 0, y, 20);
            if (counter != 0) {
                return;
            }
        }
    }

    /**
     * Draws only when frameCount is 0. run zeroes it whenever the selection moves, so the menu is
     * redrawn only on a change.
     */
    void drawMainMenu(Graphics g) {
        if (frameCount != 0) {
            return;
        }
        drawBackground(g);
        g.drawImage(backgroundGirlImage, VIEW_WIDTH - backgroundGirlImage.getWidth(), VIEW_HEIGHT - backgroundGirlImage.getHeight(), 20);
        g.drawImage(logoImage, ORIGIN_X + (VIEW_WIDTH - logoImage.getWidth()) / 2, 10, 20);
        g.setFont(smallFont);
        int y = 52;
        int i = 0;
        while (i < menuItems.length) {
            // The selected item is yellow (0xFFFF00) and the others light grey (0xEEEEEE); the
            // pointer image marks the selection.
            g.setColor(i != menuIndex ? 238 * 65536 + 238 * 256 + 238 : 255 * 65536 + 255 * 256);
            g.drawString(menuItems[i], 16 + 2, y, 20);
            if (i == menuIndex) {
                g.drawImage(pointerImage, 2, y + 2, 20);
            }
            y += 8 + 2;
            i++;
            if (counter != 0) {
                break;
            }
        }
        // Clears held keys after each redraw, so run acts only on a press that arrives after the
        // menu is shown; keyRepeated sets the bit again for a key held down.
        keyState = 0;
        frameCount++;
    }

    void drawLevelMenu(Graphics g) {
        if (frameCount != 0) {
            return;
        }
        drawBackground(g);
        g.drawImage(backgroundGirlImage, VIEW_WIDTH - backgroundGirlImage.getWidth(), VIEW_HEIGHT - backgroundGirlImage.getHeight(), 20);
        g.setFont(smallFont);
        int y = 52;
        int i = 0;
        while (i < menuItems.length) {
            g.setColor(i != menuIndex ? 238 * 65536 + 238 * 256 + 238 : 255 * 65536 + 255 * 256);
            g.drawString(menuItems[i], 16 + 2, y, 20);
            if (i == menuIndex) {
                g.drawImage(pointerImage, 2, y + 2, 20);
            }
            y += 8 + 2;
            i++;
            if (counter != 0) {
                break;
            }
        }
        // For entries 0..2, shows that level's 25 px tile in the top-left corner together with its
        // winning score.
        if (menuIndex < 3) {
            g.setClip(0 + 8, 8, 25, 25);
            // levelTilesImage is a vertical strip of 25 px tiles, one per level; entry 3 is the
            // back item and has no tile.
            g.drawImage(levelTilesImage, 8, 8 - menuIndex * 25, 20);
            g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            g.setColor(255 * 65536 + 255 * 256 + 255);
            g.drawString(levelTargets[menuIndex] + " puan", 30 + 8, 15, 20);
        }
        keyState = 0;
        frameCount++;
    }

    /**
     * Frames 1..31 show the win text on black. On the frame that reaches 32, held keys are cleared
     * so that a press made during the text can't skip the picture. From then on the level picture
     * is drawn until a key returns to the main menu.
     */
    void drawLevelWon(Graphics g) {
        if (++frameCount < 8 * 4) {
            g.setColor(0);
            g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            drawCentered(g, winTexts[level][0], 52 + 2, smallFont, 255 * 65536 + 255 * 256 + 255);
            drawCentered(g, winTexts[level][1], 52 + 12, smallFont, 255 * 65536 + 255 * 256 + 255);
            if (counter == 0) {
                return;
            }
        }
        if (frameCount++ == 8 * 4) {
            keyState = 0;
        }
        g.drawImage(backgroundGirlImage, 0, 0, 20);
        if (isKeyDown(255)) {
            setState(STATE_MAIN_MENU);
        }
    }

    /**
     * Draws only while frameCount is 0; this method never raises it, so the page is drawn again on
     * every frame.
     */
    void drawTextPage(Graphics g, String[] lines) {
        if (frameCount > 0) {
            return;
        }
        drawBackground(g);
        g.setFont(smallFont);
        // Centres the block at 10 px per line; the eight help lines start at (128-80)/2 = 24.
        int y = (VIEW_HEIGHT - lines.length * 10) / 2;
        int i = 0;
        while (i < lines.length) {
            g.setColor(i == 0 ? 255 * 65536 + 255 * 256 : 255 * 65536 + 255 * 256 + 255);
            g.drawString(lines[i], (VIEW_WIDTH - smallFont.stringWidth(lines[i])) / 2, y, 20);
            y += 10;
            i++;
            if (counter != 0) {
                break;
            }
        }
        g.setColor(0);
        String txt = "Bir tuşa basın";
        g.drawString(txt, (VIEW_WIDTH - smallFont.stringWidth(txt)) / 2, VIEW_HEIGHT - 10, 20);
    }

    /**
     * Draws once when the pause begins, because frameCount is nonzero afterward. The labels match
     * run: the left soft key (KEY_PAUSE) resumes and the right soft key (KEY_MENU) leaves for the
     * menu.
     */
    void drawPaused(Graphics g) {
        if (frameCount > 0) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        g.setColor(255 * 65536 + 255 * 256 + 255);
        String txt = "Oyun Durdu";
        g.setFont(largeFont);
        g.drawString(txt, (VIEW_WIDTH - largeFont.stringWidth(txt)) / 2, 52 + 4, 20);
        g.setFont(smallFont);
        g.drawString("Devam", 0, VIEW_HEIGHT - 10, 20);
        g.drawString("Çıkış", VIEW_WIDTH - smallFont.stringWidth("Çıkış"), VIEW_HEIGHT - 10, 20);
        frameCount = frameCount + 1;
        frameCount++;        
    }

    /**
     * With counter at zero, each case returns after drawing its screen; play, throw, points,
     * round-info, game-over and level-start states all reach drawGame through default.
     */
    protected void paint(Graphics g) {
        int flag = counter;
        
        switch (gameState) {
            case STATE_MAIN_MENU: {
                drawMainMenu(g);
                if (flag == 0) {
                    return;
                }
            }
            case STATE_LEVEL_MENU: {
                drawLevelMenu(g);
                if (flag == 0) {
                    return;
                }
            }
            case STATE_LEVEL_WON: {
                drawLevelWon(g);
                if (flag == 0) {
                    return;
                }
            }
            case STATE_HELP:
                drawTextPage(g, helpLines);
                if (flag == 0) {
                    return;
                }
            case STATE_DOWNLOAD_LOCKED:
            {
                drawTextPage(g, downloadLockedLines);
                if (flag == 0) {
                    return;
                }
            }
            case STATE_DOWNLOAD_OPEN:
                drawTextPage(g, downloadOpenLines);
                if (flag == 0) {
                    return;
                }
            case STATE_PAUSED: {
                drawPaused(g);
                if (flag == 0) {
                    return;
                }
            }
            default:
                drawGame(g);
                break;
        }
    }

    /**
     * Each tick applies input for the current state, then repaint and serviceRepaints run paint to
     * completion before the next tick starts, so state updates and drawing don't overlap.
     */
    public void run() {
        int flag = counter;
        while (true) {
            long tickStartTime = System.currentTimeMillis();
            states:
            switch (gameState) {
                case STATE_HELP:
                case STATE_DOWNLOAD_LOCKED:
                case STATE_DOWNLOAD_OPEN: {
                    // On help and download pages, any key goes back to the main menu.
                    if (!isKeyDown(255)) {
                        break;
                    }
                    setState(STATE_MAIN_MENU);
                    if (flag == 0) {
                        break;
                    }
                }
                case STATE_MAIN_MENU:
                case STATE_LEVEL_MENU: {
                    if (isKeyDown(KEY_DOWN)) {
                        // Down wraps from the last entry to the first, for example from 3 to 0
                        // with four items; zeroing frameCount makes the menu draw again.
                        menuIndex = (menuIndex + 1) % menuItems.length;
                        frameCount = 0;
                    }
                    // With counter at zero, Up is ignored while Down is also held, so holding both
                    // keys doesn't move the selection twice.
                    if (isKeyDown(KEY_UP) && (flag != 0 || !isKeyDown(KEY_DOWN))) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = menuItems.length - 1;
                        }
                        frameCount = 0;
                    }
                    if (!isKeyDown(KEY_FIRE | KEY_PAUSE | KEY_MENU)) {
                        break;
                    }
                    if (gameState == STATE_MAIN_MENU) {
                        switch (menuIndex) {
                            case 0:
                                setState(STATE_LEVEL_MENU);
                                if (flag == 0) {
                                    break states;
                                }
                            case 1:
                                setState(STATE_HELP);
                                if (flag == 0) {
                                    break states;
                                }
                            case 2:
                                // The download page opens only when the save byte is exactly 7.
                                setState(saveData[0] == 7 ? STATE_DOWNLOAD_OPEN : STATE_DOWNLOAD_LOCKED);
                                if (flag == 0) {
                                    break states;
                                }
                            case 3:
                                // Returning ends the game thread after asking the MIDlet to quit.
                                MainMidlet.quit();
                                return;
                            default:
                                if (flag == 0) {
                                    break states;
                                }
                        }
                    }
                    // In the level menu, entry 3 returns to the main menu, and entries 0..2 set
                    // the level and start it.
                    if (menuIndex == 3) {
                        setState(STATE_MAIN_MENU);
                        if (flag == 0) {
                            break;
                        }
                    }
                    level = menuIndex;
                    setState(STATE_LEVEL_START);
                    if (flag == 0) {
                        break;
                    }
                }
                case STATE_PLAY: {
                    // Either soft key pauses; the arrow keys move the aim point 2 px per tick.
                    if (isKeyDown(KEY_PAUSE | KEY_MENU)) {
                        setState(STATE_PAUSED);
                    }
                    if (isKeyDown(KEY_UP)) {
                        aimY -= 2;
                    }
                    if (isKeyDown(KEY_DOWN)) {
                        aimY += 2;
                    }
                    if (isKeyDown(KEY_LEFT)) {
                        aimX -= 2;
                    }
                    if (isKeyDown(KEY_RIGHT)) {
                        aimX += 2;
                    }
                    if (isKeyDown(KEY_FIRE)) {
                        // Firing starts the throw animation, and the dart stops wobbling from that
                        // tick on.
                        setState(STATE_THROW);
                        if (flag == 0) {
                            break;
                        }
                    }
                    updateDart();
                    if (flag == 0) {
                        break;
                    }
                }
                case STATE_PAUSED: {
                    // Resumes without setState, so the dart position and round state stay as they
                    // were and the stored time left becomes a deadline again.
                    if (isKeyDown(KEY_PAUSE)) {
                        gameState = STATE_PLAY;
                        roundDeadline = roundDeadline + System.currentTimeMillis();
                        keyState = 0;
                        if (flag == 0) {
                            break;
                        }
                    }
                    if (isKeyDown(KEY_MENU)) {
                        setState(STATE_MAIN_MENU);
                    }
                    break;
                }
                default:
                    break;
            }
            repaint();
            serviceRepaints();                      
            // Sleeps for whatever is left of a 70 ms tick; a tick that runs longer than that is
            // not made up later.
            long sleepTime = 70 - (System.currentTimeMillis() - tickStartTime);
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {}
            }
        }
    }

    void setKeyBit(int bit, boolean set) {
        if (set) {
            keyState |= bit;
            if (counter == 0) {
                return;
            }
        }
        keyState &= ~bit;
    }

    /**
     * Maps keypad digits to direction bits, with 1, 3, 7 and 9 setting two directions as
     * diagonals, 5 to fire, and the raw soft-key codes -6 and -7 to pause and menu. Other codes go
     * through getGameAction, and a code it rejects counts as no action.
     */
    void handleKey(int key, boolean pressed) {
        int flag = counter;
        int gameAction;
        switch (key) {
            case '1':
                setKeyBit(KEY_UP | KEY_LEFT, pressed);
                return;
            case '2':
                setKeyBit(KEY_UP, pressed);
                return;
            case '3':
                setKeyBit(KEY_UP | KEY_RIGHT, pressed);
                return;
            case '4':
                setKeyBit(KEY_LEFT, pressed);
                return;
            case '5':
                setKeyBit(KEY_FIRE, pressed);
                return;
            case '6':
                setKeyBit(KEY_RIGHT, pressed);
                return;
            case '7':
                setKeyBit(KEY_DOWN | KEY_LEFT, pressed);
                return;
            case '8':
                setKeyBit(KEY_DOWN, pressed);
                return;
            case '9':
                setKeyBit(KEY_DOWN | KEY_RIGHT, pressed);
                return;
            case KEY_SOFT_LEFT:
                setKeyBit(KEY_PAUSE, pressed);
                return;
            case KEY_SOFT_RIGHT:
                setKeyBit(KEY_MENU, pressed);
                return;
            default: {
                try {
                    gameAction = getGameAction(key);
                } catch (Exception e) {
                    gameAction = -1;
                }
                switch (gameAction) {
                    // With counter at zero, each game action sets only its own bit and returns.
                    case Canvas.DOWN: {
                        setKeyBit(KEY_DOWN, pressed);
                        if (flag == 0) {
                            return;
                        }
                    }
                    case Canvas.UP: {
                        setKeyBit(KEY_UP, pressed);
                        if (flag == 0) {
                            return;
                        }
                    }
                    case Canvas.LEFT: {
                        setKeyBit(KEY_LEFT, pressed);
                        if (flag == 0) {
                            return;
                        }
                    }
                    case Canvas.RIGHT: {
                        setKeyBit(KEY_RIGHT, pressed);
                        if (flag == 0) {
                            return;
                        }
                        setKeyBit(KEY_FIRE, pressed);
                        return;
                    }
                    case Canvas.FIRE:
                        setKeyBit(KEY_FIRE, pressed);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    public void keyPressed(int key) {
        handleKey(key, true);
    }

    public void keyRepeated(int key) {
        handleKey(key, true);
    }

    public void keyReleased(int key) {
        handleKey(key, false);
    }

    /**
     * True when any bit of the mask is held, so 255 tests for any key at all.
     */
    boolean isKeyDown(int bit) {
        return (keyState & bit) != 0;
    }

    /**
     * Many methods copy this into a local flag at entry; when it is zero, each guarded
     * fall-through in their switches and loops stops at its break or return.
     */
    public static int counter;
    public static int if_locked;
}
