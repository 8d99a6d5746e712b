/* Stand-in for the billing host: a period of two dates (dd.MM.yyyy) typed in text fields; an empty field is no date. */
package seltevo.billing.module.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BGControlPanelPeriod
    extends JPanel
{
    private final String pattern;
    private final JTextField date1 = new JTextField( 8 );
    private final JTextField date2 = new JTextField( 8 );

    public BGControlPanelPeriod()
    {
        this( "dd.MM.yyyy" );
        setBorder( new BGTitleBorder( " Период " ) );
    }

    protected BGControlPanelPeriod( String pattern )
    {
        this.pattern = pattern;
        add( new JLabel( "с" ) );
        add( date1 );
        add( new JLabel( "по" ) );
        add( date2 );
    }

    public String getDateString1()
    {
        return date1.getText().trim();
    }

    public String getDateString2()
    {
        return date2.getText().trim();
    }

    public void setDateString1( String value )
    {
        date1.setText( value );
    }

    public void setDateString2( String value )
    {
        date2.setText( value );
    }

    public void setDateCalendar1( Calendar value )
    {
        date1.setText( format( value ) );
    }

    public void setDateCalendar2( Calendar value )
    {
        date2.setText( format( value ) );
    }

    private String format( Calendar value )
    {
        return value == null ? "" : new SimpleDateFormat( pattern ).format( value.getTime() );
    }
}
