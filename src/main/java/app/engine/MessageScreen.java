/*
 * Shows a modal text overlay on the 176×208 screen and blocks the caller until a key closes it.
 * showModal and promptText build an instance, store it in canvas.overlay and run runLoop. runLoop
 * advances update in fixed 40 ms steps, repaints only when a step ran, sleeps 5 ms and drains
 * queued key events through handleKeys. runWhileLoading instead paints the overlay once and waits
 * on a thread. Layout is computed once in the constructor from type, while mode decides how keys
 * close the screen and what result holds. Input, timing and board state live in static GameCanvas
 * fields shared with the rest of the game.
 */
package app.engine;

import javax.microedition.lcdui.Graphics;

public final class MessageScreen {

    /**
     * Set by runLoop and cleared by select, back or backspace handling, which ends the loop.
     */
    private boolean running;
    /**
     * Bit flags, stored truncated to a byte. They are passed to GameCanvas.drawButtons, and bits
     * 0x1 and 0x4 also gate closing in handleKeys.
     */
    public int options;
    public int downArrowY;
    /**
     * Stays 0 except in mode 1, where select sets 1 and back sets 2; showModal returns it.
     */
    public int result;
    public GameCanvas canvas;
    /**
     * -1 means none, 1 up and 2 down. A press sets it, and each later event or release resets it,
     * so update keeps scrolling only while the latest key is held.
     */
    public int scrollDirection;
    public boolean scrollable;
    /**
     * Pixel offset into the wrapped text, kept between 0 and (pages.length - visibleLines) * line
     * pitch, and moved 2 pixels per step.
     */
    public int scrollOffset;
    public int visibleLines;
    public int mode;
    public int type;
    public int marginX;
    public int top;
    public int width;
    public int height;
    public int upArrowY;
    public int arrowWidth;
    public int arrowRows;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int inputY;

    // text
    public char[] message;
    public TextRenderer renderer;

    /**
     * Line breaks produced by renderer.wrap for clipWidth; its length is the line count used for
     * height and scroll limits.
     */
    public short[][] pages;
    public char[] title;


    private MessageScreen(int mode, int type, char[] message, char[] title,
                          TextRenderer renderer, GameCanvas canvas, int options) {
        this.message = new char[0];
        this.title = new char[0];
        marginX = 0;
        width = 0;
        top = 0;
        height = 0;
        arrowWidth = 0;
        arrowRows = 0;
        clipX = 0;
        clipWidth = 0;
        clipY = 0;
        upArrowY = 0;
        downArrowY = 0;
        inputY = 0;

        scrollDirection = -1;
        scrollable = false;
        scrollOffset = 0;
        visibleLines = 0;
        result = 0;
        this.mode = 0;
        this.type = 0;
        this.mode = mode;
        this.type = type;
        this.message = message;
        this.title = title;
        this.options = (byte) options;
        this.renderer = renderer;
        this.canvas = canvas;
        // Every listed type spans the full 176-pixel width. Type 0 runs from y 0 with height 188,
        // type 1 fits between the top and bottom bar images, and type 2 runs from y 20 with height
        // 168.
        switch (type) {
            case 0:
                marginX = 0;
                this.top = 0;
                this.width = (176 - marginX * 2);
                this.height = 208 - this.top - 20;
                break;
            case 1:

                marginX = 0;
                this.top = GameCanvas.topBarImage.getHeight();
                this.width = (176 - marginX * 2);
                this.height = 208 - GameCanvas.bottomBarImage.getHeight() - GameCanvas.topBarImage.getHeight();
                break;
            case 2:
                marginX = 0;
                this.top = 20;
                this.width = (176 - marginX * 2);
                this.height = 208 - this.top - 20;
                break;
        }
        // Worked for type 0 (top 0, height 188): upArrowY 2, downArrowY 186, arrowWidth 10, clipX
        // 2, clipY 9, clipWidth 172, clipHeight 188 - 4 - 10 - 4 = 170.
        this.upArrowY = (this.top + 2);
        this.downArrowY = (this.top + this.height - 2);
        this.arrowRows = 5;
        this.arrowWidth = (this.arrowRows * 2);
        this.clipX = (this.marginX + 2);
        this.clipY = (this.upArrowY + this.arrowRows + 2);
        this.clipWidth = (this.width - 4);
        this.clipHeight = (this.height - 4 - this.arrowRows * 2 - 4);

        if (type != 3) {
            this.pages = this.renderer.wrap(message, this.clipWidth);
            // No gap follows the last line. For example, 3 lines of height 12 with gap 2 give 3 *
            // 14 - 2 = 40 pixels.
            int textHeight = this.pages.length * (this.renderer.height + this.renderer.gap) - this.renderer.gap;
            this.scrollDirection = -1;
            if (textHeight > this.clipHeight) {
                scrollable = true;
            }
            // Only whole lines count, so a clipHeight of 170 with a pitch of 14 gives 12.
            this.visibleLines = (this.clipHeight / (this.renderer.height + this.renderer.gap));
            switch (type) {
                case 2:
                    // centre the text vertically and place the input field below it
                    this.clipY = (this.clipY + (this.clipHeight - textHeight - 16 - 8 >> 1));
                    // The 16-pixel input box sits 8 pixels below the text. For type 2 with clipY
                    // 29, clipHeight 150 and textHeight 40, clipY becomes 29 + 43 = 72 and inputY
                    // 120.
                    this.inputY = this.clipY + textHeight + 8;
                    break;
            }
        }
    }

    /**
     * Paints in layers: background and title first, then the body clipped to the text area, then
     * the input box, arrows, buttons and board after the clip is reset to the full screen. Moving
     * a step across a setClip call changes what gets cut off.
     */
    public final void draw(Graphics g) {
        g.setClip(0, 0, 176, 208);
        if (this.type == 0) {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, 176, 208);
        } else {
            GameCanvas.drawBackground(g);
        }
        // The title is centred at x 88 and halfway down the top bar image.
        if ((this.title != null) && (this.title.length > 0)) {
            this.renderer.draw(g, this.title, 88, GameCanvas.topBarImage.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        switch (this.mode) {
            case 0:
            case 1:
            case 2:
                if (this.type != 3) {
                    if (scrollable) {
                        this.renderer.drawPaged(g, this.message, this.pages, this.clipX, this.clipY - this.scrollOffset % (this.renderer.height + this.renderer.gap)
                                , this.clipWidth, Graphics.HCENTER, this.scrollOffset / (this.renderer.height + this.renderer.gap), this.visibleLines + 1);
                    } else {
                        // Text that fits is centred on both axes.
                        this.renderer.draw(g, this.message, this.clipX, this.clipY, this.clipWidth, this.clipHeight, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                break;
            case 3:
                this.renderer.draw(g, this.message, this.clipX, this.clipY, this.clipWidth, this.clipHeight, Graphics.HCENTER | Graphics.TOP);
        }
        // Both the background and the list are drawn while the text-area clip is still set, so
        // they cover only that area.
        if (this.type == 3) {
            GameCanvas.drawBackground(g);
            this.canvas.drawList(g);
        }
        g.setClip(0, 0, 176, 208);
        switch (this.mode) {
            case 3:
                // The box outline is 168×16 from x 4, and the typed text is centred inside it.
                g.drawRect(4, this.inputY, 167, 15);
                this.renderer.draw(g, GameCanvas.textInput.text.toString(), 4, this.inputY, 168, 16, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Scroll arrows
        if (this.scrollable) {
            g.setColor(0xFF000000);
            // Each row is 2 pixels shorter than the one before and centred on x 88. With 5 rows
            // and width 10, row 0 spans x 83–92 and row 4 spans x 87–88. The up arrow puts row 0
            // lowest so its tip points up; the down arrow puts it highest so its tip points down.
            for (int row = 0; row < this.arrowRows; row++) {
                int lineLength = this.arrowWidth - 2 * row;
                // Subtraction binds before the shift, so this is (176 - lineLength) / 2.
                int startX = 176 - lineLength >> 1;
                g.drawLine(startX, this.upArrowY + this.arrowRows - row - 1, startX + lineLength - 1, this.upArrowY + this.arrowRows - row - 1);
                g.drawLine(startX, this.downArrowY - this.arrowRows + row, startX + lineLength - 1, this.downArrowY - this.arrowRows + row);
            }
        }
        // Mode 2, used by runWhileLoading, shows no buttons.
        if (this.mode != 2) {
            GameCanvas.drawButtons(g, this.options);
        }
        // This matches update, which keeps advancing the board under the same conditions.
        if ((this.type == 1) && (GameCanvas.screenState == 5) && (!GameCanvas.isBoardComplete())) {
            GameCanvas.drawBoard(g, false);
        }
    }

    /**
     * Blocks until the screen closes, then detaches the overlay, asks for garbage collection and
     * returns result.
     */
    public static int showModal(int mode, int type, char[] message, char[] title, TextRenderer renderer, GameCanvas canvas, int options) {
        canvas.overlay = new MessageScreen(mode, type, message, title, renderer, canvas, options);
        canvas.overlay.runLoop();
        int result = canvas.overlay.result;
        canvas.overlay = null;
        System.gc();
        return result;
    }

    /**
     * Text mode makes key presses edit textInput.text by multi-tap instead of queueing digits. The
     * screen opens as mode 3, type 2, with options 4, and update raises the options as text is
     * typed. Turning text mode off keeps the buffer, so the text is read after it.
     */
    public static String promptText(char[] message, char[] title, TextRenderer renderer, GameCanvas canvas, int options, int maxLength) {
        GameCanvas.textInput.setTextMode(true, maxLength);
        if (GameCanvas.textInput.text.length() > 0) {
            GameCanvas.textInput.text.delete(0, GameCanvas.textInput.text.length());
        }
        canvas.overlay = new MessageScreen(3, 2, message, title, renderer, canvas, 4);
        canvas.overlay.runLoop();
        GameCanvas.textInput.setTextMode(false, 0);
        canvas.overlay = null;
        System.gc();
        return GameCanvas.textInput.text.toString();
    }

    /**
     * Paints the overlay once synchronously, then blocks on join. During that wait, no update runs
     * and no keys are read; an InterruptedException from join reaches the caller.
     */
    public static void runWhileLoading(char[] message, char[] title, TextRenderer renderer, Thread thread, GameCanvas canvas) throws Exception {
        canvas.overlay = new MessageScreen(2, 1, message, title, renderer, canvas, -1);
        canvas.repaint();
        canvas.serviceRepaints();
        thread.join();
        canvas.overlay = null;
        System.gc();
    }

    /**
     * One 40 ms step: advances the board, adds 40 to gameClock, repeats a held list move or
     * scroll, and in mode 3 sets options from the text length. Empty text gives 4, one or two
     * characters give 8, and three or more give 9, the first value with bit 0x1 so select can
     * close.
     */
    private void update() {
        if ((GameCanvas.screenState == 5) && (!GameCanvas.isBoardComplete())) {
            GameCanvas.advance();
        }
        GameCanvas.gameClock += 40;
        if (this.type == 3) {
            // up key passes 1, down key passes 0 to the canvas
            if (this.canvas.heldDirection == 1) {
                this.canvas.moveSelection(1);
            } else if (this.canvas.heldDirection == 2) {
                this.canvas.moveSelection(0);
            }

        }
        if (this.scrollable) {
            if (this.scrollDirection == 1) {
                scrollUp();
            } else if (this.scrollDirection == 2) {
                scrollDown();
            }
        }
        switch (this.mode) {
            case 3:
                if (GameCanvas.textInput.text.length() == 0) {
                    this.options = 4;
                } else if (GameCanvas.textInput.text.length() < 3) {
                    this.options = 8;
                } else if (GameCanvas.textInput.text.length() >= 3) {
                    this.options = 9;
                }
        }
    }

    /**
     * Drains every queued event in order. Clearing both held directions before each event leaves
     * only the last press held. Mode 2 ignores select and back, so that screen never closes from
     * keys.
     */
    private void handleKeys() {
        if (GameCanvas.textInput == null) {
            return;
        }
        while (GameCanvas.textInput.pending) {
            this.scrollDirection = -1;
            this.canvas.heldDirection = -1;
            char key = GameCanvas.textInput.readKey();
            // event type 0 is a key press, 1 a key release
            switch (GameCanvas.textInput.eventType) {
                case 0:
                    switch (key) {
                        case '\002':
                        case '5':
                        case '\000':
                            switch (this.mode) {
                                case 0:
                                case 3:
                                    // In modes 0 and 3 select closes the screen only if bit 1 is
                                    // set in options (mode 3 sets it once the text is 3 long); in
                                    // mode 0 back needs bit 4.
                                    if ((this.options & 0x1) == 1) {
                                        this.running = false;
                                    }
                                    break;
                                case 1:
                                    this.running = false;
                                    this.result = 1;
                            }
                            break;
                        case '\001':
                            switch (this.mode) {
                                case 0:
                                    if ((this.options & 0x4) == 4) {
                                        this.running = false;
                                    }
                                    break;
                                case 1:
                                    this.running = false;
                                    this.result = 2;
                                    break;
                                case 3:
                                    // In mode 3, back deletes a character, and on empty text it
                                    // closes the screen.
                                    backspace();
                            }
                            break;
                        case '\t':
                            backspace();
                            break;
                        case '2':
                        case '\005':
                            if (this.type == 3) {
                                this.canvas.heldDirection = 1;
                            } else if (this.scrollable) {
                                this.scrollDirection = 1;
                                scrollUp();
                            }
                            break;
                        case '8':
                        case '\006':
                            if (this.type == 3) {
                                this.canvas.heldDirection = 2;
                            } else if (this.scrollable) {
                                this.scrollDirection = 2;
                                scrollDown();
                            }
                            break;
                    }
                    break;
                case 1:
                    this.scrollDirection = -1;
            }
        }

        // This leaves eventType outside the 0 and 1 values the switch handles.
        GameCanvas.textInput.eventType = -100;
    }

    /**
     * Closes the screen when there is nothing left to delete.
     */
    private void backspace() {
        if (GameCanvas.textInput.text.length() > 0) {
            GameCanvas.textInput.text.deleteCharAt(GameCanvas.textInput.text.length() - 1);
        } else {
            this.running = false;
        }
    }

    private void scrollDown() {
        this.scrollOffset += 2;
        // The offset is clamped so the last line ends at the bottom. With 20 lines, 12 visible and
        // a pitch of 14, the maximum is 8 * 14 = 112.
        if (this.scrollOffset >= (this.pages.length - this.visibleLines) * (this.renderer.height + this.renderer.gap)) {
            this.scrollOffset = ((this.pages.length - this.visibleLines) * (this.renderer.height + this.renderer.gap));
        }
    }

    private void scrollUp() {
        this.scrollOffset -= 2;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    /**
     * Clearing the queue first drops keys pressed before the screen opened, and clearing it again
     * at the end keeps leftover keys from reaching the next screen.
     */
    private void runLoop() {
        GameCanvas.textInput.clearQueue();
        GameCanvas.lastTickTime = System.currentTimeMillis();
        GameCanvas.elapsed = 0;
        this.running = true;
        while ((this.running) && (GameCanvas.running)) {
            GameCanvas.dirty = false;
            GameCanvas.elapsed += GameCanvas.elapsedTick();
            // fixed 40 ms update steps
            while ((GameCanvas.elapsed > 40) && (this.running)) {
                GameCanvas.dirty = true;
                update();
                GameCanvas.elapsed -= 40;
            }
            if (GameCanvas.dirty) {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handleKeys();
        }
        GameCanvas.textInput.clearQueue();
    }
}
