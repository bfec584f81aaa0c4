// Stand-in for javax.microedition.m3g (JSR-184, the phone's 3-D renderer), which no registry serves.
// It holds only the classes and members the game calls, keeps what it is given and draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {
	/**
	 * Applies the animations at a world time in ms and returns how long the pose stays valid. A
	 * stand-in object has no animation tracks, so its pose holds for ever.
	 */
	public final int animate(int time) {
		return Integer.MAX_VALUE;
	}
}
