/* Stand-in for the billing host: the menu action that opens a module's configuration window with its tabs. */
package seltevo.billing.module.services;

import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public abstract class ActionServiceConfigBase
    extends AbstractAction
{
    private final Map<String, ServiceConfigTabbedPanel> tabs = new LinkedHashMap<>();
    private String module;
    private int mid;

    public void init( String module, int mid )
    {
        this.module = module;
        this.mid = mid;
        putValue( NAME, "Настройка модуля " + module );
    }

    public void addTab( String title, ServiceConfigTabbedPanel tab )
    {
        tabs.put( title, tab );
    }

    /** Opens the window; each tab is initialised for the module and loads its data. */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        JTabbedPane pane = new JTabbedPane();
        tabs.forEach( ( title, tab ) -> {
            tab.init( module, mid );
            tab.setData();
            pane.addTab( title, tab );
        } );
        JFrame frame = new JFrame( getValue( NAME ) + " (" + mid + ")" );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        frame.add( pane );
        frame.pack();
        frame.setVisible( true );
    }
}
