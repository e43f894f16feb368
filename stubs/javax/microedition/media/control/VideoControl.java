/*
 * Stand-in for the JSR-135 (Mobile Media API) interface javax.microedition.media.control.VideoControl,
 * which the MicroEmulator 2.0.4 jar lacks: the camera preview and snapshot control of a Player. The
 * camera stand-in (stubs/javax/microedition/media/Manager.java) gives one.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * Only part of JSR-135 VideoControl: USE_GUI_PRIMITIVE and the display size and location methods
 * are absent.
 */
public interface VideoControl extends javax.microedition.media.Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreen) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
