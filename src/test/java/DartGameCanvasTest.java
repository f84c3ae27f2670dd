/*
 * Each test boots MainMidlet afresh, waits until a game canvas is current and has drawn a frame,
 * then sends key presses and reads the canvas's fields to check menus, state changes, scoring and
 * saved progress. Keys take effect on the game's ticks, so press sleeps around each key and most
 * checks go through waitForState, which polls. Several tests write fields such as throwCount,
 * score or roundDeadline directly to reach the end of a round without aiming. The static waitFor
 * is also used by LockGprsTest.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator's headless host and drives the game through its keys.
 */
public class DartGameCanvasTest {

    /**
     * The canvas under test; showMenu waits for a canvas other than this one, so after a restart
     * it is replaced by the new instance.
     */
    DartGameCanvas canvas;

    @Before
    public void startGame() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
        showMenu();
    }

    /** Waits for a new canvas to show its main menu. */
    void showMenu() throws InterruptedException {
        // In startGame canvas is still null, so any game canvas qualifies; after initMIDlet only a
        // newly created one does.
        waitFor(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof DartGameCanvas
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != canvas);
        canvas = (DartGameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // A nonzero frame count shows the game loop is running before any key is sent.
        waitFor(() -> canvas.frameCount > 0);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms, at most 600 times (about 6 s); the final assertTrue turns a timeout
        // into a test failure instead of a silent return.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Holds a key past two 70 ms ticks. */
    void press(int key) throws InterruptedException {
        // Keys are given as characters: '5' is 53, the value of Canvas.KEY_NUM5, and likewise for
        // the other digits.
        canvas.keyPressed(key);
        Thread.sleep(150);
        canvas.keyReleased(key);
        // The pause after release lets a tick see the key up before the next press.
        Thread.sleep(80);
    }

    void waitForState(int state) throws InterruptedException {
        waitFor(() -> canvas.gameState == state);
    }

    /** From the main menu to the first level, past the round overlay. */
    void playFirstLevel() throws InterruptedException {
        // Each '5' picks the highlighted first item: "Yeni Oyun", then the first level, then past
        // the round overlay.
        press('5');
        waitForState(DartGameCanvas.STATE_LEVEL_MENU);
        press('5');
        waitForState(DartGameCanvas.STATE_ROUND_INFO);
        press('5');
        waitForState(DartGameCanvas.STATE_PLAY);
    }

    @Test
    public void mainMenuWrapsBothWays() throws Exception {
        assertArrayEquals(new String[] {"Yeni Oyun", "Yardım", "Yeni bölüm indir!", "Çıkış"}, canvas.menuItems);
        // From index 0, '2' wraps to the last of the four items (3) and '8' wraps back to 0.
        press('2');
        assertEquals(3, canvas.menuIndex);
        press('8');
        assertEquals(0, canvas.menuIndex);
    }

    @Test
    public void levelChoiceListsLevelsAndGoesBack() throws Exception {
        press('5');
        waitForState(DartGameCanvas.STATE_LEVEL_MENU);
        assertArrayEquals(new String[] {"Gizem", "Deniz", "Selin", "Geri"}, canvas.menuItems);
        // One '2' from the top wraps to "Geri", the last item, which leads back to the main menu.
        press('2');
        press('5');
        waitForState(DartGameCanvas.STATE_MAIN_MENU);
        assertEquals("Yeni Oyun", canvas.menuItems[0]);
    }

    @Test
    public void aimedThrowIsScoredWhereItLands() throws Exception {
        playFirstLevel();
        assertEquals(120, canvas.targetScore);
        int aimX = canvas.aimX;
        // One press of '6', held through two ticks, moves the aim right by at least 2 pixels.
        press('6');
        assertTrue(canvas.aimX >= aimX + 2);
        press('5');
        waitForState(DartGameCanvas.STATE_POINTS);
        // the dart circles the aim point at the current radius, give or take the last tick's change
        int dx = canvas.dartX - canvas.aimX;
        int dy = canvas.dartY - canvas.aimY;
        // Allows 1.5 pixels between the dart's distance from the aim and radius.
        assertTrue(Math.abs(Math.sqrt(dx * dx + dy * dy) - canvas.radius) <= 1.5);
        assertEquals(1, canvas.throwCount);
        // The point scored lies 1 pixel left of and 9 below the dart's position: a dart at (100,
        // 50) is scored at (99, 59).
        assertEquals(canvas.scoreAt(canvas.dartX - 1, canvas.dartY + 9), canvas.lastPoints);
        // Score starts at 0, so after one throw it equals that throw's points.
        assertEquals(canvas.lastPoints, canvas.score);
    }

    @Test
    public void fifthThrowEndsTheRound() throws Exception {
        playFirstLevel();
        // With 4 throws already made the next is the fifth, and score 120 already meets the
        // round's target, so the round is passed.
        canvas.throwCount = 4;
        canvas.score = 120;
        press('5');
        waitForState(DartGameCanvas.STATE_POINTS);
        waitForState(DartGameCanvas.STATE_ROUND_INFO);
        assertEquals(1, canvas.roundNumber);
        // Round 1 asks for 245 and starts again with no throws.
        assertEquals(245, canvas.targetScore);
        assertEquals(0, canvas.throwCount);

        press('5');
        waitForState(DartGameCanvas.STATE_PLAY);
        canvas.throwCount = 4;
        // With score 0 the fifth throw leaves the total short of 245, which ends the game.
        canvas.score = 0;
        press('5');
        waitForState(DartGameCanvas.STATE_GAME_OVER);
        press('5');
        waitForState(DartGameCanvas.STATE_MAIN_MENU);
    }

    @Test
    public void reachingTheLevelTotalWinsAndIsSaved() throws Exception {
        playFirstLevel();
        // 300 is above the level's total, so the next throw wins the level.
        canvas.score = 300;
        press('5');
        waitForState(DartGameCanvas.STATE_LEVEL_WON);
        RecordStore rs = RecordStore.openRecordStore("pf", false);
        // Bit 0 of the first byte of record 1 in store "pf" marks the first level as won.
        assertEquals(1, rs.getRecord(1)[0] & 1);
        rs.closeRecordStore();
        // a key pressed while the win text shows does not skip the picture
        waitFor(() -> canvas.frameCount > 8 * 4);
        // Only after more than 32 frames does the press lead back to the main menu.
        press('5');
        waitForState(DartGameCanvas.STATE_MAIN_MENU);
    }

    @Test
    public void dartIsThrownWhenTimeRunsOut() throws Exception {
        playFirstLevel();
        // A deadline of now makes the next tick throw the dart without a key.
        canvas.roundDeadline = System.currentTimeMillis();
        waitForState(DartGameCanvas.STATE_POINTS);
        assertEquals(1, canvas.throwCount);
    }

    @Test
    public void pauseKeepsTheTimeLeft() throws Exception {
        playFirstLevel();
        // Ten seconds left before pausing; the 500 ms spent paused must not be taken from that
        // time.
        canvas.roundDeadline = System.currentTimeMillis() + 10000;
        press(DartGameCanvas.KEY_SOFT_LEFT);
        assertEquals(DartGameCanvas.STATE_PAUSED, canvas.gameState);
        Thread.sleep(500);
        press(DartGameCanvas.KEY_SOFT_LEFT);
        assertEquals(DartGameCanvas.STATE_PLAY, canvas.gameState);
        long left = canvas.roundDeadline - System.currentTimeMillis();
        // Over 8000 ms must remain even though the presses and sleep took about 1.2 s, so the
        // deadline moved forward while paused.
        assertTrue(left > 8000 && left <= 10000);
        // the phone pauses the MIDlet (a call) and resumes it: the same game goes on
        canvas.throwCount = 2;
        // pauseApp and startApp are called directly on the MIDlet, as the phone would call them.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        Thread.sleep(200);
        // The same canvas instance must still be current, with its throw count kept.
        assertSame(canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
        assertEquals(2, canvas.throwCount);
        press(DartGameCanvas.KEY_SOFT_RIGHT);
        assertEquals(DartGameCanvas.STATE_PAUSED, canvas.gameState);
        // A second soft-right press, made while paused, leads back to the main menu.
        press(DartGameCanvas.KEY_SOFT_RIGHT);
        waitForState(DartGameCanvas.STATE_MAIN_MENU);
    }

    @Test
    public void helpGoesBackOnAKey() throws Exception {
        // One '8' moves to "Yardım", the second item.
        press('8');
        press('5');
        waitForState(DartGameCanvas.STATE_HELP);
        press('5');
        waitForState(DartGameCanvas.STATE_MAIN_MENU);
    }

    @Test
    public void downloadTextFollowsTheSavedProgress() throws Exception {
        // Two '8' presses reach "Yeni bölüm indir!"; with no saved progress the locked text shows.
        press('8');
        press('8');
        press('5');
        waitForState(DartGameCanvas.STATE_DOWNLOAD_LOCKED);
        press('5');
        waitForState(DartGameCanvas.STATE_MAIN_MENU);

        RecordStore rs = RecordStore.openRecordStore("pf", true);
        // Saves a progress record in "pf"; initMIDlet(true) then starts the MIDlet again in the
        // same emulator, and with that record present the download screen opens.
        rs.addRecord(new byte[] {7}, 0, 1);
        rs.closeRecordStore();
        // a later start of the game in the same phone
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        showMenu();
        press('8');
        press('8');
        press('5');
        waitForState(DartGameCanvas.STATE_DOWNLOAD_OPEN);
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        // '2' wraps to "Çıkış"; choosing it ends the MIDlet, so the current MIDlet stops being a
        // MainMidlet.
        press('2');
        press('5');
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet));
    }

    @Test
    public void scoreAtFindsTheSegmentOnBothHalves() {
        // The board is centred at (64, 64); points 20 pixels out pick the segment, e.g. 6 to the
        // right, 11 to the left, 20 above, 3 below, and a 7-pixel offset picks the neighbouring
        // segments on each half.
        assertEquals(6, canvas.scoreAt(64 + 20, 64));
        assertEquals(11, canvas.scoreAt(64 - 20, 64));
        assertEquals(20, canvas.scoreAt(64, 64 - 20));
        assertEquals(3, canvas.scoreAt(64, 64 + 20));
        assertEquals(13, canvas.scoreAt(64 + 20, 64 - 7));
        assertEquals(10, canvas.scoreAt(64 + 20, 64 + 7));
        assertEquals(14, canvas.scoreAt(64 - 20, 64 - 7));
        assertEquals(8, canvas.scoreAt(64 - 20, 64 + 7));
    }

    @Test
    public void scoreAtRings() {
        // Rings go by distance from the centre: about 2 pixels gives 50, 5 gives 25, 32 gives
        // triple the segment (18 = 3 × 6 right, 33 = 3 × 11 left), 53 gives double (12 = 2 × 6),
        // and 55 is off the board.
        assertEquals(50, canvas.scoreAt(64 + 2, 64 + 1));
        assertEquals(25, canvas.scoreAt(64 + 5, 64));
        assertEquals(18, canvas.scoreAt(64 + 32, 64));
        assertEquals(33, canvas.scoreAt(64 - 32, 64));
        assertEquals(12, canvas.scoreAt(64 + 53, 64));
        assertEquals(0, canvas.scoreAt(64 + 55, 64));
    }
}
