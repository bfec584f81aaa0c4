// Stand-in for javax.microedition.m3g (JSR-184, the phone's 3-D renderer), which no registry serves.
// It holds only the classes and members the game calls, keeps what it is given and draws nothing.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {
	private static final byte[] M3G = { (byte) 0xab, 'J', 'S', 'R', '1', '8', '4', (byte) 0xbb, '\r', '\n', 0x1a, '\n' };
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };

	/**
	 * Reads a resource and tells its kind by its first bytes, as M3G does: an M3G file gives a
	 * mesh, a PNG file an image. A resource that is missing or of another kind is an IOException.
	 */
	public static Object3D[] load(String name) throws IOException {
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null)
			throw new IOException("cannot read " + name);
		byte[] head = new byte[M3G.length];
		int n = 0;
		try {
			for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; n += r)
				;
		} finally {
			in.close();
		}
		if (startsWith(head, n, M3G))
			return new Object3D[] { new Mesh() };
		if (startsWith(head, n, PNG))
			return new Object3D[] { new Image2D() };
		throw new IOException(name + " is neither an M3G nor a PNG file");
	}

	private static boolean startsWith(byte[] head, int n, byte[] id) {
		if (n < id.length)
			return false;
		for (int i = 0; i < id.length; i++)
			if (head[i] != id[i])
				return false;
		return true;
	}
}
