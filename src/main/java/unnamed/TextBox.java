/*
 * Wraps text into lines no wider than w in ResourceLoader's font, breaking at each newline too,
 * and counts how many lines fit in h; showNext and showPrev then page through those lines.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** Text broken into lines no wider than a box, and into pages of as many lines as fit in it. */
public final class TextBox {
    public Hashtable cache;
    Vector lines = new Vector();
    int linesPerPage = 1;
    int page;

    public void show(String text, int x, int y, int w, int h, int gap) {
        this.reset();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '\n') {
                this.lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            // An empty line is never pushed here, so a character wider than w still gets a line of
            // its own.
            if (line.length() > 0 && ResourceLoader.font.stringWidth(line.toString() + c) > w) {
                this.lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        if (line.length() > 0) {
            this.lines.addElement(line.toString());
        }
        // Each line after the first costs its height plus gap: h 100, gap 4 and font height 20
        // give 104 / 24 = 4 lines a page.
        this.linesPerPage = Math.max(1, (h + gap) / (ResourceLoader.font.getHeight() + gap));
    }

    public void reset() {
        this.lines.removeAllElements();
        this.page = 0;
    }

    public void showNext() {
        // With 9 lines at 4 a page this stops at page 2, as 3 * 4 is not below 9.
        if ((this.page + 1) * this.linesPerPage < this.lines.size()) {
            ++this.page;
        }
    }

    public void showPrev() {
        if (this.page > 0) {
            --this.page;
        }
    }
}
