/* Stand-in for the billing host: the client's combo box. */
package seltevo.billing.module.common;

import java.util.Vector;

import javax.swing.JComboBox;

public class BGComboBox<T>
    extends JComboBox<T>
{
    public BGComboBox()
    {
    }

    public BGComboBox( Vector<T> items )
    {
        super( items );
    }
}
