/*
 * Immutable log entry holding where and when a message was logged, its tag, message text, extra
 * detail and thread name, which toString joins into one line of text. The public constructor takes
 * the name of the calling thread. The protected constructor replaces any null argument, so
 * toString never sees a null field.
 */
package unnamed;

public class LogRecord
{
    // this is a log record structure that has some key pieces of information in
    // it

    public final String fileName;
    public final long timeMillis;
    public final String tag;
    public final String message;
    public final int lineNumber;
    public final String detail;
    public final String threadName;
    
    public LogRecord( String fileName, int lineNumber, long timeMillis, String tag, String message, String detail )
    {
        // The thread is read when the record is built, so the record names the thread that created
        // it, not the one that later prints it.
        this( fileName, lineNumber, timeMillis, tag, message, detail, Thread.currentThread().getName() );
    }
    
    /**
     * Null file name, tag, message and detail become empty strings. A null thread name falls back
     * to the current thread's toString.
     */
    protected LogRecord( String fileName, int lineNumber, long timeMillis, String tag, String message, String detail, String threadName )
    {
        if( fileName == null )
        {
            fileName = "";
        }
        if( tag == null )
        {
            tag = "";
        }
        if( message == null )
        {
            message = "";
        }
        if( detail == null )
        {
            detail = "";
        }
        if( threadName == null )
        {
            threadName = Thread.currentThread().toString();
        }
        
        this.fileName = fileName;
        this.lineNumber = lineNumber;
        this.timeMillis = timeMillis;
        this.tag = tag;
        this.message = message;
        this.detail = detail;
        this.threadName = threadName;
    }
    
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        
        // type/context/time/location/message/detail
        buffer.append ( "[" ).append ( tag ).append ( "] " );
        buffer.append ( "{" ).append ( threadName ).append ( "} " );
        buffer.append ( "<" ).append ( timeMillis ).append ( " ms> " );
        buffer.append ( fileName ).append ( " (" ).append ( lineNumber ).append ( "): " );
        buffer.append ( message );
        // The "/" separator and the detail are added only when the detail is non-empty.
        if( detail.length() > 0 )
        {
            buffer.append ( "/" ).append ( detail );
        }
        
        return buffer.toString();
    }

}
