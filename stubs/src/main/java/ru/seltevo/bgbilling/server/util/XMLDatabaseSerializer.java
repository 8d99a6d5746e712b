/* Stand-in for the billing host: writes database rows into an XML export. */
package ru.seltevo.bgbilling.server.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLDatabaseSerializer
{
    private final XMLStreamWriter writer;

    public XMLDatabaseSerializer( XMLStreamWriter writer )
    {
        this.writer = writer;
    }

    /** One table element with a row element a row, its columns as attributes; the two filters are not used here. */
    public void addItemsFromRS( String table, String idColumn, String parentColumn, ResultSet rs )
        throws SQLException, XMLStreamException
    {
        ResultSetMetaData meta = rs.getMetaData();
        writer.writeStartElement( "table" );
        writer.writeAttribute( "name", table );
        while( rs.next() )
        {
            writer.writeStartElement( "row" );
            for( int i = 1; i <= meta.getColumnCount(); i++ )
            {
                String value = rs.getString( i );
                writer.writeAttribute( meta.getColumnLabel( i ), value == null ? "" : value );
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }
}
