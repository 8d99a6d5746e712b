/* Stand-in for the billing host: a text field for a whole number, optionally within bounds. */
package seltevo.billing.module.common;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

import ru.seltevo.common.Utils;

public class IntTextField
    extends JTextField
{
    private int minValue = Integer.MIN_VALUE;
    private int maxValue = Integer.MAX_VALUE;

    /** The field keeps the focus while it holds text that is not a number within the bounds. */
    public IntTextField()
    {
        super( 6 );
        setInputVerifier( new InputVerifier()
        {
            @Override
            public boolean verify( JComponent input )
            {
                Integer value = Utils.parseInteger( getText(), null );
                return getText().isBlank() || value != null && value >= minValue && value <= maxValue;
            }
        } );
    }

    public void setMinValue( int minValue )
    {
        this.minValue = minValue;
    }

    public void setMaxValue( int maxValue )
    {
        this.maxValue = maxValue;
    }
}
