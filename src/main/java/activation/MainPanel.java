/*
 * A panel canvas whose paint draws only the background menu. Key presses go to the background
 * first and then to the elements, and each key press triggers a repaint. Size changes update the
 * shared MainCanvas dimensions that IconMenu reads on its next paint.
 */
package activation;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import activation.org.pook.AppController;

public class MainPanel extends PanelCanvas {

    // Back to the activation notice, while the copy is not activated
    Command backCommand;

    public MainPanel() {
        super();
        super.setOverlay(AppController.getOverlay());
    }

    public void PAINT(Graphics graphics) {

        super.background.paint(graphics);
    }

    protected void leyPressed(int keyCode) {

        super.background.handleKey(keyCode);
        super.elements.handleKey(keyCode);
        repaint();
    }

    protected final void sizeChanged(int w, int h) {
        // Heights of 3 or less are ignored, so the shared size keeps its last value.
        if (h > 3) {
            MainCanvas.screenWidth = w;
            MainCanvas.screenHeight = h;
        }
    }
}
