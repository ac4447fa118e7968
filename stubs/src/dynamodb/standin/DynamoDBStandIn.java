/*
 * Stand-in for Amazon DynamoDB: a small HTTP server on this machine that answers the five calls of
 * DynamoDB API version 2011-12-05 that the plug-in sends (ListTables, DescribeTable, Scan, Query,
 * BatchGetItem), in their JSON form, over tables read from a JSON data file. It is not Amazon's
 * service and holds no data beyond that file. Request signatures are not checked.
 *
 * Arguments: <port> <data file>; port 0 takes a free port. README.md gives the command that starts it.
 *
 * Data file: { "<table>": { "KeySchema": { "HashKeyElement": { "AttributeName": ..., "AttributeType":
 * "S"|"N"|"B" }, "RangeKeyElement": {...} }, "Items": [ { "<attribute>": { "S": ... }, ... } ] } }
 */
package dynamodb.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class DynamoDBStandIn
{
    private static final String ERROR_PREFIX = "com.amazonaws.dynamodb.v20111205#";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final TreeMap<String, Table> m_tables = new TreeMap<String, Table>();
    private final HttpServer m_server;

    public DynamoDBStandIn( int port, File dataFile ) throws IOException
    {
        Iterator<Map.Entry<String, JsonNode>> tables = MAPPER.readTree( new FileInputStream( dataFile ) ).getFields();
        while( tables.hasNext() )
        {
            Map.Entry<String, JsonNode> table = tables.next();
            m_tables.put( table.getKey(), new Table( table.getKey(), table.getValue() ) );
        }
        m_server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
        // Every path and HTTP method reaches handle here, whereas the service takes its JSON calls
        // as POST requests to the root path.
        m_server.createContext( "/", this::handle );
        m_server.start();
    }

    public static void main( String[] args ) throws IOException
    {
        DynamoDBStandIn standIn = new DynamoDBStandIn( Integer.parseInt( args[0] ), new File( args[1] ) );
        System.out.println( "DynamoDB stand-in serving " + standIn.m_tables.keySet() + " at " + standIn.getEndpoint() );
    }

    public String getEndpoint()
    {
        return "http://localhost:" + m_server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        m_server.stop( 0 );
    }

    private void handle( HttpExchange exchange ) throws IOException
    {
        String target = String.valueOf( exchange.getRequestHeaders().getFirst( "X-Amz-Target" ) );
        String operation = target.substring( target.indexOf( '.' ) + 1 );
        int status = 200;
        JsonNode answer;
        try
        {
            JsonNode request = MAPPER.readTree( exchange.getRequestBody() );
            answer = answer( operation, request );
        }
        catch( ServiceError e )
        {
            status = 400;
            answer = error( e.m_type, e.getMessage() );
        }
        catch( RuntimeException e )
        {
            // Any other Java failure, such as a missing field in the request, becomes a
            // ValidationException carrying the exception's own text rather than the service's
            // message.
            status = 400;
            answer = error( "ValidationException", String.valueOf( e ) );
        }
        byte[] body = MAPPER.writeValueAsBytes( answer );
        exchange.getResponseHeaders().set( "Content-Type", "application/x-amz-json-1.0" );
        exchange.sendResponseHeaders( status, body.length );
        try( OutputStream out = exchange.getResponseBody() )
        {
            out.write( body );
        }
    }

    private static JsonNode error( String type, String message )
    {
        ObjectNode error = MAPPER.createObjectNode();
        error.put( "__type", ERROR_PREFIX + type );
        error.put( "message", message );
        return error;
    }

    private JsonNode answer( String operation, JsonNode request ) throws ServiceError
    {
        switch( operation )
        {
            case "ListTables": return listTables( request );
            case "DescribeTable": return describeTable( request );
            case "Scan": return scan( request );
            case "Query": return query( request );
            case "BatchGetItem": return batchGetItem( request );
            default: throw new ServiceError( "UnknownOperationException", "Unknown operation " + operation );
        }
    }

    private Table table( String name ) throws ServiceError
    {
        Table table = m_tables.get( name );
        if( table == null )
            throw new ServiceError( "ResourceNotFoundException", "Requested resource not found: Table: " + name + " not found" );
        return table;
    }

    private JsonNode listTables( JsonNode request )
    {
        int limit = request.path( "Limit" ).getValueAsInt( 100 );
        String start = request.path( "ExclusiveStartTableName" ).getTextValue();
        List<String> names = new ArrayList<String>( start == null ? m_tables.keySet() : 
                m_tables.tailMap( start, false ).keySet() );
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode tableNames = result.putArray( "TableNames" );
        for( String name : names.subList( 0, Math.min( limit, names.size() ) ) )
            tableNames.add( name );
        if( names.size() > limit )
            result.put( "LastEvaluatedTableName", names.get( limit - 1 ) );
        return result;
    }

    private JsonNode describeTable( JsonNode request ) throws ServiceError
    {
        Table table = table( request.path( "TableName" ).getTextValue() );
        ObjectNode result = MAPPER.createObjectNode();
        ObjectNode description = result.putObject( "Table" );
        description.put( "TableName", table.m_name );
        description.put( "KeySchema", table.m_keySchema );
        // The status is always ACTIVE, and the description holds only name, key schema and item
        // count; the service also reports fields such as ProvisionedThroughput, CreationDateTime
        // and TableSizeBytes.
        description.put( "TableStatus", "ACTIVE" );
        description.put( "ItemCount", table.m_items.size() );
        return result;
    }

    private JsonNode scan( JsonNode request ) throws ServiceError
    {
        Table table = table( request.path( "TableName" ).getTextValue() );
        return page( table, table.m_items, request, request.path( "ScanFilter" ), true );
    }

    private JsonNode query( JsonNode request ) throws ServiceError
    {
        // ScanIndexForward and Count in the request are ignored, so items always come in ascending
        // range-key order with their attributes, while the service can return them in descending
        // order or give only the count.
        Table table = table( request.path( "TableName" ).getTextValue() );
        List<JsonNode> items = new ArrayList<JsonNode>();
        for( JsonNode item : table.m_items )
            if( matches( item.get( table.m_hashKey ), "EQ", List.of( request.get( "HashKeyValue" ) ) ) )
                items.add( item );
        JsonNode rangeCondition = request.path( "RangeKeyCondition" );
        if( table.m_rangeKey != null )
        {
            items.sort( ( a, b ) -> compare( a.get( table.m_rangeKey ), b.get( table.m_rangeKey ) ) );
            if( rangeCondition.isObject() )
            {
                ObjectNode conditions = MAPPER.createObjectNode();
                conditions.put( table.m_rangeKey, rangeCondition );
                rangeCondition = conditions;
            }
        }
        return page( table, items, request, rangeCondition, false );
    }

    /**
     * Walks the items after ExclusiveStartKey; Limit counts the items evaluated by a Scan and the
     * items matched by a Query.
     */
    private JsonNode page( Table table, List<JsonNode> items, JsonNode request, JsonNode conditions, boolean isScan )
    {
        // A page ends only at Limit or at the end of the items; the service also ends a page once
        // about 1 MB of data has been read.
        int limit = request.path( "Limit" ).getValueAsInt( Integer.MAX_VALUE );
        int index = 0;
        JsonNode startKey = request.get( "ExclusiveStartKey" );
        if( startKey != null )
            while( index < items.size() && ! table.hasKey( items.get( index ), startKey ) )
                index++;
        if( startKey != null )
            index++;

        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode found = result.putArray( "Items" );
        int counted = 0, scanned = 0;
        JsonNode last = null;
        for( ; index < items.size() && counted < limit; index++ )
        {
            JsonNode item = last = items.get( index );
            scanned++;
            if( isScan )
                counted++;
            if( ! matchesAll( item, conditions ) )
                continue;
            if( ! isScan )
                counted++;
            found.add( project( item, request.get( "AttributesToGet" ) ) );
        }
        result.put( "Count", found.size() );
        if( isScan )
            result.put( "ScannedCount", scanned );
        if( index < items.size() && last != null )
            result.put( "LastEvaluatedKey", table.key( last ) );
        // Consumed capacity is fixed at 1 here and at the BatchGetItem response, unlike the
        // service, which reports what each request used.
        result.put( "ConsumedCapacityUnits", 1 );
        return result;
    }

    private JsonNode batchGetItem( JsonNode request ) throws ServiceError
    {
        ObjectNode result = MAPPER.createObjectNode();
        ObjectNode responses = result.putObject( "Responses" );
        // UnprocessedKeys is always empty, whereas the service may leave keys unprocessed and list
        // them there for the caller to retry.
        result.putObject( "UnprocessedKeys" );
        Iterator<Map.Entry<String, JsonNode>> requestItems = request.path( "RequestItems" ).getFields();
        while( requestItems.hasNext() )
        {
            Map.Entry<String, JsonNode> requested = requestItems.next();
            Table table = table( requested.getKey() );
            ObjectNode response = responses.putObject( table.m_name );
            ArrayNode found = response.putArray( "Items" );
            for( JsonNode key : requested.getValue().path( "Keys" ) )
                for( JsonNode item : table.m_items )
                    if( table.hasKey( item, key ) )
                        found.add( project( item, requested.getValue().get( "AttributesToGet" ) ) );
            response.put( "ConsumedCapacityUnits", 1 );
        }
        return result;
    }

    private static JsonNode project( JsonNode item, JsonNode attributesToGet )
    {
        if( attributesToGet == null )
            return item;
        ObjectNode projected = MAPPER.createObjectNode();
        for( JsonNode name : attributesToGet )
            if( item.has( name.getTextValue() ) )
                projected.put( name.getTextValue(), item.get( name.getTextValue() ) );
        return projected;
    }

    private static boolean matchesAll( JsonNode item, JsonNode conditions )
    {
        Iterator<Map.Entry<String, JsonNode>> entries = conditions.getFields();
        while( entries.hasNext() )
        {
            Map.Entry<String, JsonNode> condition = entries.next();
            List<JsonNode> values = new ArrayList<JsonNode>();
            condition.getValue().path( "AttributeValueList" ).forEach( values::add );
            if( ! matches( item.get( condition.getKey() ), 
                    condition.getValue().path( "ComparisonOperator" ).getTextValue(), values ) )
                return false;
        }
        return true;
    }

    /**
     * Evaluates one comparison; every operator but NULL needs the attribute to be present.
     */
    static boolean matches( JsonNode attribute, String operator, List<JsonNode> values )
    {
        if( "NULL".equals( operator ) || "NOT_NULL".equals( operator ) )
            return ( attribute == null ) == "NULL".equals( operator );
        if( attribute == null )
            return false;
        switch( operator )
        {
            case "EQ": return sameValue( attribute, values.get( 0 ) );
            case "NE": return ! sameValue( attribute, values.get( 0 ) );
            case "IN": return values.stream().anyMatch( value -> sameValue( attribute, value ) );
            case "LE": return isOrdered( values.get( 0 ), attribute, null );
            case "LT": return isOrdered( values.get( 0 ), attribute, null ) && ! sameValue( attribute, values.get( 0 ) );
            case "GE": return isOrdered( null, attribute, values.get( 0 ) );
            case "GT": return isOrdered( null, attribute, values.get( 0 ) ) && ! sameValue( attribute, values.get( 0 ) );
            case "BETWEEN": return isOrdered( values.get( 1 ), attribute, values.get( 0 ) );
            case "BEGINS_WITH": return isScalar( attribute, values.get( 0 ) ) && 
                                        bytes( attribute ).startsWith( bytes( values.get( 0 ) ) );
            case "CONTAINS": return contains( attribute, values.get( 0 ) );
            case "NOT_CONTAINS": return ! contains( attribute, values.get( 0 ) );
            default: throw new IllegalArgumentException( "Unsupported ComparisonOperator " + operator );
        }
    }

    /** True when low <= value <= high, each bound optional, all of one scalar type. */
    private static boolean isOrdered( JsonNode high, JsonNode value, JsonNode low )
    {
        return ( low == null || isScalar( value, low ) && compare( low, value ) <= 0 ) &&
               ( high == null || isScalar( value, high ) && compare( value, high ) <= 0 );
    }

    private static boolean contains( JsonNode attribute, JsonNode value )
    {
        String type = type( attribute ), valueType = type( value );
        if( type.equals( valueType + "S" ) )
        {
            for( JsonNode element : attribute.get( type ) )
                if( canonical( valueType, element.getTextValue() ).equals( canonical( valueType, value.get( valueType ).getTextValue() ) ) )
                    return true;
            return false;
        }
        return isScalar( attribute, value ) && ! type.equals( "N" ) && bytes( attribute ).contains( bytes( value ) );
    }

    private static boolean sameValue( JsonNode a, JsonNode b )
    {
        String type = type( a );
        if( ! type.equals( type( b ) ) )
            return false;
        if( type.length() == 1 )
            return canonical( type, a.get( type ).getTextValue() ).equals( canonical( type, b.get( type ).getTextValue() ) );
        return canonicalSet( a ).equals( canonicalSet( b ) );
    }

    private static TreeSet<String> canonicalSet( JsonNode set )
    {
        String type = type( set );
        TreeSet<String> elements = new TreeSet<String>();
        for( JsonNode element : set.get( type ) )
            elements.add( canonical( type.substring( 0, 1 ), element.getTextValue() ) );
        return elements;
    }

    private static boolean isScalar( JsonNode a, JsonNode b )
    {
        return type( a ).length() == 1 && type( a ).equals( type( b ) );
    }

    /** Numbers compare by value; strings and binaries by their unsigned bytes. */
    private static int compare( JsonNode a, JsonNode b )
    {
        if( type( a ).equals( "N" ) )
            return new BigDecimal( a.get( "N" ).getTextValue() ).compareTo( new BigDecimal( b.get( "N" ).getTextValue() ) );
        return bytes( a ).compareTo( bytes( b ) );
    }

    private static String canonical( String type, String text )
    {
        if( type.equals( "N" ) )
            return new BigDecimal( text ).stripTrailingZeros().toPlainString();
        return type.equals( "B" ) ? new String( Base64.getDecoder().decode( text ), StandardCharsets.ISO_8859_1 ) : text;
    }

    /** The value's bytes, one char each, so that String order and search work on bytes. */
    private static String bytes( JsonNode scalar )
    {
        String type = type( scalar ), text = scalar.get( type ).getTextValue();
        return type.equals( "B" ) ? canonical( type, text ) : 
                new String( text.getBytes( StandardCharsets.UTF_8 ), StandardCharsets.ISO_8859_1 );
    }

    private static String type( JsonNode attributeValue )
    {
        return attributeValue.getFieldNames().next();
    }

    private static class Table
    {
        private final String m_name;
        private final JsonNode m_keySchema;
        private final String m_hashKey;
        private final String m_rangeKey;
        private final List<JsonNode> m_items = new ArrayList<JsonNode>();

        Table( String name, JsonNode definition )
        {
            m_name = name;
            m_keySchema = definition.get( "KeySchema" );
            m_hashKey = m_keySchema.path( "HashKeyElement" ).path( "AttributeName" ).getTextValue();
            m_rangeKey = m_keySchema.path( "RangeKeyElement" ).path( "AttributeName" ).getTextValue();
            definition.path( "Items" ).forEach( m_items::add );
        }

        boolean hasKey( JsonNode item, JsonNode key )
        {
            return sameValue( item.get( m_hashKey ), key.get( "HashKeyElement" ) ) &&
                    ( m_rangeKey == null || sameValue( item.get( m_rangeKey ), key.get( "RangeKeyElement" ) ) );
        }

        JsonNode key( JsonNode item )
        {
            ObjectNode key = MAPPER.createObjectNode();
            key.put( "HashKeyElement", item.get( m_hashKey ) );
            if( m_rangeKey != null )
                key.put( "RangeKeyElement", item.get( m_rangeKey ) );
            return key;
        }
    }

    private static class ServiceError extends Exception
    {
        private final String m_type;

        ServiceError( String type, String message )
        {
            super( message );
            m_type = type;
        }
    }
}
