/*
 * Stand-in for the billing host: the filter "actual on a date" above a panel's table. It is on
 * (isEnabled) while its box is ticked; a change of the box or of the date reloads the panel.
 */
package seltevo.billing.module.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import seltevo.billing.module.services.ServicePanel;

public class ActualDateFilter
    extends JPanel
{
    private final JCheckBox actual = new JCheckBox( "Актуальные на дату", true );
    private final JTextField date = new JTextField( 8 );
    private final Calendar calendar = new GregorianCalendar();

    public ActualDateFilter( ServicePanel panel )
    {
        date.setText( new SimpleDateFormat( "dd.MM.yyyy" ).format( calendar.getTime() ) );
        actual.addActionListener( e -> panel.setData() );
        date.addActionListener( e -> panel.setData() );
        add( actual );
        add( date );
        setMinimumSize( getPreferredSize() );
    }

    @Override
    public boolean isEnabled()
    {
        return actual != null && actual.isSelected();
    }

    /** Takes the date typed; a text that is no date is set back to the date last taken. */
    public void updateDate()
    {
        SimpleDateFormat format = new SimpleDateFormat( "dd.MM.yyyy" );
        try
        {
            calendar.setTime( format.parse( date.getText().trim() ) );
        }
        catch( ParseException e )
        {
            date.setText( format.format( calendar.getTime() ) );
        }
    }

    public Calendar getDateCalendar()
    {
        return calendar;
    }
}
