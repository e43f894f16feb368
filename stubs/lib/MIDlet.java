/*
 * Stand-in for the clone tool's runtime class lib.MIDlet: the base of each app's MIDlet. It is a
 * plain javax.microedition.midlet.MIDlet, so the host (MicroEmulator) runs it by class name.
 */
package lib;

public abstract class MIDlet extends javax.microedition.midlet.MIDlet {
}
