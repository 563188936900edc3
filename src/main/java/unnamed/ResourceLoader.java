package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images read once and kept by name, the one font of the game, region and digit drawing, and the
 * key bits that every isPressed mask is built from.
 */
public final class ResourceLoader {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Hashtable cache = new Hashtable();

    /** The image "/" + name + ".png", read on first use and kept in cache. */
    public static Image load(String name) {
        Image image = (Image) cache.get(name);
        if (image == null) {
            try {
                // A failed read is logged and returns null without caching, so the next call tries
                // again.
                image = Image.createImage("/" + name + ".png");
                cache.put(name, image);
            } catch (Exception e) {
                logError(e);
            }
        }
        return image;
    }

    public static Image getImage(String name) {
        return load(name);
    }

    public static void release() {
        cache.clear();
    }

    /**
     * Draws the part (sx, sy, w, h) of img with its top-left corner at (x, y), through a clip
     * that is put back afterwards. Every caller passes transform 0, so it is not applied.
     */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects the current clip, so drawing never leaves it; the old clip is
        // restored afterwards.
        g.clipRect(x, y, w, h);
        // Shifting the whole image by (sx, sy) puts the wanted part at (x, y).
        g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** Draws value in decimal from x rightwards; digit d is cut from the strip at (d * digitW, 0). */
    public static void drawDigits(Graphics g, Image img, int digitW, int digitH, int gap, int value, int x, int y) {
        String digits = String.valueOf(value);
        for (int i = 0; i < digits.length(); ++i) {
            // Example: for 42, '4' is cut at 4 * digitW and drawn at x, then '2' is drawn at x +
            // digitW + gap.
            drawRegion(g, img, (digits.charAt(i) - '0') * digitW, 0, digitW, digitH, 0, x + i * (digitW + gap), y);
        }
    }

    public static void logError(Throwable e) {
        System.out.println(e.toString());
        e.printStackTrace();
    }

    /** The isPressed bit of a key code; 0 for a key the game does not use. */
    public static int keyBits(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Number keys take bits 8..17; bits 5..7 are never used, so masks can combine any of
            // these with OR.
            return 1 << (8 + keyCode - Canvas.KEY_NUM0);
        }
        switch (keyCode) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case -5:
                return 16;
            case Canvas.KEY_STAR:
                return 1 << 18;
            case Canvas.KEY_POUND:
                return 1 << 19;
            case -6:
                return 1 << 20;
            case -7:
                return 1 << 21;
        }
        return 0;
    }
}
