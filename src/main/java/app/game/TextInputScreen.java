/*
 * A modal overlay, installed on a GameScreen, that shows wrapped text, a scrolling ranking list, a
 * screen held while a thread runs, or a text prompt, and blocks its caller until it is dismissed.
 * show and prompt install an instance as parent.overlay and run runLoop on the calling thread; the
 * loop ticks key handling and scrolling every 40 ms and repaints the canvas. handleKeys sets
 * selection and clears running to end the loop. showAndWait instead paints once and blocks on
 * another thread. The static header index and length limits are shared by paint and key handling
 * for whichever overlay is current.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class TextInputScreen {

    /**
     * Wrapped line data from font.wrapText; only its length is used here, for heights, and it
     * stays null when text is null.
     */
    public short[][] lines;
    public GameScreen canvas;
    public boolean scrolling;
    /**
     * Scroll direction codes: -1 for none, 1 for up and 2 for down; direction holds one of these
     * after a key event.
     */
    private int dirNone;
    private int dirUp;
    private int dirDown;
    private int direction;
    /**
     * Pixels scrolled from the top, kept between 0 and the bound computed in tick.
     */
    public int scrollOffset;
    /**
     * How many ranking-row heights fit in the view; the constructor computes it for every mode.
     */
    public int maxScroll;
    public Font font;
    public String text;
    /**
     * In mode 2 keys are ignored and no soft keys are drawn; mode 3 also draws and edits the typed
     * text.
     */
    public int mode;
    /**
     * Result returned by show: 0, 1 or 2, depending on the mode and the key.
     */
    public int selection;
    public int screenWidth;
    public int leftOffset;
    public int bottomY;
    public int headerHeight;
    public int textWidth;
    public int textLeft;
    public int viewHeight;
    public int textTop;
    /**
     * Cleared by key handling to end runLoop.
     */
    private boolean running;
    /**
     * Typed-length limits used by prompt; they are static, so they belong to whichever prompt set
     * them last.
     */
    public static int maxLength;
    public static int minLength;
    /**
     * Index into GameScreen.menuLabels for the header band; -1 draws no header.
     */
    public static int headerLabel;

    /** A row of the online ranking. */
    public static final class ScoreEntry {
        public int rank;
        public String name;
        public String country;
        public long score;
    }

    static {
        headerLabel = -1;
    }

    /**
     * The layout uses a 5 plus 7 pixel left margin, takes 10 plus 14 from the width, and takes 14
     * from bottomY for the height. With null text the content is the ranking list, where each
     * entry takes two lines of charHeight plus half the lineSpacing: for charHeight 10 and
     * lineSpacing 4, a row is 24 px.
     */
    private TextInputScreen(String text, Font font, int mode, GameScreen canvas) {
        scrolling = false;
        dirNone = -1;
        dirUp = 1;
        dirDown = 2;
        direction = dirNone;
        scrollOffset = 0;
        maxScroll = 0;
        this.text = "";
        this.selection = 0;
        this.mode = 0;
        this.screenWidth = 0;
        this.leftOffset = 0;
        this.bottomY = 0;
        this.headerHeight = 0;
        this.textWidth = 0;
        this.textLeft = 0;
        this.viewHeight = 0;
        this.textTop = 0;
        this.canvas = canvas;
        this.font = font;
        this.mode = mode;
        this.text = text;
        this.screenWidth = ScreenSize.width;
        this.bottomY = GameScreen.bottomRowY;
        this.headerHeight = 48;
        // screenWidth equals the screen width here, so this offset is 0.
        this.leftOffset = ScreenSize.width - this.screenWidth >> 1;
        this.textLeft = this.leftOffset + 5 + 7;
        this.textTop = this.headerHeight + 7;
        this.textWidth = this.screenWidth - 10 - 14;
        this.viewHeight = this.bottomY - 14;
        int totalLines = 0;
        int lineH;
        if (this.text != null) {
            this.lines = font.wrapText(this.text.toCharArray(), this.textWidth);
            // Mode 3 reserves one more line for the typed text drawn under the message.
            if (mode == 3) {
                totalLines = this.lines.length + 1;
                lineH = font.charHeight + font.lineSpacing;
            } else {
                totalLines = this.lines.length;
                lineH = font.charHeight + font.lineSpacing;
            }
        } else {
            totalLines = GameScreen.rankingEntries.length;
            lineH = font.charHeight + (font.lineSpacing >> 1) << 1;
        }
        int contentH = totalLines * lineH;
        if (contentH > this.viewHeight) {
            this.scrolling = true;
        }
        // For example, a 200 px view with 24 px rows gives 8.
        this.maxScroll = this.viewHeight / (font.charHeight + (font.lineSpacing >> 1) << 1);
    }

    /**
     * Draws the background and an optional header band, then the ranking, the prompt or the text,
     * then the scroll arrows and soft keys. The clip is reset to the full screen before the
     * arrows.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        GameScreen.drawBackground(g);
        if (GameScreen.menuBackground != null) {
            GameScreen.drawBackground(g);
            g.drawImage(GameScreen.menuBackground, GameScreen.centerX, 17, 3);
        } else {
            g.setColor(GameScreen.bgColors[GameScreen.levelCount]);
            g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
        }
        if (headerLabel != -1) {
            GameScreen.drawMenuBand(g, 34);
            this.font.drawStringInBox(g, GameScreen.menuLabels[headerLabel], 0, 34, ScreenSize.width, 12, 3);
        }
        // Ranking rows are clipped to the view and moved up by scrollOffset. Each row shows the
        // name and rank at the left of the text area and the country and score at its right edge.
        if (GameScreen.screenMode == 7 && GameScreen.gamePhase == 1) {
            g.setClip(0, this.textTop, ScreenSize.width, this.viewHeight);
            int i = 0;
            while (i < GameScreen.rankingEntries.length) {
                int yPos = (this.textTop - this.scrollOffset) + ((this.font.charHeight + (this.font.lineSpacing >> 1)) * (i << 1));
                // The player's own row, matched by its 1-based rank, gets a different fill; every
                // row after the first gets a 1 px white separator at its top.
                if (GameScreen.playerRank == i + 1) {
                    g.setColor(26112);
                } else {
                    g.setColor(26265);
                }
                g.fillRect(0, yPos, ScreenSize.width, (this.font.charHeight + (this.font.lineSpacing >> 1)) << 1);
                if (i > 0) {
                    g.setColor(16777215);
                    g.fillRect(0, yPos, ScreenSize.width, 1);
                }
                this.font.drawString(g, GameScreen.rankingEntries[i].name, this.textLeft, yPos + 1, 20);
                this.font.drawString(g, GameScreen.rankingEntries[i].country, this.textLeft + this.textWidth, yPos + 1, 24);
                this.font.drawString(g, String.valueOf(GameScreen.rankingEntries[i].rank), this.textLeft, yPos + 1 + (this.font.charHeight + (this.font.lineSpacing >> 1)), 20);
                this.font.drawString(g, String.valueOf(GameScreen.rankingEntries[i].score), this.textLeft + this.textWidth, yPos + 1 + (this.font.charHeight + (this.font.lineSpacing >> 1)), 24);
                i++;
            }
        } else if (this.mode == 3) {
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            this.font.drawTextBlock(g, this.text.toCharArray(), this.textLeft, this.textTop, this.textWidth, this.lines.length * (this.font.charHeight + this.font.lineSpacing), 3);
            // The typed text sits one line below the message, centred on the text area.
            this.font.drawString(g, GameScreen.keyInput.typedText.toString(), this.textLeft + (this.textWidth >> 1), this.textTop + (this.lines.length + 1) * (this.font.charHeight + this.font.lineSpacing), 1);
        } else {
            g.setClip(this.textLeft, this.textTop, this.textWidth, this.viewHeight);
            if (this.scrolling) {
                this.font.drawTextLines(g, this.text.toCharArray(), this.lines, this.textLeft, this.textTop - (this.scrollOffset % (this.font.charHeight + this.font.lineSpacing)), this.textWidth, 1, this.scrollOffset / (this.font.charHeight + this.font.lineSpacing), this.maxScroll + 4);
            } else {
                this.font.drawTextBlock(g, this.text.toCharArray(), this.textLeft, this.textTop, this.textWidth, this.viewHeight, 3);
            }
        }
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        if (this.scrolling) {
            int downArrowY;
            int upArrowY;
            if (headerLabel != -1) {
                downArrowY = GameScreen.titledDownArrowY;
                upArrowY = 49 + 2;
            } else {
                downArrowY = GameScreen.untitledDownArrowY;
                upArrowY = 35 + 2;
            }
            g.setColor(16776960);
            // Draws two yellow triangles from rows 7, 5, 3 and 1 px wide, centred on the screen:
            // the lower one narrows downward and the upper one narrows upward.
            for (int k = 0; k < 4; k++) {
                int rowWidth = 3 + 4 - (k << 1);
                int startX = ScreenSize.width - rowWidth >> 1;
                g.drawLine(startX, downArrowY + k, startX + rowWidth, downArrowY + k);
                g.drawLine(startX, upArrowY - k, startX + rowWidth, upArrowY - k);
            }
        }
        if (this.mode != 2) {
            this.paintSoftKeys(g);
        }
    }

    /**
     * The first label is drawn in every mode except mode 3 while the typed length is outside
     * minLength to maxLength; mode 4 shows label 49 there. In modes 1 and 3 a second label shows
     * 48, except that mode 3 with typed text shows 50 instead.
     */
    private void paintSoftKeys(Graphics g) {
        g.setColor(2298170);
        g.fillRect(0, GameScreen.footerY, ScreenSize.width, 12);
        g.setColor(16776960);
        g.drawLine(0, GameScreen.footerY, ScreenSize.width, GameScreen.footerY);
        if (this.mode != 3 || this.mode == 3 && GameScreen.keyInput.typedText.length() >= TextInputScreen.minLength && GameScreen.keyInput.typedText.length() <= TextInputScreen.maxLength) {
            if (this.mode == 4) {
                this.font.drawStringInBox(g, GameScreen.menuLabels[49], 2, GameScreen.footerY, GameScreen.textWidth, 12, 10);
            } else {
                this.font.drawStringInBox(g, GameScreen.buttonLabels[GameScreen.langIndex], 2, GameScreen.footerY, GameScreen.textWidth, 12, 6);
            }
        }
        if (this.mode == 1 || this.mode == 3) {
            if (this.mode != 3 || this.mode == 3 && GameScreen.keyInput.typedText.length() == 0) {
                this.font.drawStringInBox(g, GameScreen.menuLabels[48], 2, GameScreen.footerY, GameScreen.textWidth, 12, 10);
            }
            if (this.mode == 3 && GameScreen.keyInput.typedText.length() > 0) {
                this.font.drawStringInBox(g, GameScreen.menuLabels[50], 2, GameScreen.footerY, GameScreen.textWidth, 12, 10);
            }
        }
    }

    /**
     * Blocks the calling thread until a key ends the loop. headerLabel is read only by paint, not
     * by the constructor, so it can be set after construction.
     */
    public static int show(String text, Font font, int headerLabel, int mode, GameScreen parent) {
        parent.overlay = new TextInputScreen(text, font, mode, parent);
        TextInputScreen.headerLabel = headerLabel;
        parent.overlay.runLoop();
        int result = parent.overlay.selection;
        parent.overlay = null;
        System.gc();
        return result;
    }

    /**
     * Paints the mode 2 overlay once, then blocks until waitThread ends. No loop runs, so there is
     * no key handling or repainting meanwhile. headerLabel is not set here and keeps its last
     * value.
     */
    public static void showAndWait(String text, Font font, Thread waitThread, GameScreen parent) throws Exception {
        parent.overlay = new TextInputScreen(text, font, 2, parent);
        parent.repaint();
        parent.serviceRepaints();
        waitThread.join();
        parent.overlay = null;
        System.gc();
    }

    /**
     * Turns text entry on and clears any leftover text before looping, and turns it off
     * afterwards. Returns the typed text, which is empty if the player backs out with nothing
     * typed.
     */
    public static String prompt(String text, Font font, GameScreen parent, int minLen, int maxLen) {
        parent.overlay = new TextInputScreen(text, font, 3, parent);
        TextInputScreen.maxLength = maxLen;
        TextInputScreen.minLength = minLen;
        GameScreen.keyInput.setTextEntry(true);
        if (GameScreen.keyInput.typedText.length() > 0) {
            GameScreen.keyInput.typedText.delete(0, GameScreen.keyInput.typedText.length());
        }
        parent.overlay.runLoop();
        GameScreen.keyInput.setTextEntry(false);
        parent.overlay = null;
        System.gc();
        return GameScreen.keyInput.typedText.toString();
    }

    /**
     * Drains every queued key on each tick.
     */
    private void handleKeys() {
        if (this.mode == 2) {
            return;
        }
        // Trims text past maxLength: with a limit of 8, a ten-character buffer loses its last two
        // characters.
        if (this.mode == 3 && GameScreen.keyInput.typedText.length() >= TextInputScreen.maxLength) {
            GameScreen.keyInput.typedText.delete(TextInputScreen.maxLength, GameScreen.keyInput.typedText.length());
        }
        while (GameScreen.keyInput.hasKeys) {
            char c = GameScreen.keyInput.nextKey();
            // Map the digit keys onto the directional and fire actions
            if (c == '2') {
                c = 5;
            } else if (c == '8') {
                c = 6;
            } else if (c == '4') {
                c = 3;
            } else if (c == '6') {
                c = 4;
            } else if (c == '5') {
                c = 2;
            }
            this.direction = c;
            // On event type 0, actions 0 and 2 confirm and actions 1 and 9 go back; event type 1
            // clears the direction, so scrolling stops.
            if (GameScreen.keyInput.eventType == 0) {
                // Action 2 confirms in every mode except 3, and mode 3 confirms only when the
                // typed length is within the limits.
                if (c == 0 || c == 2 && this.mode != 3) {
                    if (this.mode == 1) {
                        this.selection = 1;
                        this.running = false;
                    } else if (this.mode == 0) {
                        this.selection = 0;
                        this.running = false;
                    } else if (this.mode == 3 && GameScreen.keyInput.typedText.length() >= TextInputScreen.minLength && GameScreen.keyInput.typedText.length() <= TextInputScreen.maxLength) {
                        this.running = false;
                    }
                }
                // Action 9 backs out only in modes 3 and 4; action 1 works in modes 0, 1, 3 and 4.
                // In mode 3 it deletes the last character and leaves only when nothing is left.
                if (c == 1 || c == 9) {
                    if (this.mode == 1 && c != 9) {
                        this.selection = 2;
                        this.running = false;
                    } else if (this.mode == 3) {
                        if (GameScreen.keyInput.typedText.length() > 0) {
                            GameScreen.keyInput.typedText.deleteCharAt(GameScreen.keyInput.typedText.length() - 1);
                        } else {
                            this.running = false;
                        }
                    } else if (this.mode == 0 && c != 9) {
                        this.selection = 0;
                        this.running = false;
                    }
                    if (this.mode == 4) {
                        this.selection = 0;
                        this.running = false;
                    }
                }
                // Only the up and down actions start scrolling; any other key stops it until the
                // next key arrives.
                if (this.direction == 5) {
                    this.direction = this.dirUp;
                } else if (this.direction == 6) {
                    this.direction = this.dirDown;
                } else {
                    this.direction = this.dirNone;
                }
            } else if (GameScreen.keyInput.eventType == 1) {
                this.direction = this.dirNone;
            }
        }
    }

    /**
     * Runs fixed 40 ms ticks with a 10 ms sleep per frame. When more than 40 ms of ticks are owed,
     * the excess is moved into virtualTimeMs so only 40 ms is run: after a 500 ms stall, 460 ms
     * are skipped and one tick runs instead of twelve.
     */
    private void runLoop() {
        this.running = true;
        long virtualTimeMs = 0L;
        long nextTaskMs = System.currentTimeMillis();
        while (this.running) {
            long realTimeMs = System.currentTimeMillis() - virtualTimeMs;
            long elapsedChange = realTimeMs - nextTaskMs;
            if (elapsedChange > 40L) {
                virtualTimeMs += elapsedChange - 40L;
                realTimeMs -= elapsedChange - 40L;
            }
            // Stops in the middle of a batch once a tick clears running.
            while (nextTaskMs < realTimeMs && this.running) {
                nextTaskMs += 40L;
                this.tick();
            }
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Scrolls 5 px per tick while an up or down direction is held, kept between 0 and the computed
     * bound; nothing moves while scrolling is false.
     */
    private void tick() {
        this.handleKeys();
        int contentHeight = 0;
        if (GameScreen.screenMode == 7 && GameScreen.gamePhase == 1) {
            // For the ranking, the bound is the entries beyond maxScroll times the row height: 12
            // entries, a maxScroll of 8 and 24 px rows give 96 px.
            contentHeight = (GameScreen.rankingEntries.length - this.maxScroll) * (this.font.charHeight + (this.font.lineSpacing >> 1) << 1);
        } else {
            // Text uses the same count of maxScroll lines, with the text line height.
            contentHeight = (this.lines.length - this.maxScroll) * (this.font.charHeight + this.font.lineSpacing);
        }
        if (this.direction == this.dirUp) {
            if (!this.scrolling) {
                return;
            }
            this.scrollOffset -= 5;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        } else if (this.direction == this.dirDown) {
            if (!this.scrolling) {
                return;
            }
            this.scrollOffset += 5;
            if (this.scrollOffset >= contentHeight) {
                this.scrollOffset = contentHeight;
            }
        }
    }
}
