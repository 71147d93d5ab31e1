package de.ixmevo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The English texts of the application, read once from the UTF-8 resource
 * <code>/strings.txt</code> with one <code>key=value</code> line per text.
 */
public class Strings
{
    /** The texts by key, null until first used */
    private static Hashtable texts = null;

    /**
     * Returns the text for a key.
     * @param key   The key, e.g. "CMD_OK"
     * @return      The text, or the key itself when there is no text for it
     */
    public static synchronized String get ( String key )
    {
        if ( texts == null )
        {
            texts = load();
        }

        String text = ( String ) texts.get ( key );
        return ( text == null ) ? key : text;
    }

    /**
     * Reads the resource. Empty lines and lines starting with '#' are skipped;
     * the value is everything after the first '='.
     */
    private static Hashtable load()
    {
        Hashtable table = new Hashtable();
        InputStream in = Strings.class.getResourceAsStream ( "/strings.txt" );

        if ( in == null )
        {
            return table;
        }

        try
        {
            InputStreamReader reader = new InputStreamReader ( in, "UTF-8" );
            StringBuffer line = new StringBuffer();
            int c;

            do
            {
                c = reader.read();

                if ( c == '\n' || c == -1 )
                {
                    addLine ( table, line.toString() );
                    line.setLength ( 0 );
                }
                else if ( c != '\r' )
                {
                    line.append ( ( char ) c );
                }
            }
            while ( c != -1 );

            reader.close();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return table;
    }

    /**
     * Puts one <code>key=value</code> line into the table.
     */
    private static void addLine ( Hashtable table, String line )
    {
        int sep = line.indexOf ( '=' );

        if ( line.length() == 0 || line.charAt ( 0 ) == '#' || sep <= 0 )
        {
            return;
        }

        table.put ( line.substring ( 0, sep ).trim(), line.substring ( sep + 1 ) );
    }
}
