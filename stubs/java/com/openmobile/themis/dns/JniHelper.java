package com.openmobile.themis.dns;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * STAND-IN for the maker's native Themis DNS library (JNI), which cannot be had. It builds and reads
 * the Themis messages in plain Java, without their encryption: a query name is
 * {@code <type>.<message id>.<caller id>.<label count>.<hex labels>.<suffix>} (type "kx" = key
 * exchange with the client key's X and Y, "ap" = access point query with a JSON list of networks),
 * and the TXT answer is JSON echoing the message id. Like the library, it keeps the caller id of the
 * last key exchange. It matches only the local stand-in DNS server (stubs/server ThemisDnsEndpoint).
 */
public class JniHelper
{
    public enum ThemisAction
    {
        THEMIS_SUCCESS,
        THEMIS_BAD_CRYPTO,
        THEMIS_ERROR
    }

    /** Identifies one message, so that its answer can be matched. */
    public static class ThemisMessageHeader
    {
        int messageId;
    }

    public static class PreparedQuery
    {
        public String query;
    }

    public static class ThemisResponseMsgAction
    {
        ThemisAction action = ThemisAction.THEMIS_ERROR;
        public String mResponseData;

        public ThemisAction getAction()
        {
            return action;
        }

        @Override
        public String toString()
        {
            return "ThemisResponseMsgAction{action=" + action + ", data=" + mResponseData + "}";
        }
    }

    public static class AccessPoint
    {
        public final String ssid;
        public final String bssid;

        public AccessPoint( String ssid, String bssid )
        {
            this.ssid = ssid;
            this.bssid = bssid;
        }

        @Override
        public String toString()
        {
            return ssid + "/" + bssid;
        }
    }

    public static class CellularNetwork
    {
        public final String mcc;
        public final String mnc;
        public final long cellId;

        public CellularNetwork( String mcc, String mnc, long cellId )
        {
            this.mcc = mcc;
            this.mnc = mnc;
            this.cellId = cellId;
        }

        public String getUniqueId()
        {
            return mcc + "-" + mnc + "-" + cellId;
        }
    }

    private static volatile String callerId;
    private static final Random random = new Random();

    public JniHelper( Context context )
    {
    }

    public int JniCreateThemisMsgKeyExchange( ThemisMessageHeader header, String id, String clientXHex, String clientYHex,
                                              String suffix, PreparedQuery out )
    {
        return prepare( header, "kx", id, clientXHex + clientYHex, suffix, out );
    }

    public int JniProcessThemisMsgKeyExchangeResponse( ThemisMessageHeader header, String response, ThemisResponseMsgAction action )
    {
        int rc = read( header, response, action );
        if ( action.action == ThemisAction.THEMIS_SUCCESS )
            callerId = parse( action.mResponseData ).optString( "id", null );
        return rc;
    }

    /** Fails (-1) before a key exchange has given a caller id. */
    public int JniCreateThemisMsgAPQuery( ThemisMessageHeader header, AccessPoint[] accessPoints, CellularNetwork[] cellularNetworks,
                                          String suffix, PreparedQuery out )
    {
        if ( callerId == null )
            return -1;
        String json;
        try
        {
            JSONArray aps = new JSONArray();
            for ( AccessPoint ap : accessPoints )
                aps.put( new JSONObject().put( "s", ap.ssid ).put( "b", ap.bssid ) );
            JSONArray cns = new JSONArray();
            for ( CellularNetwork cn : cellularNetworks )
                cns.put( cn.getUniqueId() );
            json = new JSONObject().put( "aps", aps ).put( "cns", cns ).toString();
        }
        catch ( JSONException e )
        {
            return -1;
        }
        StringBuilder hex = new StringBuilder();
        for ( byte b : json.getBytes( StandardCharsets.UTF_8 ) )
            hex.append( String.format( "%02x", b ) );
        return prepare( header, "ap", callerId, hex.toString(), suffix, out );
    }

    public int JniProcessThemisMsgAPQueryResponse( ThemisMessageHeader header, int apCount, int cnCount, String response,
                                                   ThemisResponseMsgAction action )
    {
        return read( header, response, action );
    }

    private static int prepare( ThemisMessageHeader header, String type, String id, String hex, String suffix, PreparedQuery out )
    {
        if ( suffix == null || suffix.isEmpty() || hex.isEmpty() )
            return -1;
        header.messageId = random.nextInt( 1000000 );
        StringBuilder name = new StringBuilder( type ).append( '.' ).append( header.messageId ).append( '.' ).append( id )
                .append( '.' ).append( ( hex.length() + 62 ) / 63 );
        for ( int i = 0; i < hex.length(); i += 63 )
            name.append( '.' ).append( hex, i, Math.min( hex.length(), i + 63 ) );
        out.query = name.append( '.' ).append( suffix ).toString();
        return 0;
    }

    private static JSONObject parse( String text )
    {
        try
        {
            return new JSONObject( text );
        }
        catch ( JSONException e )
        {
            return new JSONObject();
        }
    }

    /** SUCCESS with the JSON answer; BAD_CRYPTO when the server does not know the key. */
    private static int read( ThemisMessageHeader header, String response, ThemisResponseMsgAction action )
    {
        JSONObject json = parse( response );
        if ( json.optInt( "mid", -1 ) != header.messageId )
            action.action = ThemisAction.THEMIS_ERROR;
        else if ( "crypto".equals( json.optString( "err" ) ) )
            action.action = ThemisAction.THEMIS_BAD_CRYPTO;
        else
        {
            action.action = ThemisAction.THEMIS_SUCCESS;
            action.mResponseData = response;
        }
        return 0;
    }
}
