// Stand-in for javax.microedition.m3g (JSR-184, the phone's 3-D renderer), which no registry serves.
// It holds only the classes and members the game calls, keeps what it is given and draws nothing.
package javax.microedition.m3g;

/** The renderer: one target at a time, bound around the rendering, which draws nothing here. */
public class Graphics3D {
	private static Graphics3D instance;
	private Object target;
	private Camera camera;

	public static Graphics3D getInstance() {
		if (instance == null)
			instance = new Graphics3D();
		return instance;
	}

	public void bindTarget(Object target) {
		if (target == null)
			throw new NullPointerException("target is null");
		if (this.target != null)
			throw new IllegalStateException("a target is already bound");
		this.target = target;
	}

	public void releaseTarget() {
		target = null;
	}

	/** The camera for rendering single nodes; a null transform is the identity. */
	public void setCamera(Camera camera, Transform transform) {
		// The transform is ignored here; M3G places the camera with it.
		this.camera = camera;
	}

	public void render(Node node, Transform transform) {
		if (node == null)
			throw new NullPointerException("node is null");
		if (target == null || camera == null)
			throw new IllegalStateException("no target or no camera");
	}

	public void render(World world) {
		if (world == null)
			throw new NullPointerException("world is null");
		if (target == null || world.activeCamera == null)
			throw new IllegalStateException("no target or no active camera");
	}
}
