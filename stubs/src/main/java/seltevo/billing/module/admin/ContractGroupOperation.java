/*
 * Stand-in for the billing host: the group operation over contracts; the operation items of a
 * module's factory, each run for the contracts whose ids are typed.
 */
package seltevo.billing.module.admin;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class ContractGroupOperation
    extends JPanel
{
    public interface ContractGroupOperationFactory
    {
        Collection<ContractGroupOperationItem> getContractGroupOperations( String moduleId, String moduleTitle );
    }

    public static abstract class ContractGroupOperationItem
        extends JPanel
    {
        protected final String title;
        protected final int mid;

        public ContractGroupOperationItem( String title, int mid, LayoutManager layout )
        {
            super( layout );
            this.title = title;
            this.mid = mid;
        }

        /** Builds the item's fields; called once, before setData. */
        protected abstract void jbInit()
            throws Exception;

        protected abstract void setData();

        /** Runs the operation for the contracts (comma separated ids); false when it failed. */
        protected abstract boolean doItemOperation( String cids );

        protected abstract String getOperationTitle();

        /** A text to read, not to edit. */
        protected JTextArea getTextArea( String text )
        {
            JTextArea area = new JTextArea( text );
            area.setEditable( false );
            area.setOpaque( false );
            return area;
        }
    }

    private final JTextField contracts = new JTextField( 20 );
    private final JTabbedPane tabs = new JTabbedPane();

    public ContractGroupOperation( String mid, String title, ContractGroupOperationFactory factory )
        throws Exception
    {
        super( new BorderLayout() );
        for( ContractGroupOperationItem item : factory.getContractGroupOperations( mid, title ) )
        {
            item.jbInit();
            item.setData();
            tabs.addTab( item.getOperationTitle(), item );
        }
        JButton run = new JButton( "Выполнить" );
        run.addActionListener( e -> {
            ContractGroupOperationItem item = (ContractGroupOperationItem)tabs.getSelectedComponent();
            if( item.doItemOperation( contracts.getText().trim() ) )
            {
                ClientUtils.dialog.show( ClientUtils.MESSAGE, item.getOperationTitle(), "Выполнено" );
            }
        } );
        JPanel top = new JPanel();
        top.add( new JLabel( "Договоры:" ) );
        top.add( contracts );
        top.add( run );
        add( top, BorderLayout.NORTH );
        add( tabs );
    }
}
