package de.ixmevo.misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import de.dynetic.event.ConnectionListener;

/**
 * One HTTP request to the gateway, run on its own thread, and the string
 * helpers split() and urlEncode(). The whole answer is read into memory;
 * the read calls wait until it is in, the request failed or it was cancelled.
 */
public class StringUtil
{
    /** Status after a failed connection */
    private static final int NO_CONNECTION = -113;

    private String              url;
    private boolean             get;
    private String              userAgent   = null;
    private ConnectionListener  listener    = null;

    /** The connection while the request runs */
    private HttpConnection      connection  = null;

    /** The answer once it is in; null after a failure */
    private byte[]              body        = null;

    /** Stream over the answer, made on the first read */
    private DataInputStream     data        = null;

    private boolean             done        = false;
    private boolean             cancelled   = false;
    private boolean             statusRead  = false;
    private int                 status      = 0;

    /**
     * Creates a request.
     * @param url   The full address with its parameters
     * @param get   true for GET, false for POST, which sends the parameters as a form in the body
     */
    public StringUtil ( String url, boolean get )
    {
        this.url = url;
        this.get = get;
    }

    /**
     * Sets the listener of this request.
     */
    public void setListener ( ConnectionListener listener )
    {
        this.listener = listener;
    }

    /**
     * Sets the User-Agent header.
     */
    public void setUserAgent ( String userAgent )
    {
        this.userAgent = userAgent;
    }

    /**
     * Sends the request on its own thread.
     */
    public void start()
    {
        new Thread()
        {
            public void run()
            {
                fetch();
            }
        }.start();
    }

    /**
     * Drops the request; a read that waits ends with an exception.
     */
    public void cancel()
    {
        HttpConnection open;
        synchronized ( this )
        {
            cancelled = true;
            open = connection;
            connection = null;
            notifyAll();
        }
        if ( open != null )
        {
            try
            {
                open.close();
            }
            catch ( Throwable e )
            {
            }
        }
    }

    /**
     * Waits for the answer and reads its status.
     */
    public void waitForResponse() throws IOException, ApiException
    {
        readStatus ( stream() );
    }

    /**
     * Returns the status: 0 ok, an error code, -113 when the connection failed.
     */
    public synchronized int getStatus()
    {
        return status;
    }

    /**
     * Waits, reads the status and returns the text lines after it
     * (an empty array when the status is not 0).
     */
    public String[] readLines() throws IOException, ApiException
    {
        DataInputStream in = stream();
        readStatus ( in );
        if ( status != 0 )
        {
            return new String[0];
        }
        return toLines ( in );
    }

    /**
     * Waits and returns the rest of the answer, from where the stream stands, as text lines.
     */
    public String[] readStrings() throws IOException, ApiException
    {
        return toLines ( stream() );
    }

    /**
     * Waits, reads the status and returns the stream after it.
     * @throws ApiException when the status is not 0
     */
    public DataInputStream readBody() throws IOException, ApiException
    {
        DataInputStream in = stream();
        readStatus ( in );
        if ( status != 0 )
        {
            throw new ApiException ( status );
        }
        return in;
    }

    /**
     * Waits and returns the stream of the answer; the status is not read here.
     */
    public DataInputStream getDataStream() throws IOException, ApiException
    {
        return stream();
    }

    /**
     * Splits the text at each separator. Empty pieces are kept;
     * null or "" gives an empty array.
     */
    public static String[] split ( String text, char separator )
    {
        if ( text == null || text.length() == 0 )
        {
            return new String[0];
        }

        Vector pieces = new Vector();
        int from = 0;
        int at;
        while ( ( at = text.indexOf ( separator, from ) ) >= 0 )
        {
            pieces.addElement ( text.substring ( from, at ) );
            from = at + 1;
        }
        pieces.addElement ( text.substring ( from ) );

        String[] result = new String[pieces.size()];
        pieces.copyInto ( result );
        return result;
    }

    /**
     * Percent-encodes the UTF-8 bytes of the text for a URL; letters, digits
     * and "-_.~" stay as they are.
     */
    public static String urlEncode ( String text )
    {
        if ( text == null )
        {
            return "";
        }

        byte[] bytes;
        try
        {
            bytes = text.getBytes ( "UTF-8" );
        }
        catch ( Exception e )
        {
            bytes = text.getBytes();
        }

        String hex = "0123456789ABCDEF";
        StringBuffer out = new StringBuffer();
        for ( int i = 0; i < bytes.length; i++ )
        {
            int b = bytes[i] & 0xff;
            if ( ( b >= 'a' && b <= 'z' ) || ( b >= 'A' && b <= 'Z' ) || ( b >= '0' && b <= '9' )
                 || b == '-' || b == '_' || b == '.' || b == '~' )
            {
                out.append ( ( char ) b );
            }
            else
            {
                out.append ( '%' );
                out.append ( hex.charAt ( b >> 4 ) );
                out.append ( hex.charAt ( b & 15 ) );
            }
        }
        return out.toString();
    }

    /**
     * Runs the request and keeps the whole answer (on the request thread).
     */
    private void fetch()
    {
        HttpConnection http = null;
        InputStream in = null;
        byte[] answer = null;

        try
        {
            String address = url;
            String form = null;
            int query = url.indexOf ( '?' );
            if ( !get && query >= 0 )
            {
                address = url.substring ( 0, query );
                form = url.substring ( query + 1 );
            }
            http = ( HttpConnection ) Connector.open ( address );
            synchronized ( this )
            {
                if ( cancelled )
                {
                    throw new InterruptedIOException();
                }
                connection = http;
            }

            http.setRequestMethod ( get ? HttpConnection.GET : HttpConnection.POST );
            if ( userAgent != null )
            {
                http.setRequestProperty ( "User-Agent", userAgent );
            }
            if ( form != null )
            {
                http.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded" );
                OutputStream request = http.openOutputStream();
                request.write ( form.getBytes() );
                request.close();
            }
            if ( http.getResponseCode() != HttpConnection.HTTP_OK )
            {
                throw new IOException ( "HTTP " + http.getResponseCode() );
            }

            in = http.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ( ( n = in.read ( buffer ) ) != -1 )
            {
                out.write ( buffer, 0, n );
            }
            answer = out.toByteArray();
        }
        catch ( Throwable e )
        {
            answer = null;
        }
        finally
        {
            try
            {
                if ( in != null )
                {
                    in.close();
                }
            }
            catch ( Throwable e )
            {
            }
            try
            {
                if ( http != null )
                {
                    http.close();
                }
            }
            catch ( Throwable e )
            {
            }
        }

        synchronized ( this )
        {
            connection = null;
            if ( cancelled )
            {
                return;
            }
            body = answer;
            if ( answer == null )
            {
                status = NO_CONNECTION;
            }
            done = true;
            notifyAll();
        }
    }

    /**
     * Waits for the answer and returns the stream over it.
     */
    private synchronized DataInputStream stream() throws IOException, ApiException
    {
        while ( !done && !cancelled )
        {
            try
            {
                wait();
            }
            catch ( InterruptedException e )
            {
                throw new InterruptedIOException();
            }
        }
        if ( cancelled )
        {
            throw new InterruptedIOException ( "request cancelled" );
        }
        if ( body == null )
        {
            throw new ApiException ( NO_CONNECTION );
        }
        if ( data == null )
        {
            data = new DataInputStream ( new ByteArrayInputStream ( body ) );
        }
        return data;
    }

    /**
     * Reads the status once.
     */
    private synchronized void readStatus ( DataInputStream in ) throws IOException
    {
        if ( !statusRead )
        {
            status = in.readInt();
            statusRead = true;
        }
    }

    /**
     * Reads the rest of the stream as UTF-8 text lines (no empty last line).
     */
    private static String[] toLines ( DataInputStream in ) throws IOException
    {
        byte[] rest = new byte[in.available()];
        in.readFully ( rest );
        String[] lines = split ( new String ( rest, "UTF-8" ), '\n' );

        int count = lines.length;
        if ( count > 0 && lines[count - 1].length() == 0 )
        {
            count--;
        }
        String[] result = new String[count];
        for ( int i = 0; i < count; i++ )
        {
            String line = lines[i];
            if ( line.endsWith ( "\r" ) )
            {
                line = line.substring ( 0, line.length() - 1 );
            }
            result[i] = line;
        }
        return result;
    }
}
