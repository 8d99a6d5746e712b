/*
 * Tariff tree node that holds a price and a charging mode as the "cost" and "type" entries of the
 * node's data map. loadData copies the two entries into a float field and a two-item combo, and
 * serializeData writes them back. getView renders the same map as an icon label, for example cost
 * "12.5" with type "0" shows "12.5 за день".
 */
package seltevo.billing.module.services.npay;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.tariff.DefaultTariffTreeNode;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class DayModeCostTariffTreeNode extends DefaultTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon( "coin" );

	private JLabel view;
	private String cost;
	private String type;

	private FloatTextField costTf;
	private BGComboBox typeCombo;

	/**
	 * Builds the editor widgets once, with costTf serving as the marker that they exist. The combo
	 * ids "0" and "1" are the values stored under "type" and matched again in getView.
	 */
	private void initEdit()
	{
		if( costTf == null )
		{
			costTf = new FloatTextField();
			typeCombo = new BGComboBox();
			typeCombo.addItem( new ComboBoxItem( "0", "за день" ) );
			typeCombo.addItem( new ComboBoxItem( "1", "за месяц" ) );
		}
	}

	@Override
	protected JPanel getEditorPanel()
	{
		// loadData and serializeData use costTf and typeCombo without a null check, so they depend
		// on this panel having been built first.
		initEdit();

		JPanel edit = new JPanel();

		edit.add( new JLabel( "Цена " ) );
		edit.add( costTf );
		edit.add( new JLabel( " начислять " ) );
		edit.add( typeCombo );

		return edit;
	}

	@Override
	public Component getView()
	{
		if( view == null )
		{
			view = new JLabel( icon, SwingConstants.LEFT );
		}

		// The map is re-read on every call so the text follows the latest data, while the label
		// object is reused.
		extractData();

		StringBuffer title = new StringBuffer();
		title.append( cost );
		title.append( " " );
		// Any other type value leaves only the cost followed by a space.
		if( type.equals( "0" ) )
		{
			title.append( "за день" );
		}
		else if( type.equals( "1" ) )
		{
			title.append( "за месяц" );
		}

		view.setText( title.toString() );

		return view;
	}

	private void extractData()
	{
		Map<String, String> data = getDataInHash();

		cost = Utils.maskNull( data.get( "cost" ) );
		// A missing "cost" or "type" is masked: the label shows no price, and the equals checks in
		// getView cannot throw.
		type = Utils.maskNull( data.get( "type" ) );
	}

	@Override
	protected void loadData()
	{
		extractData();

		costTf.setText( cost );
		// Selects the combo item by its stored id, the reverse of getIdFromComboBox in
		// serializeData.
		ClientUtils.setComboBoxSelection( typeCombo, type );
	}

	@Override
	protected void serializeData()
	{
		Map<String, String> data = new HashMap<String, String>();

		// Writes the same two keys that extractData reads, so a save followed by a load restores
		// the price text and mode id.
		data.put( "cost", costTf.getText() );
		data.put( "type", ClientUtils.getIdFromComboBox( typeCombo ) );

		setDataInHash( data );
	}
}
