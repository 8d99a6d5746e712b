/*
 * Supplies the contract group operations dialog with one operation for this module: adding or
 * ending subscription-fee services on a batch of contracts for a chosen period and quantity.
 * getContractGroupOperations wraps the inner item in a single-element list. The item builds its
 * form in jbInit and fills the fee list from the service module in setData. In doItemOperation it
 * sends one npay request carrying the chosen action, fees, contract ids, quantity and dates.
 * doItemOperation relies on jbInit having set up the radio group and its action commands.
 */
package seltevo.billing.module.services.npay;

import seltevo.billing.module.admin.ContractGroupOperation;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ContractGroupOperationFactory implements ContractGroupOperation.ContractGroupOperationFactory
    {

    public Collection<ContractGroupOperation.ContractGroupOperationItem> getContractGroupOperations( String moduleId, String moduleTitle )
    {
        List<ContractGroupOperation.ContractGroupOperationItem> result = new ArrayList<ContractGroupOperation.ContractGroupOperationItem>( 1 );

        result.add( new AddOrWrapServiceObject( moduleId, moduleTitle ) );

        return result;
    }

    private class AddOrWrapServiceObject extends ContractGroupOperation.ContractGroupOperationItem
        {
        /**
         * The module id kept as text, used for request attributes and for the table name shown in
         * the form.
         */
        private final String mid;
        private BGControlPanelListSelect payList = new BGControlPanelListSelect();
        private BGControlPanelPeriod periodPanel = new BGControlPanelPeriod();
        /**
         * Quantity defaults to 1 and is sent exactly as typed, as the col attribute.
         */
        private JTextField amountField = new JTextField( "1" );
        private ButtonGroup actionGroup = new ButtonGroup();
        /**
         * addRadio starts selected, so once both radios join the group it has a selection from the
         * start and doItemOperation can read its action command.
         */
        private JRadioButton addRadio = new JRadioButton( "Добавить", true );
        private JRadioButton wrapRadio = new JRadioButton( "Прервать" );
        private final String moduleTitle;

        private AddOrWrapServiceObject( String moduleId, String moduleTitle )
            {
            // The module id is parsed to an Integer here, so a non-numeric id throws
            // NumberFormatException while the item is being built.
            super( moduleTitle, Integer.valueOf( moduleId ), new GridBagLayout() );
            this.mid = moduleId;
            this.moduleTitle = moduleTitle;
            }

        protected void jbInit()
            throws Exception
            {

            JTextArea area = getTextArea( "Изменяется таблица npay_service_object_" + mid );

            add( area, new GridBagConstraints( 0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

            JPanel actionPanel = new JPanel( new GridBagLayout() );
            actionPanel.setBorder( new BGTitleBorder( "Действие" ) );
            actionGroup.add( addRadio );
            actionGroup.add( wrapRadio );
            // The action commands add and wrap are the exact values sent as the type attribute.
            addRadio.setActionCommand( "add" );
            wrapRadio.setActionCommand( "wrap" );
            actionPanel.add( addRadio, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            actionPanel.add( wrapRadio, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            add( actionPanel, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

            add( periodPanel, new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

            JPanel amountPane = new JPanel( new GridBagLayout() );
            amountPane.setBorder( new BGTitleBorder( "Количество" ) );
            amountPane.add( amountField, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            amountField.setPreferredSize( new Dimension( 50, 24 ) );
            add( amountPane, new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

            payList.setBorder( new BGTitleBorder( " Абонплаты " ) );
            payList.setMinimumSize( new Dimension( 180, 200 ) );
            payList.setPreferredSize( new Dimension( 180, 200 ) );
            // The fee list sits in the second column and spans the four left-hand rows; the
            // warning below spans both columns.
            add( payList, new GridBagConstraints(1, 0, 1, 4, 0.3, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

            add( new JLabel( "Внимание: при отсутствии на договоре модуля \"" + moduleTitle + "\" добавление не произведётся. При необходимости нужно сначала добавить модуль на договоры." ),
                new GridBagConstraints( 0, 4, 2, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            }

        protected void setData()
            {
            Request req = new Request();
            // Fees are listed through the generic service module, while the operation itself goes
            // to the npay module; the list stays empty if the status check fails.
            req.setModule( "service" );
            req.setModuleId( mid );
            req.setAction( "GetServiceList" );
            Document doc = TransferManager.getDocument( req );
            if( ClientUtils.checkStatus( doc ) )
                {
                ClientUtils.buildList( payList.getList(), XMLUtils.getNode( doc, "services" ) );
                }
            }

        protected boolean doItemOperation( String cids )
            {
            Request req = new Request();
            req.setModule( "npay" );
            req.setModuleId( mid );
            req.setAction( "ContractGroupOperation" );
            // type comes from the selected radio (add or wrap), pays from the fee list's values,
            // and the two dates from the ends of the period panel as strings.
            req.setAttribute( "type", actionGroup.getSelection().getActionCommand() );
            req.setAttribute( "pays", payList.getListValues() );
            req.setAttribute( "cids", cids );
            req.setAttribute( "col", amountField.getText() );
            req.setAttribute( "fromDate", periodPanel.getDateString1() );
            req.setAttribute( "toDate", periodPanel.getDateString2() );
            Document doc = TransferManager.getDocument( req );

            // The outcome is only the status check of the reply; no other data from it is used.
            return ClientUtils.checkStatus( doc );
            }

        protected String getOperationTitle()
            {
            return moduleTitle + ": Добавление/прерывание абонплат";
            }

        }

    }
