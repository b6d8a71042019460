/*
 * Draws text from bitmap glyph sheets and looks up localized strings. drawGlyphs draws one glyph
 * per character: it clips to a single charSpacing by lineHeight cell at the pen and shifts the
 * sheet so the wanted glyph lands there. measureWidth applies the same escape rules to size text,
 * and wrapText uses it to break text into rows. Strings come from two parallel tables filled by
 * loadKeys and loadTranslations and matched by index in translate and findTranslation; drawText
 * and drawFormattedText look a key up and may place it by a code packed into the string. All state
 * is static, including escapeState, which drawGlyphs and measureWidth each reset when they start.
 */
package core;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Sheet used when fontId is 1; secondaryImage serves every other fontId. Both are set by
     * setImages, and a null sheet makes drawGlyphs log an exception and draw nothing.
     */
    private static Image primaryImage = null;
    private static Image secondaryImage = null;
    /**
     * Indexed by glyph slot after drawGlyphs shifts the lowercase slots down one place. The pen
     * advances charSpacing minus the entry, so a negative entry widens a glyph's advance and a
     * positive one narrows it.
     */
    public static byte[] charWidths = new byte[] {1, 2, -2, -2, -1, -2, -2, 0, 0, 0, 3, -2, 1, -1, 2, 0, -1, 0, -1, -1, -2, -1, -1, -1, -1, -1, 2, 3, 0, 3, 3, -2, 3, -2, -2, -2, -2, -2, -2, -2, -2, 0, -1, -2, -1, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 0, 0, 0, -1, -1, -2, -2, -1, -2, -2, -1, -2, -2, 2, 0, -2, 2, -2, -2, -2, -1, -2, 0, -1, -1, -2, -1, -2, -2, -1, -1, -2, -2, 0, 3, 3, 3, -1, -2, -1, 0, -2, 2, -2, 0, -2, -2, 3, 3, 3, 3, 3, 3};
    /**
     * Cell width in pixels of every glyph on the sheet, and the base advance; lineHeight is the
     * cell height.
     */
    public static int charSpacing = 6;
    public static int lineHeight = 8;
    /**
     * drawGlyphs ends by setting the clip to 0, 0, clipWidth, clipY, so clipY acts as the restored
     * clip height; drawFormattedText also wraps at clipWidth.
     */
    public static int clipY = 0;
    public static int clipWidth = 0;
    /**
     * Parallel to stringKeys: the key at index i translates to translations[i].
     */
    private static String[] translations = null;
    private static String[] stringKeys = null;
    /**
     * Set to 1 right after a backslash in drawGlyphs or measureWidth, otherwise 0.
     */
    private static byte escapeState = 0;

    static {
        String[] languages = new String[] {"ENGLISH", "ITALIAN", "SPANISH", "CZECH", "FRENCH", "GERMAN"};
        String[] selectLanguages = new String[] {"SELECT", "SELEZIONA", "SELECCIONAR", "VYBRAT", "CHOISIR", "AUSW\\~AHLEN"};
    }

    public static final void setImages(Image primary, Image secondary) {
        primaryImage = primary;
        secondaryImage = secondary;
    }

    /**
     * Plain scan; an empty string gives 0.
     */
    public static final int countChar(String text, char ch) {
        int count = 0;
        int index = 0;

        while(index < text.length()) {
            if(text.charAt(index) == ch) {
                ++count;
            }

            ++index;
        }

        return count;
    }

    /**
     * Builds the result from the text before each match followed by the replacement, then appends
     * the tail after the last match. The target must be non-empty, since start only moves on by
     * the target's length. wrapText uses this method to turn a two-character backslash-n into a
     * real newline.
     */
    public static final String replaceAll(String text, String target, String replacement) {
        int start = 0;
        int index = text.indexOf(target, 0);
        String result = "";

        for(; index < text.length() && index > -1; index = text.indexOf(target, start)) {
            result = new StringBuffer(String.valueOf(result)).append(text.substring(start, index)).append(replacement).toString();
            start = index + target.length();
        }

        return new StringBuffer(String.valueOf(result)).append(text.substring(start)).toString();
    }

    /**
     * Greedy word wrap by pixel width. Completed words collect in line and the current word in
     * word; a space moves word into line and records lastBreak. Once lineWidth passes maxWidth and
     * at least one word is complete, line is emitted and scanning restarts just after lastBreak,
     * so the unfinished word is rescanned on the next row. A single word wider than maxWidth is
     * never split. Example, with every glyph 6 wide and maxWidth 20: "ab cd" reaches 24 at 'd',
     * emits "ab", restarts at 'c' and returns {"ab", "cd"}.
     */
    public static final String[] wrapText(String text, int maxWidth) {
        int position = 0;
        int lineWidth = 0;
        int lastBreak = 0;
        int lineIndex = 0;
        String line = new String();
        String word = new String();
        String source = replaceAll(text, "\\n", "\n");
        // Every line takes at least one character, so one slot per character and one for the
        // last line always suffice.
        String[] lines = new String[source.length() + 1];

        for(int i = 0; i < lines.length; ++i) {
            lines[i] = new String(" ");
        }

        while(position < source.length()) {
            char ch = source.charAt(position);
            // Overflow is noticed on the character after the one that pushed lineWidth past
            // maxWidth. While line is still empty there is no break to go back to, so the word
            // keeps growing.
            if(lineWidth > maxWidth && !line.equals("")) {
                // Line is full: restart after the last break
                position = lastBreak + 1;
                lines[lineIndex] = line;
                ++lineIndex;
                lineWidth = 0;
                line = "";
                word = "";
                continue;
            }

            // The space becomes the first character of the new word, so it separates words within
            // a row but is skipped when a row restarts at lastBreak + 1.
            if(ch == ' ') {
                line = new StringBuffer(String.valueOf(line)).append(word).toString();
                lastBreak = position;
                word = "";
            }

            if(ch != '\n' && ch != '\r') {
                word = new StringBuffer(String.valueOf(word)).append(ch).toString();
                // Each character is measured alone, so a backslash adds nothing and the character
                // after it is measured as an ordinary glyph.
                lineWidth += measureWidth(new StringBuffer().append("").append(ch).toString());
            } else if(ch == '\r') {
                lines[lineIndex] = new StringBuffer(String.valueOf(line)).append(word).toString();
                ++lineIndex;
                lineWidth = 0;
                line = "";
                word = "";
            } else if(ch == '\n') {
                lines[lineIndex] = new StringBuffer(String.valueOf(line)).append(word).toString();
                lastBreak = position + 1;
                ++lineIndex;
                lineWidth = 0;
                line = "";
                word = "";
            }

            ++position;
        }

        // Flushes the trailing text; an empty source still yields one row holding "".
        lines[lineIndex] = new StringBuffer(String.valueOf(line)).append(word).toString();
        ++lineIndex;
        String[] result = new String[lineIndex];

        for(int i = 0; i < result.length; ++i) {
            result[i] = lines[i];
        }

        return result;
    }

    /**
     * Draws the text exactly as given, with no key lookup; fontId 1 picks primaryImage and any
     * other value picks secondaryImage.
     */
    public static final void drawLocalizedText(String text, int x, int y, int fontId, Graphics graphics) {
        if(fontId == 1) {
            drawGlyphs(primaryImage, x, y, text, graphics, true);
        } else {
            drawGlyphs(secondaryImage, x, y, text, graphics, true);
        }
    }

    /**
     * Reads a resource located next to this class. The first line is the entry count, then one
     * entry per line, stored in order so that index i pairs with stringKeys[i]. A missing resource
     * makes readLine return "", so Integer.parseInt throws NumberFormatException to the caller;
     * too few lines leave the later entries as "".
     */
    public static final void loadTranslations(String name) throws Exception {
        DataInputStream stream = new DataInputStream((Class.forName("core.BitmapFont")).getResourceAsStream(name));
        int count = Integer.parseInt(readLine(stream));
        translations = new String[count];

        for(int i = 0; i < translations.length; ++i) {
            try {
                translations[i] = readLine(stream);
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("Read Language Data Exception: ").append(ex.toString()).toString());
            }
        }

        stream.close();
    }

    /**
     * Same format as loadTranslations; fills the key table that translate and findTranslation
     * search.
     */
    public static final void loadKeys(String name) throws Exception {
        DataInputStream stream = new DataInputStream((Class.forName("core.BitmapFont")).getResourceAsStream(name));
        int count = Integer.parseInt(readLine(stream));
        stringKeys = new String[count];

        for(int i = 0; i < stringKeys.length; ++i) {
            try {
                stringKeys[i] = readLine(stream);
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("Read Language Data Exception: ").append(ex.toString()).toString());
            }
        }

        stream.close();
    }

    /**
     * Reads one byte per character up to '\n' and returns the text trimmed, which also drops a
     * trailing '\r'. Bytes of 0x80 and above sign-extend into chars from U+FF80 up. It never
     * throws: a failed read is logged and ends the line, so at end of stream it returns what was
     * read, or "".
     */
    public static final String readLine(DataInputStream stream) {
        String line = "";
        char ch = '\n';

        while(true) {
            try {
                ch = (char)stream.readByte();
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("err: ").append(ex.toString()).toString());
                // End the line when the stream cannot be read any further
                ch = '\n';
            }

            if(ch == '\n') {
                return line.trim();
            }

            line = new StringBuffer(String.valueOf(line)).append(ch).toString();
        }
    }

    /**
     * When the translation starts with '[', the key goes to drawFormattedText, which positions the
     * text from the packed code and ignores x and y. Otherwise the translation, or the key itself
     * when no entry matches, is drawn at x, y. With no key table loaded the text is "" and nothing
     * is drawn.
     */
    public static final void drawText(String key, int x, int y, Graphics graphics, int fontId) {
        String text = translate(key, true);
        if(text.startsWith("[")) {
            drawFormattedText(key, graphics, fontId);
        } else if(fontId == 1) {
            drawGlyphs(primaryImage, x, y, text, graphics, true);
        } else {
            drawGlyphs(secondaryImage, x, y, text, graphics, true);
        }
    }

    /**
     * Expects a translation laid out as '[', four code characters, one more character, and then
     * the text to draw, which starts at index 6.
     */
    public static final void drawFormattedText(String key, Graphics graphics, int fontId) {
        String text = translate(key, true);
        if(text.startsWith("[")) {
            // The characters after '[' pack x (bits 20+), y (bits 8-19), a wrap flag (0x20) and the alignment (bits 6-7)
            int formatCode = parseFormatCode(text.substring(1));
            // The shift is signed, so a first code character of 0x80 or above gives a negative x.
            // Example: code characters 3, 192, 40, 128 give x 60, y 40, no wrap and alignment 2,
            // so a 30 pixel line starts at x 30.
            int x = formatCode >> 20;
            int y = formatCode >> 8 & 4095;
            boolean wrap = (formatCode & 32) == 32;
            byte align = (byte)((formatCode & 192) >> 6);
            System.out.println(new StringBuffer().append("formatCode ").append(formatCode).toString());
            System.out.println(new StringBuffer().append("WR? ").append(wrap).toString());
            System.out.println(new StringBuffer().append("Align ").append(align).toString());
            System.out.println(new StringBuffer().append(x).append(" ").append(y).toString());
            String line = text.substring(6);
            int width = measureWidth(line);
            // Alignment 0 centres the line on x, alignment 2 makes x its right edge, and 1 or 3
            // keep x as the left edge.
            switch(align) {
            case 0:
                x -= width / 2;
                break;
            case 2:
                x -= width;
                break;
            default:
                break;
            }

            if(!wrap) {
                if(fontId == 1) {
                    drawGlyphs(primaryImage, x, y, line, graphics, true);
                } else {
                    drawGlyphs(secondaryImage, x, y, line, graphics, true);
                }
                return;
            }

            // Extra space between wrapped rows: lineHeight 8 gives (8 + 0) / 4 = 2, so rows sit 10
            // pixels apart; lineHeight 10 gives 3.
            int rowGap = (lineHeight + lineHeight % 4) / 4;
            // A line that fits between x and clipWidth is drawn once even when the wrap flag is
            // set.
            if(x + width <= clipWidth) {
                if(fontId == 1) {
                    drawGlyphs(primaryImage, x, y, line, graphics, true);
                } else {
                    drawGlyphs(secondaryImage, x, y, line, graphics, true);
                }
                return;
            }

            // Wraps to the pixel width left to clipWidth and draws every row wrapText returns.
            String[] rows = wrapText(line, clipWidth - x);
            int rowCount = rows.length;
            System.out.println(new StringBuffer().append(rowCount).append(" Rows").toString());

            // Every row starts at the x already shifted for the alignment of the unwrapped line.
            for(int row = 0; row < rowCount; ++row) {
                System.out.println(rows[row]);
                if(fontId == 1) {
                    drawGlyphs(primaryImage, x, y + row * (lineHeight + rowGap), rows[row], graphics, true);
                } else {
                    drawGlyphs(secondaryImage, x, y + row * (lineHeight + rowGap), rows[row], graphics, true);
                }
            }
        } else {
            // Text without the '[' prefix is drawn at the top-left corner.
            if(fontId == 1) {
                drawGlyphs(primaryImage, 0, 0, text, graphics, true);
            } else {
                drawGlyphs(secondaryImage, 0, 0, text, graphics, true);
            }
        }
    }

    /**
     * Draws text glyph by glyph. For each character it clips to one cell at the pen and draws the
     * whole sheet, offset so that only the wanted glyph shows. A backslash starts a two-character
     * escape that selects an extra glyph, which is usually drawn over the next character without
     * moving the pen. Any exception, such as one from a null image, is logged and ends the string
     * early.
     */
    public static final void drawGlyphs(Image image, int x, int y, String text, Graphics graphics, boolean drawFlag) {
        try {
            image.getWidth();
            // Number of glyphs stacked in each vertical strip of the sheet; a sheet 64 pixels tall
            // with lineHeight 8 holds 8.
            int columns = image.getHeight() / lineHeight;
            int currentX = x;
            int currentY = y;
            int textLength = text.length();
            // Reset because measureWidth and earlier calls share this field.
            escapeState = 0;

            for(int i = 0; i < textLength; ++i) {
                int offsetX = 0;
                int offsetY = 0;
                char currentChar = text.charAt(i);
                int charIndex = 0;

                // Handle escape sequences
                if(currentChar == '\\' && escapeState == 1) {
                    // A doubled backslash draws the backslash glyph itself. The state is already
                    // 0, so the pen advances as it does for any glyph.
                    charIndex = currentChar - ' ';
                    escapeState = 0;
                } else if(escapeState == 1) {
                    // Other escaped characters choose slots 97 to 106, some with small offsets. An
                    // unlisted character leaves slot 0, which is drawn without advancing the pen.
                    switch(currentChar) {
                        case '*':
                            charIndex = 104;
                            offsetX = -1;
                            break;
                        case '}':
                            charIndex = 105;
                            break;
                        case '~':
                            charIndex = 106;
                            offsetX = 1;
                            break;
                        case '$':
                            charIndex = 98;
                            break;
                        case ';':
                            charIndex = 100;
                            break;
                        case '<':
                            charIndex = 101;
                            offsetX = charSpacing / 4;
                            offsetY = lineHeight;
                            break;
                        case '=':
                            charIndex = 102;
                            offsetX = -charSpacing / 4;
                            break;
                        case '>':
                            charIndex = 103;
                            break;
                        case '%':
                            charIndex = 99;
                            offsetX = charSpacing / 3;
                            break;
                        case '#':
                            charIndex = 97;
                            break;
                        default:
                            break;
                    }

                    // Calculate vertical offset for escape sequences
                    if(charIndex == 97 || charIndex == 98 || charIndex == 99 ||
                       charIndex == 27 || charIndex == 28 || charIndex == 100 ||
                       charIndex == 105 || charIndex == 104 || charIndex == 106) {

                        // A positive offsetY lifts the glyph, since both the clip and the image
                        // are placed at currentY - offsetY; for ';' the offset is negative, which
                        // lowers the glyph by lineHeight / 2 - 1.
                        if(currentChar == ';') {
                            offsetY = -(lineHeight / 2 - 1);
                            offsetX = charSpacing / 4;
                        } else if(currentChar == '<') {
                            offsetY = lineHeight - 1;
                        } else if(i < text.length() - 1) {
                            // Check next character for proper vertical alignment
                            char nextChar = text.charAt(i + 1);
                            // Accents are lifted a full lineHeight over capitals and lineHeight -
                            // 2 over lowercase b to z; any other following character leaves the
                            // offset at 0.
                            if(nextChar > '@' && nextChar < '[') {
                                offsetY = lineHeight - 0;
                            } else if(nextChar > 'a' && nextChar < '{') {
                                offsetY = lineHeight - 2;
                            }
                        } else {
                            offsetY = lineHeight - 1;
                        }
                    } else if(currentChar == '=' || currentChar == '>') {
                        // For '=' and '>' the state is cleared here, so the switch below advances
                        // the pen and these glyphs take up space like ordinary characters.
                        escapeState = 0;
                        offsetY = lineHeight / 2 - 3;
                    }
                } else if(escapeState == 0) {
                    if(currentChar == '\\') { // Escape switch
                        escapeState = 1;
                        continue;
                    }

                    charIndex = text.charAt(i) - ' ';

                    // Lower the descending letters g, j, p, q and y
                    if(charIndex == 71 || charIndex == 74 || charIndex == 80 ||
                       charIndex == 81 || charIndex == 89) {
                        // A negative offset lowers the glyph by a quarter line, which is 2 pixels
                        // when lineHeight is 8.
                        offsetY = -lineHeight / 4;
                    }
                }

                // Handle character mapping
                if(charIndex >= 65) {
                    // Slots from 65 upward (from 'a' on, and the escaped glyphs) move down one
                    // place, so escaped slot 97 is read from sheet slot 96 and from
                    // charWidths[96].
                    --charIndex;
                }

                image.getHeight();
                // Example with 8 glyphs per strip and charSpacing 6: slot 33 is in strip 4, row 1,
                // so the sheet is drawn 24 pixels left of the pen and 8 pixels above it.
                int spriteX = charIndex / columns * charSpacing;
                int spriteY = currentY - charIndex % columns * lineHeight;
                int drawX = currentX - spriteX;
                graphics.setClip(currentX - offsetX, currentY - offsetY, charSpacing, lineHeight);
                graphics.drawImage(image, drawX - offsetX, spriteY - offsetY, Graphics.TOP | Graphics.LEFT);
                // Escaped glyphs other than '=' and '>' still have the state at 1 here, so they do
                // not move the pen and they overlay the next character; the state is then cleared
                // for that character.
                switch(escapeState) {
                    case 0:
                        currentX += charSpacing - charWidths[charIndex];
                        break;
                    case 1:
                        escapeState = 0;
                        break;
                    default:
                        break;
                }
            }

            // Leaves the clip at 0, 0, clipWidth, clipY, whatever clip the caller had set.
            graphics.setClip(0, 0, clipWidth, clipY);
        } catch(Exception ex) {
            System.out.println(new StringBuffer().append("EFont::paintString :- ").append(ex.toString()).toString());
        }
    }

    /**
     * Returns pixel width using the same escape rules as drawGlyphs. Escaped glyph characters add
     * no width, apart from = and >, which drawGlyphs draws in line.
     */
    public static final int measureWidth(String text) {
        int length = text.length();
        int width = 0;
        escapeState = 0;

        for(int i = 0; i < length; ++i) {
            if(text.charAt(i) == '\\' && escapeState == 1) {
                escapeState = 0;
            } else {
                if((text.charAt(i) == '#' || text.charAt(i) == '*' || text.charAt(i) == '%' || text.charAt(i) == '}' || text.charAt(i) == '~' || text.charAt(i) == '$' || text.charAt(i) == ';' || text.charAt(i) == '<') && escapeState == 1) {
                    escapeState = 0;
                    continue;
                }

                if((text.charAt(i) == '=' || text.charAt(i) == '>') && escapeState == 1) {
                    // drawGlyphs advances the pen by these two glyphs, 101 and 102 after its
                    // mapping.
                    escapeState = 0;
                    width += charSpacing - charWidths[text.charAt(i) == '=' ? 101 : 102];
                    continue;
                }

                if(text.charAt(i) == '\\') {
                    escapeState = 1;
                    continue;
                }

                escapeState = 0;
            }

            // Characters from 'a' up read the slot one lower, as in drawGlyphs; a lone trailing
            // backslash adds nothing.
            if(text.charAt(i) >= 'a') {
                width += charSpacing - charWidths[text.charAt(i) - 32 - 1];
            } else {
                width += charSpacing - charWidths[text.charAt(i) - 32];
            }
        }

        return width;
    }

    /**
     * Direct index into the translation table; an index past its end gives "".
     */
    public static final String getTranslation(int index) {
        return index >= translations.length?"":translations[index];
    }

    /**
     * Exact key match. An unknown key returns the key itself, and before loadKeys every key gives
     * "". Callers treat a blank result as a missing entry.
     */
    public static final String findTranslation(String key) {
        if(stringKeys == null) {
            return "";
        } else {
            int index = 0;

            while(true) {
                if(index >= stringKeys.length) {
                    return key;
                }

                if(key.equals(stringKeys[index])) {
                    break;
                }

                ++index;
            }

            return translations[index];
        }
    }

    /**
     * With skipFormatPrefix set, stored keys that start with '[' are compared without their first
     * six characters, so a stored key made of '[', five format characters and TITLE matches TITLE.
     * Unknown keys return themselves; before loadKeys the result is "".
     */
    public static final String translate(String key, boolean skipFormatPrefix) {
        if(stringKeys == null) {
            return "";
        } else {
            int index;
            if(skipFormatPrefix) {
                for(index = 0; index < stringKeys.length; ++index) {
                    if(stringKeys[index].startsWith("[")) {
                        if(key.equals(stringKeys[index].substring(6))) {
                            return translations[index];
                        }
                    } else if(key.equals(stringKeys[index])) {
                        return translations[index];
                    }
                }
            } else {
                for(index = 0; index < stringKeys.length; ++index) {
                    if(key.equals(stringKeys[index])) {
                        return translations[index];
                    }
                }
            }

            return key;
        }
    }

    /**
     * Packs the low 8 bits of the first four characters big-endian, with the first character
     * highest; text shorter than four characters gives 0.
     */
    public static final int parseFormatCode(String text) {
        int code = 0;
        if(text.length() >= 4) {
            for(int i = 0; i < 4; ++i) {
                char ch = text.charAt(i);
                code |= (ch & 255) << (3 - i) * 8;
            }
        }

        return code;
    }
}
