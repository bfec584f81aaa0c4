// Stand-in for javax.microedition.m3g (JSR-184, the phone's 3-D renderer), which no registry serves.
// It holds only the classes and members the game calls, keeps what it is given and draws nothing.
package javax.microedition.m3g;

/** A scene graph node; on the phone the transform members belong to Transformable, its base. */
public abstract class Node extends Object3D {
	Node parent;
	float[] translation = new float[3];
	float[] orientation = { 0, 0, 0, 1 };

	public void setTranslation(float tx, float ty, float tz) {
		translation[0] = tx;
		translation[1] = ty;
		translation[2] = tz;
	}

	/** An angle in degrees about an axis; a zero axis is allowed only with no angle. */
	public void setOrientation(float angle, float ax, float ay, float az) {
		if (angle != 0 && ax == 0 && ay == 0 && az == 0)
			throw new IllegalArgumentException("zero rotation axis");
		orientation[0] = angle;
		orientation[1] = ax;
		orientation[2] = ay;
		orientation[3] = az;
	}
}
