import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the Game canvas, loads level 1, shows it and starts the frame loop.
 */
public class GameMIDlet extends MIDlet {
	private Game game;

	protected void startApp() {
		if (game == null) {
			game = new Game();
			Game.loadLevel(1);
			game.start();
		}
		Game.display = Display.getDisplay(this);
		Game.display.setCurrent(game);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		Game.stop();
	}
}
