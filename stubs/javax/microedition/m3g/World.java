// Stand-in for javax.microedition.m3g (JSR-184, the phone's 3-D renderer), which no registry serves.
// It holds only the classes and members the game calls, keeps what it is given and draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

/** The root of a scene; on the phone addChild belongs to Group, its base. */
public class World extends Node {
	Vector children = new Vector();
	Camera activeCamera;

	/** A node has one parent, and a world is never a child. */
	public void addChild(Node child) {
		if (child == null)
			throw new NullPointerException("child is null");
		if (child instanceof World || child == this || child.parent != null)
			throw new IllegalArgumentException("child cannot be added");
		child.parent = this;
		children.addElement(child);
	}

	public void setActiveCamera(Camera camera) {
		if (camera == null)
			throw new NullPointerException("camera is null");
		activeCamera = camera;
	}
}
