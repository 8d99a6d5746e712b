/* Stand-in for the billing host: one month (MM.yyyy, at first the current one), given as its first day. */
package seltevo.billing.module.common;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.seltevo.common.Utils;

public class BGControlPanelMonth
    extends JPanel
{
    private final JTextField month = new JTextField( new SimpleDateFormat( "MM.yyyy" ).format( new Date() ), 6 );

    public BGControlPanelMonth()
    {
        add( month );
    }

    /** The first day of the month, dd.MM.yyyy; empty when no month is given. */
    public String getDateString()
    {
        return Utils.isBlankString( month.getText() ) ? "" : "01." + month.getText().trim();
    }
}
