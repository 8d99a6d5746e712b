/*
 * Root tariff tree node whose view is a label with a fixed icon and whose text comes from
 * setModuleTitle. Its editor is an empty panel created once in the constructor and returned on
 * every call.
 */
package seltevo.billing.module.services.npay;

import seltevo.billing.module.tariff.FlushableRootTariffTreeNode;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class MainTariffTreeNode extends FlushableRootTariffTreeNode
{
	private JLabel viewLabel;
	private JPanel editor;

	public MainTariffTreeNode()
	{
		viewLabel = new JLabel();
		viewLabel.setIcon( ClientUtils.getIcon( "sack" ) );

		editor = new JPanel();
	}

	@Override
	protected JPanel getEditorPanel()
	{
		return editor;
	}

	@Override
	public Component getView()
	{
		return viewLabel;
	}

	public void setModuleTitle( String value )
	{
		viewLabel.setText( value );
	}
}
