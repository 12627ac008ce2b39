/*
 * Collects key events from canvas callbacks into a 60-entry ring buffer that readKey drains,
 * pairing each character with an event type, 0 for press and 1 for release. Digit, star and pound
 * keys become the characters of "0123456789*#", and other codes go through Mid.mapKeyCode, where
 * '\b' means no mapping and nothing is queued. While text mode is on, digit presses instead edit a
 * StringBuffer with multi-tap cycling, other mapped presses are still queued, and releases are
 * dropped. The per-digit characters come from a '^'-separated string given to the constructor.
 */
package app.engine;

import javax.microedition.lcdui.Canvas;

import app.engine.playw.olympic.Mid;

public final class MultiTapInput {
    /**
     * Ten groups, indexed by digit 0–9; an empty group means that digit types nothing.
     */
    private char[][] chars;

    /**
     * Parallel to typeQueue: slot i holds the character whose event type is typeQueue[i].
     */
    private char[] charQueue;

    private byte[] typeQueue;

    private short writeIndex;

    public boolean enabled;

    public boolean releaseEnabled;

    /**
     * True while readIndex trails writeIndex.
     */
    public boolean pending;

    private short readIndex;

    public byte eventType;

    public char lastKey;

    public StringBuffer text;

    private boolean textMode;
    private int maxLength;

    /**
     * Position within the current digit's group for the character last appended.
     */
    private int cycleIndex;

    private long lastPressTime;

    private int lastDigit;

    public MultiTapInput(String chars) {
        this.lastDigit = -1;
        this.textMode = false;
        this.maxLength = 0;
        this.cycleIndex = 0;
        this.enabled = true;
        this.releaseEnabled = true;
        this.pending = false;
        this.loadKeyTable(chars);
    }

    /**
     * The split must yield at least ten entries, one per digit key from 0 to 9. text is left null
     * until setTextMode turns text mode on.
     */
    private void loadKeyTable(String chars) {
        char[][] keyTable = new char[10][];
        String[] split = GameCanvas.split(chars, '^');
        for (int key = 0; key < keyTable.length; ++key) {
            final String group = split[key];
            if (group != null) {
                keyTable[key] = new char[group.length()];
                for (int i = 0; i < group.length(); ++i) {
                    keyTable[key][i] = group.charAt(i);
                }
            } else {
                keyTable[key] = new char[0];
            }
        }
        this.initBuffers(keyTable, 60);
        this.textMode = false;
        this.cycleIndex = 0;
        this.text = null;
    }

    /**
     * Returns '\b' when the queue is empty. Otherwise it sets eventType and lastKey from the
     * oldest entry before advancing past it.
     */
    public final synchronized char readKey() {
        if (!this.pending) {
            return '\b';
        }
        this.eventType = this.typeQueue[this.readIndex];
        this.lastKey = this.charQueue[this.readIndex];
        this.dequeue();
        return this.lastKey;
    }

    public final synchronized void keyPressed(int keyCode) {
        if (!this.enabled) {
            return;
        }
        if (this.textMode) {
            this.keyInText(keyCode);
            return;
        }
        final int digit;
        if ((digit = digitOf(keyCode)) != -1) {
            // The key's index picks the queued character; for example, KEY_STAR gives 10, which
            // queues '*'.
            this.enqueue((byte) 0, "0123456789*#".charAt(digit));
        } else {
            final char mapped;
            if ((mapped = Mid.mapKeyCode(keyCode)) == '\b') {
                return;
            }
            this.enqueue((byte) 0, mapped);
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        if (!this.releaseEnabled | this.textMode) {
            return;
        }
        final int digit;
        if ((digit = digitOf(keyCode)) != -1) {
            this.enqueue((byte) 1, "0123456789*#".charAt(digit));
        } else {
            final char mapped;
            if ((mapped = Mid.mapKeyCode(keyCode)) == '\b') {
                return;
            }
            this.enqueue((byte) 1, mapped);
        }
    }

    private synchronized void keyInText(int keyCode) {
        int index;
        char mapped;
        if ((index = digitOf(keyCode)) != -1) {
            this.cycleKey(index);
        } else if ((mapped = Mid.mapKeyCode(keyCode)) != '\b') {
            this.enqueue((byte) 0, mapped);
        }
    }

    // repeated presses of the same key within a second cycle through its characters
    private void cycleKey(final int digit) {
        final long now = System.currentTimeMillis();
        // Star and pound give indexes 10 and 11, beyond the ten groups, so they are ignored in
        // text mode. text must be non-null, which setTextMode(true) ensures.
        if (digit >= 0 && digit < this.chars.length && this.chars[digit].length > 0) {
            // For a group "abc", the first press appends 'a', and a second press within 1000 ms
            // replaces it with 'b'. A press after the second, or on another key, starts a new
            // character. Single-character groups never cycle, so repeats append copies.
            if (digit == this.lastDigit && this.lastPressTime + 1000L > now && this.chars[digit].length > 1) {
                this.deleteLast();
                this.cycleIndex = (this.cycleIndex + 1) % this.chars[digit].length;
            } else {
                this.cycleIndex = 0;
                if (this.text.length() >= this.maxLength) {
                    // When the buffer is full, the new character replaces the last one instead of
                    // growing past maxLength.
                    this.text.deleteCharAt(this.maxLength - 1);
                }
            }
            this.text.append(this.chars[digit][this.cycleIndex]);
            this.lastPressTime = now;
            this.lastDigit = digit;
        }
    }

    private static int digitOf(final int n) {
        switch (n) {
            case Canvas.KEY_NUM0:
                return 0;
            case Canvas.KEY_NUM1:
                return 1;
            case Canvas.KEY_NUM2:
                return 2;
            case Canvas.KEY_NUM3:
                return 3;
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM5:
                return 5;
            case Canvas.KEY_NUM6:
                return 6;
            case Canvas.KEY_NUM7:
                return 7;
            case Canvas.KEY_NUM8:
                return 8;
            case Canvas.KEY_NUM9:
                return 9;
            case Canvas.KEY_STAR:
                return 10;
            case Canvas.KEY_POUND:
                return 11;
            default:
                return -1;
        }
    }

    private void deleteLast() {
        if (this.text.length() > 0) {
            this.text.deleteCharAt(this.text.length() - 1);
        }
    }

    private void enqueue(byte type, char key) {
        this.typeQueue[this.writeIndex] = type;
        this.charQueue[this.writeIndex] = key;
        ++this.writeIndex;
        // The write index wraps from 59 back to 0.
        if (this.writeIndex == this.charQueue.length) {
            this.writeIndex = 0;
        }
        this.pending = true;
    }

    private void dequeue() {
        ++this.readIndex;
        if (this.readIndex == this.charQueue.length) {
            this.readIndex = 0;
        }
        this.pending = (this.readIndex != this.writeIndex);
    }

    /**
     * Discards all unread events by moving the read index up to the write index.
     */
    public final synchronized void clearQueue() {
        this.readIndex = this.writeIndex;
        this.pending = false;
    }

    private void initBuffers(char[][] keyTable, int size) {
        this.chars = keyTable;
        this.readIndex = (this.writeIndex = 0);
        this.typeQueue = new byte[size];
        this.charQueue = new char[size];
        this.pending = false;
    }

    /**
     * Turning text mode on starts a fresh empty buffer, and turning it off leaves the buffer in
     * place for the caller to read.
     */
    public final void setTextMode(boolean on, int maxLength) {
        this.textMode = on;
        this.maxLength = maxLength;
        if (this.textMode) {
            this.text = new StringBuffer();
        }
    }
}
