/* Stand-in for the billing host: a list of items of one class. */
package ru.seltevo.common.client.list;

import javax.swing.JList;

public class BGUList<T>
    extends JList<T>
{
    public BGUList( Class<T> itemClass )
    {
    }
}
