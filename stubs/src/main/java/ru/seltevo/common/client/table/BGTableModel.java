/* Stand-in for the billing host: a table model of rows, its columns added by initColumns; map rows give a column's value by its id. */
package ru.seltevo.common.client.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public abstract class BGTableModel<T>
    extends AbstractTableModel
{
    public static class Column
    {
        public final String title;
        public final String id;
        public final int minWidth;
        public final int maxWidth;
        public final int preferredWidth;
        public TableCellRenderer renderer;

        Column( String title, int minWidth, int maxWidth, int preferredWidth, String id )
        {
            this.title = title;
            this.minWidth = minWidth;
            this.maxWidth = maxWidth;
            this.preferredWidth = preferredWidth;
            this.id = id;
        }

        public void setTableCellRenderer( TableCellRenderer renderer )
        {
            this.renderer = renderer;
        }
    }

    private final List<Column> columns = new ArrayList<>();
    private List<T> rows = new ArrayList<>();
    private JTable table;

    /** The key names the model's settings; it is not shown. */
    public BGTableModel( String key )
    {
        initColumns();
    }

    protected abstract void initColumns();

    /** A width of -1 leaves it free; sortable is not used here. */
    protected Column addColumn( String title, int minWidth, int maxWidth, int preferredWidth, String id, boolean sortable )
    {
        Column column = new Column( title, minWidth, maxWidth, preferredWidth, id );
        columns.add( column );
        return column;
    }

    public List<Column> getColumns()
    {
        return columns;
    }

    public void setTable( JTable table )
    {
        this.table = table;
    }

    public void setData( List<T> rows )
    {
        this.rows = rows;
        fireTableDataChanged();
    }

    /** The row selected in the table; null when none is. */
    public T getSelectedRow()
    {
        int row = table == null ? -1 : table.getSelectedRow();
        return row < 0 ? null : rows.get( table.convertRowIndexToModel( row ) );
    }

    @Override
    public int getRowCount()
    {
        return rows.size();
    }

    @Override
    public int getColumnCount()
    {
        return columns.size();
    }

    @Override
    public String getColumnName( int column )
    {
        return columns.get( column ).title;
    }

    @Override
    public Object getValueAt( int row, int column )
    {
        Object value = rows.get( row );
        return value instanceof Map ? ((Map<?, ?>)value).get( columns.get( column ).id ) : value;
    }
}
