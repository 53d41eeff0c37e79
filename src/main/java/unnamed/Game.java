/*
 * Runs a small first-person maze game drawn into a 120 by 96 area, driven by render, which is
 * called once per frame and dispatches on the integer state to draw the splash screens, menu, item
 * choice, play view, whole-map view and the end-of-level or game-over sequences. loadLevel turns
 * twenty-character text rows into two parallel 20 by 20 grids, tiles for terrain and occupancy for
 * who stands where, and every drawing and movement method reads those grids relative to the
 * forwardCol and forwardRow vector that updateDirection derives from facing. Input methods such as
 * onFire, moveForward, the strafes, the turn methods and teleport only change fields and raise
 * redraw flags. The next render call then repaints just the flagged panels and runs onTileEntered
 * when tileCheck is set. Score, oxygen, item, level and two spare bytes are kept in a record store
 * through saveProgress and loadProgress. Every image is a slice of one byte array, so
 * loadSpriteSheet must run before any loadImage call.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds all game and screen state in public mutable fields that the methods below read and write
 * directly. No method is synchronized, so render and the input methods act on the same fields
 * without any locking.
 */
public class Game
{
    public GameCanvas owner;
    public boolean colourMode;
    /**
     * Anchor used for most sprite blits, which are positioned by their top-left corner and then
     * cut down with setClip.
     */
    public int anchorTopLeft = Graphics.TOP | Graphics.LEFT;
    /**
     * Anchor for text and images centred horizontally on the x passed in, such as the menu label
     * at x 60.
     */
    public int anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
    /**
     * Handed to the Sound constructor and to init as tone-format data; the constructor then drops
     * this reference, and only the Sound object keeps using the data.
     */
    public byte[] soundData = new byte[] {2, 74, 58, 64, 4, 0, 21, 93, -79, -55, 35, 66, 53, 35, 82, 20, 35, 66, 53, 0};
    /**
     * Name of the record store used by both loadProgress and saveProgress; saveProgress deletes
     * and recreates it on every save, so it only ever holds a single record.
     */
    public String recordStoreName = "quarantinecdata";
    public Image doorImage;
    public Image bufferImage;
    public Image wallImage;
    public Image captureImage;
    public Image alertImage;
    public Image markerImage;
    public Image maskImage;
    public Image alienImage;
    public Image backdropImage;
    public Image gameOverImage;
    public Sound sound;
    /**
     * Current level number, 1 to 25 for the layouts in loadLevel; stored as one byte in the saved
     * record.
     */
    public byte level;
    /**
     * Only ever set to 0 in this code; onFire's menu branch and the menu skipping rule in
     * selectPrevious and selectNext act only while it is 0.
     */
    public byte menuMode;
    /**
     * Item picked on the item screen: 0 is the oxygen mask, 1 the teleporter and 2 the map,
     * matching the labels drawn in state 7. selectPrevious and selectNext wrap it within 0 to 2.
     */
    public byte selectedItem;
    /**
     * Saved and restored as the last byte of the record; loadProgress zeroes it first, so a failed
     * load leaves it at 0.
     */
    public byte storedFlag = 0;
    /**
     * Countdown to the next enemy step. updateEnemies lowers it on each pass, player moves on
     * level kind 4 lower it by 15, and once it reaches 0 or below every enemy moves and it is
     * reset.
     */
    public int moveDelay;
    /**
     * Remaining oxygen. A new game and every pickup cap it at 2640, and the bar in updateEnemies
     * draws oxygen / 80 pixels, so 2640 gives a 33-pixel line from x 82 to 115 that the 31-pixel
     * clip trims to start at 85.
     */
    public int oxygen;
    /**
     * Saved and restored as the ninth byte of the record and zeroed by loadProgress before
     * reading.
     */
    public byte storedSetting;
    public byte menuLoaded = 0;
    /**
     * Scratch flags for a wandering enemy, in the order north, east, south, west; 1 means that
     * neighbour cell can be entered.
     */
    public int[] neighbours = null;
    /**
     * Terrain grid indexed [row][col], rebuilt by loadLevel; codes are listed below. An oxygen
     * cell drops to 0 once it is picked up.
     */
    public int[][] tiles = null;
    // 0 - free path
    // 1 - oxygen
    // 5 - '%' tile
    // 7 - 'C' tile, shows the whole map
    // 8 - level exit
    // 9 - wall
    public int[][] occupancy = null;
    // 99 - blocked
    //  0 - free
    // -1 - oxygen
    // >0 - enemy
    public int mapWidth = 20;
    /**
     * Map size; each layout row has exactly twenty characters, and loadLevel reads charAt(col) for
     * col up to mapWidth - 1.
     */
    public int mapHeight = 20;
    /**
     * Extra oxygen loss per play frame, only recomputed on level kind 3, where each enemy in the
     * four cells around the player adds 20.
     */
    public int oxygenDrain;
    /**
     * Player position in grid coordinates; a cell the player stands on always has a tile below 9,
     * since every move first checks that.
     */
    public int playerCol;
    public int playerRow;
    /**
     * Cell the player stood on before the last move or strafe; stepping onto a tile 7 cell sends
     * the player back here.
     */
    public int prevCol;
    public int prevRow;
    /**
     * Cell the enemies head for while chaseTimer is above 0, set to the player's position when
     * they see the player or when onFire makes a noise.
     */
    public int targetCol;
    public int targetRow;
    /**
     * Direction the player faces: 0 north (row - 1), 1 east (col + 1), 2 south (row + 1) and 3
     * west (col - 1), as mapped by updateDirection.
     */
    public int facing;
    /**
     * render lowers it once per play frame and calls updateEnemies when it reaches 0, which resets
     * it to 2, so enemies are updated on every second play frame: 2, then 1, then 0 and update.
     */
    public int pauseTimer;
    /**
     * Radius of the radar pulse. At 20 drawRadar rebuilds the radar buffer and restarts at 0; from
     * 0 to 19 it draws a growing dotted circle, so the cycle takes 21 frames.
     */
    public int pulseRadius;
    /**
     * Index of the status icon chosen in drawAlertIcon, 0 for none up to 10. Sightings raise it
     * and updateAlert lowers it once alertTimer runs out.
     */
    public int alertLevel;
    /**
     * Frames until updateAlert lowers alertLevel; render only calls updateAlert while it is above
     * 0.
     */
    public int alertTimer;
    /**
     * Screen fade counter for states 2, 3 and 7. While it is 0 or more it counts down, and the
     * frame on which it equals 0 clears the whole canvas and forces a full repaint; it then rests
     * at -1.
     */
    public int fadeTimer;
    /**
     * Unit step for facing, from updateDirection; the cell to the player's left is (row -
     * forwardCol, col + forwardRow) and the cell to the right is (row + forwardCol, col -
     * forwardRow).
     */
    public int forwardCol;
    public int forwardRow;
    /**
     * Digit position used inside drawNumber, counting from the rightmost digit.
     */
    public int digitIndex;
    /**
     * Dirty flags, each cleared by the method that redraws its panel; methods that change state
     * raise them so the next render repaints only what changed.
     */
    public boolean itemRedraw;
    public boolean hudRedraw;
    public boolean statusRedraw;
    public boolean markerRedraw;
    public boolean viewRedraw;
    public boolean mapRedraw;
    public boolean compassRedraw;
    /**
     * Set after any move or enemy step so that the next play frame runs onTileEntered, which
     * clears it again.
     */
    public boolean tileCheck;
    /**
     * Screen position and sprite-sheet offset of the current status icon, filled in by
     * drawAlertIcon's switch and used in the same call.
     */
    public int iconX;
    public int iconY;
    /**
     * One more than the highest enemy index. Enemies use indexes from 1 up, so occupancy 0 keeps
     * meaning free; the six-slot enemy arrays allow at most five enemies per level.
     */
    public int enemyCount = 1;
    /**
     * Screen state: -1 instructions, 0 and 88 splash screens, 1 menu, 2 play, 3 whole-map view, 4
     * caught, 5 waiting for fire after the map, 6 out of oxygen, 7 item choice, 8 level exit, 9
     * the '%' ending and 10 score run out.
     */
    public int state;
    /**
     * Half-size of the black square that grows in state 3 before the whole map is drawn; a value
     * above 60 skips straight to the map.
     */
    public int transition;
    /**
     * Frames left for enemies to chase targetCol and targetRow instead of wandering. Reaching the
     * target sets it to 0 early.
     */
    public int chaseTimer;
    /**
     * Behaviour set for the level, 1 to 5, chosen in loadLevel. It selects the enemy image, how
     * moveDelay falls, how long a sighting or a noise makes enemies chase, and whether the radar
     * shows enemies.
     */
    public int levelKind;
    /**
     * When 1, render draws messageText scrolling along the bottom strip on top of whatever the
     * current state drew.
     */
    public int messageActive;
    /**
     * Left x of the scrolling text; it falls by 2 each frame and is reset to 120 once the whole
     * text has left the screen.
     */
    public int scrollX;
    /**
     * Tiles sampled by drawView at the given distances ahead and to the sides; the enemy drawing
     * later reuses them to decide which parts of the enemy image to overdraw.
     */
    public int tileDepth4;
    public int tileDepth3;
    public int tileDepth2;
    public int tileFrontLeft;
    public int tileFrontRight;
    public int tileDepth2Left;
    public int tileDepth2Right;
    public int tileDepth3Left;
    public int tileDepth3Right;
    /**
     * Cell examined by drawView for the side cells three steps ahead.
     */
    public int probeCol;
    public int probeRow;
    /**
     * Centre of the 120 by 96 area, used by the growing square in state 3.
     */
    public int centerY;
    public int centerX;
    /**
     * Cell the whole-map view in state 3 is centred on, set to the player's cell when a tile 7
     * cell is entered.
     */
    public int focusCol;
    public int focusRow;
    /**
     * Frame counter for the timed sequences in states 4, 6, 8, 9 and 10; each of those states
     * zeroes it on entry and raises it by one per frame.
     */
    public int frame;
    /**
     * Frames until the teleporter works again. teleport sets it to 330, and render lowers it by
     * one per play frame while the teleporter is the chosen item.
     */
    public int teleportCooldown;
    /**
     * Frames until the next score point is taken, reset to 20 each time; with no pending penalty
     * the score therefore falls by one every 20 play frames.
     */
    public int drainTimer;
    /**
     * Score that doubles as a time limit; a new game sets 999, and play drops to state 10 once it
     * reaches 0. It is saved as two bytes, so only 0 to 65535 survive a save and reload.
     */
    public int score;
    /**
     * Score still owed from captures, 50 per capture. While it is above 0, each play frame takes
     * one point from both score and this value.
     */
    public int pendingScore;
    public int menuIndex;
    /**
     * Text scrolled by the message strip and by the item screen.
     */
    public String messageText;
    public String menuLabel;
    /**
     * Frames left on the current splash screen; 20 marks a splash that has not started yet, so the
     * image is loaded on that frame.
     */
    public int menuTimer = 20;
    /**
     * Size and sprite-sheet offset of the status icon, set with iconX and iconY.
     */
    public int iconW;
    public int iconH;
    public int iconOffX;
    public int iconOffY;
    /**
     * Enemy positions, indexed 1 to enemyCount - 1; slot 0 is never filled by loadLevel.
     */
    public int[] enemyCol = new int[] {0, 0, 0, 0, 0, 0};
    public int[] enemyRow = new int[] {0, 0, 0, 0, 0, 0};
    /**
     * Per-enemy flag, 1 after that enemy stepped during the current pass; see updateEnemies for
     * how it is cleared.
     */
    public int[] enemyMoved = new int[] {0, 0, 0, 0, 0, 0};
    /**
     * Last chase step of each enemy as a row and column delta, written during chases.
     */
    public int[] enemyDirCol = new int[] {0, 0, 0, 0, 0, 0};
    public int[] enemyDirRow = new int[] {0, 0, 0, 0, 0, 0};
    /**
     * Tile one cell ahead of the player, refreshed only when drawView runs. moveForward and onFire
     * read it, so they act on the view as it was last drawn.
     */
    public int tileAhead;
    /**
     * Raw bytes of every image, read once by loadSpriteSheet; loadImage decodes a slice of it.
     */
    public byte[] spriteSheet;

    /**
     * Builds the sound, loads the sprite bytes and decodes the images that stay loaded for the
     * whole game. Everything is in one try block, so the first exception skips every later step
     * and leaves the remaining images null.
     */
    public Game(final boolean colourMode, final GameCanvas owner)
    {
        this.colourMode = colourMode;
        this.owner = owner;
        this.neighbours = new int[4];

        try
        {
            // The Sound is created and then initialised with the same tone data before the
            // reference to that data is dropped.
            this.sound = new Sound(this.soundData, Sound.FORMAT_TONE);
            this.sound.init(this.soundData, Sound.FORMAT_TONE);
            this.soundData = null;
            // Must come before the loadImage calls, which slice the bytes it reads.
            this.loadSpriteSheet();
            this.doorImage = this.loadImage(0, 469);
            this.gameOverImage = this.loadImage(4634, 275);
            this.alertImage = this.loadImage(4909, 1713);
            this.markerImage = this.loadImage(6622, 924);
            this.maskImage = this.loadImage(7546, 1941);
            this.wallImage = this.loadImage(31664, 3290);
            // Mutable 35 by 35 image that drawRadar draws the radar into once per pulse cycle and
            // then copies to the screen each frame.
            this.bufferImage = Image.createImage(35, 35);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns to the first splash screen, drops the enemy and backdrop images, charges the whole
     * pending penalty to the score at once and saves. The menu image is then reloaded because
     * menuLoaded is cleared.
     */
    public final void commitScore()
    {
        this.menuLoaded = 0;
        this.alienImage = null;
        this.backdropImage = null;
        this.state = 0;
        System.gc();
        this.messageActive = 0;
        // Charges whatever render had not yet drained, so the saved score already includes the
        // full penalty.
        this.score -= this.pendingScore;
        this.pendingScore = 0;
        this.itemRedraw = true;
        this.saveProgress();
    }

    // load progress
    public final void loadProgress()
    {
        // These two are zeroed first so that a missing record leaves them at 0. Score, oxygen,
        // item and level keep their previous values if openRecordStore or getRecord throws.
        this.storedSetting = 0;
        this.storedFlag = 0;

        try
        {
            // Opening with false throws when the store does not exist, which the empty catch below
            // turns into keeping the old values.
            RecordStore recordStore = RecordStore.openRecordStore(this.recordStoreName, false);
            byte[] loadedBytes = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            ByteArrayInputStream stream = new ByteArrayInputStream(loadedBytes);
            // Big-endian 16-bit score: bytes 3 and 231 give 3 * 256 + 231 = 999. The & 255 undoes
            // nothing here but keeps the arithmetic in 0 to 255 per byte.
            this.score = ((stream.read() & 255) << 8) + (stream.read() & 255);
            // Big-endian 32-bit oxygen rebuilt from four bytes, the reverse of the shifts in
            // saveProgress.
            this.oxygen = ((stream.read() & 255) << 24) + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 8) + (stream.read() & 255);
            // The four single bytes are read back in the same order saveProgress writes them.
            this.selectedItem = (byte)stream.read();
            this.level = (byte)stream.read();
            this.storedSetting = (byte)stream.read();
            this.storedFlag = (byte)stream.read();
            stream.close();
        }
        catch (Exception e)
        {
        }
    }

    // save progress
    public final void saveProgress()
    {
        try
        {
            // Deleting first means a new store is created below, and in MIDP the first record
            // added to a store gets id 1, which is the id loadProgress reads. The catch covers the
            // first save, when no store exists yet.
            RecordStore.deleteRecordStore(this.recordStoreName);
        }
        catch (Exception e)
        {
        }

        try
        {
            RecordStore recordStore = RecordStore.openRecordStore(this.recordStoreName, true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // write keeps only the low 8 bits of its argument, so score 999 is written as 999 >> 8
            // = 3 and then 999 & 255 = 231.
            byteStream.write(this.score >> 8);
            byteStream.write(this.score);
            // Oxygen is written most significant byte first, four bytes in all.
            byteStream.write(this.oxygen >> 24);
            byteStream.write(this.oxygen >> 16);
            byteStream.write(this.oxygen >> 8);
            byteStream.write(this.oxygen);
            // Followed by item, level and the two spare bytes, ten bytes in total, matching
            // loadProgress's reading order.
            byteStream.write(this.selectedItem);
            byteStream.write(this.level);
            byteStream.write(this.storedSetting);
            byteStream.write(this.storedFlag);
            byteStream.close();
            byte[] record = byteStream.toByteArray();
            recordStore.addRecord(record, 0, record.length);
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Builds the grids for a level from text rows: '#' wall, '.' floor, 'o' oxygen, 'A' enemy, 'C'
     * the map tile, 'E' exit, '%' the ending tile, and U, R, D or L for the player's start facing
     * north, east, south or west. It also resets the per-level timers and flags and loads the
     * level kind's enemy image.
     */
    public final void loadLevel(int newLevel)
    {
        this.level = (byte)newLevel;
        this.levelKind = 1;
        // Restarts the enemy numbering at 1; the enemy arrays themselves are not cleared, but only
        // slots below the new count are read afterwards.
        this.enemyCount = 1;
        // 20 makes the next drawRadar call rebuild the radar buffer for the new map.
        this.pulseRadius = 20;
        this.oxygenDrain = 0;
        // Every row starts as solid wall, and each case overwrites only the rows its maze uses.
        // Across these layouts every row begins and ends with '#' and rows 0 and 19 stay solid, so
        // walkable cells never touch the border and the plus and minus one neighbour reads
        // elsewhere stay inside the arrays.
        String[] rows = new String[this.mapHeight];

        for (int row = 0; row < this.mapHeight; ++row)
        {
            rows[row] = "####################";
        }

        // A level outside 1 to 25 matches no case, so the map stays solid wall and the player
        // position is left as it was.
        switch (this.level)
        {
            case 1:
                this.levelKind = 1;
                rows[4] = "########E###########";
                rows[5] = "######A....#########";
                rows[6] = "######.###.#########";
                rows[7] = "######.###.#########";
                rows[8] = "######.....#########";
                rows[9] = "########U###########";
                break;
            case 2:
                this.levelKind = 1;
                rows[2] = "############E#######";
                rows[3] = "####....A....#######";
                rows[4] = "####.##.##.#########";
                rows[5] = "####.##.##A#########";
                rows[6] = "###R.......#########";
                break;
            case 3:
                this.levelKind = 1;
                rows[2] = "#####D##############";
                rows[3] = "#####.##############";
                rows[4] = "###..o..############";
                rows[5] = "###.###.############";
                rows[6] = "###.#......#########";
                rows[7] = "###A#.####.#########";
                rows[8] = "###.......A#########";
                rows[9] = "########E###########";
                break;
            case 4:
                this.levelKind = 1;
                rows[3] = "#####D#######E######";
                rows[4] = "###.....###A...o####";
                rows[5] = "###.###.###.###A####";
                rows[6] = "###.###A....###.####";
                rows[7] = "###.###.###.###.####";
                rows[8] = "###.....###.....####";
                rows[9] = "#####.###C###.######";
                rows[10] = "#####.........######";
                break;
            case 5:
                this.levelKind = 1;
                rows[4] = "#######.#.#...######";
                rows[5] = "#######.#A..#.######";
                rows[6] = "#######...#.#.L#####";
                rows[7] = "#######.#.#.#.######";
                rows[8] = "######C.#.#....#####";
                rows[9] = "#######.#...#.######";
                rows[10] = "#######A..#.#.C#####";
                rows[11] = "#######.#.#.#.######";
                rows[12] = "######E.#.#...######";
                break;
            case 6:
                this.levelKind = 4;
                rows[3] = "####################";
                rows[4] = "##E.###.......######";
                rows[5] = "###.###.##.##.######";
                rows[6] = "###A....#R.##.C#####";
                rows[7] = "###.###.##.##.######";
                rows[8] = "###o##........A#####";
                rows[9] = "#######.############";
                break;
            case 7:
                this.levelKind = 4;
                rows[2] = "###.........########";
                rows[3] = "###.###.###.########";
                rows[4] = "###..o#...#AE#######";
                rows[5] = "###.#.#.#.#.########";
                rows[6] = "##C.#A..#...########";
                rows[7] = "###.###.###A########";
                rows[8] = "##R.........########";
                break;
            case 8:
                this.levelKind = 1;
                rows[4] = "###R......##########";
                rows[5] = "###.##.##A.##.###.E#";
                rows[6] = "###....###.#.....A##";
                rows[7] = "######.###.#.####.##";
                rows[8] = "######.....#.......#";
                rows[9] = "######.##o#####.####";
                rows[10] = "###C##.##.A.#...A..#";
                rows[11] = "###.......#.#.####.#";
                rows[12] = "######.####........#";
                break;
            case 9:
                this.levelKind = 1;
                rows[6] = "#########D....o#####";
                rows[7] = "#########.#C##.#####";
                rows[8] = "#########.####.#####";
                rows[9] = "####A.............##";
                rows[10] = "####.####.##A####.##";
                rows[11] = "##...####.##.####.##";
                rows[12] = "##C#.####A..o.....##";
                rows[13] = "####......####.#####";
                rows[14] = "######.##.####.#####";
                rows[15] = "####......####.#####";
                rows[16] = "####E#########.Ao###";
                break;
            case 10:
                this.levelKind = 1;
                rows[6] = "###..............###";
                rows[7] = "###.############.###";
                rows[8] = "###.#..........#.###";
                rows[9] = "###.#.########.#.###";
                rows[10] = "###.#.#...#oE#.#.###";
                rows[11] = "###.#.#.#.#.##.#.###";
                rows[12] = "###.#.#.#....#.#.###";
                rows[13] = "###.#.#.######.#.###";
                rows[14] = "###.#.#........#.###";
                rows[15] = "###.#.##########.###";
                rows[16] = "###U#............###";
                break;
            case 11:
                this.levelKind = 1;
                rows[6] = "#R......A...########";
                rows[7] = "#.##.###.##.#####.E#";
                rows[8] = "#.##.###.##.####A.##";
                rows[9] = "#....###...o#####.##";
                rows[10] = "########.########.##";
                rows[11] = "#######.....##....##";
                rows[12] = "########.##.##.##.##";
                rows[13] = "########A##.##.##.##";
                rows[14] = "########..........##";
                break;
            case 12:
                this.levelKind = 2;
                rows[6] = "####################";
                rows[7] = "########E.E#########";
                rows[8] = "#########A##########";
                rows[9] = "######.......#######";
                rows[10] = "######.##.##A#######";
                rows[11] = "######.##.##.#######";
                rows[12] = "######.......#######";
                rows[13] = "#########.##########";
                rows[14] = "#########U##########";
                break;
            case 13:
                this.levelKind = 2;
                rows[5] = "#...###....#########";
                rows[6] = "#.#.###.##.#########";
                rows[7] = "#.#..........A######";
                rows[8] = "#.#.#C######.#######";
                rows[9] = "#.#.######o...######";
                rows[10] = "#.R.....A###.#######";
                rows[11] = "#.####.#####.#######";
                rows[12] = "######......A#######";
                rows[13] = "#########E##########";
                break;
            case 14:
                this.levelKind = 2;
                rows[6] = "###....A.........###";
                rows[7] = "###.###.#.##.###.###";
                rows[8] = "##EAE##.#.##.##CDC##";
                rows[9] = "###.###.#.##.###.###";
                rows[10] = "###.........A....###";
                break;
            case 15:
                this.levelKind = 4;
                rows[6] = "##.......###########";
                rows[7] = "##.##.##.###########";
                rows[8] = "##.##.##.###########";
                rows[9] = "##.##....####.E#####";
                rows[10] = "##.##.##A####.######";
                rows[11] = "##...A##.##...######";
                rows[12] = "##.##.##.##.#.######";
                rows[13] = "##.##.##...o#A######";
                rows[14] = "##R...#####.#.######";
                rows[15] = "###########.#.######";
                rows[16] = "###########...######";
                break;
            case 16:
                this.levelKind = 3;
                rows[6] = "#####.......########";
                rows[7] = "#####.##.##.########";
                rows[8] = "#####.##.##.###C####";
                rows[9] = "#####...o##.....####";
                rows[10] = "#####.#######.######";
                rows[11] = "###.....#####.#...L#";
                rows[12] = "#######.#.....#.####";
                rows[13] = "##E####.#.#####.####";
                rows[14] = "##......#...#...####";
                rows[15] = "###########.#.######";
                rows[16] = "###########...######";
                break;
            case 17:
                this.levelKind = 3;
                rows[4] = "#D.......###########";
                rows[5] = "#.###o##.###########";
                rows[6] = "#.######.###########";
                rows[7] = "#.##....A....#######";
                rows[8] = "#..#.###.#.#.#######";
                rows[9] = "#.##.o##.###.#######";
                rows[10] = "#.##.###.###.#######";
                rows[11] = "#...............####";
                rows[12] = "####.###.###.##.####";
                rows[13] = "####.###.##oA##.####";
                rows[14] = "####.#.#.###.##.####";
                rows[15] = "####....A.......####";
                rows[16] = "###############.####";
                rows[17] = "##############E.####";
                break;
            case 18:
                this.levelKind = 3;
                rows[4] = "###########....#####";
                rows[5] = "###########.##.#####";
                rows[6] = "########o..........#";
                rows[7] = "######E####.##.###.#";
                rows[8] = "#####A......##.##..#";
                rows[9] = "##################.#";
                rows[10] = "############.#####.#";
                rows[11] = "####......A........#";
                rows[12] = "####.###.###o##.##.#";
                rows[13] = "####.###.######...A#";
                rows[14] = "####.....##.###.####";
                rows[15] = "##C#.###.##.###.####";
                rows[16] = "##R..###A.......####";
                rows[17] = "###############.####";
                break;
            case 19:
                this.levelKind = 3;
                rows[4] = "####D#########A#####";
                rows[5] = "#......####.......##";
                rows[6] = "#.####.####.#####.##";
                rows[7] = "#.####...A..#####.##";
                rows[8] = "#.C###.####.##....##";
                rows[9] = "#.####.####.##.##.E#";
                rows[10] = "#......###o.##.#####";
                rows[11] = "###.##.####.#o.....#";
                rows[12] = "#o..##......###.##.#";
                rows[13] = "###.##.##.#####...A#";
                rows[14] = "###.##.##.#####.####";
                rows[15] = "###...A...##....####";
                rows[16] = "#########.##.##o####";
                rows[17] = "#########....#######";
                break;
            case 20:
                this.levelKind = 5;
                rows[5] = "######....##########";
                rows[6] = "######.##o##....A..#";
                rows[7] = "###..........##.##.#";
                rows[8] = "###.#####.##.##.#..#";
                rows[9] = "#E#.#####.##.o..##.#";
                rows[10] = "#A.....##.##.##.##.#";
                rows[11] = "#E####.##.##.##....#";
                rows[12] = "######......A##U####";
                rows[13] = "####################";
                break;
            case 21:
                this.levelKind = 5;
                rows[11] = "###D####.........A##";
                rows[12] = "#.....##.#####.##.##";
                rows[13] = "#.###.##.o####....##";
                rows[14] = "#.###A##.#####.##.##";
                rows[15] = "#........##A...##.##";
                rows[16] = "#.#o#.##.##.##.##.E#";
                rows[17] = "########.......#####";
                break;
            case 22:
                this.levelKind = 5;
                rows[6] = "################E.##";
                rows[7] = "######...A..#####.##";
                rows[8] = "###.##.####.##....##";
                rows[9] = "###....####.##.##.##";
                rows[10] = "###.##o####.##.##.##";
                rows[11] = "###.####.........A##";
                rows[12] = "#R....##.##.##.##.##";
                rows[13] = "#.###.##.##.##....##";
                rows[14] = "#.##C.o.A...#####.##";
                rows[15] = "#.###.##.##.##....##";
                rows[16] = "#.....##.##.##.#####";
                rows[17] = "########.......#####";
                break;
            case 23:
                this.levelKind = 5;
                rows[3] = "#####...o...########";
                rows[4] = "#####.#####.########";
                rows[5] = "#####.#####.########";
                rows[6] = "#####.###A........##";
                rows[7] = "#####.###.######.###";
                rows[8] = "#.........######.###";
                rows[9] = "##.######.#####E.###";
                rows[10] = "##.##.......####.###";
                rows[11] = "##.###.####.####.###";
                rows[12] = "##.###.####A.....o##";
                rows[13] = "#.......############";
                rows[14] = "##U#################";
                break;
            case 24:
                this.levelKind = 5;
                rows[5] = "#AE#################";
                rows[6] = "#.#.#.#.#.#.#.#.#o##";
                rows[7] = "#............A....##";
                rows[8] = "#.#.#.#.#.#.#.#.#.##";
                rows[9] = "#.................##";
                rows[10] = "#.#.#.#.#.#.#.#.#.##";
                rows[11] = "#........A........##";
                rows[12] = "#.#.#.#.#.#.#.#.#.##";
                rows[13] = "#.................##";
                rows[14] = "#.#.#.#.#.#.#.#.#.##";
                rows[15] = "#..A..............##";
                rows[16] = "#o#.#.#.#.#.#.#.#U##";
                break;
            case 25:
                this.levelKind = 5;
                rows[0] = "####################";
                rows[1] = "###.######....o....#";
                rows[2] = "##########.#######.#";
                rows[3] = "###D######.C######.#";
                rows[4] = "###.######.#######.#";
                rows[5] = "###........#######.#";
                rows[6] = "###.######.#######.#";
                rows[7] = "###.######....A....#";
                rows[8] = "################.###";
                rows[9] = "################.###";
                rows[10] = "#........#.........#";
                rows[11] = "#.###.##.#.#######.#";
                rows[12] = "#.###.##.#.#######.#";
                rows[13] = "#.###.##.#.#######.#";
                rows[14] = "#.###.##.#.#######.#";
                rows[15] = "#.###.##.#.###C###.#";
                rows[16] = "#.%##o##...........#";
        }

        // Fresh arrays on every load, so no tile or occupant carries over from the previous level.
        this.tiles = new int[this.mapHeight][this.mapWidth];
        this.occupancy = new int[this.mapHeight][this.mapWidth];

        for (int row = 0; row < this.mapHeight; ++row)
        {
            for (int col = 0; col < this.mapWidth; ++col)
            {
                // Every cell starts blocked; only floor, oxygen and start cells are opened below,
                // so walls, exits, 'C' and '%' cells stay at 99.
                this.occupancy[row][col] = 99;
                // The raw character code is stored first and then replaced by a tile code in the
                // chain below.
                this.tiles[row][col] = rows[row].charAt(col);
                if (this.tiles[row][col] == '.')
                {
                    this.tiles[row][col] = 0;
                    this.occupancy[row][col] = 0;
                }
                else if (this.tiles[row][col] == 'o')
                {
                    // Oxygen cells get occupancy -1, so wandering enemies, which need occupancy 0,
                    // never step onto them, and the radar skips them.
                    this.tiles[row][col] = 1;
                    this.occupancy[row][col] = -1;
                }
                else if (this.tiles[row][col] == '%')
                {
                    this.tiles[row][col] = 5;
                }
                else if (this.tiles[row][col] == 'C')
                {
                    this.tiles[row][col] = 7;
                }
                else if (this.tiles[row][col] == 'E')
                {
                    this.tiles[row][col] = 8;
                }
                else if (this.tiles[row][col] == '#')
                {
                    this.tiles[row][col] = 9;
                }
                else if (this.tiles[row][col] == 'U')
                {
                    // Start cells become floor; if a layout had several, the last one scanned
                    // would win.
                    this.tiles[row][col] = 0;
                    this.playerCol = col;
                    this.playerRow = row;
                    this.facing = 0;
                    this.occupancy[row][col] = 0;
                }
                else if (this.tiles[row][col] == 'R')
                {
                    this.tiles[row][col] = 0;
                    this.playerCol = col;
                    this.playerRow = row;
                    this.facing = 1;
                    this.occupancy[row][col] = 0;
                }
                else if (this.tiles[row][col] == 'D')
                {
                    this.tiles[row][col] = 0;
                    this.playerCol = col;
                    this.playerRow = row;
                    this.facing = 2;
                    this.occupancy[row][col] = 0;
                }
                else if (this.tiles[row][col] == 'L')
                {
                    this.tiles[row][col] = 0;
                    this.playerCol = col;
                    this.playerRow = row;
                    this.facing = 3;
                    this.occupancy[row][col] = 0;
                }
                else if (this.tiles[row][col] == 'A')
                {
                    // The enemy's index goes into occupancy, so values 1 to enemyCount - 1 mark
                    // enemies; the cell itself becomes floor.
                    this.enemyCol[this.enemyCount] = col;
                    this.enemyRow[this.enemyCount] = row;
                    this.occupancy[row][col] = this.enemyCount;
                    ++this.enemyCount;
                    this.tiles[row][col] = 0;
                }
            }
        }

        // Enemies wait 30 passes of updateEnemies before their first step on most level kinds.
        this.moveDelay = 30;
        // Every panel is marked dirty so the first play frame draws the whole screen.
        this.mapRedraw = true;
        this.markerRedraw = true;
        this.statusRedraw = true;
        this.hudRedraw = true;
        this.itemRedraw = true;
        this.viewRedraw = true;
        this.compassRedraw = true;
        this.pauseTimer = 0;
        this.chaseTimer = 0;
        this.alertLevel = 0;
        this.alertTimer = 0;
        this.teleportCooldown = 0;
        // Turns the facing chosen by the start marker into forwardCol and forwardRow before
        // anything reads them.
        this.updateDirection();
        // Each level kind has its own enemy image; drawView draws it when an enemy is in view.
        switch (this.levelKind)
        {
            case 1:
                this.alienImage = this.loadImage(13162, 2146);
                break;
            case 2:
                this.alienImage = this.loadImage(15308, 2080);
                break;
            case 3:
                this.alienImage = this.loadImage(17388, 1945);
                break;
            case 4:
                this.alienImage = this.loadImage(19333, 1983);
                break;
            case 5:
                this.alienImage = this.loadImage(21316, 1854);
        }

        System.gc();
    }

    /**
     * Draws one frame for the current state and advances that state's timers, so the pace of every
     * sequence is counted in calls to this method. Play logic such as score drain, enemy updates
     * and tile checks also runs from here.
     */
    public final void render(Graphics g)
    {
        // Calls the owner's story screen on every frame while the instructions state is active;
        // the state branches below do not match -1.
        if (state == -1)
        {
            // instructions screen is active
            owner.showStoryScreen();
        }

        // First splash: with menuTimer starting at 20, the image is loaded on the first frame, 19
        // frames are drawn, and the frame on which the countdown hits 0 switches to the second
        // splash.
        if (state == 0) // first splash image
        {
            if (menuTimer == 20)
            {
                backdropImage = loadImage(9487, 823);
            }

            if (--menuTimer <= 0)
            {
                state = 88;
                menuTimer = 20;
            }
            else
            {
                owner.backgroundState = 1;
                // Clears the whole area to the splash background colour before centring the image
                // on it.
                setColour(g, 0, 82, 194);
                g.fillRect(0, 0, 120, 96);
                g.drawImage(backdropImage, 60, 48, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        else if (state == 88) // second splash image
        {
            // Second splash, with the same 20-frame countdown; it also resets the menu fields so
            // the menu starts with fresh data.
            if (menuTimer == 20)
            {
                System.gc();
                backdropImage = loadImage(3327, 437);
            }

            if (--menuTimer <= 0)
            {
                state = 1;
                menuTimer = 20;
                menuMode = 0;
                menuIndex = 0;
            }
            else
            {
                menuIndex = 0;
                menuMode = 0;
                menuLoaded = 0;
                owner.backgroundState = 1;
                g.drawImage(backdropImage, 60, 48, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        else if (state == 1) // main menu
        {
            // Entering the menu loads its background and the saved progress once; menuLoaded stops
            // this from repeating on every frame until something clears it.
            if (menuLoaded == 0)
            {
                System.gc();
                backdropImage = loadImage(26832, 4832);
                menuLoaded = 1;
                this.loadProgress();
                // With saved progress past level 1 the menu starts on Continue, otherwise on New
                // game.
                if (this.level > 1)
                {
                    this.menuIndex = 1;
                }
                else
                {
                    this.menuIndex = 0;
                }
            }

            owner.backgroundState = 0;
            g.setClip(0, 0, 120, 96);
            g.drawImage(backdropImage, 60, 0, this.anchorTopCenter);
            // selectPrevious and selectNext only step the index, so it is wrapped here into 0 to
            // 3; stepping back from 0 gives 3.
            if (this.menuIndex < 0)
            {
                this.menuIndex = 3;
            }
            else if (this.menuIndex > 3)
            {
                this.menuIndex = 0;
            }

            switch (this.menuIndex)
            {
                case 0:
                    this.menuLabel = "New game";
                    break;
                case 1:
                    this.menuLabel = "Continue";
                    break;
                case 2:
                    this.menuLabel = "Instructions";
                    break;
                case 3:
                    this.menuLabel = "Exit game";
                    break;
                default:
                    break;
            }

            // The label is wrapped in arrows to show it can be cycled, and drawn near the bottom
            // edge.
            this.drawText(g, new StringBuffer("<< ").append(this.menuLabel).append(" >>").toString(), 60, 87, this.anchorTopCenter);
        }
        else
        {
            if (state == 2) // main (play) screen
            {
                // Play state. The owner's frame interval is set to 100 here, while the other
                // sequences set 50.
                owner.frameIntervalMillis = 100;
                if (fadeTimer > -1)
                {
                    if (fadeTimer == 0)
                    {
                        g.setColor(0);
                        // Clears the full canvas rather than just the 96-pixel band. Shift binds
                        // looser than minus, so with a 208-pixel-high canvas y starts at -(112 >>
                        // 1) = -56, which covers the area above the band.
                        g.fillRect(0, -(owner.height - 96 >> 1), owner.width, owner.height);
                        this.mapRedraw = true;
                        this.viewRedraw = true;
                        this.markerRedraw = true;
                        this.statusRedraw = true;
                        this.hudRedraw = true;
                        this.compassRedraw = true;
                        this.itemRedraw = true;
                    }

                    --fadeTimer;
                }

                if (this.hudRedraw)
                {
                    this.drawHud(g);
                }

                g.setClip(0, 0, 120, 96);
                // Counts down to the next enemy update, which happens further down this frame.
                --this.pauseTimer;
                // Without a penalty drainTimer falls by 1, taking a score point every 20 frames.
                // With a penalty it falls by 20 from its reset value of 20, so it reaches 0 on
                // each frame and both score and pendingScore drop by one per frame.
                if (this.pendingScore == 0)
                {
                    --this.drainTimer;
                }
                else
                {
                    this.drainTimer -= 20;
                    --this.pendingScore;
                }

                if (this.drainTimer <= 0)
                {
                    // Blacks out the old score before drawing the new one; the x offset grows
                    // three pixels per digit because drawNumber draws leftwards from x, so 999 is
                    // drawn from x 112.
                    g.setColor(0);
                    g.fillRect(100, 13, 17, 7);
                    --this.score;
                    this.drainTimer = 20;
                    this.drawNumber(g, this.score, 103 + String.valueOf(this.score).length() * 3, 13);
                    // A score of 0 starts the score-out sequence in state 10 from frame 0.
                    if (this.score <= 0)
                    {
                        state = 10;
                        this.frame = 0;
                    }
                }

                if (this.chaseTimer > 0)
                {
                    --this.chaseTimer;
                    // On level kind 5 a chase also lowers moveDelay once per frame, on top of the
                    // 3 per pass in updateEnemies, so chasing enemies move faster.
                    if (this.levelKind == 5)
                    {
                        --this.moveDelay;
                    }
                }

                // The teleporter's cooldown only counts down while it is the chosen item, and its
                // gauge is redrawn every frame.
                if (this.selectedItem == 1)
                {
                    if (this.teleportCooldown > 0)
                    {
                        --this.teleportCooldown;
                    }

                    this.drawTeleportGauge(g);
                }

                if (this.alertTimer > 0)
                {
                    this.updateAlert(g);
                }

                // The four cell reads have no bounds checks; they rely on the player never
                // standing on the map border.
                if (this.levelKind == 3)
                {
                    // each enemy next to the player drains extra oxygen
                    this.oxygenDrain = 0;
                    int north = this.occupancy[this.playerRow - 1][this.playerCol];
                    int south = this.occupancy[this.playerRow + 1][this.playerCol];
                    int east = this.occupancy[this.playerRow][this.playerCol + 1];
                    int west = this.occupancy[this.playerRow][this.playerCol - 1];
                    // Only values 1 to enemyCount - 1 count as enemies; 99 blocked, 0 free and -1
                    // oxygen do not add drain.
                    if (north > 0 && north < this.enemyCount)
                    {
                        this.oxygenDrain += 20;
                    }

                    if (south > 0 && south < this.enemyCount)
                    {
                        this.oxygenDrain += 20;
                    }

                    if (east > 0 && east < this.enemyCount)
                    {
                        this.oxygenDrain += 20;
                    }

                    if (west > 0 && west < this.enemyCount)
                    {
                        this.oxygenDrain += 20;
                    }

                    // Applied every frame, not every second frame like the normal drain, so two
                    // adjacent enemies cost 40 oxygen per frame.
                    this.oxygen -= this.oxygenDrain;
                }

                if (this.pauseTimer <= 0)
                {
                    this.updateEnemies(g);
                }

                // The panels are drawn after the enemy update so that they show positions from
                // this frame.
                if (this.mapRedraw)
                {
                    this.drawMap(g);
                }

                // Drawn on every play frame because the radar pulse animates continuously.
                this.drawRadar(g);
                if (this.viewRedraw)
                {
                    this.drawView(g);
                }

                if (this.statusRedraw)
                {
                    this.drawAlertIcon(g);
                }

                if (this.compassRedraw)
                {
                    this.drawCompass(g);
                }

                // The player marker on the map item panel is only drawn when the map item is
                // chosen; drawMap raises markerRedraw so the marker lands on top of the freshly
                // drawn map.
                if (this.markerRedraw && this.selectedItem == 2)
                {
                    g.setClip(97, 75, 5, 5);
                    // The marker sprite holds one 5-pixel frame per facing, chosen by shifting the
                    // image left by facing * 5.
                    g.drawImage(this.markerImage, 97 - this.facing * 5, 64, this.anchorTopLeft);
                    g.setClip(0, 0, 120, 96);
                    this.markerRedraw = false;
                }

                // Runs after the view is drawn, so pickups, exits and captures are handled on the
                // frame after the move that caused them.
                if (this.tileCheck)
                {
                    this.onTileEntered();
                }

                // Checked last, so if onTileEntered set another state this frame, running out of
                // oxygen still ends in state 6.
                if (this.oxygen <= 0)
                {
                    this.frame = 0;
                    state = 6;
                }
            }
            else if (state == 3) // whole map view
            {
                // Whole-map view: the black square grows by one pixel per side per frame until
                // transition passes 60, when a 120 by 120 square covers the area, and then the map
                // is drawn once.
                owner.frameIntervalMillis = 50;
                if (fadeTimer > -1)
                {
                    if (fadeTimer == 0)
                    {
                        g.setColor(0);
                        g.fillRect(0, -(owner.height - 96 >> 1), owner.width, owner.height);
                        // When the fade runs out, transition is set past 60 so the square
                        // animation is skipped and the map is drawn straight away.
                        this.itemRedraw = true;
                        this.transition = 61;
                    }

                    --fadeTimer;
                }

                g.setClip(0, 0, 120, 96);
                g.setColor(0);
                this.centerY = 48;
                this.centerX = 60;
                if (this.transition <= 60)
                {
                    g.fillRect(this.centerX - this.transition, this.centerY - this.transition, this.transition * 2, this.transition * 2);
                    ++this.transition;
                }
                else
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 120, 96);
                    g.setColor(-1);

                    // Cells are 5 pixels and centred on focusCol and focusRow; the bounds test
                    // below keeps only dx from -11 to 11 and dy from -9 to 8, for example dx = -11
                    // gives cellX = -55 + 58 = 3.
                    for (int dy = -12; dy < 12; ++dy)
                    {
                        for (int dx = -15; dx < 15; ++dx)
                        {
                            g.setClip(0, 0, 120, 96);
                            int col = this.focusCol + dx;
                            int row = this.focusRow + dy;
                            // Coordinates outside the map are clamped to the nearest edge, so
                            // cells past the border repeat the edge cells instead of being
                            // skipped.
                            if (col < 0)
                            {
                                col = 0;
                            }
                            else if (col > this.mapWidth - 1)
                            {
                                col = this.mapWidth - 1;
                            }

                            if (row < 0)
                            {
                                row = 0;
                            }
                            else if (row > this.mapHeight - 1)
                            {
                                row = this.mapHeight - 1;
                            }

                            int mapTile = this.tiles[row][col];
                            int occupant = this.occupancy[row][col];
                            int cellX = dx * 5 + 58;
                            int cellY = dy * 5 + 47;
                            if (cellX > 0 && cellX < 115 && cellY > 0 && cellY < 90)
                            {
                                g.setClip(cellX, cellY, 5, 5);
                                // The player is drawn with the facing frame of the marker sprite;
                                // enemy cells use a fixed part of the same sprite.
                                if (row == this.playerRow && col == this.playerCol)
                                {
                                    g.drawImage(this.markerImage, dx * 5 + 58 - this.facing * 5, dy * 5 + 36, this.anchorTopLeft);
                                }
                                else if (occupant != 99 && occupant > 0)
                                {
                                    g.drawImage(this.markerImage, dx * 5 + 38, dy * 5 + 36, this.anchorTopLeft);
                                }
                                else if (mapTile <= 8)
                                {
                                    this.setColour(g, 255, 0, 0);
                                    g.fillRect(dx * 5 + 58, dy * 5 + 47, 5, 5);
                                }

                                // The map tile gets a small outlined square and the exit a cross,
                                // drawn on top of their red fill.
                                if (mapTile == 7)
                                {
                                    g.setColor(0);
                                    g.drawRect(dx * 5 + 59, dy * 5 + 48, 2, 2);
                                }
                                else if (mapTile == 8)
                                {
                                    g.setColor(0);
                                    g.drawLine(dx * 5 + 59, dy * 5 + 48, dx * 5 + 61, dy * 5 + 50);
                                    g.drawLine(dx * 5 + 59, dy * 5 + 50, dx * 5 + 61, dy * 5 + 48);
                                }
                            }
                        }
                    }

                    // After one full draw the view waits in state 5 with a scrolling hint; onFire
                    // in state 5 returns to play.
                    state = 5;
                    this.messageActive = 1;
                    this.scrollX = 120;
                    this.messageText = "Press \'Fire\' to exit";
                }
            }
            else if (state == 10)
            {
                // Score ran out: black bars grow from the top and bottom, frame pixels each, so
                // they meet at frame 48. From frame 50 the game-over image is shown, and at frame
                // 80 the game returns to the menu with level 1 saved.
                owner.frameIntervalMillis = 50;
                if (this.frame < 50)
                {
                    g.setClip(0, 0, 120, 96);
                    g.setColor(0);
                    g.fillRect(0, 0, 120, this.frame);
                    g.fillRect(0, 96 - this.frame, 120, this.frame);
                }
                else
                {
                    owner.backgroundState = 0;
                    g.drawImage(this.gameOverImage, 60, 48, Graphics.VCENTER | Graphics.HCENTER);
                    if (this.frame >= 80)
                    {
                        g.fillRect(0, 0, 120, 96);
                        System.gc();
                        state = 1;
                        this.level = 1;
                        this.saveProgress();
                        this.itemRedraw = true;
                    }
                }

                ++this.frame;
            }
            else if (state == 4)
            {
                // Caught by an enemy: the same closing bars, then from frame 50 the two capture
                // images are decoded and drawn on every frame until frame 80.
                owner.frameIntervalMillis = 50;
                if (this.frame < 50)
                {
                    g.setClip(0, 0, 120, 96);
                    g.setColor(0);
                    g.fillRect(0, 0, 120, this.frame);
                    g.fillRect(0, 96 - this.frame, 120, this.frame);
                }
                else
                {
                    this.backdropImage = this.loadImage(833, 816);
                    this.captureImage = this.loadImage(469, 364);
                    g.drawImage(this.backdropImage, 60, 8, this.anchorTopCenter);
                    g.drawImage(this.captureImage, 60, 59, this.anchorTopCenter);
                    if (this.frame == 80)
                    {
                        g.setColor(0);
                        g.fillRect(0, 0, 120, 96);
                        System.gc();
                        // If the penalty would use up the score, progress is reset to level 1 and
                        // the game goes back to the first splash; otherwise the same level is
                        // reloaded and play resumes with the penalty still owed in pendingScore.
                        if (this.score - this.pendingScore <= 0)
                        {
                            state = 0;
                            this.level = 1;
                            this.saveProgress();
                            this.itemRedraw = true;
                        }
                        else
                        {
                            this.captureImage = null;
                            this.backdropImage = this.loadImage(23170, 3662);
                            this.saveProgress();
                            this.itemRedraw = true;
                            this.loadLevel(this.level);
                            state = 2;
                        }
                    }
                }

                ++this.frame;
            }
            else if (state == 6)
            {
                // Out of oxygen: bars until frame 52, one image at frame 53, the game-over image
                // at frame 90, and at frame 110 a reset to the first splash with level 1 saved and
                // loaded.
                owner.frameIntervalMillis = 50;
                if (this.frame < 53)
                {
                    g.setClip(0, 0, 120, 96);
                    g.setColor(0);
                    g.fillRect(0, 0, 120, this.frame);
                    g.fillRect(0, 96 - this.frame, 120, this.frame);
                }
                else if (this.frame == 53)
                {
                    this.backdropImage = this.loadImage(3764, 870);
                    g.drawImage(this.backdropImage, 60, 48, Graphics.VCENTER | Graphics.HCENTER);
                }
                else if (this.frame == 90)
                {
                    g.setClip(0, 0, 120, 96);
                    g.setColor(0);
                    g.fillRect(0, 0, 120, 96);
                    g.drawImage(this.gameOverImage, 60, 48, Graphics.VCENTER | Graphics.HCENTER);
                }

                if (this.frame >= 110)
                {
                    System.gc();
                    state = 0;
                    this.level = 1;
                    this.saveProgress();
                    this.loadLevel(this.level);
                    this.itemRedraw = true;
                }

                ++this.frame;
            }
            else if (state == 8)
            {
                // Exit reached: black bars close in from the left and right, meeting at frame 60.
                // At frame 90 the level number is raised and saved before the next level is
                // loaded, so Continue resumes at the new level.
                owner.frameIntervalMillis = 50;
                if (this.frame < 62)
                {
                    g.setClip(0, 0, 120, 96);
                    g.setColor(0);
                    g.fillRect(0, 0, this.frame, 96);
                    g.fillRect(120 - this.frame, 0, this.frame, 96);
                }
                else
                {
                    this.backdropImage = this.loadImage(10310, 2852);
                    g.drawImage(this.backdropImage, 60, 48, Graphics.VCENTER | Graphics.HCENTER);
                    if (this.frame == 90)
                    {
                        g.setColor(0);
                        g.fillRect(0, 0, 120, 96);
                        this.backdropImage = this.loadImage(23170, 3662);
                        this.itemRedraw = true;
                        ++this.level;
                        this.saveProgress();
                        this.loadLevel(this.level);
                        state = 2;
                    }
                }

                ++this.frame;
            }
            else if (state == 9)
            {
                // The '%' ending: the same side bars, then its image until frame 130, when
                // progress is reset to level 1. This branch does not change the owner's frame
                // interval, so it keeps whatever interval was last set.
                if (this.frame < 62)
                {
                    g.setClip(0, 0, 120, 96);
                    g.setColor(0);
                    g.fillRect(0, 0, this.frame, 96);
                    g.fillRect(120 - this.frame, 0, this.frame, 96);
                }
                else
                {
                    this.backdropImage = this.loadImage(1649, 1678);
                    g.drawImage(this.backdropImage, 60, 48, Graphics.HCENTER | Graphics.VCENTER);
                    if (this.frame == 130)
                    {
                        this.backdropImage = this.loadImage(23170, 3662);
                        g.setColor(0);
                        g.fillRect(0, 0, 120, 96);
                        System.gc();
                        state = 0;
                        this.itemRedraw = true;
                        this.level = 1;
                        this.saveProgress();
                    }
                }

                ++this.frame;
            }
            else if (state == 7)
            {
                // Item choice, reached from New game: each change of item redraws the preview, and
                // between changes the description scrolls along the bottom.
                owner.frameIntervalMillis = 50;
                if (this.fadeTimer > -1)
                {
                    if (this.fadeTimer == 0)
                    {
                        g.setColor(0);
                        g.fillRect(0, -(owner.height - 96 >> 1), owner.width, owner.height);
                        this.itemRedraw = true;
                    }

                    --this.fadeTimer;
                }

                // Cleared on every frame here, so a new game starts with no penalty.
                this.pendingScore = 0;
                g.setClip(0, 0, 120, 96);
                if (this.itemRedraw)
                {
                    this.scrollX = 120;
                    g.setColor(0);
                    g.fillRect(0, 0, 120, 96);
                    // Each preview is drawn inside the 35 by 35 box at 42, 20.
                    g.setClip(42, 20, 35, 35);
                    switch (this.selectedItem)
                    {
                        case 0:
                            g.drawImage(this.maskImage, 44, 21, this.anchorTopLeft);
                            this.menuLabel = "Oxygen mask";
                            this.messageText = "This mask makes breathing twice as efficient by recycling carbon-dioxide.";
                            break;
                        case 1:
                            // The teleporter preview is a part of the current backdrop image,
                            // shifted so the wanted region falls inside the clip.
                            g.drawImage(this.backdropImage, -40, -40, this.anchorTopLeft);
                            this.menuLabel = "Teleporter";
                            this.messageText = "If things look bad, hit the \'0\' button and see where it takes you!";
                            break;
                        case 2:
                            this.menuLabel = "Map";
                            this.messageText = "Blue-prints of each level of the space cruiser.";

                            for (int dy = -3; dy < 4; ++dy)
                            {
                                for (int dx = -3; dx < 4; ++dx)
                                {
                                    int col = dx + this.playerCol;
                                    // The preview centres two rows above the player, and the cell
                                    // reads here are not clamped.
                                    int row = dy + this.playerRow - 2;
                                    int cellX = dx + 5;
                                    int cellY = dy;
                                    int mapTile = this.tiles[row][col];
                                    // Cells fade with squared distance from the centre: the centre
                                    // gets 255 and a corner at dx = dy = 3 gets 255 - 18 * 12 =
                                    // 39.
                                    int redAmount = 255 - (dy * dy + dx * dx) * 12;
                                    this.setColour(g, redAmount, 0, 0);
                                    g.setClip(42, 20, 35, 35);
                                    if (mapTile <= 8)
                                    {
                                        g.fillRect(cellX * 5 + 32, cellY * 5 + 40, 5, 5);
                                    }
                                }
                            }

                            // Marks the centre of the preview with a cross and then draws the
                            // player marker for the current facing.
                            g.setColor(0);
                            g.drawLine(58, 26, 60, 28);
                            g.drawLine(58, 28, 60, 26);
                            g.setClip(57, 45, 5, 5);
                            g.drawImage(this.markerImage, 57 - this.facing * 5, 34, this.anchorTopLeft);
                    }

                    g.setClip(0, 0, 120, 96);
                    this.setColour(g, 255, 0, 0);
                    this.drawText(g, "<< Choose an item >>", 58, 6, this.anchorTopCenter);
                    this.drawText(g, this.menuLabel, 58, 62, this.anchorTopCenter);
                    this.itemRedraw = false;
                }
                else
                {
                    // Without a pending item redraw, only the description strip scrolls, by 2
                    // pixels per frame, wrapping back to 120 once it has left the screen by its
                    // full width.
                    g.setClip(0, 0, 120, 96);
                    int textWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(this.messageText);
                    g.setColor(0);
                    g.fillRect(0, 73, 120, 26);
                    this.setColour(g, 255, 0, 0);
                    this.drawText(g, this.messageText, this.scrollX, 79, this.anchorTopLeft);
                    this.scrollX -= 2;
                    if (this.scrollX < -textWidth)
                    {
                        this.scrollX = 120;
                    }
                }
            }
        }

        // Drawn after every state's own drawing so the message strip stays on top, for example the
        // hint left by the whole-map view.
        if (this.messageActive == 1)
        {
            g.setClip(0, 0, 120, 96);
            int textWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(this.messageText);
            g.setColor(0);
            g.fillRect(0, 83, 120, 13);
            this.setColour(g, 255, 0, 0);
            this.drawText(g, this.messageText, this.scrollX, 88, this.anchorTopLeft);
            this.scrollX -= 2;
            if (this.scrollX < -textWidth)
            {
                this.scrollX = 120;
            }
        }
    }

    /**
     * Called once per frame while alertTimer is above 0. When the timer runs out, levels 4 to 10
     * drop to a random 1 or 2 with a new timer of 70 to 139 frames, and levels 0 to 3 clear to 0,
     * which stops the calls.
     */
    public final void updateAlert(Graphics g)
    {
        --this.alertTimer;
        if (this.alertTimer == 0)
        {
            if (this.alertLevel > 2 && this.alertLevel != 3)
            {
                this.alertLevel = Randomizer.nextInt(2) + 1;
                this.statusRedraw = true;
                this.alertTimer = 70 + Randomizer.nextInt(70);
            }
            else
            {
                this.alertLevel = 0;
                this.statusRedraw = true;
            }
        }
    }

    /**
     * Repaints the whole panel background from the backdrop, then the mask icon when the mask is
     * chosen, and the level and score numbers on top.
     */
    public final void drawHud(Graphics g)
    {
        g.setClip(0, 0, 120, 96);
        g.drawImage(this.backdropImage, 0, 0, this.anchorTopLeft);
        if (this.selectedItem == 0)
        {
            g.setClip(83, 61, 33, 33);
            g.drawImage(this.maskImage, 83, 61, this.anchorTopLeft);
        }

        // Level digits are right-aligned from x 105 plus 3 per digit, the same scheme as the score
        // just below.
        this.drawNumber(g, this.level, 105 + String.valueOf(this.level).length() * 3, 3);
        this.drawNumber(g, this.score, 103 + String.valueOf(this.score).length() * 3, 13);
        this.hudRedraw = false;
    }

    /**
     * Runs on every second play frame. It first drains oxygen and redraws the oxygen bar, then
     * lowers moveDelay by level kind, and when the delay runs out moves every enemy, either
     * wandering at random or stepping toward the chase target.
     */
    public final void updateEnemies(Graphics g)
    {
        if (this.oxygen >= 0)
        {
            // Level 10 drains 10 per pass, or 5 with the mask; every other level drains 4, or 2
            // with the mask. From 2640 with the mask on a normal level that is 1320 passes, about
            // 2640 play frames.
            if (this.level == 10)
            {
                if (this.selectedItem != 0)
                {
                    this.oxygen -= 10;
                }
                else
                {
                    this.oxygen -= 5;
                }
            }
            else if (this.selectedItem != 0)
            {
                this.oxygen -= 4;
            }
            else
            {
                this.oxygen -= 2;
            }

            // The bar is four one-pixel lines in different shades, each starting oxygen / 80
            // pixels left of x 115, within a 31 by 4 clip.
            g.setClip(85, 27, 31, 4);
            g.setColor(0);
            g.fillRect(85, 27, 31, 4);
            this.setColour(g, 0, 255, 255);
            g.drawLine(115 - this.oxygen / 80, 27, 115, 27);
            this.setColour(g, 0, 177, 231);
            g.drawLine(115 - this.oxygen / 80, 28, 115, 28);
            this.setColour(g, 0, 138, 203);
            g.drawLine(115 - this.oxygen / 80, 29, 115, 29);
            this.setColour(g, 0, 105, 179);
            g.drawLine(115 - this.oxygen / 80, 30, 115, 30);
            // Below 80 oxygen the alert flips between 10 and 9 on each pass, so the status icon
            // alternates between the two.
            if (this.oxygen < 80)
            {
                if (this.alertLevel != 10)
                {
                    this.alertLevel = 10;
                }
                else
                {
                    this.alertLevel = 9;
                }

                this.statusRedraw = true;
            }
        }

        // Resets the countdown render uses, giving the two-frame rhythm.
        this.pauseTimer = 2;
        // Kinds 1 to 3 lower the delay by one per pass and kind 5 by three. Kind 4 has no case, so
        // its enemies only move when player moves lower moveDelay by 15 or when onFire sets it to
        // 0.
        switch (this.levelKind)
        {
            case 1:
                --this.moveDelay;
                break;
            case 2:
                --this.moveDelay;
                break;
            case 3:
                --this.moveDelay;
                break;
            case 5:
                this.moveDelay -= 3;
        }

        if (this.moveDelay <= 0)
        {
            if (this.chaseTimer == 0)
            {
                // wander: each enemy steps to a random free neighbour
                for (int index = 1; index < this.enemyCount; ++index)
                {
                    // Each enemy steps only if its flag is 0 and then clears the previous index's
                    // flag. Tracing three enemies: 1 sets its flag, 2 clears 1's and sets its own,
                    // 3 clears 2's, and the reset after the loop clears 3's, so every enemy moves
                    // once per pass.
                    if (this.enemyMoved[index] == 0)
                    {
                        this.enemyMoved[index - 1] = 0;
                        int row = this.enemyRow[index];
                        int col = this.enemyCol[index];
                        // A neighbour can be entered when its tile is 4 or below and its occupancy
                        // is 0, so walls, exits, 'C' and '%' cells, other enemies and oxygen cells
                        // are all avoided.
                        this.neighbours[0] = this.tiles[row - 1][col] > 4 ? 0 : (this.occupancy[row - 1][col] == 0 ? 1 : 0);
                        this.neighbours[1] = this.tiles[row][col + 1] > 4 ? 0 : (this.occupancy[row][col + 1] == 0 ? 1 : 0);
                        this.neighbours[2] = this.tiles[row + 1][col] > 4 ? 0 : (this.occupancy[row + 1][col] == 0 ? 1 : 0);
                        this.neighbours[3] = this.tiles[row][col - 1] > 4 ? 0 : (this.occupancy[row][col - 1] == 0 ? 1 : 0);
                        // choice picks one of the open neighbours at random, and the loop below
                        // walks the four directions counting open ones until it reaches that one.
                        // With north and west blocked and east and south open, a choice of 1 skips
                        // east and stops on south.
                        int choice = Randomizer.nextInt(this.neighbours[0] + this.neighbours[1] + this.neighbours[2] + this.neighbours[3]);

                        int direction;
                        for (direction = 0; direction < 4; ++direction)
                        {
                            if (this.neighbours[direction] == 1)
                            {
                                if (choice == 0)
                                {
                                    break;
                                }

                                --choice;
                            }
                        }

                        // The old cell is freed before the new one is marked. If the loop ran past
                        // all four directions, direction is 4, no case matches and the enemy stays
                        // where it was.
                        this.occupancy[row][col] = 0;
                        switch (direction)
                        {
                            case 0:
                                --row;
                                break;
                            case 1:
                                ++col;
                                break;
                            case 2:
                                ++row;
                                break;
                            case 3:
                                --col;
                        }

                        // Marks the destination as occupied and records the enemy's new position.
                        this.occupancy[row][col] = 1;
                        this.enemyRow[index] = row;
                        this.enemyCol[index] = col;
                        this.enemyMoved[index] = 1;
                    }
                }

                this.enemyMoved[this.enemyCount - 1] = 0;
                // Kind 3 waits 50 passes, about 100 frames, between wandering steps; the other
                // kinds wait 30 passes, minus faster countdowns such as kind 5's three per pass.
                if (this.levelKind == 3)
                {
                    this.moveDelay = 50;
                }
                else
                {
                    this.moveDelay = 30;
                }
            }
            else if (this.chaseTimer > 0)
            {
                // chase: each enemy steps towards the target position
                for (int index = 1; index < this.enemyCount; ++index)
                {
                    if (this.enemyMoved[index] == 0)
                    {
                        // Same flag scheme as wandering, so each enemy takes one chase step per
                        // pass.
                        this.enemyMoved[index - 1] = 0;
                        int row = this.enemyRow[index];
                        int col = this.enemyCol[index];
                        int tileNorth = this.tiles[row - 1][col];
                        int tileSouth = this.tiles[row + 1][col];
                        int tileEast = this.tiles[row][col + 1];
                        int tileWest = this.tiles[row][col - 1];
                        int occupancyNorth = this.occupancy[row - 1][col];
                        int occupancySouth = this.occupancy[row + 1][col];
                        int occupancyEast = this.occupancy[row][col + 1];
                        int occupancyWest = this.occupancy[row][col - 1];
                        // The old cell is cleared before the step, so if no direction qualifies
                        // the enemy is written back into the same cell below.
                        this.occupancy[row][col] = 0;
                        // Greedy step toward the target, trying north, south, west, east in that
                        // order and taking the first that reduces the distance on that axis and is
                        // open. An enemy blocked on all useful sides stays put for this pass.
                        if (row > this.targetRow && tileNorth <= 4 && occupancyNorth == 0)
                        {
                            --this.enemyRow[index];
                            this.enemyDirRow[index] = -1;
                            this.enemyDirCol[index] = 0;
                        }
                        else if (row < this.targetRow && tileSouth <= 4 && occupancySouth == 0)
                        {
                            ++this.enemyRow[index];
                            this.enemyDirRow[index] = 1;
                            this.enemyDirCol[index] = 0;
                        }
                        else if (col > this.targetCol && tileWest <= 4 && occupancyWest == 0)
                        {
                            --this.enemyCol[index];
                            this.enemyDirRow[index] = 0;
                            this.enemyDirCol[index] = -1;
                        }
                        else if (col < this.targetCol && tileEast <= 4 && occupancyEast == 0)
                        {
                            ++this.enemyCol[index];
                            this.enemyDirRow[index] = 0;
                            this.enemyDirCol[index] = 1;
                        }

                        int newRow = this.enemyRow[index];
                        int newCol = this.enemyCol[index];
                        // Unlike wandering, the chase writes the enemy's own index into its cell.
                        this.occupancy[newRow][newCol] = index;
                        this.enemyMoved[index] = 1;
                        // The first enemy to reach the target ends the chase for all of them, and
                        // they return to wandering on a later pass.
                        if (newCol == this.targetCol && newRow == this.targetRow)
                        {
                            this.chaseTimer = 0;
                        }
                    }
                }

                this.enemyMoved[this.enemyCount - 1] = 0;
                // Chasing enemies step every 20 passes, faster than the wandering delays.
                this.moveDelay = 20;
            }

            // Any enemy movement forces the view, map and status to redraw and the player's cell
            // to be checked for a capture.
            this.statusRedraw = true;
            this.mapRedraw = true;
            this.tileCheck = true;
            this.viewRedraw = true;
        }
    }

    /**
     * Draws the map item panel, a 7 by 7 window around the player, only when the map is the chosen
     * item. It always clears mapRedraw, which also re-enables turning and moving.
     */
    public final void drawMap(Graphics g)
    {
        this.mapRedraw = false;
        if (this.selectedItem == 2)
        {
            g.setColor(0);
            g.setClip(82, 60, 35, 35);
            g.fillRect(82, 60, 35, 35);

            for (int dy = -3; dy < 4; ++dy)
            {
                for (int dx = -3; dx < 4; ++dx)
                {
                    int col = this.playerCol + dx;
                    int row = this.playerRow + dy;
                    // Out-of-range coordinates wrap around to the opposite edge here, unlike the
                    // clamping used by the whole-map view and the radar.
                    if (col < 0)
                    {
                        col += this.mapWidth;
                    }
                    else if (col > this.mapWidth - 1)
                    {
                        col -= this.mapWidth;
                    }

                    if (row < 0)
                    {
                        row += this.mapHeight;
                    }
                    else if (row > this.mapHeight - 1)
                    {
                        row -= this.mapHeight;
                    }

                    // The panel is 35 pixels square at 82, 60: x = (dx + 5) * 5 + 72 = dx * 5 +
                    // 97, so dx = -3 gives 82, and y = dy * 5 + 75 gives 60 for dy = -3.
                    int cellX = dx + 5;
                    int cellY = dy;
                    int mapTile = this.tiles[row][col];
                    // Same fade as the item preview, 255 at the player's cell down to 39 in the
                    // corners.
                    int redAmount = 255 - (dy * dy + dx * dx) * 12;
                    this.setColour(g, redAmount, 0, 0);
                    if (mapTile <= 8)
                    {
                        g.fillRect(cellX * 5 + 72, cellY * 5 + 75, 5, 5);
                    }

                    if (mapTile == 7)
                    {
                        g.setColor(0);
                        g.drawRect(cellX * 5 + 73, cellY * 5 + 76, 2, 2);
                    }
                    else if (mapTile == 8)
                    {
                        g.setColor(0);
                        g.drawLine(cellX * 5 + 73, cellY * 5 + 76, cellX * 5 + 75, cellY * 5 + 78);
                        g.drawLine(cellX * 5 + 73, cellY * 5 + 78, cellX * 5 + 75, cellY * 5 + 76);
                    }
                }
            }

            // Makes render draw the player marker over the freshly drawn map in the same frame.
            this.markerRedraw = true;
        }
    }

    /**
     * Animates the radar: every 21 frames it rebuilds a 35 by 35 buffer with the panel background
     * and enemy blips around the player, and on the frames between it copies the buffer back and
     * draws a dotted circle growing by one pixel per frame.
     */
    public final void drawRadar(Graphics g)
    {
        if (this.pulseRadius != 20)
        {
            this.setColour(g, 255, 0, 0);
            g.setStrokeStyle(Graphics.DOTTED);
            g.setClip(42, 60, 35, 35);
            g.drawImage(this.bufferImage, 42, 60, this.anchorTopLeft);
            g.setClip(48, 66, 23, 23);
            // The circle is centred at 59, 77, the middle of the radar, and clipped to the inner
            // 23 by 23 square.
            g.drawArc(59 - this.pulseRadius, 77 - this.pulseRadius, this.pulseRadius * 2, this.pulseRadius * 2, 0, 360);
            g.setStrokeStyle(Graphics.SOLID);
            ++this.pulseRadius;
        }
        else
        {
            // The buffer's own Graphics is used, so the blips are drawn once per cycle and not on
            // every frame.
            Graphics bufferGraphics = this.bufferImage.getGraphics();
            this.pulseRadius = 0;
            bufferGraphics.setClip(0, 0, 35, 35);
            bufferGraphics.drawImage(this.backdropImage, -42, -60, this.anchorTopLeft);
            // Level kind 3 shows an empty radar with no blips.
            if (this.levelKind != 3)
            {
                for (int side = -3; side < 4; ++side)
                {
                    for (int ahead = -3; ahead < 4; ++ahead)
                    {
                        // Rotates the 7 by 7 scan into the player's frame: ahead runs along the
                        // facing, and side runs to the player's right. Facing east (forwardCol 1,
                        // forwardRow 0) gives col = playerCol + ahead and row = playerRow + side,
                        // so positive side is south, the right-hand side.
                        int col = this.playerCol + ahead * this.forwardCol - side * this.forwardRow;
                        int row = this.playerRow + ahead * this.forwardRow + side * this.forwardCol;
                        if (col < 0)
                        {
                            col = 0;
                        }
                        else if (col > this.mapWidth - 1)
                        {
                            col = this.mapWidth - 1;
                        }

                        if (row < 0)
                        {
                            row = 0;
                        }
                        else if (row > this.mapHeight - 1)
                        {
                            row = this.mapHeight - 1;
                        }

                        int occupant = this.occupancy[row][col];
                        // Only enemy values light up; blocked, free and oxygen cells are skipped.
                        if (occupant != 99 && occupant != 0 && occupant != -1)
                        {
                            // Right of the player is drawn right of centre and ahead is drawn
                            // upward, with the player's cell at 15, 15 in the buffer.
                            int blipX = 15 + side * 5;
                            int blipY = 15 - ahead * 5;
                            bufferGraphics.setClip(blipX, blipY, 5, 5);
                            bufferGraphics.drawImage(this.markerImage, blipX - 20, blipY - 11, this.anchorTopLeft);
                        }
                    }
                }
            }

            // The player's cell is checked again once per radar cycle even without movement.
            this.tileCheck = true;
            g.drawImage(this.bufferImage, 42, 60, this.anchorTopLeft);
        }
    }

    /**
     * Draws the first-person view of up to four cells straight ahead by layering parts of the wall
     * image inside clips. It then draws oxygen canisters and enemies from far to near, and an
     * enemy in sight starts a chase and raises the alert. depth ends as the number of cells the
     * corridor stays open.
     */
    public final void drawView(Graphics g)
    {
        g.setClip(1, 1, 80, 56);
        g.drawImage(this.backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int depth = 0;
        // The cell one step ahead; the "0 *" terms are the zero side offset, using the same
        // formula as the side cells.
        this.tileAhead = this.tiles[this.playerRow + 1 * this.forwardRow - 0 * this.forwardCol][this.playerCol + 1 * this.forwardCol - 0 * this.forwardRow];
        if (this.tileAhead == 6)
        {
            g.setClip(1, 1, 80, 56);
            g.drawImage(this.wallImage, 1, 1, Graphics.TOP | Graphics.LEFT);
        }
        else if (this.tileAhead == 5)
        {
            // The '%' cell ahead is drawn as the door image in the middle of the view.
            g.setClip(24, 6, 35, 32);
            g.drawImage(this.doorImage, 24, 6, Graphics.TOP | Graphics.LEFT);
        }
        else if (this.tileAhead == 7)
        {
            // The map tile and the exit ahead are drawn as a near wall with a part of the mask
            // image overlaid.
            g.setClip(20, 6, 42, 32);
            g.drawImage(this.wallImage, 20, -50, Graphics.TOP | Graphics.LEFT);
            g.setClip(25, 6, 32, 31);
            g.drawImage(this.maskImage, -8, 6, Graphics.TOP | Graphics.LEFT);
        }
        else if (this.tileAhead == 8)
        {
            g.setClip(20, 6, 42, 32);
            g.drawImage(this.wallImage, 20, -50, Graphics.TOP | Graphics.LEFT);
            g.setClip(26, 1, 30, 6);
            g.drawImage(this.maskImage, -39, 1, Graphics.TOP | Graphics.LEFT);
            g.setClip(26, 37, 30, 11);
            g.drawImage(this.maskImage, -39, 31, Graphics.TOP | Graphics.LEFT);
        }
        else if (this.tileAhead == 9)
        {
            g.setClip(1, 1, 80, 56);
            g.drawImage(this.wallImage, 1, 1, Graphics.TOP | Graphics.LEFT);
        }
        else if (this.tileAhead < 6)
        {
            depth = 2;
            // Right is (row + forwardCol, col - forwardRow) and left is (row - forwardCol, col +
            // forwardRow); facing north the left cell is one column west.
            this.tileFrontRight = this.tiles[this.playerRow + 1 * this.forwardRow - -1 * this.forwardCol][this.playerCol + 1 * this.forwardCol + -1 * this.forwardRow];
            this.tileFrontLeft = this.tiles[this.playerRow + 1 * this.forwardRow - 1 * this.forwardCol][this.playerCol + 1 * this.forwardCol + 1 * this.forwardRow];
            // Any side cell below 9 is not wall, so the side piece of the wall image is drawn in
            // that slot.
            if (this.tileFrontLeft < 9)
            {
                g.setClip(1, 1, 19, 56);
                g.drawImage(this.wallImage, -79, 1, Graphics.TOP | Graphics.LEFT);
            }

            if (this.tileFrontRight < 9)
            {
                g.setClip(62, 1, 19, 56);
                g.drawImage(this.wallImage, -37, 1, Graphics.TOP | Graphics.LEFT);
            }

            // The cell two ahead: a wall closes the corridor with a smaller far wall, and a tile
            // below 6 lets the view continue.
            this.tileDepth2 = this.tiles[this.playerRow + 2 * this.forwardRow - 0 * this.forwardCol][this.playerCol + 2 * this.forwardCol - 0 * this.forwardRow];
            if (this.tileDepth2 == 9)
            {
                g.setClip(20, 6, 42, 32);
                g.drawImage(this.wallImage, 20, -50, Graphics.TOP | Graphics.LEFT);
            }

            if (this.tileDepth2 < 6)
            {
                depth = 3;
                if (this.tiles[this.playerRow + 2 * this.forwardRow - 1 * this.forwardCol][this.playerCol + 2 * this.forwardCol + 1 * this.forwardRow] < 9)
                {
                    g.setClip(20, 1, 9, 37);
                    g.drawImage(this.wallImage, -66, -55, Graphics.TOP | Graphics.LEFT);
                }

                if (this.tiles[this.playerRow + 2 * this.forwardRow - -1 * this.forwardCol][this.playerCol + 2 * this.forwardCol + -1 * this.forwardRow] < 9)
                {
                    g.setClip(53, 1, 9, 37);
                    g.drawImage(this.wallImage, -42, -55, Graphics.TOP | Graphics.LEFT);
                }

                this.tileDepth3 = this.tiles[this.playerRow + 3 * this.forwardRow - 0 * this.forwardCol][this.playerCol + 3 * this.forwardCol - 0 * this.forwardRow];
                if (this.tileDepth3 == 9)
                {
                    g.setClip(29, 9, 24, 20);
                    g.drawImage(this.wallImage, -13, -47, Graphics.TOP | Graphics.LEFT);
                }

                if (this.tileDepth3 < 6)
                {
                    depth = 4;
                    // The side cells three ahead only get their side piece when their tile is
                    // exactly 0, a stricter test than the < 9 used nearer.
                    this.probeCol = this.playerCol + 3 * this.forwardCol + 1 * this.forwardRow;
                    this.probeRow = this.playerRow + 3 * this.forwardRow - 1 * this.forwardCol;
                    this.tileDepth3Left = this.tiles[this.probeRow][this.probeCol];
                    if (this.tileDepth3Left == 0)
                    {
                        g.setClip(29, 10, 4, 18);
                        g.drawImage(this.wallImage, -75, -46, Graphics.TOP | Graphics.LEFT);
                    }

                    this.probeCol = this.playerCol + 3 * this.forwardCol + -1 * this.forwardRow;
                    this.probeRow = this.playerRow + 3 * this.forwardRow - -1 * this.forwardCol;
                    this.tileDepth3Right = this.tiles[this.probeRow][this.probeCol];
                    if (this.tileDepth3Right == 0)
                    {
                        g.setClip(49, 10, 4, 18);
                        g.drawImage(this.wallImage, -59, -4, Graphics.TOP | Graphics.LEFT);
                    }

                    this.tileDepth4 = this.tiles[this.playerRow + 4 * this.forwardRow - 0 * this.forwardCol][this.playerCol + 4 * this.forwardCol - 0 * this.forwardRow];
                    // Anything from 5 up four cells ahead is drawn as the farthest wall.
                    if (this.tileDepth4 >= 5)
                    {
                        g.setClip(33, 12, 16, 13);
                        g.drawImage(this.wallImage, -33, -44, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        // Walks from the farthest open cell back to the nearest, so nearer canisters and enemies
        // are drawn over farther ones.
        for (int distance = depth; distance >= 1; --distance)
        {
            // A canister has a sprite at distances 1 to 3 only; at distance 4 none is drawn.
            if (this.tiles[this.playerRow + distance * this.forwardRow - 0 * this.forwardCol][this.playerCol + distance * this.forwardCol - 0 * this.forwardRow] == 1)
            {
                switch (distance)
                {
                    case 1:
                        g.setClip(20, 39, 37, 18);
                        g.drawImage(this.markerImage, 20, 23, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.setClip(32, 30, 18, 9);
                        g.drawImage(this.markerImage, 4, 23, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        g.setClip(36, 26, 9, 4);
                        g.drawImage(this.markerImage, -1, 10, Graphics.TOP | Graphics.LEFT);
                }

                g.setClip(0, 0, 120, 96);
            }

            int occupant = this.occupancy[this.playerRow + distance * this.forwardRow - 0 * this.forwardCol][this.playerCol + distance * this.forwardCol - 0 * this.forwardRow];
            // An enemy is any occupancy from 1 to 98; seeing one changes chase state, which is how
            // enemies notice the player.
            if (occupant > 0 && occupant < 99)
            {
                // Kinds 1 to 3 target the player's current cell for 100, 20 or 40 frames, and kind
                // 2 also makes them move almost at once. Kind 4 restarts the chase timer but keeps
                // the old target.
                switch (this.levelKind)
                {
                    case 1:
                        this.chaseTimer = 100;
                        this.targetCol = this.playerCol;
                        this.targetRow = this.playerRow;
                        break;
                    case 2:
                        this.chaseTimer = 20;
                        this.targetCol = this.playerCol;
                        this.targetRow = this.playerRow;
                        this.moveDelay = 2;
                        break;
                    case 3:
                        this.chaseTimer = 40;
                        this.targetCol = this.playerCol;
                        this.targetRow = this.playerRow;
                        break;
                    case 4:
                        this.chaseTimer = 50;
                }

                // Nearer enemies are drawn larger, and the nearer the enemy, the higher the alert
                // it raises: 9 at one cell, 8 at two, 6 at three and 4 at four, each with its own
                // random timer. A higher alert already set is left alone.
                switch (distance)
                {
                    case 1:
                        g.setClip(20, 9, 42, 42);
                        g.drawImage(this.alienImage, 20, 9, this.anchorTopLeft);
                        this.tileDepth2Left = this.tiles[this.playerRow + 2 * this.forwardRow - 1 * this.forwardCol][this.playerCol + 2 * this.forwardCol + 1 * this.forwardRow];
                        this.tileDepth2Right = this.tiles[this.playerRow + 2 * this.forwardRow - -1 * this.forwardCol][this.playerCol + 2 * this.forwardCol + -1 * this.forwardRow];
                        // Parts of the enemy image are overdrawn when the cell beyond is a wall or
                        // a side cell is open, so the figure matches the corridor behind it.
                        if (this.tileDepth2 == 9)
                        {
                            g.setClip(20, 9, 17, 22);
                            g.drawImage(this.alienImage, -22, 9, this.anchorTopLeft);
                            g.setClip(45, 9, 17, 22);
                            g.drawImage(this.alienImage, 3, -13, this.anchorTopLeft);
                        }

                        if (this.tileDepth2Left < 9)
                        {
                            g.setClip(20, 9, 9, 22);
                            g.drawImage(this.alienImage, -39, 9, this.anchorTopLeft);
                        }

                        if (this.tileDepth2Right < 9)
                        {
                            g.setClip(53, 9, 9, 22);
                            g.drawImage(this.alienImage, -6, -13, this.anchorTopLeft);
                        }

                        if (this.alertLevel < 9)
                        {
                            this.alertLevel = 9;
                            this.alertTimer = 100 + Randomizer.nextInt(40);
                            this.statusRedraw = true;
                        }
                        break;
                    case 2:
                        g.setClip(29, 12, 24, 24);
                        g.drawImage(this.alienImage, 29, -30, this.anchorTopLeft);
                        this.tileDepth3Left = this.tiles[this.playerRow + 3 * this.forwardRow - 1 * this.forwardCol][this.playerCol + 3 * this.forwardCol + 1 * this.forwardRow];
                        this.tileDepth3Right = this.tiles[this.playerRow + 3 * this.forwardRow - -1 * this.forwardCol][this.playerCol + 3 * this.forwardCol + -1 * this.forwardRow];
                        if (this.tileDepth3 == 9)
                        {
                            g.setClip(29, 12, 9, 11);
                            g.drawImage(this.alienImage, 5, -30, this.anchorTopLeft);
                            g.setClip(44, 12, 9, 11);
                            g.drawImage(this.alienImage, 20, -41, this.anchorTopLeft);
                        }

                        if (this.tileDepth3Left < 9)
                        {
                            g.setClip(29, 12, 4, 11);
                            g.drawImage(this.alienImage, -4, -31, this.anchorTopLeft);
                        }

                        if (this.tileDepth3Right < 9)
                        {
                            g.setClip(49, 12, 4, 11);
                            g.drawImage(this.alienImage, 16, -41, this.anchorTopLeft);
                        }

                        if (this.alertLevel < 8)
                        {
                            this.alertLevel = 8;
                            this.alertTimer = 80 + Randomizer.nextInt(30);
                            this.statusRedraw = true;
                        }
                        break;
                    case 3:
                        g.setClip(33, 12, 16, 16);
                        g.drawImage(this.alienImage, -4, -32, this.anchorTopLeft);
                        if (this.alertLevel < 6)
                        {
                            this.alertLevel = 6;
                            this.alertTimer = 70 + Randomizer.nextInt(20);
                            this.statusRedraw = true;
                        }
                        break;
                    case 4:
                        g.setClip(36, 14, 10, 10);
                        g.drawImage(this.alienImage, -17, -30, this.anchorTopLeft);
                        if (this.alertLevel < 4)
                        {
                            this.alertLevel = 4;
                            this.alertTimer = 50 + Randomizer.nextInt(20);
                            this.statusRedraw = true;
                        }
                }
            }
        }

        g.setClip(0, 0, 120, 96);
        this.viewRedraw = false;
    }

    /**
     * Redraws the status icon panel for the current alertLevel, after forcing oxygen-based levels
     * as the existing note explains. The switch picks the icon's screen position, size and offset
     * within the alert image.
     */
    public final void drawAlertIcon(Graphics g)
    {
        // Other code subtracts 2 from alertLevel, which can take it below 0; it is clamped back
        // here before it selects an icon.
        if (this.alertLevel < 0)
        {
            this.alertLevel = 0;
        }

        // From 80 to 299 oxygen every icon redraw forces level 8, and from 300 to 679 level 7,
        // replacing whatever alert was set elsewhere.
        if (this.oxygen >= 80)
        {
            if (this.oxygen < 300)
            {
                this.alertLevel = 8;
            }
            else if (this.oxygen < 680)
            {
                this.alertLevel = 7;
            }
        }

        switch (this.alertLevel)
        {
            case 1:
                this.iconX = 13;
                this.iconY = 72;
                this.iconOffX = 26;
                this.iconOffY = 0;
                this.iconW = 13;
                this.iconH = 21;
                break;
            case 2:
                this.iconX = 13;
                this.iconY = 71;
                this.iconOffX = 39;
                this.iconOffY = 0;
                this.iconW = 14;
                this.iconH = 21;
                break;
            case 3:
                this.iconX = 13;
                this.iconY = 80;
                this.iconOffX = 0;
                this.iconOffY = 31;
                this.iconW = 14;
                this.iconH = 13;
                break;
            case 4:
                this.iconX = 13;
                this.iconY = 72;
                this.iconOffX = 53;
                this.iconOffY = 0;
                this.iconW = 13;
                this.iconH = 21;
                break;
            case 5:
                this.iconX = 13;
                this.iconY = 72;
                this.iconOffX = 66;
                this.iconOffY = 0;
                this.iconW = 13;
                this.iconH = 21;
                break;
            case 6:
                this.iconX = 11;
                this.iconY = 67;
                this.iconOffX = 26;
                this.iconOffY = 21;
                this.iconW = 17;
                this.iconH = 25;
                break;
            case 7:
                this.iconX = 11;
                this.iconY = 67;
                this.iconOffX = 43;
                this.iconOffY = 21;
                this.iconW = 17;
                this.iconH = 26;
                break;
            case 8:
                this.iconX = 11;
                this.iconY = 67;
                this.iconOffX = 60;
                this.iconOffY = 21;
                this.iconW = 16;
                this.iconH = 26;
                break;
            case 9:
                this.iconX = 11;
                this.iconY = 67;
                this.iconOffX = 76;
                this.iconOffY = 21;
                this.iconW = 17;
                this.iconH = 25;
                break;
            case 10:
                this.iconX = 6;
                this.iconY = 61;
                this.iconOffX = 0;
                this.iconOffY = 0;
                this.iconW = 26;
                this.iconH = 31;
        }

        g.setClip(4, 60, 31, 33);
        // Every level except 10 first restores the panel background, so a smaller icon does not
        // leave parts of the previous one. Level 10's icon is drawn over what is already there.
        if (this.alertLevel != 10)
        {
            g.drawImage(this.backdropImage, 0, 0, this.anchorTopLeft);
        }

        // Level 0 leaves just the restored background; any higher level blits its icon through a
        // clip of its own size.
        if (this.alertLevel > 0)
        {
            g.setClip(this.iconX + 1, this.iconY + 1, this.iconW, this.iconH);
            g.drawImage(this.alertImage, this.iconX - this.iconOffX + 1, this.iconY - this.iconOffY + 1, this.anchorTopLeft);
        }

        g.setClip(0, 0, 120, 96);
        this.statusRedraw = false;
    }

    /**
     * Shows the facing on a small compass, picking one of four 7-pixel frames from the marker
     * image by shifting it left by facing * 7.
     */
    public final void drawCompass(Graphics g)
    {
        g.setClip(97, 50, 7, 4);
        g.drawImage(this.markerImage, 97 - this.facing * 7, 43, this.anchorTopLeft);
        g.setClip(0, 0, 120, 96);
        this.compassRedraw = false;
    }

    /**
     * Draws the teleporter cooldown as a 2-pixel bar that shrinks from the top. At cooldown 330
     * the step is 33: the bar is 0 pixels high and its colour is (251, 24, 0). At 0 it is 33
     * pixels from y 62 in (20, 255, 0), the full colour shift from red to green.
     */
    public final void drawTeleportGauge(Graphics g)
    {
        g.setClip(113, 62, 2, 31);
        g.setColor(0);
        g.fillRect(113, 62, 2, 31);
        this.setColour(g, 20 + this.teleportCooldown / 10 * 7, 255 - this.teleportCooldown / 10 * 7, 0);
        g.fillRect(113, 62 + this.teleportCooldown / 10, 2, 33 - this.teleportCooldown / 10);
    }

    /**
     * Draws value right to left with its last digit at x and each earlier digit 6 pixels further
     * left, taking each digit from a strip of 5-pixel glyphs in the marker image. 120 puts 0 at x,
     * 2 at x - 6 and 1 at x - 12.
     */
    public final void drawNumber(Graphics g, int value, int x, int y)
    {
        this.digitIndex = 0;

        // digits are drawn right to left from the sprite strip
        do
        {
            g.setClip(x - this.digitIndex * 6, y, 5, 7);
            g.drawImage(this.markerImage, x - (value % 10 * 5 + this.digitIndex * 6), y, this.anchorTopLeft);
            value /= 10;
            ++this.digitIndex;
        }
        while (value > 0);

        g.setClip(0, 0, 120, 96);
    }

    /**
     * Handles the player's cell after a move or enemy step: picking up oxygen, opening the whole
     * map, reaching an exit or the '%' tile, being caught, and running out of oxygen. Later checks
     * overwrite state set by earlier ones in the same call.
     */
    public final void onTileEntered()
    {
        if (this.tiles[this.playerRow][this.playerCol] == 1)
        {
            // A canister adds 1000 oxygen up to the 2640 cap and is removed from both grids so it
            // cannot be taken twice.
            this.oxygen += 1000;
            this.alertLevel = 3;
            this.alertTimer = 60 + Randomizer.nextInt(25);
            this.statusRedraw = true;
            this.tiles[this.playerRow][this.playerCol] = 0;
            this.occupancy[this.playerRow][this.playerCol] = 0;
            if (this.oxygen > 2640)
            {
                this.oxygen = 2640;
            }
        }
        else if (this.tiles[this.playerRow][this.playerCol] == 7)
        {
            state = 3;
            this.transition = 0;
            // The player goes back to the previous cell, so stepping onto the map tile opens the
            // whole-map view without leaving the player standing on it.
            this.playerCol = this.prevCol;
            this.playerRow = this.prevRow;
            this.focusCol = this.playerCol;
            this.focusRow = this.playerRow;
        }
        else if (this.tiles[this.playerRow][this.playerCol] == 8)
        {
            this.frame = 0;
            state = 8;
        }
        else if (this.tiles[this.playerRow][this.playerCol] == 5)
        {
            this.frame = 0;
            state = 9;
        }

        // An enemy in the player's cell, whether the player walked in or the enemy did, starts the
        // capture sequence and adds 50 to the penalty; this overrides any state set just above.
        if (this.occupancy[this.playerRow][this.playerCol] > 0 && this.occupancy[this.playerRow][this.playerCol] < 99)
        {
            this.alertLevel = 10;
            state = 4;
            this.pendingScore += 50;
            this.frame = 0;
        }

        // When called from render the oxygen check at the end of the play frame runs right after
        // this and sets state 6, replacing the state 3 set here.
        if (this.oxygen <= 0)
        {
            this.alertLevel = 10;
            this.level = 1;
            state = 3;
            this.statusRedraw = true;
            this.itemRedraw = true;
            this.alertTimer = 200 + Randomizer.nextInt(25);
        }

        this.tileCheck = false;
    }

    /**
     * Acts on the fire key by state: in play it makes a noise or, facing a map tile, steps onto
     * it; it also resumes play after the whole-map view, picks a menu entry, starts play from the
     * item screen, or skips a splash screen.
     */
    public final void onFire()
    {
        if (state == 2)
        {
            // Facing anything but the map tile, fire is a noise that on kinds 1, 3 and 4 points
            // the chase at the player's own cell and makes the enemies move soon. Kinds 2 and 5
            // ignore it apart from the vibration and sound.
            if (this.tileAhead != 7)
            {
                switch (this.levelKind)
                {
                    case 1:
                        this.targetCol = this.playerCol;
                        this.targetRow = this.playerRow;
                        this.chaseTimer = 1000;
                        if (this.moveDelay > 5)
                        {
                            this.moveDelay = 5;
                        }
                        break;
                    case 3:
                        this.targetCol = this.playerCol;
                        this.targetRow = this.playerRow;
                        this.chaseTimer = 100;
                        if (this.moveDelay > 0)
                        {
                            this.moveDelay = 1;
                        }
                        break;
                    case 4:
                        this.targetCol = this.playerCol;
                        this.targetRow = this.playerRow;
                        this.chaseTimer = 400;
                        this.moveDelay = 0;
                }

                // Vibrates at level 50 for 100 milliseconds and plays the tone sequence once.
                DeviceControl.startVibra(50, 100L);
                this.sound.play(1);
            }
            else
            {
                // Walking onto the map tile goes through moveForward, so the usual move checks and
                // oxygen cost apply before onTileEntered opens the view.
                this.moveForward();
            }
        }
        else if (state == 5)
        {
            // Leaves the whole-map view and flags every play panel so the next frame repaints the
            // full play screen.
            state = 2;
            this.pauseTimer = 1;
            this.mapRedraw = true;
            this.viewRedraw = true;
            this.markerRedraw = true;
            this.compassRedraw = true;
            this.statusRedraw = true;
            this.hudRedraw = true;
            this.messageActive = 0;
            this.alertLevel -= 2;
            owner.backgroundState = 0;
        }
        else if (state != 0 && state != 88)
        {
            if (state == 1)
            {
                switch (this.menuMode)
                {
                    case 0:
                        switch (this.menuIndex)
                        {
                            // New game: resets score to 999, oxygen to 2640 and the item to the
                            // mask, loads level 1 and goes to the item screen.
                            case 0:
                                System.gc();
                                state = 7;
                                this.backdropImage = null;
                                this.backdropImage = this.loadImage(23170, 3662);
                                this.pendingScore = 0;
                                this.oxygen = 2640;
                                this.drainTimer = 20;
                                this.score = 999;
                                this.transition = 60;
                                this.centerY = 48;
                                this.centerX = 60;
                                this.selectedItem = 0;
                                this.itemRedraw = true;
                                this.hudRedraw = true;
                                this.level = 1;
                                this.loadLevel(this.level);
                                this.menuLoaded = 0;
                                break;
                            // Continue: loads the level, score and oxygen that loadProgress read
                            // when the menu opened and goes straight to play.
                            case 1:
                                System.gc();
                                this.backdropImage = null;
                                this.backdropImage = this.loadImage(23170, 3662);
                                state = 2;
                                this.loadLevel(this.level);
                                this.menuIndex = 0;
                                this.saveProgress();
                                this.menuLoaded = 0;
                                break;
                            case 2:
                                System.gc();
                                this.backdropImage = null;
                                owner.showStoryScreen();
                                state = -1;
                                owner.backgroundState = 0;
                                this.menuIndex = 0;
                                this.menuLoaded = 0;
                                break;
                            case 3:
                                owner.midlet.quit();
                        }

                        // Leaves after any menu entry so the state 7 branch below cannot also run
                        // in the same call.
                        return;
                }
            }
            else if (state == 7)
            {
                // Starts play from the item screen. New game has already loaded level 1, so only
                // the state and the redraw flags change.
                System.gc();
                this.level = 1;
                state = 2;
                this.scrollX = 96;
                this.itemRedraw = true;
            }
        }
        else
        {
            // Only reached for the splash states 0 and 88; setting the timer to 0 makes the next
            // render move on from the current splash.
            this.menuTimer = 0;
        }
    }

    /**
     * Moves the player to a random cell when the teleporter is chosen and its cooldown has run
     * out, giving a random facing and a full repaint, and then blocks further teleports for 330
     * play frames.
     */
    public final void teleport()
    {
        if (this.selectedItem == 1 && this.teleportCooldown <= 0)
        {
            // Cells are drawn from the map's inner cells until one has tile 0; every level has a
            // free inner cell. Enemy cells also have tile 0, so the player can land on one and is
            // caught at the next tile check.
            int row = Randomizer.nextInt(this.mapHeight - 2) + 1;
            int col = Randomizer.nextInt(this.mapWidth - 2) + 1;

            // pick random cells until a free one is found
            for (int mapTile = this.tiles[row][col]; mapTile != 0; mapTile = this.tiles[row][col])
            {
                row = Randomizer.nextInt(this.mapHeight - 2) + 1;
                col = Randomizer.nextInt(this.mapWidth - 2) + 1;
            }

            this.playerCol = col;
            this.playerRow = row;
            // Any of the four facings, made valid by updateDirection for the view and movement
            // code.
            this.facing = Randomizer.nextInt(4);
            this.updateDirection();
            this.compassRedraw = true;
            this.hudRedraw = true;
            this.markerRedraw = true;
            this.viewRedraw = true;
            this.statusRedraw = true;
            this.messageActive = 0;
            // Lowers the alert by two; drawAlertIcon clamps a negative result back to 0.
            this.alertLevel -= 2;
            this.pauseTimer = 1;
            this.teleportCooldown = 330;
        }
    }

    public final void strafeRight()
    {
        // This steps to (playerRow + forwardCol, playerCol - forwardRow), the view's right. Facing
        // north that is one column east. It does not test state or a pending redraw, and it costs
        // no oxygen.
        if (this.tiles[this.playerRow + this.forwardCol][this.playerCol - this.forwardRow] < 9)
        {
            // Recording the previous cell lets a map tile push the player back here.
            // updateDirection recomputes the unchanged forward vector before the step.
            this.prevCol = this.playerCol;
            this.prevRow = this.playerRow;
            this.updateDirection();
            this.playerCol -= this.forwardRow;
            this.playerRow += this.forwardCol;
            this.tileCheck = true;
            this.mapRedraw = true;
            this.viewRedraw = true;
            if (this.levelKind == 4)
            {
                // On level kind 4 each step takes 15 off moveDelay, so from 30 two moves let the
                // enemies step; this is how they move on that kind, since updateEnemies does not
                // lower the delay there.
                this.moveDelay -= 15;
            }
        }

    }

    /**
     * Unlike strafeRight, nothing here costs oxygen or tests the state or a pending map redraw.
     */
    public final void strafeLeft()
    {
        // This steps to (playerRow - forwardCol, playerCol + forwardRow), the view's left. Facing
        // north that is one column west.
        if (this.tiles[this.playerRow - this.forwardCol][this.playerCol + this.forwardRow] < 9)
        {
            // The previous cell is saved so a map tile can send the player back here.
            this.prevCol = this.playerCol;
            this.prevRow = this.playerRow;
            this.updateDirection();
            this.playerCol += this.forwardRow;
            this.playerRow -= this.forwardCol;
            this.tileCheck = true;
            this.mapRedraw = true;
            this.viewRedraw = true;
            if (this.levelKind == 4)
            {
                this.moveDelay -= 15;
            }
        }

    }

    /**
     * In play it turns the player left (north to west, 0 wrapping to 3); turning waits while a map
     * redraw is pending. On the item screen it steps to the previous item, and on the menu to the
     * previous entry.
     */
    public final void selectPrevious()
    {
        if (!this.mapRedraw && state == 2)
        {
            --this.facing;
            if (this.facing < 0)
            {
                this.facing = 3;
            }

            this.compassRedraw = true;
            this.viewRedraw = true;
            this.markerRedraw = true;
            this.updateDirection();
        }
        else if (state == 7)
        {
            this.itemRedraw = true;
            --this.selectedItem;
            if (this.selectedItem < 0)
            {
                this.selectedItem = 2;
            }

            this.transition = 0;
        }
        else if (state == 1)
        {
            --this.menuIndex;
            // With no saved progress past level 1, stepping back from Instructions skips Continue
            // and lands on New game.
            if (this.menuMode == 0 && this.menuIndex == 1 && this.level <= 1)
            {
                this.menuIndex = 0;
            }
        }
    }

    /**
     * In play it turns the player right (west wraps to north); on the item screen and the menu it
     * steps forward.
     */
    public final void selectNext()
    {
        if (!this.mapRedraw && state == 2)
        {
            ++this.facing;
            if (this.facing > 3)
            {
                this.facing = 0;
            }

            this.compassRedraw = true;
            this.viewRedraw = true;
            this.markerRedraw = true;
            this.updateDirection();
        }
        else if (state == 7)
        {
            this.itemRedraw = true;
            ++this.selectedItem;
            if (this.selectedItem > 2)
            {
                this.selectedItem = 0;
            }

            this.transition = 0;
        }
        else if (state == 1)
        {
            ++this.menuIndex;
            // With no saved progress past level 1, stepping forward from New game skips Continue
            // and lands on Instructions.
            if (this.menuMode == 0 && this.menuIndex == 1 && this.level <= 1)
            {
                this.menuIndex = 2;
            }
        }
    }

    /**
     * Steps one cell forward when playing, no map redraw is pending and tileAhead allows it. Each
     * step costs one oxygen and marks the cell for the next tile check.
     */
    public final void moveForward()
    {
        if (!this.mapRedraw && state == 2 && this.tileAhead < 9 && this.tileAhead != 2)
        {
            this.prevCol = this.playerCol;
            this.prevRow = this.playerRow;
            this.updateDirection();
            this.playerCol += this.forwardCol;
            this.playerRow += this.forwardRow;
            if (this.levelKind == 4)
            {
                this.moveDelay -= 15;
            }

            this.viewRedraw = true;
            this.tileCheck = true;
            this.mapRedraw = true;
            --this.oxygen;
        }

    }

    /**
     * Steps one cell backward under the same rules as moveForward, but reads the cell behind
     * directly from tiles instead of relying on a cached value.
     */
    public final void moveBackward()
    {
        if (!this.mapRedraw && state == 2)
        {
            int tileBehind = this.tiles[this.playerRow - this.forwardRow][this.playerCol - this.forwardCol];
            if (tileBehind < 9 && tileBehind != 2)
            {
                this.prevCol = this.playerCol;
                this.prevRow = this.playerRow;
                this.updateDirection();
                this.playerCol -= this.forwardCol;
                this.playerRow -= this.forwardRow;
                this.viewRedraw = true;
                if (this.levelKind == 4)
                {
                    this.moveDelay -= 15;
                }

                this.tileCheck = true;
                this.mapRedraw = true;
                --this.oxygen;
            }
        }

    }

    /**
     * Turns facing into a unit step: 0 gives (0, -1), 1 gives (1, 0), 2 gives (0, 1), and any
     * other value gives (-1, 0).
     */
    public final void updateDirection()
    {
        if (this.facing == 0)
        {
            this.forwardCol = 0;
            this.forwardRow = -1;
        }
        else if (this.facing == 1)
        {
            this.forwardCol = 1;
            this.forwardRow = 0;
        }
        else if (this.facing == 2)
        {
            this.forwardCol = 0;
            this.forwardRow = 1;
        }
        else
        {
            this.forwardCol = -1;
            this.forwardRow = 0;
        }
    }

    /**
     * Draws text with the small proportional font, treating y as the vertical centre of the line,
     * and returns its width in pixels.
     */
    public final int drawText(Graphics g, String text, int x, int y, int anchor)
    {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        int height = font.getHeight();
        int textWidth = font.stringWidth(text);
        // top = y - height / 2, so a 12-pixel font drawn at y 87 starts at 81.
        int top = y - height / 2;
        if (state == 1)
        {
            // outlined text on the menu
            g.setColor(0);
            // On the menu three black copies offset by a pixel are drawn before a white copy,
            // giving an outline. In other states the text is drawn once in the colour already set.
            g.drawString(text, x - 0, top + 2, anchor);
            g.drawString(text, x - 2, top + 2, anchor);
            g.drawString(text, x - 1, top + 3, anchor);
            g.setColor(-1);
            g.drawString(text, x - 1, top + 2, anchor);
        }
        else
        {
            g.drawString(text, x + 2, top + 2, anchor);
        }

        return textWidth;
    }

    /**
     * Sets the drawing colour directly in colour mode; otherwise it uses the smallest of the three
     * components as a grey level, so (120, 200, 90) becomes grey 90.
     */
    public final void setColour(Graphics g, int red, int green, int blue)
    {
        if (this.colourMode)
        {
            g.setColor(red, green, blue);
        }
        else
        {
            // monochrome displays use the lowest component as grey level
            int lower = green < red ? green : red;
            int lowest = blue < lower ? blue : lower;
            g.setColor(lowest, lowest, lowest);
        }
    }

    /**
     * Decodes one image from length bytes of the sprite sheet starting at startPos; the offset
     * pairs used elsewhere must line up with image boundaries in that array, or createImage
     * throws.
     */
    public final Image loadImage(final int startPos, final int length)
    {
        return Image.createImage(this.spriteSheet, startPos, length);
    }

    /**
     * Reads the sprite sheet resource into a 34954-byte array the first time it is called. The
     * largest image offset used, 31664 plus 3290, ends exactly at 34954.
     */
    public final void loadSpriteSheet()
    {
        if (this.spriteSheet == null)
        {
            InputStream stream = null;

            try
            {
                // If the resource is missing the stream is null and readFully throws, which the
                // empty catch swallows, leaving a zero-filled array.
                stream = this.getClass().getResourceAsStream("/d");
                this.spriteSheet = new byte[34954];
                // readFully keeps reading until the array is full and throws EOFException if the
                // resource is shorter.
                new DataInputStream(stream).readFully(this.spriteSheet);
            }
            catch (Exception e)
            {
            }
            finally
            {
                // The stream is closed in the finally block whether or not the read succeeded.
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }
}
