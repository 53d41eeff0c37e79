/*
 * Links the MIDlet lifecycle to the game canvas. The constructor builds the canvas, which loads
 * the starting level. startApp shows the canvas and starts its frame loop, and pauseApp and
 * destroyApp stop that loop. showStoryScreen stops the loop and swaps in a text form, and that
 * form's Back command calls startApp again to bring the game back.
 */
package example.formike;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.StoryScreen;

public class ForMikeMIDlet extends MIDlet {
	/**
	 * StoryScreen reaches the game session through this field when Back is chosen.
	 */
	public GameCanvas gameCanvas;
	/**
	 * A new form replaces this on every call to showStoryScreen.
	 */
	public StoryScreen storyScreen;

	public ForMikeMIDlet() {
		// initialize the GameCanvas instance
		gameCanvas = new GameCanvas(this, Display.getDisplay(this));
	}

	/**
	 * Stopping only clears gameThread, so run() leaves its loop at the next check and no repaints
	 * are queued while the form is shown.
	 */
	public final void showStoryScreen() {
		// stop the game update/render loop
		gameCanvas.stopGameThread();

		// create a form for story and instructions
		storyScreen = new StoryScreen(this, "Quarantine", new String[] {
				"You are Steve Bishop, the head chef on the space cruiser "
						+

						"'Intrepid', who one day wakes to find that the whole "
						+
						"crew has vanished, and that the ship has been "
						+
						"infested with aliens! Using your cunning and guile "
						+
						"you must outwit the aliens and escape the ship "
						+
						"before the self-destruct timer reaches zero. There "
						+
						"is an escape pod on the 25th level of the ship..."
						+
						"but can you make it?"
						+
						" Keep on the look out for oxygen cylinders as the "
						+
						"ship's oxygen supply is almost non-existent. The "
						+
						"'2', '4', '6' and '8' keys (or the direction pad if "
						+
						"available) are used to move, and '1' and '3' can be "
						+
						"used to sidestep. By pushing '5' (or the Fire "
						+
						"button), you can make a noise which will in some "
						+
						"cases distract any nearby aliens, shown on the "
						+
						"scanner at the bottom of the screen. At the start "
						+
						"of the game you get a choice of one piece of "
						+
						"equipment which you must then use for the rest of "
						+
						"the game, so choose carefully. And be careful not "
						+
						"to get caught as you will be sent back to the start "
						+
						"of the level, wasting valuable time! Your progress "
						+
						"will be saved throughout the game, allowing you to "
						+
						"continue play from wherever you last left off. "
						+
						"Press the star key, '*' to re-start the game." });

		// show the story screen
		Display.getDisplay(this).setCurrent(storyScreen);
	}

	/**
	 * The platform calls this on start and resume, and StoryScreen's Back command calls it too.
	 * Each call starts a new thread, and an older loop ends once it sees gameThread replaced.
	 */
	public final void startApp() {
		// set the Display canvas to the game canvas
		Display.getDisplay(this).setCurrent(gameCanvas);

		// start the game update/render loop
		gameCanvas.startGameThread();
	}

	public final void pauseApp() {
		// stop the game thread
		gameCanvas.stopGameThread();

		// Pausing resets the game's fadeTimer to 2.
		gameCanvas.game.fadeTimer = 2;

		// A state of 3 is changed to 2 before the game resumes.
		if (gameCanvas.game.state == 3)
			gameCanvas.game.state = 2;

		// In state 5 the game gets the same call that the 5 key or Fire makes.
		if (gameCanvas.game.state == 5)
			gameCanvas.game.onFire();
	}

	public final void destroyApp(boolean unconditional) {
		// stop the game thread
		gameCanvas.stopGameThread();
	}

	/**
	 * notifyDestroyed does not call destroyApp itself, so the loop is stopped first.
	 */
	public final void quit() {
		// trigger clean up and close of MIDlet
		destroyApp(false);
		notifyDestroyed();
	}

}
