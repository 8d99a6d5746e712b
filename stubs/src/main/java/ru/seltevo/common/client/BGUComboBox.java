/* Stand-in for the billing host: a combo box of items of the classes given (for the tariff editor nodes). */
package ru.seltevo.common.client;

import javax.swing.JComboBox;

public class BGUComboBox<T>
    extends JComboBox<T>
{
    public BGUComboBox( Class<?>... itemClasses )
    {
    }
}
