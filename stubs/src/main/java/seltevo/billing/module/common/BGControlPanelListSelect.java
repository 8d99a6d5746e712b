/* Stand-in for the billing host: a list to choose several items from, e.g. contract groups or services. */
package seltevo.billing.module.common;

import java.util.stream.Collectors;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import java.awt.BorderLayout;

public class BGControlPanelListSelect
    extends JPanel
{
    private final JList<ListItem> list = new JList<>();

    public BGControlPanelListSelect()
    {
        super( new BorderLayout() );
        add( new JScrollPane( list ) );
    }

    public JList<ListItem> getList()
    {
        return list;
    }

    /** The bit mask of the chosen items' ids (bit n for id n), as contract groups are kept. */
    public long getValue()
    {
        long result = 0;
        for( ListItem item : list.getSelectedValuesList() )
        {
            result |= 1L << Integer.parseInt( String.valueOf( item.getAttribute( "id" ) ) );
        }
        return result;
    }

    /** The chosen items' ids, comma separated. */
    public String getListValues()
    {
        return list.getSelectedValuesList().stream().map( item -> String.valueOf( item.getAttribute( "id" ) ) ).collect( Collectors.joining( "," ) );
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        list.setEnabled( enabled );
    }
}
