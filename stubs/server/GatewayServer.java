/*
 * A stand-in for the mobile gateway server, written for this program (stubs/server). The real
 * gateway can't be had; this small HTTP server answers every request of the client in its
 * wire format (a request that carries a password or PIN comes as a POST form), computing each answer from the data files next to it (listings.txt,
 * feedback.txt, users.txt, texts.txt, keywords.txt) and from its own state (bids, sales, alerts,
 * watch lists, keyword counts). Plain Java SE 8, com.sun.net.httpserver.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the gateway server: an HTTP server on a port that answers the client's
 * <code>*.do</code> requests. Each instance loads fresh state from the data files.
 */
public class GatewayServer
{
    /** Error texts of the codes this server answers with */
    private static final Map<Integer, String> ERROR_TEXTS = new HashMap<Integer, String>();

    static
    {
        ERROR_TEXTS.put ( -100, "The request could not be answered." );
        ERROR_TEXTS.put ( -108, "The user name, password or PIN is missing or wrong." );
        ERROR_TEXTS.put ( -130, "There is no such item." );
        ERROR_TEXTS.put ( -131, "The bid is below the minimum bid." );
        ERROR_TEXTS.put ( -132, "The listing has ended." );
    }

    private static final int FIXED_PRICE = 6;

    private final HttpServer httpServer;
    private final ExecutorService executor;
    private final long startMillis = System.currentTimeMillis();

    private final Map<String, Listing> listings = new LinkedHashMap<String, Listing>();
    private final List<String[]> feedback = new ArrayList<String[]>();
    private final List<String[]> users = new ArrayList<String[]>();
    private final Map<Integer, List<String>> texts = new HashMap<Integer, List<String>>();
    private final Map<String, Integer> keywordCounts = new LinkedHashMap<String, Integer>();
    /** user name -> item id -> { outbid, end of auction, before end, minutes before end } */
    private final Map<String, Map<String, int[]>> alerts = new HashMap<String, Map<String, int[]>>();
    /** user name -> watched item ids */
    private final Map<String, Set<String>> watchLists = new HashMap<String, Set<String>>();

    /**
     * Starts the server on the port given as the first argument (default 8080).
     */
    public static void main ( String[] args ) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt ( args[0] ) : 8080;
        GatewayServer server = start ( port );
        System.out.println ( "Gateway stand-in listening on port " + server.getPort() );
    }

    /**
     * Starts a fresh server with the state of the data files.
     * @param port  the port to listen on, 0 for a free one
     */
    public static GatewayServer start ( int port ) throws IOException
    {
        return new GatewayServer ( port );
    }

    private GatewayServer ( int port ) throws IOException
    {
        loadData();
        httpServer = HttpServer.create ( new InetSocketAddress ( port ), 0 );
        httpServer.createContext ( "/", this::handle );
        executor = Executors.newCachedThreadPool();
        httpServer.setExecutor ( executor );
        httpServer.start();
    }

    /**
     * The port the server listens on.
     */
    public int getPort()
    {
        return httpServer.getAddress().getPort();
    }

    /**
     * Stops the server.
     */
    public void stop()
    {
        httpServer.stop ( 0 );
        executor.shutdownNow();
    }

    // ------------------------------------------------------------------ data

    /** One listing of listings.txt with its changing state */
    private static class Listing
    {
        String id, title, seller, currency, highBidder, shipsTo, payment;
        int type, bids, pictures;
        long start, current, increment, buyItNow, reserve, shipping, insuranceCost, insuranceAmount;
        long endMillis;
        boolean thumbnail, sold;
        String description;

        boolean hasEnded ( long now )
        {
            return sold || now >= endMillis;
        }

        /** The current bid as the client reads it: "0" for fixed price, the start price before any bid */
        String currentBidText()
        {
            return type == FIXED_PRICE ? "0" : money ( bids > 0 ? current : start );
        }

        /** The price that the price filter and sort orders use */
        long price()
        {
            return type == FIXED_PRICE ? buyItNow : ( bids > 0 ? current : start );
        }

        long minimumBid()
        {
            return bids > 0 ? current + increment : start;
        }

        int reserveState()
        {
            return reserve > 0 && ( bids == 0 || current < reserve ) ? 0 : 1;
        }
    }

    private void loadData() throws IOException
    {
        for ( String[] f : readTable ( "listings.txt", 21 ) )
        {
            Listing l = new Listing();
            l.id = f[0];
            l.title = f[1];
            l.seller = f[2];
            l.currency = f[3];
            l.type = Integer.parseInt ( f[4] );
            l.start = cents ( f[5] );
            l.bids = Integer.parseInt ( f[6] );
            l.current = cents ( f[7] );
            l.highBidder = f[8];
            l.increment = cents ( f[9] );
            l.buyItNow = cents ( f[10] );
            l.reserve = cents ( f[11] );
            l.endMillis = startMillis + Long.parseLong ( f[12] ) * 60000L;
            l.shipping = f[13].equals ( "-" ) ? -1 : cents ( f[13] );
            l.shipsTo = f[14];
            l.insuranceCost = cents ( f[15] );
            l.insuranceAmount = cents ( f[16] );
            l.payment = f[17];
            l.pictures = Integer.parseInt ( f[18] );
            l.thumbnail = f[19].equals ( "1" );
            l.description = f[20];
            listings.put ( l.id, l );
        }
        feedback.addAll ( readTable ( "feedback.txt", 5 ) );
        users.addAll ( readTable ( "users.txt", 3 ) );
        for ( String[] f : readTable ( "texts.txt", 2 ) )
        {
            Integer number = Integer.valueOf ( f[0] );
            if ( !texts.containsKey ( number ) )
            {
                texts.put ( number, new ArrayList<String>() );
            }
            texts.get ( number ).add ( f[1] );
        }
        for ( String[] f : readTable ( "keywords.txt", 2 ) )
        {
            keywordCounts.put ( f[0], Integer.valueOf ( f[1] ) );
        }
    }

    /** Reads a data file: lines of fields split on '|' (the last field takes the rest); '#' lines and empty lines are skipped */
    private static List<String[]> readTable ( String name, int fields ) throws IOException
    {
        List<String[]> rows = new ArrayList<String[]>();
        InputStream in = GatewayServer.class.getResourceAsStream ( "/server/" + name );
        if ( in == null )
        {
            throw new IOException ( "missing data file /server/" + name );
        }
        BufferedReader reader = new BufferedReader ( new InputStreamReader ( in, StandardCharsets.UTF_8 ) );
        try
        {
            String line;
            while ( ( line = reader.readLine() ) != null )
            {
                if ( line.trim().length() == 0 || line.startsWith ( "#" ) )
                {
                    continue;
                }
                String[] f = line.split ( "\\|", fields );
                if ( f.length != fields )
                {
                    throw new IOException ( name + ": bad line: " + line );
                }
                rows.add ( f );
            }
        }
        finally
        {
            reader.close();
        }
        return rows;
    }

    // ------------------------------------------------------------------ HTTP

    /** Thrown by the endpoints for an error answer */
    private static class ApiError extends Exception
    {
        private static final long serialVersionUID = 1L;

        final int code;

        ApiError ( int code )
        {
            super ( ERROR_TEXTS.get ( code ) );
            this.code = code;
        }

        ApiError ( int code, String text )
        {
            super ( text );
            this.code = code;
        }
    }

    private void handle ( HttpExchange exchange ) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring ( path.lastIndexOf ( '/' ) + 1 );
            Map<String, String> p = parseQuery ( exchange.getRequestURI().getRawQuery() );
            // credentials count only in a POST form, never in the address
            p.remove ( "password" );
            p.remove ( "pin" );
            if ( "POST".equals ( exchange.getRequestMethod() ) )
            {
                p.putAll ( parseQuery ( new BufferedReader ( new InputStreamReader ( exchange.getRequestBody(), StandardCharsets.UTF_8 ) ).readLine() ) );
            }
            byte[] body = answer ( name, p );
            if ( body == null )
            {
                exchange.sendResponseHeaders ( 404, -1 );
                return;
            }
            exchange.getResponseHeaders().set ( "Content-Type", "application/octet-stream" );
            exchange.sendResponseHeaders ( 200, body.length );
            OutputStream out = exchange.getResponseBody();
            out.write ( body );
            out.close();
        }
        finally
        {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery ( String query ) throws UnsupportedEncodingException
    {
        Map<String, String> params = new HashMap<String, String>();
        if ( query == null )
        {
            return params;
        }
        for ( String pair : query.split ( "&" ) )
        {
            int eq = pair.indexOf ( '=' );
            if ( eq > 0 )
            {
                params.put ( URLDecoder.decode ( pair.substring ( 0, eq ), "UTF-8" ),
                             URLDecoder.decode ( pair.substring ( eq + 1 ), "UTF-8" ) );
            }
            else if ( pair.length() > 0 )
            {
                params.put ( URLDecoder.decode ( pair, "UTF-8" ), "" );
            }
        }
        return params;
    }

    /** The body for an endpoint, or null for an unknown one */
    private synchronized byte[] answer ( String name, Map<String, String> p ) throws IOException
    {
        try
        {
            switch ( name )
            {
                case "getPopularKeywords.do":
                    return popularKeywords ( p );
                case "searchItem.do":
                    return searchItem ( p );
                case "gettext.do":
                    return getText ( p );
                case "itemdetails.do":
                    return itemDetails ( p );
                case "getitempictures.do":
                    return itemPictures ( p );
                case "placebid.do":
                    return placeBid ( p );
                case "alertsubscribe.do":
                case "alertchange.do":
                    return bookAlert ( p );
                case "alertunsubscribe.do":
                    return dropAlert ( p );
                case "addtowatchlist.do":
                    return changeWatchList ( p, true );
                case "removefromwatchlist.do":
                    return changeWatchList ( p, false );
                case "getuserfeedback.do":
                    return userFeedback ( p );
                default:
                    return null;
            }
        }
        catch ( ApiError e )
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream ( bytes );
            out.writeInt ( e.code );
            out.writeInt ( e.code );
            out.write ( e.getMessage().getBytes ( StandardCharsets.UTF_8 ) );
            return bytes.toByteArray();
        }
    }

    // ------------------------------------------------------------------ endpoints

    private byte[] popularKeywords ( Map<String, String> p ) throws IOException
    {
        int limit = Math.max ( 1, intParam ( p, "limit", 10 ) );
        List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>> ( keywordCounts.entrySet() );
        Collections.sort ( entries, new Comparator<Map.Entry<String, Integer>>()
        {
            public int compare ( Map.Entry<String, Integer> a, Map.Entry<String, Integer> b )
            {
                int c = b.getValue().compareTo ( a.getValue() );
                return c != 0 ? c : a.getKey().compareTo ( b.getKey() );
            }
        } );
        StringBuilder line = new StringBuilder();
        for ( int i = 0; i < entries.size() && i < limit; i++ )
        {
            if ( i > 0 )
            {
                line.append ( '|' );
            }
            line.append ( entries.get ( i ).getKey() );
        }
        return textAnswer ( Collections.singletonList ( line.toString() ) );
    }

    private byte[] searchItem ( Map<String, String> p ) throws IOException
    {
        String query = param ( p, "query" ).trim().toLowerCase ( Locale.ROOT ).replaceAll ( "\\s+", " " );
        final String[] words = query.length() == 0 ? new String[0] : query.split ( " " );
        int limit = Math.min ( 100, Math.max ( 1, intParam ( p, "limit", 10 ) ) );
        int page = Math.max ( 1, intParam ( p, "page", 1 ) );
        int width = intParam ( p, "width", 240 );
        long minPrice = priceParam ( p, "minprice" );
        long maxPrice = priceParam ( p, "maxprice" );
        long endsIn = intParam ( p, "endsin", 0 );
        int sortBy = intParam ( p, "sortby", 4 );
        int showOnly = intParam ( p, "showonly", 0 );
        long now = System.currentTimeMillis();

        if ( page == 1 && query.length() > 0 )
        {
            Integer count = keywordCounts.get ( query );
            keywordCounts.put ( query, count == null ? 1 : count + 1 );
        }

        List<Listing> hits = new ArrayList<Listing>();
        for ( Listing l : listings.values() )
        {
            String title = l.title.toLowerCase ( Locale.ROOT );
            boolean match = !l.hasEnded ( now );
            for ( int i = 0; match && i < words.length; i++ )
            {
                match = title.contains ( words[i] );
            }
            match = match && ( showOnly != 1 || l.type != FIXED_PRICE );
            match = match && ( showOnly != 2 || l.buyItNow > 0 );
            match = match && ( minPrice <= 0 || l.price() >= minPrice );
            match = match && ( maxPrice <= 0 || l.price() <= maxPrice );
            match = match && ( endsIn <= 0 || l.endMillis - now <= endsIn * 3600000L );
            if ( match )
            {
                hits.add ( l );
            }
        }
        Collections.sort ( hits, sortOrder ( sortBy, words ) );

        int from = ( page - 1 ) * limit;
        int to = Math.min ( hits.size(), from + limit );
        List<byte[]> blocks = new ArrayList<byte[]>();
        List<String> lines = new ArrayList<String>();
        for ( int i = from; i < to; i++ )
        {
            blocks.add ( listingBlock ( hits.get ( i ), width, now ) );
            lines.add ( hits.get ( i ).id );
        }
        lines.add ( String.valueOf ( hits.size() ) );
        return blocksAnswer ( blocks, blocks.isEmpty() ? null : lines );
    }

    private static Comparator<Listing> sortOrder ( int sortBy, final String[] words )
    {
        final Comparator<Listing> endingFirst = new Comparator<Listing>()
        {
            public int compare ( Listing a, Listing b )
            {
                return Long.compare ( a.endMillis, b.endMillis );
            }
        };
        switch ( sortBy )
        {
            case 0:
                return endingFirst;
            case 1:
                return new Comparator<Listing>()
                {
                    public int compare ( Listing a, Listing b )
                    {
                        return b.id.compareTo ( a.id );
                    }
                };
            case 2:
            case 3:
                final int sign = sortBy == 2 ? 1 : -1;
                return new Comparator<Listing>()
                {
                    public int compare ( Listing a, Listing b )
                    {
                        int c = sign * Long.compare ( a.price(), b.price() );
                        return c != 0 ? c : endingFirst.compare ( a, b );
                    }
                };
            default:
                // best match: most query words that are whole words of the title first
                return new Comparator<Listing>()
                {
                    public int compare ( Listing a, Listing b )
                    {
                        int c = Integer.compare ( wholeWords ( b.title, words ), wholeWords ( a.title, words ) );
                        return c != 0 ? c : endingFirst.compare ( a, b );
                    }
                };
        }
    }

    private static int wholeWords ( String title, String[] words )
    {
        int count = 0;
        for ( String t : title.toLowerCase ( Locale.ROOT ).split ( " " ) )
        {
            for ( String w : words )
            {
                if ( t.equals ( w ) )
                {
                    count++;
                }
            }
        }
        return count;
    }

    /** The listing block that SearchItem.setData reads */
    private byte[] listingBlock ( Listing l, int width, long now ) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream ( bytes );
        out.writeUTF ( l.id );
        out.writeUTF ( l.title );
        out.writeUTF ( l.currentBidText() );
        out.writeUTF ( l.buyItNow > 0 ? money ( l.buyItNow ) : "0" );
        out.writeUTF ( l.currency );
        out.writeUTF ( timeLeft ( l, now ) );
        out.writeUTF ( l.shipping < 0 ? "-" : money ( l.shipping ) );
        out.writeUTF ( new SimpleDateFormat ( "yyyy-MM-dd" ).format ( new Date ( l.endMillis ) ) );
        out.writeShort ( l.reserveState() );
        out.writeByte ( 0 );
        if ( l.thumbnail )
        {
            int size = Math.min ( 64, Math.max ( 16, width / 5 ) );
            byte[] png = picture ( size, size, 1 );
            out.writeInt ( png.length );
            out.write ( png );
        }
        else
        {
            out.writeInt ( 0 );
        }
        return bytes.toByteArray();
    }

    private byte[] getText ( Map<String, String> p ) throws IOException, ApiError
    {
        int number = intParam ( p, "text", -1 );
        List<String> text = texts.get ( number );
        if ( text == null )
        {
            throw new ApiError ( -100, "There is no such text." );
        }
        List<String> lines = new ArrayList<String>();
        for ( int i = 0; i < text.size(); i++ )
        {
            lines.add ( i + "|" + text.get ( i ) );
        }
        return textAnswer ( lines );
    }

    private byte[] itemDetails ( Map<String, String> p ) throws IOException, ApiError
    {
        Listing l = item ( p );
        long now = System.currentTimeMillis();
        String[] fields = {
            l.title,
            l.highBidder,
            l.currentBidText(),
            l.buyItNow > 0 ? money ( l.buyItNow ) : "0",
            l.currency,
            String.valueOf ( l.bids ),
            l.shipping < 0 ? "-" : money ( l.shipping ),
            l.shipsTo,
            l.seller,
            String.valueOf ( feedbackScore ( l.seller ) ),
            money ( l.increment ),
            String.valueOf ( l.pictures ),
            timeLeft ( l, now ),
            money ( l.insuranceCost ),
            money ( l.insuranceAmount ),
            l.payment,
            l.description,
            String.valueOf ( l.reserveState() ),
            String.valueOf ( l.type ),
            "0"
        };
        List<String> lines = new ArrayList<String>();
        lines.add ( String.join ( "|", fields ) );
        lines.add ( "1" ); // each description is one page
        lines.add ( String.valueOf ( listings.size() ) );
        return textAnswer ( lines );
    }

    private byte[] itemPictures ( Map<String, String> p ) throws IOException, ApiError
    {
        Listing l = item ( p );
        int width = Math.min ( 1024, Math.max ( 16, intParam ( p, "width", 240 ) ) );
        int offset = intParam ( p, "picoffset", 0 );
        int max = Math.max ( 1, intParam ( p, "maxpics", 1 ) );
        int from;
        int to;
        if ( intParam ( p, "ascending", 1 ) != 0 )
        {
            from = Math.max ( 0, offset );
            to = Math.min ( l.pictures - 1, from + max - 1 );
        }
        else
        {
            to = Math.min ( l.pictures - 1, offset );
            from = Math.max ( 0, to - max + 1 );
        }
        List<byte[]> blocks = new ArrayList<byte[]>();
        for ( int i = from; i <= to; i++ )
        {
            blocks.add ( picture ( width, width * 3 / 4, i + 1 ) );
        }
        return blocksAnswer ( blocks, null );
    }

    private byte[] placeBid ( Map<String, String> p ) throws IOException, ApiError
    {
        String user = checkUser ( p );
        Listing l = item ( p );
        long now = System.currentTimeMillis();
        if ( l.hasEnded ( now ) )
        {
            throw new ApiError ( -132 );
        }
        if ( intParam ( p, "buyitnow", 0 ) == 1 )
        {
            if ( l.buyItNow <= 0 )
            {
                throw new ApiError ( -131, "This listing has no buy-it-now price." );
            }
            l.sold = true;
            l.endMillis = now;
            l.highBidder = user;
        }
        else
        {
            if ( l.type == FIXED_PRICE )
            {
                throw new ApiError ( -131, "This listing takes no bids." );
            }
            long bid;
            try
            {
                bid = cents ( param ( p, "bid" ) );
            }
            catch ( NumberFormatException e )
            {
                throw new ApiError ( -131 );
            }
            if ( bid < l.minimumBid() )
            {
                throw new ApiError ( -131 );
            }
            l.current = bid;
            l.bids++;
            l.highBidder = user;
        }
        return statusAnswer();
    }

    private byte[] bookAlert ( Map<String, String> p ) throws IOException, ApiError
    {
        String user = checkUser ( p );
        Listing l = item ( p );
        if ( !alerts.containsKey ( user ) )
        {
            alerts.put ( user, new HashMap<String, int[]>() );
        }
        alerts.get ( user ).put ( l.id, new int[] {
            intParam ( p, "OutbidBooked", 0 ), intParam ( p, "EOABooked", 0 ),
            intParam ( p, "BEOABooked", 0 ), intParam ( p, "BEOALimit", 0 ) } );
        return statusAnswer();
    }

    private byte[] dropAlert ( Map<String, String> p ) throws IOException, ApiError
    {
        String user = checkUser ( p );
        Listing l = item ( p );
        if ( alerts.containsKey ( user ) )
        {
            alerts.get ( user ).remove ( l.id );
        }
        return statusAnswer();
    }

    private byte[] changeWatchList ( Map<String, String> p, boolean add ) throws IOException, ApiError
    {
        String user = checkUser ( p );
        Listing l = item ( p );
        if ( !watchLists.containsKey ( user ) )
        {
            watchLists.put ( user, new LinkedHashSet<String>() );
        }
        if ( add )
        {
            watchLists.get ( user ).add ( l.id );
        }
        else
        {
            watchLists.get ( user ).remove ( l.id );
        }
        return statusAnswer();
    }

    private byte[] userFeedback ( Map<String, String> p ) throws IOException
    {
        String seller = param ( p, "username" );
        int page = Math.max ( 1, intParam ( p, "page", 1 ) );
        int limit = Math.max ( 1, intParam ( p, "limit", 50 ) );
        int filter = intParam ( p, "filter", 0 );

        // negative entries first, then the positive ones, each newest first
        List<String[]> negative = new ArrayList<String[]>();
        List<String[]> positive = new ArrayList<String[]>();
        for ( String[] f : feedback )
        {
            if ( f[0].equals ( seller ) )
            {
                ( f[1].equals ( "0" ) ? negative : positive ).add ( f );
            }
        }
        int allPositive = positive.size();
        int allNegative = negative.size();
        if ( filter == 1 )
        {
            positive.clear();
        }
        else if ( filter == 2 )
        {
            negative.clear();
        }
        List<String[]> entries = new ArrayList<String[]> ( negative );
        entries.addAll ( positive );

        int all = allPositive + allNegative;
        String percent = all == 0 ? "0.0%" : String.format ( Locale.US, "%.1f%%", allPositive * 100.0 / all );
        List<String> lines = new ArrayList<String>();
        lines.add ( ( allPositive - allNegative ) + "|" + percent + "|" + allPositive + "|" + allNegative
                    + "|" + positive.size() + "|" + negative.size() );
        for ( int i = ( page - 1 ) * limit; i < entries.size() && i < page * limit; i++ )
        {
            String[] f = entries.get ( i );
            lines.add ( f[1] + "|" + f[2] + "|" + f[3] + ", " + f[4] );
        }
        lines.add ( String.valueOf ( entries.size() ) );
        return textAnswer ( lines );
    }

    // ------------------------------------------------------------------ helpers

    /** The user of the request's credentials, or error -108 */
    private String checkUser ( Map<String, String> p ) throws ApiError
    {
        String name = param ( p, "username" );
        String password = param ( p, "password" );
        String pin = param ( p, "pin" );
        boolean named = name.length() > 0 && !name.equals ( "0" );
        for ( String[] u : users )
        {
            if ( pin.length() > 0 && !pin.equals ( "0" ) )
            {
                if ( pin.equals ( u[2] ) && ( !named || name.equals ( u[0] ) ) )
                {
                    return u[0];
                }
            }
            else if ( named && name.equals ( u[0] ) && password.equals ( u[1] ) )
            {
                return u[0];
            }
        }
        throw new ApiError ( -108 );
    }

    private Listing item ( Map<String, String> p ) throws ApiError
    {
        Listing l = listings.get ( param ( p, "itemid" ) );
        if ( l == null )
        {
            throw new ApiError ( -130 );
        }
        return l;
    }

    private int feedbackScore ( String seller )
    {
        int score = 0;
        for ( String[] f : feedback )
        {
            if ( f[0].equals ( seller ) )
            {
                score += f[1].equals ( "0" ) ? -1 : 1;
            }
        }
        return score;
    }

    /** Time left as days-hours-minutes, minutes rounded up; 0-0-0 once ended */
    private static String timeLeft ( Listing l, long now )
    {
        long minutes = l.hasEnded ( now ) ? 0 : ( l.endMillis - now + 59999L ) / 60000L;
        return ( minutes / 1440 ) + "-" + ( minutes % 1440 / 60 ) + "-" + ( minutes % 60 );
    }

    private static String param ( Map<String, String> p, String name )
    {
        String value = p.get ( name );
        return value == null ? "" : value;
    }

    private static int intParam ( Map<String, String> p, String name, int fallback )
    {
        try
        {
            return Integer.parseInt ( param ( p, name ).trim() );
        }
        catch ( NumberFormatException e )
        {
            return fallback;
        }
    }

    /** A price parameter in cents, 0 when missing or not a number */
    private static long priceParam ( Map<String, String> p, String name )
    {
        try
        {
            return cents ( param ( p, name ) );
        }
        catch ( NumberFormatException e )
        {
            return 0;
        }
    }

    private static long cents ( String text )
    {
        return new BigDecimal ( text.trim().replace ( ',', '.' ) ).movePointRight ( 2 )
               .setScale ( 0, RoundingMode.HALF_UP ).longValue();
    }

    private static String money ( long cents )
    {
        return String.format ( Locale.US, "%d.%02d", cents / 100, cents % 100 );
    }

    private static byte[] statusAnswer() throws IOException
    {
        return textAnswer ( Collections.<String>emptyList() );
    }

    /** Status 0 and the lines as UTF-8 text joined by '\n' */
    private static byte[] textAnswer ( List<String> lines ) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream ( bytes );
        out.writeInt ( 0 );
        out.write ( String.join ( "\n", lines ).getBytes ( StandardCharsets.UTF_8 ) );
        return bytes.toByteArray();
    }

    /** Status 0, the payload blocks (n, the sizes, the blocks), then the lines as text if not null */
    private static byte[] blocksAnswer ( List<byte[]> blocks, List<String> lines ) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream ( bytes );
        out.writeInt ( 0 );
        out.writeInt ( blocks.size() );
        for ( byte[] block : blocks )
        {
            out.writeInt ( block.length );
        }
        for ( byte[] block : blocks )
        {
            out.write ( block );
        }
        if ( lines != null )
        {
            out.write ( String.join ( "\n", lines ).getBytes ( StandardCharsets.UTF_8 ) );
        }
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ pictures

    /** Segments of the digits 0-9: top, top right, bottom right, bottom, bottom left, top left, middle */
    private static final String[] SEGMENTS = {
        "1111110", "0110000", "1101101", "1111001", "0110011", "1011011", "1011111", "1110000", "1111111", "1111011"
    };

    /** A PNG of the given size: a plain frame with the number drawn in the middle */
    private static byte[] picture ( int width, int height, int number ) throws IOException
    {
        BufferedImage image = new BufferedImage ( width, height, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor ( new Color ( 0xF4F4F4 ) );
        g.fillRect ( 0, 0, width, height );
        g.setColor ( new Color ( 0x808080 ) );
        int border = Math.max ( 1, width / 40 );
        for ( int i = 0; i < border; i++ )
        {
            g.drawRect ( i, i, width - 1 - 2 * i, height - 1 - 2 * i );
        }

        g.setColor ( new Color ( 0x303030 ) );
        String digits = String.valueOf ( number );
        int h = height / 2;
        int w = h / 2;
        int t = Math.max ( 1, h / 8 );
        int gap = w / 3;
        int x = ( width - digits.length() * w - ( digits.length() - 1 ) * gap ) / 2;
        int y = ( height - h ) / 2;
        for ( int d = 0; d < digits.length(); d++, x += w + gap )
        {
            String s = SEGMENTS[digits.charAt ( d ) - '0'];
            int half = h / 2;
            int[][] rects = {
                { x, y, w, t }, { x + w - t, y, t, half }, { x + w - t, y + half, t, h - half },
                { x, y + h - t, w, t }, { x, y + half, t, h - half }, { x, y, t, half }, { x, y + half - t / 2, w, t }
            };
            for ( int i = 0; i < 7; i++ )
            {
                if ( s.charAt ( i ) == '1' )
                {
                    g.fillRect ( rects[i][0], rects[i][1], rects[i][2], rects[i][3] );
                }
            }
        }
        g.dispose();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write ( image, "png", bytes );
        return bytes.toByteArray();
    }
}
