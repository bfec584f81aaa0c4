// Stand-in for javax.microedition.m3g (JSR-184, the phone's 3-D renderer), which no registry serves.
// It holds only the classes and members the game calls, keeps what it is given and draws nothing.
package javax.microedition.m3g;

/** Only a parameter type here: the game passes null, which M3G takes as the identity. */
public class Transform {
}
