import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Sound: every id the code plays has its resource, and playing goes on without an audio device. */
public class SoundTest {
	@Test
	public void everySoundTheCodePlaysHasItsFileAndPlayingKeepsTheLoopGoing() throws Exception {
		Pattern call = Pattern.compile("Game\\.play(Sound|Effect)\\((\\d+)\\)");
		int found = 0;
		for (File f : new File("src/main/java").listFiles()) {
			byte[] b = new byte[(int) f.length()];
			FileInputStream in = new FileInputStream(f);
			in.read(b);
			in.close();
			Matcher m = call.matcher(new String(b, "UTF-8"));
			while (m.find()) {
				assertNotNull("sound " + m.group(2), Game.class.getResourceAsStream("/sounds/" + m.group(2) + ".wav"));
				found++;
			}
		}
		assertTrue(found > 20);
		Game.loadLevel(1);
		Hero hero = Entity.player;
		int x = hero.posX;
		Game.press(0x2000);
		for (int i = 0; i < 20; i++) {
			Game.playSound(14 + i % 7);
			Game.playEffect(15);
			Game.update();
		}
		assertTrue("the frame loop went on", hero.posX > x);
	}
}
