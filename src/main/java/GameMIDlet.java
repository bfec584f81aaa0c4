import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the Game canvas, loads level 1 (or the game.level property's), shows it and
 * starts the frame loop.
 */
public class GameMIDlet extends MIDlet {
	private Game game;

	protected void startApp() {
		if (game == null) {
			game = new Game();
			// -Dgame.level=n starts at level n, for testing.
			String level = System.getProperty("game.level");
			Game.loadLevel(level == null ? 1 : Integer.parseInt(level));
			game.start();
		}
		// Fetched on every start, including a start after a pause; only the first call above
		// builds the game and loads the level.
		Game.display = Display.getDisplay(this);
		Game.display.setCurrent(game);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		Game.stop();
	}
}
