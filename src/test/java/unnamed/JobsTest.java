/*
 * Drives the MIDlet through each job a player can do, by pressing keys on the canvas and drawing
 * frames by hand, then checking the game's public fields or screen pixels. Each test starts from a
 * fresh MIDlet at the splash (state 0), with the loop stopped by the base class, so frame counts
 * and states follow only from what the test does. Some tests set fields straight away, such as
 * timers, oxygen or the player's place, to reach a case without playing up to it. Fields set this
 * way can need a follow-up call, as updateDirection after facing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job the game offers, run through the MIDlet as MicroEmulator starts it.
 */
public class JobsTest extends EmulatedMidlet
{
    @Test
    public void splashThenMenuOnNewGame()
    {
        assertEquals(0, game.state);
        // With menuTimer at 20, twenty frames reach state 88 and twenty more reach the menu (state
        // 1), whose label shows only after one more frame.
        game.menuTimer = 20;
        frames(20);
        assertEquals(88, game.state);
        frames(20);
        assertEquals(1, game.state);
        frames(1);
        assertEquals("New game", game.menuLabel);
    }

    @Test
    public void menuStepsSkipContinueAndWraps()
    {
        toMenu();
        // Six steps down and back from New game never show Continue, as no progress is saved yet,
        // and both ends wrap.
        assertLabels("666444", "Instructions", "Exit game", "New game", "Exit game", "Instructions", "New game");
    }

    @Test
    public void newGameChoosesItemAndStartsLevelOne()
    {
        toMenu();
        keys("5");
        assertEquals(7, game.state);
        assertEquals("Oxygen mask", game.menuLabel);
        // The item choice (state 7) has three items, Oxygen mask, Teleporter and Map, so newGame's
        // item is an index into that order.
        assertLabels("6664", "Teleporter", "Map", "Oxygen mask", "Map");

        canvas.keyPressed(Canvas.KEY_NUM5);
        // Starts with Map, index 2, at 999 score and 2640 oxygen.
        assertPlaying(1, 2, 999, 2640);
    }

    @Test
    public void moveAndTurn()
    {
        // The player starts at row 9, column 8, facing 0, with rows falling to the north.
        newGame(0);
        holdEnemies();
        int oxygen = game.oxygen;
        // The first step forward costs one oxygen.
        keys("2");
        assertPlayer(8, 8, 0);
        assertEquals(oxygen - 1, game.oxygen);
        // A second step is blocked, so the player stays at row 8.
        keys("2");
        assertPlayer(8, 8, 0);
        keys("8");
        assertPlayer(9, 8, 0);
        // Worked trace: 2 steps back to row 8, 6 turns to facing 1; then 44 turns to 3, 61 turns
        // to 0 and sidesteps to column 7, and 33 sidesteps twice, to column 9.
        keys("26");
        assertPlayer(8, 8, 1);
        keys("44");
        assertPlayer(8, 8, 3);
        keys("61");
        assertPlayer(8, 7, 0);
        keys("33");
        assertPlayer(8, 9, 0);
    }

    @Test
    public void oxygenDrainsRefillsAndRunsOut()
    {
        newGame(1);
        int oxygen = game.oxygen;
        // pauseTimer 1 lets one enemy and oxygen update run on the next frame: with the Teleporter
        // it drains 4.
        game.pauseTimer = 1;
        frames(1);
        assertEquals(oxygen - 4, game.oxygen);
        game.selectedItem = 0;
        game.pauseTimer = 1;
        frames(1);
        // With the Oxygen mask the same update drains only 2, so the total is 6.
        assertEquals(oxygen - 6, game.oxygen);

        playLevel(3);
        game.oxygen = 1000;
        keys("22");
        // Two steps cost 2 and the pickup at row 4, column 5 adds 1000, clearing its tile: 1000 -
        // 2 + 1000 = 1998.
        assertEquals(1998, game.oxygen);
        assertEquals(0, game.tiles[4][5]);
        playLevel(3);
        keys("22");
        // From 1998 the same walk would give 2996, so oxygen stops at 2640.
        assertEquals(2640, game.oxygen);

        game.oxygen = 1;
        game.pauseTimer = 1;
        frames(1);
        // Running out reaches state 6, then the splash, with level 1 and the start cell.
        assertEquals(6, game.state);
        until(0, 200);
        assertEquals(1, game.level);
        assertPlayer(9, 8, 0);
    }

    @Test
    public void enemyInViewChasesAndCaptures()
    {
        newGame(0);
        holdEnemies();
        // From the start: 2 goes to row 8, then two sidesteps left reach column 6, in sight of an
        // enemy.
        keys("211");
        assertPlayer(8, 6, 0);
        assertEquals(6, game.alertLevel);
        assertTrue(game.chaseTimer > 0);
        // The chase target is the player's cell.
        assertEquals(8, game.targetRow);
        assertEquals(6, game.targetCol);

        game.pauseTimer = 0;
        // Letting enemies move ends in a capture (state 4) that owes a 50 point penalty.
        until(4, 400);
        assertEquals(50, game.pendingScore);
        until(2, 100);
        assertPlayer(9, 8, 0);
        // Play resumes with the player at the start and enemy 1 back on row 5.
        assertEquals(5, game.enemyRow[1]);
        holdEnemies();
        int score = game.score;
        // The owed 50 points leave the score over these frames.
        frames(50);
        assertEquals(score - 50, game.score);

        game.score = 1;
        game.drainTimer = 1;
        frames(1);
        // With 1 point left the next drain reaches state 10, which leads back to the menu and
        // level 1.
        assertEquals(10, game.state);
        until(1, 100);
        frames(1);
        assertEquals(1, game.level);
    }

    @Test
    public void fireDrawsEnemiesToThePlayer()
    {
        newGame(0);
        keys("5");
        // Firing sets the chase target to the player's own cell.
        assertEquals(9, game.targetRow);
        assertEquals(8, game.targetCol);
        // Enemy 1 starts at row 5, column 6; up to 20 frames give it time to take a step.
        for (int i = 0; i < 20 && game.enemyRow[1] == 5; i++)
        {
            frames(1);
        }

        // Its step goes one row toward the target, keeping column 6.
        assertEquals(6, game.enemyRow[1]);
        assertEquals(6, game.enemyCol[1]);
    }

    @Test
    public void teleportNeedsTheTeleporter()
    {
        newGame(1);
        holdEnemies();
        canvas.keyPressed(Canvas.KEY_NUM0);
        // The Teleporter lands the player on a tile of 0 and starts a 330 cooldown.
        assertEquals(0, game.tiles[game.playerRow][game.playerCol]);
        assertEquals(330, game.teleportCooldown);

        game.selectedItem = 0;
        game.teleportCooldown = 0;
        int row = game.playerRow;
        int col = game.playerCol;
        canvas.keyPressed(Canvas.KEY_NUM0);
        assertEquals(row, game.playerRow);
        assertEquals(col, game.playerCol);
        // Without the Teleporter key 0 leaves place and cooldown as they were.
        assertEquals(0, game.teleportCooldown);
    }

    @Test
    public void mapItemShowsCellsAroundThePlayer()
    {
        newGame(2);
        holdEnemies();
        // Cells are 5 pixels apart: yellow at the player, red one cell north, black one cell west.
        assertEquals(0xFFFF00, pixel(99, 77));
        assertEquals(0xF30000, pixel(99, 72));
        assertEquals(0, pixel(94, 77));
        keys("2");
        assertEquals(0xFFFF00, pixel(99, 77));
        // After a step north the red cell is 5 pixels below the yellow one, so the map stays
        // centred on the player.
        assertEquals(0xF30000, pixel(99, 82));
    }

    @Test
    public void panelShowsWholeMap()
    {
        newGame(0);
        playLevel(18);
        // On level 18, 4 then 5 reach state 3, and more frames reach state 5, where the whole map
        // shows.
        keys("45");
        assertEquals(3, game.state);
        assertPlayer(16, 2, 0);
        until(5, 100);
        assertEquals(0xFFFF00, pixel(60, 49));
        assertEquals(0xFF0000, pixel(65, 49));
        assertEquals(0, pixel(60, 54));
        keys("5");
        // Key 5 goes back to play.
        assertEquals(2, game.state);
    }

    @Test
    public void exitLeadsToNextLevelAndLastLevelToEnding()
    {
        newGame(0);
        holdEnemies();
        // This walk takes level 1's start to its exit, which reaches state 8.
        keys("2622422242262");
        assertEquals(8, game.state);
        until(2, 100);
        assertEquals(2, game.level);
        assertPlayer(6, 3, 1);
        // Reaching level 2 also saves it.
        assertEquals(2, savedLevel());

        playLevel(25);
        game.playerRow = 16;
        game.playerCol = 1;
        game.facing = 1;
        // Setting facing straight away needs updateDirection, and viewRedraw makes the next frame
        // draw the new view.
        game.updateDirection();
        game.viewRedraw = true;
        frames(1);
        keys("2");
        assertEquals(9, game.state);
        until(0, 200);
        // A step from this cell on level 25 reaches state 9, the splash, level 1 and a saved level
        // of 1.
        assertEquals(1, game.level);
        assertEquals(1, savedLevel());
        until(1, 50);
    }

    @Test
    public void continueResumesSavedProgress()
    {
        newGame(1);
        holdEnemies();
        game.score = 700;
        game.oxygen = 1234;
        // Setting state 8 with frame 0 runs the level's end, which saves level 2, item 1, score
        // 700 and oxygen 1234.
        game.state = 8;
        game.frame = 0;
        until(2, 100);
        keys("*");
        // These values are overwritten so that only a read from storage can give them back.
        game.level = 1;
        game.selectedItem = 0;
        game.score = 1;
        game.oxygen = 1;
        toMenu();
        // Once progress is saved the menu opens on Continue.
        assertEquals("Continue", game.menuLabel);
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertPlaying(2, 1, 700, 1234);
    }

    @Test
    public void instructionsFormAndBack() throws InterruptedException
    {
        toMenu();
        keys("6");
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertNotNull(midlet.storyScreen);
        assertShown(midlet.storyScreen);
        // Showing the story screen stops the game thread.
        assertNull(canvas.gameThread);

        midlet.storyScreen.commandAction(midlet.storyScreen.backCommand, midlet.storyScreen);
        assertNotNull(canvas.gameThread);
        // Back starts the thread again, so it is stopped to keep drawing in the test's hands.
        stopLoop();
        assertShown(canvas);
        assertEquals(1, game.state);
    }

    @Test
    public void starSettlesPenaltySavesAndRestarts()
    {
        newGame(0);
        holdEnemies();
        int score = game.score;
        game.pendingScore = 50;
        canvas.keyPressed(Canvas.KEY_STAR);
        assertEquals(0, game.state);
        // Star settles the owed 50 points into the score before it saves and goes back to the
        // splash.
        assertEquals(score - 50, game.score);
        assertEquals(0, game.pendingScore);
        game.score = 0;
        // Clearing the score first shows that loadProgress reads the saved value back.
        game.loadProgress();
        assertEquals(score - 50, game.score);
    }

    @Test
    public void exitCommandAndExitEntryEndTheMidlet() throws InterruptedException
    {
        canvas.commandAction(canvas.exitCommand, canvas);
        // A new current MIDlet means this one has ended.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        // A fresh MIDlet is needed for the second exit path.
        startMidlet();
        toMenu();
        // From New game, 4 wraps to Exit game.
        keys("4");
        assertEquals("Exit game", game.menuLabel);
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void pauseAndResume() throws InterruptedException
    {
        newGame(0);
        midlet.startApp();
        Thread loop = canvas.gameThread;
        midlet.pauseApp();
        // pauseApp clears gameThread, and the old loop ends within a second.
        assertNull(canvas.gameThread);
        loop.join(1000);
        assertFalse(loop.isAlive());

        game.state = 3;
        midlet.pauseApp();
        // Pausing from state 3 or 5 goes back to play, and also clears messageActive.
        assertEquals(2, game.state);
        game.state = 5;
        game.messageActive = 1;
        midlet.pauseApp();
        assertEquals(2, game.state);
        assertEquals(0, game.messageActive);

        midlet.startApp();
        assertTrue(canvas.gameThread.isAlive());
        // startApp starts a new loop, which is stopped again.
        stopLoop();
    }

    /** Presses each key and checks the label shown after it. */
    private void assertLabels(String keys, String... labels)
    {
        for (int i = 0; i < keys.length(); i++)
        {
            // Presses one key at a time, so labels[i] is the label after the i-th key.
            keys(keys.substring(i, i + 1));
            assertEquals(labels[i], game.menuLabel);
        }
    }

    private void assertPlaying(int level, int item, int score, int oxygen)
    {
        assertEquals("state", 2, game.state);
        assertEquals("level", level, game.level);
        assertEquals("item", item, game.selectedItem);
        assertEquals("score", score, game.score);
        assertEquals("oxygen", oxygen, game.oxygen);
    }

    private void assertPlayer(int row, int col, int facing)
    {
        assertEquals("row", row, game.playerRow);
        assertEquals("column", col, game.playerCol);
        assertEquals("facing", facing, game.facing);
    }

    /**
     * loadProgress overwrites the live level with the saved one, so the live level is put back
     * after it is read; the field is a byte, hence the cast.
     */
    private int savedLevel()
    {
        int level = game.level;
        game.loadProgress();
        int saved = game.level;
        game.level = (byte) level;
        return saved;
    }
}
