import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Text broken into lines that fit a width, drawn in a bitmap font. */
public final class TextBox {
    private BitmapFont font;
    private final Vector lines = new Vector();
    /** the widest line */
    public int width;

    public TextBox(GameScreen screen) {
    }

    public final void setText(BitmapFont font, String text, int maxWidth) {
        this.font = font;
        this.lines.removeAllElements();
        this.width = 0;
        int start = 0;
        int end = 0; // where the words taken for the current line end
        // i runs one past the end so that the last line is ended as if by '\n'.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == ' ' || c == '\n') {
                // the word that ends at i does not fit: the line ends before it
                if (end > start && font.substringWidth(text, start, i - start) > maxWidth) {
                    addLine(text.substring(start, end));
                    // The space where the line broke is skipped.
                    start = end + 1;
                }
                // end marks the space that comes before the next word.
                end = i;
                if (c == '\n') {
                    // Each '\n' ends a line, even an empty one. Empty text therefore gives one
                    // empty line.
                    addLine(text.substring(start, i));
                    start = i + 1;
                    end = start;
                }
            }
        }
    }

    private void addLine(String line) {
        this.lines.addElement(line);
        // paint aligns each line inside this widest width.
        this.width = Math.max(this.width, this.font.stringWidth(line));
    }

    public final int lineHeight() {
        // Lines are separated by a 2-pixel gap.
        return this.font.stringHeight("A") + 2;
    }

    public final int lineCount() {
        return this.lines.size();
    }

    /** Draws the lines from (x, y), x being the box's left edge; HCENTER centres each line in the box. */
    public final void paint(Graphics g, int x, int y, int anchor) {
        for (int i = 0; i < this.lines.size(); i++) {
            String line = (String) this.lines.elementAt(i);
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                // Lines are centred within the widest line, not within maxWidth.
                lineX += (this.width - this.font.stringWidth(line)) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lineX += this.width - this.font.stringWidth(line);
            }
            // Alignment is already applied, so each line is drawn from its top-left.
            this.font.drawString(g, line, lineX, y + i * lineHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
