package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import example.formike.ForMikeMIDlet;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless, as the emulator does, then stops its loop so
 * that each test draws the frames itself.
 */
public abstract class EmulatedMidlet
{
    protected ForMikeMIDlet midlet;
    protected GameCanvas canvas;
    protected Game game;
    protected Image screen;

    @Before
    public void startMidlet() throws InterruptedException
    {
        Headless.main(new String[] {"--appclassloader", "system", "example.formike.ForMikeMIDlet"});
        midlet = (ForMikeMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        game = canvas.game;
        stopLoop();
        screen = Image.createImage(120, 96);
    }

    protected void stopLoop() throws InterruptedException
    {
        Thread loop = canvas.gameThread;
        canvas.stopGameThread();
        if (loop != null)
        {
            loop.join(1000);
        }

        // callSerially runs after the repaints already asked for, so no paint is left pending.
        CountDownLatch painted = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(painted::countDown);
        assertTrue(painted.await(2, TimeUnit.SECONDS));
    }

    protected void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            game.render(screen.getGraphics());
        }
    }

    /** Draws frames until the state is reached, failing past the limit. */
    protected void until(int state, int limit)
    {
        for (int i = 0; game.state != state; i++)
        {
            assertTrue("state " + state + " not reached, still " + game.state, i < limit);
            frames(1);
        }
    }

    /** Presses each key, '0' to '9' or '*', with one frame after each. */
    protected void keys(String keys)
    {
        for (int i = 0; i < keys.length(); i++)
        {
            canvas.keyPressed(keys.charAt(i));
            frames(1);
        }
    }

    /** Plays the splash through to the menu, and draws the menu's first frame. */
    protected void toMenu()
    {
        until(1, 50);
        frames(1);
    }

    /** From the splash, starts a new game with the item at that place in the item choice. */
    protected void newGame(int item)
    {
        toMenu();
        keys("5");
        for (int i = 0; i < item; i++)
        {
            keys("6");
        }

        keys("5");
    }

    /** Stops enemy and oxygen updates, which render runs when pauseTimer reaches 0. */
    protected void holdEnemies()
    {
        game.pauseTimer = Integer.MAX_VALUE;
    }

    /** Loads the level in play, with enemies held, and draws its first frame. */
    protected void playLevel(int level)
    {
        game.loadLevel(level);
        holdEnemies();
        frames(1);
    }

    /** Waits for the display, which the emulator switches on its own thread. */
    protected void assertShown(Displayable displayable) throws InterruptedException
    {
        Display display = Display.getDisplay(midlet);
        for (int i = 0; i < 100 && display.getCurrent() != displayable; i++)
        {
            Thread.sleep(20);
        }

        assertSame(displayable, display.getCurrent());
    }

    protected int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
