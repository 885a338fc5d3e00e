package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * <p>Keeps a log of debug events in memory and prints
 * them to the console. The <code>DebugLog</code> is a
 * <code>static</code> class which can be written to by
 * any class. It records a <code>String</code> value, the
 * result of the <code>toString</code> method of an
 * <code>Object</code>, or a <code>Throwable</code>.</p>
 */
public final class DebugLog implements CommandListener {

    public static final Command returnCommand=new Command("Return", Command.SCREEN, 1);

    /**
     * <p>When set, nothing is logged.</p>
     */
    public static boolean muted = false;

    private static Displayable previousScreen = null;
    private static Display display = null;
    private static TextBox logBox = null;


    private static final RingBuffer entries = new RingBuffer(100);

    public static final void log(String tag, String fileName, int lineNumber, Object message, int num) {
        log(tag, fileName, lineNumber, message.toString()+num);
    }
    public static final void log(String tag, String fileName, int lineNumber, Object message, short num) {
        log(tag, fileName, lineNumber, message.toString()+num);
    }

    public static final void log(String tag, String fileName, int lineNumber, Object message) {
        log(tag, fileName, lineNumber, message, null);
    }

    public static final void log(String tag, String fileName, int lineNumber, Throwable exception) {
        log(tag, fileName, lineNumber, "Error", exception);
    }

    public static final void log(String tag, String fileName, int lineNumber, Object message, Throwable exception) {

        // create and write record
        if(muted) return;
        
        String detail = null;
        if (exception != null) {
            detail = exception.toString();
        }

        final LogRecord record = new LogRecord(fileName, lineNumber, System.currentTimeMillis(), tag, message.toString(), detail);

        // output to console
        System.out.println(record.toString());

        if (exception != null) {
            exception.printStackTrace();
        }
        entries.add(record);

        if (entries.size() > 98) {
            entries.removeOldest(0);
        }
        if (logBox != null) {
            refreshLogBox();
        }

    }

    private static final void refreshLogBox() {

        // load to a string buffer
        StringBuffer buffer = new StringBuffer();

        int maxSize = logBox.getMaxSize();

        if (maxSize <= 0) {
            maxSize = 10000;
        }

        final LogRecord[] array = (LogRecord[]) entries.toArray(new LogRecord[entries.size()]);

        // load as many as possible, newest first
        for (int i = array.length - 1; buffer.length() < maxSize && i >= 0; i--) {
            buffer.append(array[i].toString()).append('\n');
        }

        if (buffer.length() >= maxSize) {
            buffer.delete(maxSize - 1, buffer.length());
        }

        // replace text contents of text box
        logBox.setString(buffer.toString());

    }

    public void commandAction(Command c, Displayable d) {
        // kill references
        DebugLog.logBox = null;
        final Display display = DebugLog.display;
        DebugLog.display = null;
        final Displayable disp = DebugLog.previousScreen;
        DebugLog.previousScreen = null;

        // return to previous screen
        display.setCurrent(disp);

    }

}
