/* Stand-in for the billing host: a titled border. */
package seltevo.billing.module.common;

import javax.swing.border.TitledBorder;

public class BGTitleBorder
    extends TitledBorder
{
    public BGTitleBorder()
    {
        this( "" );
    }

    public BGTitleBorder( String title )
    {
        super( title );
    }
}
