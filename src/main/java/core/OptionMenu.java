/*
 * Draws a vertically scrolling, centred list of localized items with the selected item outlined,
 * along with a title and two corner labels. paint lays out the rows from the current bounds and
 * computes visibleCount, which moveDown relies on, so the menu must be painted before it is
 * navigated. moveUp and moveDown keep selectedIndex within the items and shift scrollOffset by one
 * row to keep the selection on screen. All text goes through BitmapFont, and the corner labels
 * take the screen size and margins from Board.
 */
package core;

import app.Board;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionMenu {
    String[] items = null;
    String[] hints = null;
    public int selectedIndex = 0;
    String headerText = "";
    String footerText = "";
    Image background = null;
    /**
     * Pixels between rows; each row takes BitmapFont.lineHeight plus this padding.
     */
    int rowPadding = 10;
    String titleText = "";
    int originY = 0;
    int originX = 0;
    int width = 0;
    int height = 0;
    int visibleCount = 0;
    /**
     * Index of the item shown in the top row.
     */
    public int scrollOffset = 0;

    public OptionMenu(String[] items, Image background, String headerText, String footerText) {
        this.items = items;
        this.background = background;
        this.headerText = headerText;
        this.footerText = footerText;
    }

    /**
     * Reuses the menu with new items. selectedIndex and scrollOffset keep their values, and the
     * zeroed size is taken from the clip again on the next paint.
     */
    public final void reset(String[] items, Image background, String headerText, String footerText) {
        this.items = items;
        this.background = background;
        this.headerText = headerText;
        this.footerText = footerText;
        this.titleText = "";
        this.originY = 0;
        this.originX = 0;
        this.width = 0;
        this.height = 0;
    }

    public final void setBounds(int originX, int originY, int width, int height) {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
    }

    public final void paint(Graphics graphics) {
        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipWidth = graphics.getClipWidth();
        int savedClipHeight = graphics.getClipHeight();
        // A zero width or height means the current clip size, which is then stored and kept for
        // later paints.
        if(this.width == 0) {
            this.width = graphics.getClipWidth();
        }

        int areaWidth = this.width;
        if(this.height == 0) {
            this.height = graphics.getClipHeight();
        }

        int areaHeight = this.height;
        // This clip applies to the background. Each BitmapFont draw sets its own clip and leaves
        // BitmapFont's clipWidth by clipY behind.
        graphics.setClip(this.originX, this.originY, this.width, this.height);
        // Places the list a third of the spare height down, plus 10. Height 160 with 5 items,
        // lineHeight 8 and rowPadding 10 gives 10 + (160 - 90) / 3 = 33; with 10 items it gives 10
        // + (160 - 180) / 3 = 4. A negative result is mirrored and padded, so -16 becomes 36.
        int top = 10 + (areaHeight - this.items.length * (BitmapFont.lineHeight + this.rowPadding)) / 3;
        if(top < 0) {
            top = top * -1 + 2 * this.rowPadding;
        }

        // A title pushes the list down one row to leave room for itself.
        if(!this.titleText.equals("")) {
            top += BitmapFont.lineHeight + this.rowPadding;
        }

        int rowY = top + this.originY;
        if(this.background != null) {
            graphics.drawImage(this.background, 0, 0, 0);
        }

        String title;
        // A title with no translation falls back to the raw text.
        if((title = BitmapFont.findTranslation(this.titleText)).trim().equals("")) {
            title = this.titleText;
        }

        BitmapFont.drawLocalizedText(title, this.originX + (areaWidth - BitmapFont.measureWidth(title)) / 2, rowY - (BitmapFont.lineHeight + this.rowPadding + this.rowPadding), 1, graphics);
        // Rows drawn: half the rows that fit, plus 2, capped at the item count. Height 160 with 18
        // pixel rows gives 160 / 18 / 2 + 2 = 6; with 5 items the cap makes it 5.
        this.visibleCount = this.height / (BitmapFont.lineHeight + this.rowPadding) / 2 + 2;
        if(this.visibleCount > this.items.length - 1) {
            this.visibleCount = this.items.length;
        }

        for(int row = 0; row < this.visibleCount; ++row) {
            // The modulo keeps the index inside the items array.
            int itemIndex = (row + this.scrollOffset) % this.items.length;
            String label = BitmapFont.findTranslation(this.items[itemIndex]);
            if(label.trim().equals("")) {
                label = this.items[itemIndex];
            }

            // A hint is appended after two spaces only when its translation is non-empty.
            if(this.hints != null && this.hints[itemIndex] != null && !this.hints[itemIndex].equals("") && !BitmapFont.findTranslation(this.hints[itemIndex]).equals("")) {
                label = new StringBuffer(String.valueOf(label)).append("  ").append(BitmapFont.findTranslation(this.hints[itemIndex])).toString();
            }

            if(this.selectedIndex == row + this.scrollOffset) {
                // Outline in the first font, then the label itself in the second font
                BitmapFont.drawLocalizedText(label, this.originX + (areaWidth - BitmapFont.measureWidth(label)) / 2 - 1, rowY + (BitmapFont.lineHeight + this.rowPadding) * row, 1, graphics);
                BitmapFont.drawLocalizedText(label, this.originX + (areaWidth - BitmapFont.measureWidth(label)) / 2 + 1, rowY + (BitmapFont.lineHeight + this.rowPadding) * row, 1, graphics);
                BitmapFont.drawLocalizedText(label, this.originX + (areaWidth - BitmapFont.measureWidth(label)) / 2, 1 + rowY + (BitmapFont.lineHeight + this.rowPadding) * row, 1, graphics);
                BitmapFont.drawLocalizedText(label, this.originX + (areaWidth - BitmapFont.measureWidth(label)) / 2, -1 + rowY + (BitmapFont.lineHeight + this.rowPadding) * row, 1, graphics);
                BitmapFont.drawLocalizedText(label, this.originX + (areaWidth - BitmapFont.measureWidth(label)) / 2, rowY + (BitmapFont.lineHeight + this.rowPadding) * row, 2, graphics);
            } else {
                BitmapFont.drawLocalizedText(label, this.originX + (areaWidth - BitmapFont.measureWidth(label)) / 2, rowY + (BitmapFont.lineHeight + this.rowPadding) * row, 1, graphics);
            }
        }

        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        // "|" is drawn below the list while items remain past the last visible row, and "{" above
        // it once the list is scrolled; both come from the primary sheet.
        if(this.scrollOffset < this.items.length - this.visibleCount) {
            BitmapFont.drawLocalizedText("|", this.originX + (this.width - BitmapFont.measureWidth("|")) / 2 - 1, rowY + this.visibleCount * (BitmapFont.lineHeight + this.rowPadding) + 2, 1, graphics);
        }

        if(this.scrollOffset > 0) {
            BitmapFont.drawLocalizedText("{", this.originX + (this.width - BitmapFont.measureWidth("{")) / 2 - 1, rowY - (BitmapFont.lineHeight + this.rowPadding) - 2, 1, graphics);
        }

        // The header goes bottom-left, and the footer goes bottom-right, right-aligned by its
        // measured width.
        if(this.headerText != null) {
            BitmapFont.drawLocalizedText(this.headerText, Board.marginX, Board.screenHeight - Board.marginY, 2, graphics);
        }

        if(this.footerText != null) {
            BitmapFont.drawLocalizedText(this.footerText, Board.screenWidth - Board.marginX - BitmapFont.measureWidth(this.footerText), Board.screenHeight - Board.marginY, 2, graphics);
        }

    }

    public final int getSelectedIndex() {
        // Returns -1 when there are no items or the index lies outside them.
        return this.items == null?-1:(this.selectedIndex >= 0 && this.selectedIndex < this.items.length?this.selectedIndex:-1);
    }

    /**
     * Stops at the last item and scrolls one row when the selection passes the last visible row.
     * visibleCount comes from paint, so before the first paint it is 0 and every step scrolls.
     */
    public final void moveDown() {
        if(this.items != null) {
            ++this.selectedIndex;
            if(this.selectedIndex >= this.items.length) {
                this.selectedIndex = this.items.length - 1;
            }

            if(this.selectedIndex > this.scrollOffset + this.visibleCount - 1) {
                ++this.scrollOffset;
            }

        }
    }

    /**
     * Stops at 0 and scrolls up one row when the selection moves above the top row.
     */
    public final void moveUp() {
        if(this.items != null) {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
                this.selectedIndex = 0;
            }

            if(this.selectedIndex < this.scrollOffset) {
                --this.scrollOffset;
            }

        }
    }
}
