/*
 * Tests the game's sound. One test scans the sources for calls to Game.playSound and
 * Game.playEffect with literal ids and checks that each has a /sounds/<id>.wav resource, then
 * plays sounds while frames run. The other registers a logging mixer provider through the thread's
 * context class loader and checks that a sound played twice is opened, started and closed twice.
 * All clips write to the shared static log, which that test clears first.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.Test;

/** Sound: every id the code plays has its resource, and playing goes on without an audio device. */
public class SoundTest {
	@Test
	public void everySoundTheCodePlaysHasItsFileAndPlayingKeepsTheLoopGoing() throws Exception {
		// Only calls whose argument is a literal number match; an id passed in a variable is not
		// checked.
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
		// Requiring more than 20 matches catches a scan that finds nothing, for instance when it
		// runs from the wrong working directory.
		assertTrue(found > 20);
		Game.loadLevel(1);
		Hero hero = Entity.player;
		int x = hero.posX;
		Game.press(0x2000);
		for (int i = 0; i < 20; i++) {
			// This cycles through ids 14 to 20 while RIGHT is held.
			Game.playSound(14 + i % 7);
			Game.playEffect(15);
			Game.update();
		}
		assertTrue("the frame loop went on", hero.posX > x);
	}

	static final StringBuilder log = new StringBuilder();

	/**
	 * A stand-in audio device for Java Sound, found through the thread's class loader: its clips
	 * log what is done to them, and each sound ends at once with the STOP event a real clip sends.
	 */
	public static class Device extends MixerProvider {
		static final Mixer.Info INFO = new Mixer.Info("stand-in", "test", "logs its clips", "1") {
		};

		public Mixer.Info[] getMixerInfo() {
			return new Mixer.Info[] { INFO };
		}

		public Mixer getMixer(Mixer.Info info) {
			// Each getLine returns a new clip; any method that is not named gets a default value
			// from none.
			return (Mixer) proxy(Mixer.class, (p, m, a) -> m.getName().equals("getLine") ? clip()
					: m.getName().equals("getMixerInfo") ? INFO : m.getName().equals("isLineSupported") ? (Object) true
					: m.getName().equals("getMaxLines") ? (Object) (-1) : none(m.getReturnType()));
		}

		static Clip clip() {
			// A one-element array lets the handler lambda change the open flag.
			boolean[] open = { false };
			Vector<LineListener> listeners = new Vector<>();
			return (Clip) proxy(Clip.class, (p, m, a) -> {
				String name = m.getName();
				if (name.equals("open") || name.equals("close")) {
					open[0] = name.equals("open");
					log.append(name).append(' ');
				} else if (name.equals("addLineListener"))
					listeners.add((LineListener) a[0]);
				else if (name.equals("start")) {
					log.append(open[0] ? "start " : "start-on-closed ");
					// The copy lets a listener remove itself inside update without changing the
					// list that is being iterated.
					for (LineListener l : new Vector<>(listeners))
						l.update(new LineEvent((Clip) p, LineEvent.Type.STOP, 0));
				} else if (name.equals("isOpen"))
					return open[0];
				return none(m.getReturnType());
			});
		}

		static Object proxy(Class<?> type, java.lang.reflect.InvocationHandler h) {
			return Proxy.newProxyInstance(SoundTest.class.getClassLoader(), new Class<?>[] { type }, h);
		}

		static Object none(Class<?> type) {
			// Boolean, int, long and float return types get false or zero; every other type gets
			// null.
			return type == boolean.class ? (Object) false : type == int.class ? (Object) 0
					: type == long.class ? (Object) 0L : type == float.class ? (Object) 0f : null;
		}
	}

	@Test
	public void theSameSoundPlayedAgainIsHeardAgain() throws Exception {
		Path dir = Files.createTempDirectory("device");
		// The service file names Device as a MixerProvider, so Java Sound can find it through the
		// context class loader set below.
		Path services = dir.resolve("META-INF/services/" + MixerProvider.class.getName());
		Files.createDirectories(services.getParent());
		Files.write(services, Device.class.getName().getBytes("UTF-8"));
		ClassLoader before = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toUri().toURL() }, before));
		// This system property makes Java Sound take its default Clip from the Device provider.
		System.setProperty(Clip.class.getName(), Device.class.getName());
		try {
			log.setLength(0);
			Game.playSound(17);
			Game.playSound(17);
		} finally {
			// The property and the loader are restored even if playing throws, so later tests see
			// the normal audio setup.
			System.clearProperty(Clip.class.getName());
			Thread.currentThread().setContextClassLoader(before);
		}
		// Each play opens the clip and starts it, and closes it after the STOP event, so the
		// second play runs the same three steps again.
		assertEquals("open start close open start close ", log.toString());
	}
}
