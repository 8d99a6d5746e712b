/*
 * Stand-in for the billing host: a table whose columns a module's description gives
 * (<table name><column id title/>...) and whose rows are an answer's row elements.
 */
package seltevo.billing.module.common.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

public class BGTable
    extends JTable
{
    private final List<String> columns = new ArrayList<>();
    private final DefaultTableModel model = new DefaultTableModel()
    {
        @Override
        public boolean isCellEditable( int row, int column )
        {
            return false;
        }
    };

    public BGTable()
    {
        setModel( model );
        setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    }

    /** The columns of the table of that name in the module's description; rbName is not used here. */
    public void setHeader( String rbName, Document moduleDoc, String name )
    {
        columns.clear();
        model.setColumnCount( 0 );
        for( Element column : XMLUtils.selectElements( moduleDoc, "//" + name + "/column" ) )
        {
            columns.add( column.getAttribute( "id" ) );
            model.addColumn( column.getAttribute( "title" ) );
        }
    }

    /** The rows: the row elements of the table element's data, a column each attribute. */
    public void updateData( Element table )
    {
        model.setRowCount( 0 );
        for( Element row : XMLUtils.selectElements( table, "data/row" ) )
        {
            model.addRow( columns.stream().map( row::getAttribute ).toArray() );
        }
    }

    /** The value of the column of that id in the row. */
    public String getRowValue( int row, String column )
    {
        return (String)model.getValueAt( convertRowIndexToModel( row ), columns.indexOf( column ) );
    }
}
