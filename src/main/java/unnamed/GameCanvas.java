package unnamed;

import example.formike.ForMikeMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements CommandListener, Runnable {

	// screen size
	public int width = getWidth();
	/**
	 * The size is read once at construction; paint fills and centers with these values, not the
	 * current size.
	 */
	public int height = getHeight();

	// currently running MIDlet
	public ForMikeMIDlet midlet;

	// run/pause the game
	public volatile Thread gameThread = null;
	
	// interval to wait before each call of thread run method
	public int frameIntervalMillis = 100;
	
	// whether the display supports color
	public final boolean colorDisplay;

	// background fill is pending while not -1; the fill color is its negation
	public int backgroundState = 1;

	// game session
	public Game game;

	// command to exit the MIDlet
	public final Command exitCommand;

	public final void showStoryScreen() {
		midlet.showStoryScreen();
	}

	public GameCanvas(ForMikeMIDlet midlet, Display display) {
		this.midlet = midlet;

		// get the properties of the display
		colorDisplay = display.isColor();

		// create an instance of the main game
		game = new Game(colorDisplay, this);

		// load the initial level
		game.loadLevel(game.level);

		setCommandListener(this);

		// exit command so that the user can quit the MIDlet
		exitCommand = new Command("Exit", Command.EXIT, 1);
		addCommand(exitCommand);
	}

	/**
	 * Replacing gameThread makes any older loop exit at its next check, so repeated calls leave
	 * one loop running.
	 */
	public final synchronized void startGameThread() {
		// create and start the gameThread, activating run()
		gameThread = new Thread(this);
		gameThread.start();
	}

	public final void commandAction(Command c, Displayable s) {
		if (c == exitCommand) {
			// clear off heap memory
			System.gc();
			midlet.quit();
		}
	}

	/**
	 * This does not interrupt anything. A waiting loop notices only after its wait, up to
	 * frameIntervalMillis later.
	 */
	public final synchronized void stopGameThread() {
		// run() ends once gameThread no longer matches its thread
		gameThread = null;
	}

	public final void run() {
		Thread thisThread = Thread.currentThread();
		
		try {
			while (thisThread == gameThread) {
				long frameTime = System.currentTimeMillis();
				// repaint only queues a request, so the measured time is short. For example, 3 ms
				// gives a 97 ms wait.
				repaint(0, 0, getWidth(), getHeight()); // calls paint() method below 
				frameTime = System.currentTimeMillis() - frameTime;
				if (frameTime < frameIntervalMillis) {
					// wait needs this object's monitor. It releases the monitor while waiting, so
					// start and stop are not blocked.
					synchronized (this) {
						wait(frameIntervalMillis - frameTime);
					}
				}
			}
		} catch (InterruptedException e) {
			// just move on
		} catch (Exception e) {
			// ignore
		}
	}

	public final void paint(Graphics g) {
		try {
			// fill the whole screen once while a background fill is pending
			if (backgroundState != -1) {
				// Clears any leftover translation so the fill covers the real screen.
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				g.setClip(0, 0, width, height);
				// For the initial 1 this sets -1, whose low 24 RGB bits are 0xFFFFFF.
				g.setColor(backgroundState * -1);
				g.fillRect(0, 0, width, height);
				g.setColor(0);
				// The fill is skipped on later frames until backgroundState changes again.
				backgroundState = -1;
			}

			// center the 120x96 game area
			g.translate(
					(width - 120 >> 1)
							- g.getTranslateX(),
					(height - 96 >> 1)
							- g.getTranslateY());

			// The origin is now absolute at ((width - 120) >> 1, (height - 96) >> 1), because -
			// binds tighter than >>. A 176x208 screen gives 28, 56.
			game.render(g);
		} catch (Exception e) {
			// ignore
		}
	}

	public final void keyPressed(int keyCode) {
		// Number keys are matched first, so a key that is also a game action triggers one handler,
		// not two.
		int gameAction = getGameAction(keyCode);

		try {
			// number keys first, then game actions for other keys
			switch (keyCode) {
			case KEY_NUM5:
				game.onFire();
				break;
			case KEY_NUM1:
				// 1 - strafe left
				game.strafeLeft();
				break;
			case KEY_NUM2:
				// 2 - move forward or up
				game.moveForward();
				break;
			case KEY_NUM3:
				// 3 - strafe right
				game.strafeRight();
				break;
			case KEY_NUM4:
				// 4 - select backward
				game.selectPrevious();
				break;
			case KEY_NUM6:
				// 6 - select forward
				game.selectNext();
				break;
			case KEY_NUM8:
				// 8 - move backward or down
				game.moveBackward();
				break;
			case KEY_NUM0:
				game.teleport();
				break;
			case KEY_STAR:
				game.commitScore();
				break;
			default:
				switch (gameAction) {
				// 2 - rise or move
				case UP:
					game.moveForward();
					break;
				// 4 - select back
				case LEFT:
					game.selectPrevious();
					break;
				// 5 - fire
				case FIRE:
					game.onFire();
					break;
				// 6 - select forward
				case RIGHT:
					game.selectNext();
					break;
				// 8 - fall or move
				case DOWN:
					game.moveBackward();
					break;
				default:
					break;
				}
			}

		} catch (Exception e) {
			// ignore
		}

	}

}
