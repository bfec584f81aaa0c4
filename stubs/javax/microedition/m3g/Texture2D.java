// Stand-in for javax.microedition.m3g (JSR-184, the phone's 3-D renderer), which no registry serves.
// It holds only the classes and members the game calls, keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Object3D {
	Image2D image;

	public Texture2D(Image2D image) {
		// Unlike M3G, no power-of-two size check.
		if (image == null)
			throw new NullPointerException("image is null");
		this.image = image;
	}
}
