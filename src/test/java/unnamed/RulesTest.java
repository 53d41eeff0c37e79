/*
 * Checks the rules that several jobs rest on, each in isolation. The sprite sheet test builds Game
 * through its own class loader whose resource streams give at most 1000 bytes a read, and compares
 * the loaded sheet with the resource read byte by byte. The other tests set fields straight away,
 * then press keys or call drawAlertIcon and updateEnemies to check teleport, sidestep, alert tiers
 * and the wander step.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The rules that the jobs rest on: the sprite sheet's load, teleport, sidestep, the alert icon's
 * tiers, and the wander step of a boxed-in enemy.
 */
public class RulesTest extends EmulatedMidlet
{
    /** The sheet is read whole from a stream that hands out at most 1000 bytes a read. */
    @Test
    public void spriteSheetIsReadWholeInShortReads() throws Exception
    {
        // Classes other than Game go to this parent, so GameCanvas stays the test's own class and
        // getConstructor can match it.
        ClassLoader parent = Game.class.getClassLoader();
        ClassLoader shortReads = new ClassLoader(parent)
        {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                if (!name.equals(Game.class.getName()))
                {
                    return super.loadClass(name, resolve);
                }

                // Defining Game in this loader sends its resource reads through the
                // getResourceAsStream below.
                byte[] code = readAll(parent.getResourceAsStream("unnamed/Game.class"));
                return defineClass(name, code, 0, code.length);
            }

            @Override
            public InputStream getResourceAsStream(String name)
            {
                return new FilterInputStream(parent.getResourceAsStream(name))
                {
                    @Override
                    public int read(byte[] buffer, int offset, int length) throws IOException
                    {
                        // Caps each read at 1000 bytes, so loading the sheet needs several reads.
                        return super.read(buffer, offset, Math.min(length, 1000));
                    }
                };
            }
        };

        // This Game is a different class from the test's own, so its fields are read by
        // reflection, not by a cast.
        Object loaded = shortReads.loadClass(Game.class.getName()).getConstructor(boolean.class, GameCanvas.class)
                .newInstance(true, null);
        byte[] sheet = (byte[]) loaded.getClass().getField("spriteSheet").get(loaded);
        assertArrayEquals(readAll(parent.getResourceAsStream("d")), sheet);
        assertNotNull(loaded.getClass().getField("wallImage").get(loaded));
    }

    private static byte[] readAll(InputStream stream)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = stream)
        {
            // Reads one byte at a time, so the expected bytes don't depend on read sizes.
            for (int b = in.read(); b >= 0; b = in.read())
            {
                bytes.write(b);
            }
        }
        catch (IOException e)
        {
            // An IOException fails the test.
            throw new AssertionError(e);
        }

        return bytes.toByteArray();
    }

    /**
     * The timeout fails the test if the search for a free cell never ends.
     */
    @Test(timeout = 10000)
    public void teleportOnLevel21LandsOnAFreeCell()
    {
        newGame(1);
        playLevel(21);
        for (int i = 0; i < 50; i++)
        {
            game.teleportCooldown = 0;
            canvas.keyPressed(Canvas.KEY_NUM0);
            // Each of 50 teleports on level 21 lands on a tile of 0.
            assertEquals(0, game.tiles[game.playerRow][game.playerCol]);
        }
    }

    @Test
    public void teleportFacesEveryWay()
    {
        newGame(1);
        holdEnemies();
        boolean[] seen = new boolean[4];
        // 200 teleports are expected to show all four facings.
        for (int i = 0; i < 200; i++)
        {
            game.teleportCooldown = 0;
            canvas.keyPressed(Canvas.KEY_NUM0);
            seen[game.facing] = true;
        }

        for (int facing = 0; facing < 4; facing++)
        {
            assertTrue("facing " + facing, seen[facing]);
        }
    }

    @Test
    public void sidestepGoesToTheViewsLeftAndRight()
    {
        newGame(0);
        playLevel(24);
        // Row and column steps to the view's left for north, east, south and west; right is the
        // opposite.
        int[][] left = {{0, -1}, {-1, 0}, {0, 1}, {1, 0}};
        for (int facing = 0; facing < 4; facing++)
        {
            for (int side = 1; side >= -1; side -= 2)
            {
                game.playerRow = 9;
                game.playerCol = 3;
                game.facing = facing;
                // updateDirection follows the facing set straight away; side 1 is key 1, to the
                // left, and -1 is key 3, to the right.
                game.updateDirection();
                keys(side == 1 ? "1" : "3");
                // Worked case: facing 1, key 1 gives row 9 - 1 = 8, column 3.
                assertEquals("row, facing " + facing, 9 + side * left[facing][0], game.playerRow);
                assertEquals("column, facing " + facing, 3 + side * left[facing][1], game.playerCol);
            }
        }
    }

    @Test
    public void alertIconTiersFollowOxygen()
    {
        newGame(0);
        // Setting alertLevel to 5 first shows what each oxygen value leaves: 299 gives 8, 300
        // gives 7, and 79 and 680 leave it at 5.
        int[][] oxygenThenLevel = {{79, 5}, {299, 8}, {300, 7}, {680, 5}};
        for (int i = 0; i < oxygenThenLevel.length; i++)
        {
            game.oxygen = oxygenThenLevel[i][0];
            game.alertLevel = 5;
            game.drawAlertIcon(screen.getGraphics());
            assertEquals("oxygen " + game.oxygen, oxygenThenLevel[i][1], game.alertLevel);
        }

        game.alertLevel = -2;
        game.drawAlertIcon(screen.getGraphics());
        // A negative level is raised to 0.
        assertEquals(0, game.alertLevel);
    }

    @Test
    public void boxedInEnemyStaysPut()
    {
        newGame(0);
        // Tile 9 closes cells next to enemy 1 at row 5, column 6.
        game.tiles[6][6] = 9;
        game.tiles[5][7] = 9;
        game.moveDelay = 0;
        // Zero delay and no chase make the next update a wander step.
        game.chaseTimer = 0;
        game.updateEnemies(screen.getGraphics());
        assertEquals(5, game.enemyRow[1]);
        assertEquals(6, game.enemyCol[1]);
        // The enemy keeps its cell, which still holds one occupant.
        assertEquals(1, game.occupancy[5][6]);
    }
}
