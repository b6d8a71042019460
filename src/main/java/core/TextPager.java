/*
 * Shows a long text as a scrollable page of wrapped lines, with up and down indicators and two
 * corner labels. The constructor wraps the text once to columnWidth and works out lineCount and
 * visibleLines. paint draws the lines from firstLine onward, and scrollDown and scrollUp move
 * firstLine between 0 and lineCount - visibleLines.
 */
package core;

import app.Board;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPager {
    String text = "";
    String[] lines = null;
    int x;
    int y;
    int columnWidth;
    int areaHeight;
    int lineCount;
    /**
     * Index of the wrapped line drawn in the first row.
     */
    public int firstLine = 0;
    int lineGap = 0;
    int visibleLines = 0;
    String leftLabel = "";
    String rightLabel = "";
    Image background = null;
    /**
     * 0 centres each line in the column and 1 left-aligns it at x; the constructor ignores other
     * align values, which leaves 1.
     */
    int alignMode = 1;

    public TextPager(String text, int x, int y, int columnWidth, int areaHeight, String leftLabel, String rightLabel, int align) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.columnWidth = columnWidth;
        this.areaHeight = areaHeight;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        if(align == 0) {
            this.alignMode = 0;
        } else if(align == 1) {
            this.alignMode = 1;
        }

        int wrapWidth = this.columnWidth;
        this.lines = BitmapFont.wrapText(this.text, wrapWidth);

        // Count lines up to the last non-blank one
        for(int i = this.lines.length - 1; i > 0; --i) {
            // Trailing blank rows are excluded. The loop stops before index 0, so a text whose
            // only non-blank row is the first leaves lineCount at 0.
            if(!this.lines[i].trim().equals("")) {
                this.lineCount = i + 1;
                break;
            }
        }

        this.lineGap = BitmapFont.lineHeight / 4;
        // Two rows are reserved for the indicators. With lineHeight 8 the gap is 2, and an
        // areaHeight of 120 gives 120 / 10 - 2 = 10 lines.
        this.visibleLines = this.areaHeight / (BitmapFont.lineHeight + this.lineGap) - 2;
    }

    public final void setBackground(Image background) {
        this.background = background;
    }

    public final void paint(Graphics graphics) {
        graphics.getClipWidth();
        if(this.background != null) {
            graphics.drawImage(this.background, 0, 0, 0);
        }

        // Row r is drawn r + 1 rows below y, which keeps the top row free for "{". The bound uses
        // lines.length, so trailing blank rows can still be drawn.
        for(int row = 0; row < this.visibleLines && row + this.firstLine <= this.lines.length - 1; ++row) {
            switch(this.alignMode) {
            case 0:
                BitmapFont.drawLocalizedText(this.lines[row + this.firstLine], this.x + (this.columnWidth - BitmapFont.measureWidth(this.lines[row + this.firstLine])) / 2, this.y + (BitmapFont.lineHeight + this.lineGap) * (row + 1), 1, graphics);
                break;
            case 1:
                BitmapFont.drawLocalizedText(this.lines[row + this.firstLine], this.x, this.y + (BitmapFont.lineHeight + this.lineGap) * (row + 1), 1, graphics);
                break;
            default:
                break;
            }
        }

        // "|" sits in the row after the last visible line while more lines remain below.
        if(this.firstLine < this.lineCount - this.visibleLines) {
            BitmapFont.drawLocalizedText("|", this.x + (this.columnWidth - BitmapFont.measureWidth("|")) / 2, this.y + (this.visibleLines + 1) * (BitmapFont.lineHeight + this.lineGap), 1, graphics);
        }

        if(this.firstLine > 0) {
            BitmapFont.drawLocalizedText("{", this.x + (this.columnWidth - BitmapFont.measureWidth("{")) / 2, this.y, 1, graphics);
        }

        if(this.leftLabel != null) {
            BitmapFont.drawLocalizedText(this.leftLabel, Board.marginX, Board.screenHeight - Board.marginY, 2, graphics);
        }

        if(this.rightLabel != null) {
            BitmapFont.drawLocalizedText(this.rightLabel, Board.screenWidth - Board.marginX - BitmapFont.measureWidth(this.rightLabel), Board.screenHeight - Board.marginY, 2, graphics);
        }

    }

    public final void scrollDown() {
        if(this.lines != null) {
            // Text that fits on the page does not scroll. With lineCount 14 and visibleLines 10,
            // firstLine stops at 4.
            if(this.lineCount - this.visibleLines < 0) {
                return;
            }

            ++this.firstLine;
            if(this.firstLine >= this.lineCount - this.visibleLines) {
                this.firstLine = this.lineCount - this.visibleLines;
            }

        }
    }

    public final void scrollUp() {
        if(this.lines != null) {
            --this.firstLine;
            if(this.firstLine < 0) {
                this.firstLine = 0;
            }

        }
    }
}
