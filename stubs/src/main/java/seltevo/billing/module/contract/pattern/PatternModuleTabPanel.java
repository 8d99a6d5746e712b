/*
 * Stand-in for the billing host: a module's tab in the contract pattern editor, the items its
 * factory gives. A pattern is <pattern><data><modules/></data></pattern>: the items write into
 * modules and read from the pattern.
 */
package seltevo.billing.module.contract.pattern;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.Request;

public class PatternModuleTabPanel
    extends JPanel
{
    public interface PatternModuleTabPanelItemFactory
    {
        Collection<PatternModuleTabPanelItem> getPatternModuleTabPanelItems( int moduleId, String moduleTitle );
    }

    public static abstract class PatternModuleTabPanelItem
        extends JPanel
    {
        protected int mid;

        public PatternModuleTabPanelItem( LayoutManager layout )
        {
            super( layout );
        }

        public abstract String getTitle();

        protected abstract boolean isItemEnabled();

        /** Loads what the item shows; called once, before setData. */
        protected abstract void init();

        protected abstract void reset();

        protected abstract void serialise( Element modules );

        protected abstract void setData( Element pattern );

        protected Document getDocument( Request request )
        {
            return TransferManager.getDocument( request );
        }
    }

    private final List<PatternModuleTabPanelItem> items = new ArrayList<>();

    public PatternModuleTabPanel( int mid, String title, PatternModuleTabPanelItemFactory factory )
    {
        super( new BorderLayout() );
        JTabbedPane tabs = new JTabbedPane();
        for( PatternModuleTabPanelItem item : factory.getPatternModuleTabPanelItems( mid, title ) )
        {
            if( item.isItemEnabled() )
            {
                item.init();
                items.add( item );
                tabs.addTab( item.getTitle(), item );
            }
        }
        add( tabs );
    }

    /** Writes each item into the pattern's modules element. */
    public void serialise( Element modules )
    {
        items.forEach( item -> item.serialise( modules ) );
    }

    /** Each item shows the pattern's values; without a pattern, its first state. */
    public void setData( Element pattern )
    {
        items.forEach( item -> {
            if( pattern == null )
            {
                item.reset();
            }
            else
            {
                item.setData( pattern );
            }
        } );
    }
}
