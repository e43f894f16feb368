package cn.uc.platform;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.uc.storage.StorageState;
import unnamed.Static;

/**
 * Drawing context of the browser: wraps the host's Graphics and adds the
 * browser's font ids, saved states, boxes, skins, gradients and text fitted into boxes.
 * Alignment codes of the box text methods: 1 left/top, 2 centre, 3 right/bottom.
 */
public final class GraphicsContext {

    static {
        Static.regClass(7);
        cinitclone();
    }

    /** Most states save() keeps at once; deeper saves are dropped (restore() then does nothing). */
    private static final int MAX_STATES = 16;

    /** The host's Graphics being drawn on. */
    public Graphics graphics;

    /**
     * Saved states: {clipX, clipY, clipW, clipH, colour, translateX, translateY, strokeStyle} and
     * the font.
     */
    private final int[][] states = new int[MAX_STATES][8];
    private final Font[] stateFonts = new Font[MAX_STATES];
    private int depth;

    public GraphicsContext() {
    }

    public GraphicsContext(Graphics g) {
        this.graphics = g;
    }

    /** Starts drawing on another Graphics; saved states of the last one are dropped. */
    public void setGraphics(Graphics g) {
        this.graphics = g;
        // Resetting depth drops the saved states of the last Graphics.
        this.depth = 0;
    }

    // ------------------------------------------------------------------ state

    /**
     * Saves clip, colour, font, translation and stroke style; restore() brings the last saved one
     * back.
     */
    public void save() {
        if (depth < MAX_STATES) {
            int[] s = states[depth];
            s[0] = graphics.getClipX();
            s[1] = graphics.getClipY();
            s[2] = graphics.getClipWidth();
            s[3] = graphics.getClipHeight();
            s[4] = graphics.getColor();
            s[5] = graphics.getTranslateX();
            s[6] = graphics.getTranslateY();
            s[7] = graphics.getStrokeStyle();
            stateFonts[depth] = graphics.getFont();
        }
        // depth counts every save, even dropped ones, so calls stay paired. Example: after 17
        // saves, the first restore only counts down and the next brings back states[15].
        depth++;
    }

    public void restore() {
        if (depth <= 0) {
            return;
        }
        depth--;
        if (depth < MAX_STATES) {
            int[] s = states[depth];
            // Graphics.translate adds to the current origin, so the difference is passed. The
            // origin is restored before the clip because clip coordinates are read relative to it.
            graphics.translate(s[5] - graphics.getTranslateX(), s[6] - graphics.getTranslateY());
            graphics.setClip(s[0], s[1], s[2], s[3]);
            graphics.setColor(s[4]);
            graphics.setStrokeStyle(s[7]);
            graphics.setFont(stateFonts[depth]);
            // The slot is cleared so no font stays referenced.
            stateFonts[depth] = null;
        }
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
    }

    public int getClipX() {
        return graphics.getClipX();
    }

    public int getClipY() {
        return graphics.getClipY();
    }

    public int getClipW() {
        return graphics.getClipWidth();
    }

    public int getClipH() {
        return graphics.getClipHeight();
    }

    public void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public void setFont(Font f) {
        graphics.setFont(f);
    }

    /** Sets the font of a browser font id (StorageState's table). */
    public void setFont(int fontId) {
        graphics.setFont(StorageState.getFont(fontId));
    }

    public Font getFont() {
        return graphics.getFont();
    }

    /**
     * The stroke of the lines drawn next, from a border style code (SizeTable): 29 solid, 30 dotted,
     * 31 dashed. The host has only solid and dotted strokes, so dashed lines are drawn dotted.
     */
    public void setLineStyle(int style) {
        graphics.setStrokeStyle(style == 30 || style == 31 ? Graphics.DOTTED : Graphics.SOLID);
    }

    // ------------------------------------------------------------------ shapes

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /** A line, dotted when asked. */
    public void drawLine(int x1, int y1, int x2, int y2, boolean dotted) {
        if (dotted) {
            int old = graphics.getStrokeStyle();
            graphics.setStrokeStyle(Graphics.DOTTED);
            graphics.drawLine(x1, y1, x2, y2);
            graphics.setStrokeStyle(old);
        } else {
            graphics.drawLine(x1, y1, x2, y2);
        }
    }

    /** The outline of the w x h box at x, y (its last column and row included). */
    public void drawFrame(int x, int y, int w, int h) {
        // Graphics.drawRect covers width + 1 pixels, so w - 1 outlines exactly w.
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * The outline of the w x h box; corner > 0 rounds the corners by that many pixels, thick adds a
     * second outline inside the first.
     */
    public void drawBox(int x, int y, int w, int h, int corner, boolean thick) {
        if (corner > 0) {
            // Arc sizes are diameters: corner 4 → arcs of 8.
            graphics.drawRoundRect(x, y, w - 1, h - 1, corner << 1, corner << 1);
        } else {
            graphics.drawRect(x, y, w - 1, h - 1);
        }
        if (thick) {
            // The inner outline covers x+1 to x+w-2, just inside the first.
            graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
    }

    /** Fills from y down to the bottom of the clip, w wide, with the colour. */
    public void fillPlaceholder(int x, int y, int w, int color) {
        graphics.setColor(color);
        // The height is 0 or less when y is below the clip, and then nothing is drawn.
        graphics.fillRect(x, y, w, graphics.getClipY() + graphics.getClipHeight() - y);
    }

    /**
     * Fills the box with the count colours table[first..first+count-1], blended one into the next,
     * top to bottom when vertical, else left to right. One colour fills plainly.
     */
    public void fillGradient(int[] table, int x, int y, int w, int h, boolean vertical, int first, int count) {
        if (w <= 0 || h <= 0 || count <= 0) {
            return;
        }
        if (count == 1) {
            graphics.setColor(table[first]);
            graphics.fillRect(x, y, w, h);
            return;
        }
        int length = vertical ? h : w;
        int segments = count - 1;
        for (int i = 0; i < length; i++) {
            // position of this line inside the whole run, in segments * 256 units
            int pos = length > 1 ? i * segments * 256 / (length - 1) : 0;
            // Capping seg keeps the last line at frac 256 of the last pair instead of reading past
            // the run.
            int seg = Math.min(pos >> 8, segments - 1);
            int frac = pos - (seg << 8);
            graphics.setColor(blend(table[first + seg], table[first + seg + 1], frac));
            if (vertical) {
                graphics.drawLine(x, y + i, x + w - 1, y + i);
            } else {
                graphics.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
    }

    /** Mixes two RGB colours; frac 0 gives a, 256 gives b. */
    private static int blend(int a, int b, int frac) {
        int r = ((a >> 16) & 0xFF) + ((((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * frac >> 8);
        int g = ((a >> 8) & 0xFF) + ((((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * frac >> 8);
        int bl = (a & 0xFF) + (((b & 0xFF) - (a & 0xFF)) * frac >> 8);
        // The result carries no alpha byte.
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * A skin of count theme colours starting at colors[index]: one colour fills the box; more give
     * an outline in the first and a top-to-bottom blend of the others inside.
     */
    public void drawSkin(int x, int y, int w, int h, int[] colors, int index, int count) {
        if (count <= 1) {
            fillGradient(colors, x, y, w, h, true, index, 1);
            return;
        }
        // The blend is inset 1 pixel so the outline drawn after it stays visible.
        fillGradient(colors, x + 1, y + 1, w - 2, h - 2, true, index + 1, count - 1);
        graphics.setColor(colors[index]);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    // ------------------------------------------------------------------ images and text

    /** Draws the image; an icon whose art does not ship (null) stays blank. */
    public void drawImage(Image img, int x, int y, int anchor) {
        if (img != null) {
            graphics.drawImage(img, x, y, anchor);
        }
    }

    public void drawString(String s, int x, int y, int anchor) {
        graphics.drawString(s, x, y, anchor);
    }

    public void drawCharsAt(char[] text, int off, int len, int x, int y) {
        graphics.drawChars(text, off, len, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The string aligned in the box; clip keeps it inside the box. */
    public void drawString(String s, int x, int y, int w, int h, int hAlign, int vAlign, boolean clip) {
        drawText(s, x, y, w, h, hAlign, vAlign, null, clip, 0);
    }

    /** The string aligned in the box and clipped to it. */
    public void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign) {
        drawText(s, x, y, w, h, hAlign, vAlign, null, true, 0);
    }

    /**
     * The string aligned in the box; when it is wider than the box and ellipsis is given, it is cut
     * and ends with the ellipsis. clip keeps the drawing inside the box; offset shifts the text left.
     */
    public void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign, String ellipsis,
            boolean clip, int offset) {
        if (s == null || w <= 0) {
            return;
        }
        Font f = graphics.getFont();
        String text = s;
        if (ellipsis != null && f.stringWidth(text) > w) {
            // When the ellipsis alone is wider than the box, room is negative, n reaches 0 and
            // only the ellipsis is drawn.
            int room = w - f.stringWidth(ellipsis);
            int n = text.length();
            while (n > 0 && f.substringWidth(text, 0, n) > room) {
                n--;
            }
            text = text.substring(0, n) + ellipsis;
        }
        int tw = f.stringWidth(text);
        // With centre or right alignment, text wider than the box starts left of x, and the clip
        // cuts it.
        int tx = hAlign == 2 ? x + (w - tw) / 2 : hAlign == 3 ? x + w - tw : x;
        int ty = vAlign == 2 ? y + (h - f.getHeight()) / 2 : vAlign == 3 ? y + h - f.getHeight() : y;
        if (clip) {
            // clipRect only narrows the clip, so the old clip is saved first and restored after
            // drawing.
            save();
            graphics.clipRect(x, y, w, h);
        }
        graphics.drawString(text, tx - offset, ty, Graphics.TOP | Graphics.LEFT);
        if (clip) {
            restore();
        }
    }

    /**
     * A label centred in a cell with a border, kept inside the border: broken into lines at spaces
     * (a word too wide for a line is broken where it reaches the edge, a last word near its
     * middle), as many lines as the cell holds; the last of them is cut and ends with "..." when
     * text is left over.
     */
    public void drawLabel(String s, int x, int y, int w, int h) {
        if (s == null) {
            return;
        }
        Font f = graphics.getFont();
        int lh = f.getHeight();
        // One pixel of border on each side. Example: h 30, font height 12 → (30-2)/12 = 2 lines,
        // and never fewer than 1.
        x += 1;
        w -= 2;
        int max = Math.max(1, (h - 2) / lh);
        String[] lines = new String[max];
        int count = 0;
        int pos = 0;
        int len = s.length();
        while (count < max) {
            while (pos < len && s.charAt(pos) == ' ') {
                pos++;
            }
            if (pos >= len) {
                break;
            }
            String rest = s.substring(pos).trim();
            if (f.stringWidth(rest) <= w) {
                lines[count++] = rest;
                break;
            }
            // On the last line the cell holds, the rest is cut to fit with "...".
            if (count == max - 1) {
                int room = w - f.stringWidth("...");
                int n = rest.length();
                while (n > 0 && f.substringWidth(rest, 0, n) > room) {
                    n--;
                }
                lines[count++] = rest.substring(0, n).trim() + "...";
                break;
            }
            // the longest piece from pos that fits, at least one character
            int end = pos + 1;
            while (end < len && f.substringWidth(s, pos, end + 1 - pos) <= w) {
                end++;
            }
            int cut = end;
            // Steps back to the last space inside the fitting piece.
            while (cut > pos && cut < len && s.charAt(cut) != ' ') {
                cut--;
            }
            // No space found: the word is broken where it reaches the edge.
            if (cut == pos) {
                cut = end;
                // a last word that fits on two lines is broken near its middle
                if (rest.indexOf(' ') < 0 && f.stringWidth(rest) <= 2 * w) {
                    // Moves the break back while the first part is at least half the word's width.
                    while (cut > pos + 1 && f.substringWidth(s, pos, cut - 1 - pos) * 2 >= f.stringWidth(rest)) {
                        cut--;
                    }
                }
            }
            lines[count++] = s.substring(pos, cut).trim();
            pos = cut;
        }
        save();
        graphics.clipRect(x, y, w, h);
        // The lines are centred vertically as one block.
        int ty = y + (h - count * lh) / 2;
        for (int i = 0; i < count; i++) {
            graphics.drawString(lines[i], x + (w - f.stringWidth(lines[i])) / 2, ty + i * lh,
                    Graphics.TOP | Graphics.LEFT);
        }
        restore();
    }

    /** The characters in the box, broken into lines at its width, as many lines as fit. */
    public void drawChars(char[] text, int x, int y, int w, int h) {
        if (text == null) {
            return;
        }
        Font f = graphics.getFont();
        int lh = f.getHeight();
        int start = 0;
        save();
        graphics.clipRect(x, y, w, h);
        // Stops once a line would start below the clip.
        while (start < text.length && y < graphics.getClipY() + graphics.getClipHeight()) {
            int end = start;
            int lineWidth = 0;
            while (end < text.length && text[end] != '\n') {
                int cw = f.charWidth(text[end]);
                // end > start puts at least one character on each line, so a character wider than
                // w still moves the loop on.
                if (lineWidth + cw > w && end > start) {
                    break;
                }
                lineWidth += cw;
                end++;
            }
            graphics.drawChars(text, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
            // A newline ends the line and is not drawn.
            start = end < text.length && text[end] == '\n' ? end + 1 : end;
            y += lh;
        }
        restore();
    }

    // Names the page painter (cn.uc.html.Document / LayoutNode) uses for the calls above.
    public void pushState() {
        // All six aliases share one save stack, so each pair must nest with every other save and
        // restore.
        save();
    }

    public void popState() {
        restore();
    }

    public void beginPaint() {
        save();
    }

    public void endPaint() {
        restore();
    }

    public void saveClip() {
        save();
    }

    public void restoreClip() {
        restore();
    }

    public void drawEllipsisString(String s, int x, int y, int w, int h, int hAlign, int vAlign, String ellipsis,
            boolean clip, int offset) {
        drawText(s, x, y, w, h, hAlign, vAlign, ellipsis, clip, offset);
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}
