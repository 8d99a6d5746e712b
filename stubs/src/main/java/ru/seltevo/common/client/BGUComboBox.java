/*
 * Stand-in for the billing host: a combo box of items of the classes given (for the tariff editor
 * nodes); an item is also selected by its key.
 */
package ru.seltevo.common.client;

import java.util.Objects;

import javax.swing.JComboBox;

import ru.seltevo.common.model.KeyValue;

public class BGUComboBox<T>
    extends JComboBox<T>
{
    public BGUComboBox( Class<?>... itemClasses )
    {
    }

    /** Selects the item, or the KeyValue item whose key it is. */
    @Override
    public void setSelectedItem( Object item )
    {
        for( int i = 0; i < getItemCount(); i++ )
        {
            if( getItemAt( i ) instanceof KeyValue && Objects.equals( ((KeyValue<?, ?>)getItemAt( i )).getKey(), item ) )
            {
                item = getItemAt( i );
            }
        }
        super.setSelectedItem( item );
    }
}
