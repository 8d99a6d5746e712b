/* Stand-in for the billing host: a table over a BGTableModel, with the model's column widths and renderers. */
package ru.seltevo.bgbilling.client.common;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

import ru.seltevo.common.client.table.BGTableModel;

public class BGUTable
    extends JTable
{
    public BGUTable( BGTableModel<?> model )
    {
        super( model );
        model.setTable( this );
        for( int i = 0; i < model.getColumns().size(); i++ )
        {
            BGTableModel.Column column = model.getColumns().get( i );
            TableColumn tableColumn = getColumnModel().getColumn( i );
            tableColumn.setCellRenderer( column.renderer );
            if( column.preferredWidth > 0 )
            {
                tableColumn.setMinWidth( column.minWidth );
                tableColumn.setMaxWidth( column.maxWidth );
                tableColumn.setPreferredWidth( column.preferredWidth );
            }
        }
    }
}
