/* Stand-in for the billing host: a cell renderer of numbers, right aligned, INTEGER without decimals. */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.text.DecimalFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class DecimalTableCellRenderer
    extends DefaultTableCellRenderer
{
    public static final DecimalTableCellRenderer INTEGER = new DecimalTableCellRenderer( "0" );

    private final DecimalFormat format;

    public DecimalTableCellRenderer( String pattern )
    {
        format = new DecimalFormat( pattern );
        setHorizontalAlignment( SwingConstants.RIGHT );
    }

    @Override
    protected void setValue( Object value )
    {
        setText( value instanceof Number ? format.format( value ) : value == null ? "" : value.toString() );
    }
}
