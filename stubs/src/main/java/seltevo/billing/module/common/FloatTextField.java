/* Stand-in for the billing host: a text field for a decimal number (for the tariff editor nodes). */
package seltevo.billing.module.common;

import javax.swing.JTextField;

public class FloatTextField
    extends JTextField
{
    public FloatTextField()
    {
        super( 8 );
    }
}
