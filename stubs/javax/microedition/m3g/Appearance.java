// Stand-in for javax.microedition.m3g (JSR-184, the phone's 3-D renderer), which no registry serves.
// It holds only the classes and members the game calls, keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
	Texture2D[] textures = new Texture2D[1];

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}
}
