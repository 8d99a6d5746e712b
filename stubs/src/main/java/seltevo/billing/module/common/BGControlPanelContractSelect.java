/* Stand-in for the billing host: the contracts chosen (their ids, comma separated), typed or set in a dialog. */
package seltevo.billing.module.common;

import java.awt.Dialog.ModalityType;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class BGControlPanelContractSelect
    extends JPanel
{
    private final JTextField contracts = new JTextField( 12 );
    private final List<WindowListener> dialogListeners = new ArrayList<>();
    private String module;
    private int mid;

    public BGControlPanelContractSelect()
    {
        setBorder( new BGTitleBorder( " Договоры " ) );
        JButton choose = new JButton( "..." );
        choose.addActionListener( e -> openDialog() );
        add( contracts );
        add( choose );
    }

    public void init( String module, int mid )
    {
        this.module = module;
        this.mid = mid;
    }

    public String getContracts()
    {
        return contracts.getText().trim();
    }

    /** The listener hears the dialog that chooses the contracts. */
    public void addWindowListenerForDialog( WindowListener listener )
    {
        dialogListeners.add( listener );
    }

    private void openDialog()
    {
        JDialog dialog = new JDialog( SwingUtilities.getWindowAncestor( this ), "Договоры (" + module + ", " + mid + ")", ModalityType.APPLICATION_MODAL );
        JTextField ids = new JTextField( contracts.getText(), 20 );
        JButton ok = new JButton( "OK" );
        ok.addActionListener( e -> {
            contracts.setText( ids.getText() );
            dialog.dispose();
        } );
        JPanel panel = new JPanel();
        panel.add( ids );
        panel.add( ok );
        dialog.add( panel );
        dialogListeners.forEach( dialog::addWindowListener );
        dialog.pack();
        dialog.setLocationRelativeTo( this );
        dialog.setVisible( true );
    }
}
