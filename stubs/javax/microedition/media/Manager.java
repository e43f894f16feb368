/*
 * Stand-in for the camera of a device: the JSR-135 (Mobile Media API) class
 * javax.microedition.media.Manager of MicroEmulator 2.0.4, whose createPlayer(String) gives no
 * player at all (null), so no "capture://" locator can be opened. This copy, found before the
 * emulator's on the class path, does what the emulator's does (sampled and MIDI audio from a
 * stream, tones), and for "capture://image" or "capture://video" gives a camera with a
 * VideoControl whose getSnapshot returns a blank (white) PNG image of the asked size
 * ("width=W&height=H" in the image type) or, without one, of the screen it was shown on. A host
 * announces the camera to the MIDlet with the system property video.snapshot.encodings.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    /**
     * A null locator gives null here, while JSR-135 throws IllegalArgumentException. Any other
     * non-capture locator also gives null, where JSR-135 throws MediaException.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://")) {
            return new Camera();
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // An unknown type gives null here, while JSR-135 throws MediaException. A null type throws
        // NullPointerException above, where JSR-135 guesses the type.
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }

    /** The camera: a player in its states and its video control; the picture is blank. */
    private static final class Camera implements Player, VideoControl {
        private int state = UNREALIZED;
        private Object display;

        public void realize() {
            state = Math.max(state, REALIZED);
        }

        public void prefetch() {
            state = Math.max(state, PREFETCHED);
        }

        public void start() {
            state = STARTED;
        }

        public void stop() {
            state = Math.min(state, PREFETCHED);
        }

        public void deallocate() {
            state = Math.min(state, REALIZED);
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "image/png";
        }

        public void setLoopCount(int count) {
        }

        /**
         * Listeners are dropped, so no player events are ever sent, unlike JSR-135.
         */
        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[] { this };
        }

        public Control getControl(String type) {
            return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            display = arg;
            return null;
        }

        public void setDisplayFullScreen(boolean fullScreen) {
        }

        public void setVisible(boolean visible) {
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            if (state == CLOSED) {
                throw new MediaException("closed");
            }
            int w = param(imageType, "width");
            int h = param(imageType, "height");
            if ((w <= 0 || h <= 0) && display instanceof javax.microedition.lcdui.Displayable) {
                w = ((javax.microedition.lcdui.Displayable) display).getWidth();
                h = ((javax.microedition.lcdui.Displayable) display).getHeight();
            }
            BufferedImage image = new BufferedImage(w > 0 ? w : 160, h > 0 ? h : 120, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, 0xFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new MediaException(e.getMessage());
            }
            return out.toByteArray();
        }

        /** The number after name= in an image type such as "encoding=png&width=160&height=120". */
        private static int param(String type, String name) {
            int at = type == null ? -1 : type.indexOf(name + "=");
            if (at < 0) {
                return -1;
            }
            int end = type.indexOf('&', at);
            try {
                return Integer.parseInt(type.substring(at + name.length() + 1, end < 0 ? type.length() : end));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }
}
