/*
 * Shows text in a form with a single Back command that returns to the game. The Back handler
 * adjusts the game's menu and state, then resumes play through startApp.
 */
package unnamed;

import example.formike.ForMikeMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class StoryScreen extends Form implements CommandListener {
	public final ForMikeMIDlet midlet;
	public final Command backCommand;

	public StringItem[] paragraphs;
	public int index;

	public StoryScreen(final ForMikeMIDlet midlet, final String title,
			final String[] texts) {
		super(title);

		this.midlet = midlet;

		// Each text goes into an untitled StringItem. An empty texts array makes the later
		// paragraphs[0] access throw.
		paragraphs = new StringItem[texts.length];
		for (int i = 0; i < texts.length; i++) {
			paragraphs[i] = new StringItem("", texts[i]);
		}

		index = 0;
		// Only the item at index 0 is added to the form here.
		append(paragraphs[index]);

		// the command listener is just to exit the story screen
		backCommand = new Command("Back", Command.BACK, 2);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		// on the back command, go back to the game canvas
		if (c == backCommand) {
			// Level 1 selects menu entry 0 and any higher level selects entry 1. A negative state
			// is lifted to 1 before play resumes.
			if (midlet.gameCanvas.game.level > 1)
				midlet.gameCanvas.game.menuIndex = 1;
			else
				midlet.gameCanvas.game.menuIndex = 0;

			if (midlet.gameCanvas.game.state < 0)
				midlet.gameCanvas.game.state = 1;

			// start the game
			midlet.startApp();
		}
	}
}
