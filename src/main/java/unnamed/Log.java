/*
 * Records diagnostic messages. Each call builds a LogRecord, prints it to standard output along
 * with any stack trace, and keeps it in a bounded in-memory buffer. While logBox is set, every new
 * entry rewrites the box text with the newest entries first. Any command on the box brings back
 * the screen saved in previousDisplayable.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class Log implements CommandListener {
    public static boolean disabled = false;
    public static final Command returnCommand = new Command("Return", Command.SCREEN, 1);
    private static TextBox logBox;
    private static Display display;
    private static Displayable previousDisplayable;
    /**
     * Holds up to 100 records, but logEntry trims it once it holds more than 98.
     */
    private static final RingBuffer logBuffer = new RingBuffer(100);

    /**
     * Appends the number to the message text, so a message of "count=" with 5 logs "count=5".
     */
    public static final void log(String tag, String fileName, int lineNumber, Object message, int value) {
        log(tag, fileName, lineNumber, message.toString() + value);
    }

    public static final void log(String tag, String fileName, int lineNumber, Object message, short value) {
        log(tag, fileName, lineNumber, message.toString() + value);
    }

    public static final void log(String tag, String fileName, int lineNumber, Object message) {
        logEntry(tag, fileName, lineNumber, message, null);
    }

    public static final void log(String tag, String fileName, int lineNumber, Throwable error) {
        logEntry(tag, fileName, lineNumber, "Error", error);
    }

    public static final void logEntry(String tag, String fileName, int lineNumber, Object message, Throwable error) {
        if (!disabled) {
            String errorText = null;
            if (error != null) {
                errorText = error.toString();
            }

            LogRecord entry = new LogRecord(fileName, lineNumber, System.currentTimeMillis(), tag, message.toString(), errorText);
            System.out.println(entry.toString());
            if (error != null) {
                error.printStackTrace();
            }

            logBuffer.add(entry);
            // Once more than 98 entries are held, each add is followed by removeOldest(0), which
            // keeps the buffer near that size.
            if (logBuffer.size() > 98) {
                logBuffer.removeOldest(0);
            }

            if (logBox != null) {
                refreshLogBox();
            }

        }
    }

    private static final void refreshLogBox() {
        StringBuffer text = new StringBuffer();
        int maxSize = logBox.getMaxSize();
        // A box that reports no positive maximum is treated as holding 10000 characters.
        if (maxSize <= 0) {
            maxSize = 10000;
        }

        LogRecord[] entries = (LogRecord[])logBuffer.toArray(new LogRecord[logBuffer.size()]);

        // newest entries first, until the box is full
        for(int i = entries.length - 1; text.length() < maxSize && i >= 0; --i) {
            text.append(entries[i].toString()).append('\n');
        }

        // The loop can overshoot by part of one entry. Cutting to maxSize - 1 characters keeps
        // setString within the box limit, so maxSize 100 with 130 characters leaves 99.
        if (text.length() >= maxSize) {
            text.delete(maxSize - 1, text.length());
        }

        logBox.setString(text.toString());
    }

    /**
     * This ignores which command fired. Clearing logBox before switching screens stops later
     * entries from refreshing a box that is no longer shown.
     */
    public void commandAction(Command command, Displayable displayable) {
        logBox = null;
        Display lastDisplay = display;
        display = null;
        Displayable lastDisplayable = previousDisplayable;
        previousDisplayable = null;
        lastDisplay.setCurrent(lastDisplayable);
    }
}
