/* Stand-in for the billing host: a tool bar of the commands newItem, editItem and deleteItem. */
package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JToolBar;

public class DialogToolBar
    extends JToolBar
{
    private static final Map<String, String> TITLES = Map.of( "newItem", "Новый", "editItem", "Редактировать", "deleteItem", "Удалить" );
    private ActionListener listener;

    public DialogToolBar()
    {
        setFloatable( false );
    }

    /** The listener gets each button's command. */
    public void setDefaultButtons( ActionListener listener )
    {
        this.listener = listener;
    }

    public void setToolBar( String[] commands )
    {
        for( String command : commands )
        {
            JButton button = new JButton( TITLES.getOrDefault( command, command ) );
            button.setActionCommand( command );
            button.addActionListener( listener );
            add( button );
        }
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        for( Component button : getComponents() )
        {
            button.setEnabled( enabled );
        }
    }
}
