package de.ixmevo.misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

/**
 * The app's record store: one record per type byte. Each record starts with
 * its type byte, followed by the data saved for it.
 */
public class RecordStore
{
    /** Name of the record store */
    private static final String NAME = "auction";

    /** The in-memory picture cache by item id, shared by all instances */
    static final Hashtable pictureCache = new Hashtable();

    /** The open store, or null */
    private javax.microedition.rms.RecordStore store = null;

    /**
     * Creates the wrapper; open() opens the store.
     */
    public RecordStore()
    {
    }

    /**
     * Opens the store.
     * @param create    Whether to create it if it does not exist
     */
    public void open ( boolean create ) throws RecordStoreException
    {
        store = javax.microedition.rms.RecordStore.openRecordStore ( NAME, create );
    }

    /**
     * Closes the store.
     */
    public void close() throws RecordStoreException
    {
        if ( store != null )
        {
            javax.microedition.rms.RecordStore open = store;
            store = null;
            open.closeRecordStore();
        }
    }

    /**
     * Deletes the record of the given type, if there is one.
     */
    public void delete ( byte type ) throws RecordStoreException
    {
        int id = find ( type );
        if ( id >= 0 )
        {
            store.deleteRecord ( id );
        }
    }

    /**
     * Returns the data of the record of the given type, or null if there is none.
     */
    public DataInputStream read ( byte type ) throws RecordStoreException
    {
        int id = find ( type );
        if ( id < 0 )
        {
            return null;
        }
        byte[] record = store.getRecord ( id );
        return new DataInputStream ( new ByteArrayInputStream ( record, 1, record.length - 1 ) );
    }

    /**
     * Returns a fresh buffer for the data of a record.
     */
    public ByteArrayOutputStream openOutput ( byte type )
    {
        return new ByteArrayOutputStream();
    }

    /**
     * Returns a fresh buffer that starts with the count as one byte.
     */
    public ByteArrayOutputStream openOutput ( int count, byte type )
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write ( count );
        return out;
    }

    /**
     * Saves the data as the record of the given type, replacing the old one.
     */
    public void save ( byte[] data, byte type ) throws RecordStoreException
    {
        byte[] record = new byte[data.length + 1];
        record[0] = type;
        System.arraycopy ( data, 0, record, 1, data.length );

        int id = find ( type );
        if ( id < 0 )
        {
            store.addRecord ( record, 0, record.length );
        }
        else
        {
            store.setRecord ( id, record, 0, record.length );
        }
    }

    /**
     * Returns the bytes the store uses.
     */
    public int getUsedSize() throws RecordStoreException
    {
        return store.getSize();
    }

    /**
     * Returns the bytes still free for the store.
     */
    public int getAvailableSize() throws RecordStoreException
    {
        return store.getSizeAvailable();
    }

    /**
     * Returns the in-memory picture cache by item id.
     */
    public Hashtable getCache()
    {
        return pictureCache;
    }

    /**
     * Returns the record id of the record of the given type, or -1.
     */
    private int find ( byte type ) throws RecordStoreException
    {
        RecordEnumeration records = store.enumerateRecords ( null, null, false );
        try
        {
            while ( records.hasNextElement() )
            {
                int id = records.nextRecordId();
                byte[] record = store.getRecord ( id );
                if ( record != null && record.length > 0 && record[0] == type )
                {
                    return id;
                }
            }
            return -1;
        }
        finally
        {
            records.destroy();
        }
    }
}
