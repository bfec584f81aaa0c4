// Stand-in for javax.microedition.m3g (JSR-184, the phone's 3-D renderer), which no registry serves.
// It holds only the classes and members the game calls, keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
	float[] projection;

	/** A parallel projection: the view volume's height in camera units, its aspect ratio and depth. */
	public void setParallel(float fovy, float aspectRatio, float near, float far) {
		if (fovy <= 0 || aspectRatio <= 0 || near == far)
			throw new IllegalArgumentException("bad parallel projection");
		projection = new float[] { fovy, aspectRatio, near, far };
	}
}
