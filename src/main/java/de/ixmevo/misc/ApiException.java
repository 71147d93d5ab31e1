package de.ixmevo.misc;

import de.ixmevo.Strings;

/**
 * An error answered by the gateway (a negative status) or found by the client
 * (-113 no connection, -120 nothing found). Its texts come from the
 * string table under the code without its sign.
 */
public class ApiException extends Exception
{
    /** The error code, e.g. -108 */
    private int code;

    /**
     * Creates the exception for an error code.
     * @param code  The status code, e.g. -108
     */
    public ApiException ( int code )
    {
        super();
        this.code = code;
    }

    /**
     * Returns the error code.
     */
    public int getCode()
    {
        return code;
    }

    /**
     * Returns the dialog title for this error.
     */
    public String getTitle()
    {
        return text ( "_TITLE" );
    }

    /**
     * Returns the dialog subtitle for this error.
     */
    public String getSubtitle()
    {
        return text ( "_SUBTITLE" );
    }

    /**
     * Returns the dialog message for this error.
     */
    public String getMessage()
    {
        return text ( "_MESSAGE" );
    }

    /**
     * Returns the LoadingScreen dialog type: 1, the plain dialog closed with OK.
     */
    public int getType()
    {
        return 1;
    }

    /**
     * Looks up the text of this code with the given key suffix.
     */
    private String text ( String suffix )
    {
        return Strings.get ( String.valueOf ( Math.abs ( code ) ) + suffix );
    }
}
