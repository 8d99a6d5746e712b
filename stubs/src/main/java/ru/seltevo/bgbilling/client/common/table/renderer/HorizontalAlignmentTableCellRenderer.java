/* Stand-in for the billing host: cell renderers that align the text left, in the centre or right. */
package ru.seltevo.bgbilling.client.common.table.renderer;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class HorizontalAlignmentTableCellRenderer
    extends DefaultTableCellRenderer
{
    public static final HorizontalAlignmentTableCellRenderer LEFT = new HorizontalAlignmentTableCellRenderer( SwingConstants.LEFT );
    public static final HorizontalAlignmentTableCellRenderer CENTER = new HorizontalAlignmentTableCellRenderer( SwingConstants.CENTER );

    public HorizontalAlignmentTableCellRenderer( int alignment )
    {
        setHorizontalAlignment( alignment );
    }
}
