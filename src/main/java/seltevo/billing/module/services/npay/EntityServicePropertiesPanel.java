/*
 * Contract panel that lists the service-object rows bound to one entity in an NPAY module. Users
 * add, edit and delete rows locally and then save them all in one pass. setData loads rows into
 * currentData, which the table model displays. newItem, editItem and deleteItem change that list
 * through startEdit, the inline editor and stopEdit, and record deleted ids. updateData sends a
 * delete request for each recorded id and then an update for every remaining row, stopping at the
 * first failed status. serviceObjectId carries the edit mode from startEdit to stopEdit.
 */
package seltevo.billing.module.services.npay;

import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ServicePanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.table.BGTableModel;

public class EntityServicePropertiesPanel extends ServicePanel
{
	/**
	 * Stays -1 until setData finds a positive "npayMid" parameter. startEdit refuses to open the
	 * editor while it is negative, and updateData sends nothing unless it is positive.
	 */
	private int npayModuleId = -1;
    /**
     * -1 while a new row is edited; otherwise the id of the row in edit. deleteItem also reuses it
     * for the row it removes.
     */
    private int serviceObjectId;
    /**
     * The map that stopEdit writes the editor values into.
     */
    private Map<String, Object> currentRow;
    /**
     * Null until a successful load; updateData does nothing while it is null.
     */
    private List<Map<String, Object>> currentData;
	private JPanel editor = null;
	private BGUTable table = null;
	private JList<ListItem> serviceList = new JList<ListItem>();
	
	private BGControlPanelPeriodNoB servicePeriod = new BGControlPanelPeriodNoB();

	private IntTextField colTf = new IntTextField();

	private DialogToolBar toolBar = new DialogToolBar();
	/**
	 * Server ids of rows removed since the last save.
	 */
	private HashSet<Integer> deleted = new HashSet<Integer>();
	private EntityPayServiceTableModel tableModel = new EntityPayServiceTableModel();
	
	public EntityServicePropertiesPanel()
	{
		jbInit();
	}

	private void jbInit()
	{
		toolBar.setDefaultButtons( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				EntityServicePropertiesPanel.this.actionPerformed( e );
			}
		} );

		table = new BGUTable( tableModel );
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		table.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				// A double click on a row opens the editor for the selected row, like the edit
				// button.
				if( e.getClickCount() == 2 )
				{
					editItem();
				}
			}
		} );

		setLayout( new GridBagLayout() );
		add( toolBar, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 0 ), 0, 0 ) );
		add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		// The command names match the public methods newItem, editItem and deleteItem.
		toolBar.setToolBar( new String[] { "newItem", "editItem", "deleteItem" } );
	}

	@Override
	public void setData()
	{
		// Without a positive module id nothing is loaded, and currentData keeps its previous
		// value.
		Integer npayMid = (Integer)params.get("npayMid");
		if(npayMid!=null && npayMid.intValue()>0)
		{
			npayModuleId = npayMid;
			Request request = new Request();
			request.setModule( module );
			request.setAction( "ServiceObjectTable" );
			request.setModuleId( npayModuleId );
			request.setContractId( getContractId() );
			request.setAttribute( "entityMid", getModuleId() );
			request.setAttribute( "entityId", id );
			Document doc = getDocument( request );

			if( ClientUtils.checkStatus( doc ) )
			{
				currentData = new ArrayList<Map<String, Object>>();
				for( Element rowElement : XMLUtils.selectElements( doc, "//table/data/row" ) )
				{
					Map<String, Object> rowMap = new HashMap<String, Object>();
					// A uid marks a row that is already in currentData; stopEdit appends a row
					// only when it has no uid.
					rowMap.put( "uid", String.valueOf( System.currentTimeMillis() ) );
					rowMap.put( "id", Utils.parseInt( rowElement.getAttribute( "id" ) ) );
					rowMap.put( "sid", Utils.parseInt( rowElement.getAttribute( "sid" ) ) );
					rowMap.put( "col", Utils.parseInt( rowElement.getAttribute( "col" ) ) );
					rowMap.put( EntityPayServiceTableModel.COLUMN_SERVICE, rowElement.getAttribute( "service" ) );
					rowMap.put( EntityPayServiceTableModel.COLUMN_PERIOD, rowElement.getAttribute( "period" ) );
					rowMap.put( EntityPayServiceTableModel.COLUMN_DATE1, rowElement.getAttribute( "date1" ) );
					rowMap.put( EntityPayServiceTableModel.COLUMN_DATE2, rowElement.getAttribute( "date2" ) );
					currentData.add( rowMap );
				}
				tableModel.setData( currentData );
			}
		}
	}
	
    public void deleteItem()
    {
		Map<String, Object> rowData = tableModel.getSelectedRow();
        if( rowData == null )
        {
            JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "Выберите строку!", "Сррбщение", JOptionPane.ERROR_MESSAGE );
            return;
        }

        serviceObjectId = (Integer)rowData.get( "id" );
        if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить абонплату?", "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
        {
			// Only the local list changes here; the server delete waits for updateData. Only ids
			// above zero are queued, because a row added since the last save has id -1.
			currentData.remove( rowData );
            if( serviceObjectId > 0 )
            {
                deleted.add( serviceObjectId );
            }

            setVisibleEditor( false );
			tableModel.setData( currentData );
        }
    }

    public void editItem()
    {
		Map<String, Object> rowData = tableModel.getSelectedRow();
        if( rowData == null )
        {
            JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "Выберите строку!", "Сррбщение", JOptionPane.ERROR_MESSAGE );
            return;
        }
        // Any value other than -1 selects edit mode in startEdit, which then takes the real id
        // from the selected row.
        serviceObjectId = 0;
        startEdit();
    }

    public void newItem()
    {
        serviceObjectId = -1;
        startEdit();
    }
	
	private void startEdit()
	{
		try
		{
			if(npayModuleId < 0)
			{
				JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "Модуль NPAY не соотнесен с модулем Phone!", "Ошибка", JOptionPane.ERROR_MESSAGE );
				return;
			}

			// Editing needs the NPAY module instance attached to the contract; otherwise the user
			// is told to add it and the editor stays closed.
			if( !getContext().getPort( ContractService.class ).hasModuleInstance( getContext().getContractId(), npayModuleId ) )
			{
				JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "К договору не привязан экземпляр модуля NPAY с кодом "+npayModuleId+". Добавьте его в список модулей договора!", "Ошибка",
						JOptionPane.ERROR_MESSAGE );
				return;
			}

			// The service list is fetched from the NPAY module each time the editor opens.
			Request request = new Request();
			request.setModule( "service" );
			request.setModuleId( npayModuleId );
			request.setAction( "GetServiceList" );	
			Document doc = getDocument( request );
			if( ClientUtils.checkStatus( doc ) )
			{
				ClientUtils.buildList( serviceList, XMLUtils.getElement( doc, "services" ), "" );
			}

			// A service can be chosen only for a new row; an existing row keeps its service.
			serviceList.setEnabled( serviceObjectId == -1 );

			if( serviceObjectId == -1 ) // Создание
			{
				currentRow = new HashMap<String, Object>();
				serviceList.setSelectedIndex( -1 );
				// A new row starts today, has no end date and a quantity of 1.
				servicePeriod.setDateCalendar1( new GregorianCalendar() );
                servicePeriod.setDateCalendar2( null );
				colTf.setText("1");
			}
			else
			{
				// Edits reach currentData only through this map, since stopEdit appends only rows
				// without a uid.
				currentRow = tableModel.getSelectedRow();
				serviceObjectId = (Integer)currentRow.get( "id" );
				// "col" holds an Integer from parseInt, so toString gives its decimal text.
				colTf.setText( currentRow.get( "col" ).toString() );
                servicePeriod.setDateString1( currentRow.get( EntityPayServiceTableModel.COLUMN_DATE1 ).toString() );
                servicePeriod.setDateString2( currentRow.get( EntityPayServiceTableModel.COLUMN_DATE2 ).toString() );
                ClientUtils.setListSelection( serviceList, currentRow.get( "sid" ).toString() );
			}

			setVisibleEditor( true );
		}
		catch( BGException ex )
		{
			getContext().processException( ex );
		}
	}

	private void stopEdit( boolean save )
	{
		if( save )
		{
			ListItem item = serviceList.getSelectedValue();
			// Returning here leaves the editor open so the input can be corrected.
			if( item == null )
			{
				JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "Выберите услугу!", "Ошибка", JOptionPane.ERROR_MESSAGE );
				return;
			}

			String col = colTf.getText();
            String serviceTitle = item.toString();

			if( Utils.isBlankString( col ) )
			{
				JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "Укажите количество!", "Ошибка", JOptionPane.ERROR_MESSAGE );
				return;
			}


			// The editor is hidden before the row is written, which re-enables the table and
			// toolbar.
			setVisibleEditor( false );

			currentRow.put( "id", serviceObjectId );
			currentRow.put( "sid", Utils.parseInt( item.getAttribute( "id" ).toString() ) );
			currentRow.put( "col", Utils.parseInt( col ) );
            currentRow.put( EntityPayServiceTableModel.COLUMN_DATE1, servicePeriod.getDateString1() );
            currentRow.put( EntityPayServiceTableModel.COLUMN_DATE2, servicePeriod.getDateString2() );
			// The period column is display text built from the two date strings joined by a
			// hyphen; updateData sends only date1 and date2.
			currentRow.put(EntityPayServiceTableModel.COLUMN_PERIOD, servicePeriod.getDateString1()+'-'+servicePeriod.getDateString2());
            currentRow.put( EntityPayServiceTableModel.COLUMN_SERVICE, serviceTitle );

			// Only a row made by newItem lacks a uid, so only new rows are appended here.
			if( currentRow.get( "uid" ) == null )
			{
				currentRow.put( "uid", String.valueOf( System.currentTimeMillis() ) );
				currentData.add( currentRow );
			}
			tableModel.setData( currentData );
		}
		else
		{
			setVisibleEditor( false );
		}
	}

	@Override
	public boolean updateData()
	{
		// When no module is linked or nothing was loaded, the save reports success without sending
		// any request.
		if( npayModuleId > 0 && currentData!=null )
		{
			// An empty or missing objectId is sent as "0".
			String objectId = (String)params.get("objectId");
			if(Utils.isEmptyString(objectId))
				objectId="0";
			
			// Deletes are sent before updates.
			for( Integer deletedId : deleted )
			{
				Request request = new Request();
				request.setModule( module );
				request.setAction( "ServiceObjectDelete" );
				request.setModuleId( npayModuleId );
				request.setContractId( getContractId() );
				request.setAttribute( "id", deletedId );
				
				Document doc = getDocument( request );
				if( !ClientUtils.checkStatus( doc ) )
				{
					// A failed delete stops the save with all ids still queued, since the set is
					// cleared only after every delete succeeds.
					return false;
				}
			}
			deleted.clear();

			// Every row is sent, changed or not; the server gets id -1 for rows that are new, and
			// each row then keeps the id that the server answers, so a new row is created once.
			for( Map<String, Object> rowData : currentData )
			{
				Request request = new Request();
				request.setModule( module );
				request.setAction( "ServiceObjectUpdate" );
				request.setModuleId( npayModuleId );
				request.setContractId( getContractId() );
				request.setAttribute( "entityMid", getModuleId() );
				request.setAttribute( "entityId", id );
				request.setAttribute( "id", rowData.get( "id" ) );
				request.setAttribute( "sid", rowData.get( "sid" ) );
				request.setAttribute( "oid", objectId );
				request.setAttribute( "col", rowData.get( "col" ) );
				request.setAttribute( "date1", rowData.get( EntityPayServiceTableModel.COLUMN_DATE1 ) );
				request.setAttribute( "date2", rowData.get( EntityPayServiceTableModel.COLUMN_DATE2 ) );
				
				Document doc = getDocument( request );
				if( !ClientUtils.checkStatus( doc ) )
				{
					// Rows sent before the failure keep the ids the server returned, so a later
					// save updates them instead of sending -1 again.
					return false;
				}
				rowData.put( "id", Utils.parseInt( doc.getDocumentElement().getAttribute( "id" ) ) );
			}
			return true;
		}
		return true;
	}

	/**
	 * The editor is built on the first call and placed in the third grid row, below the table.
	 */
	private void setVisibleEditor( boolean visible )
	{
		if( editor == null )
		{
			BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
			okCancel.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					// Only the "ok" command saves; any other command closes the editor without
					// saving.
					stopEdit( e.getActionCommand().equals( "ok" ) );
				}
			} );

			// Quantity is limited to 1 through 1000.
			colTf.setMinValue( 1 );
			colTf.setMaxValue( 1000 );

            serviceList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
            serviceList.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
			editor = new JPanel( new GridBagLayout() );
			editor.setBorder( new BGTitleBorder( " Редактор " ) );

			editor.add( new JLabel( "Период: " ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
			editor.add( servicePeriod, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );

			editor.add( new JLabel( "Количество:" ), new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
			editor.add( colTf, new GridBagConstraints( 3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

			editor.add( new JLabel( "Услуга:" ), new GridBagConstraints( 0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
            JScrollPane serviceListScroll = new JScrollPane( serviceList );
            // The service list is held at a height of 100 pixels, keeping the width the scroll
            // pane computes.
            serviceListScroll.setMinimumSize( new Dimension( (int)serviceListScroll.getMinimumSize().getWidth(), 100 ) );
            serviceListScroll.setPreferredSize( new Dimension( (int)serviceListScroll.getPreferredSize().getWidth(), 100 ) );
            editor.add( serviceListScroll, new GridBagConstraints( 0, 2, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

			editor.add( okCancel, new GridBagConstraints( 0, 3, 4, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 0, 5, 5 ), 0, 0 ) );

			add( editor, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

			// Lays out the panel again because the editor was added after the panel was shown.
			validate();
		}
		// The toolbar and table are disabled while editing, so the selected row that startEdit
		// read cannot change before stopEdit.
		toolBar.setEnabled( !visible );
		table.setEnabled( !visible );
		editor.setVisible( visible );
	}
	
	/**
	 * The column keys are the same strings used as keys in the row maps. Only period, service and
	 * quantity are shown; id, sid and the raw dates stay hidden in each map.
	 */
	class EntityPayServiceTableModel extends BGTableModel<Map<String, Object>>
	{
		public static final String COLUMN_ID = "id";
		public static final String COLUMN_SID = "sid";
		public static final String COLUMN_COL = "col";
		public static final String COLUMN_DATE1 = "date1";
		public static final String COLUMN_DATE2 = "date2";
		public static final String COLUMN_PERIOD = "period";
		public static final String COLUMN_SERVICE = "service";

		public EntityPayServiceTableModel()
		{
			super( "phoneEntityPayService" );
		}

		@Override
		protected void initColumns()
		{
			addColumn( "Период", 180, 180, 180, COLUMN_PERIOD, true ).setTableCellRenderer( HorizontalAlignmentTableCellRenderer.CENTER );
			addColumn( "Услуга", -1, -1, -1, COLUMN_SERVICE, true ).setTableCellRenderer( HorizontalAlignmentTableCellRenderer.LEFT );
			addColumn( "Кол-во", 80, 80, 80, COLUMN_COL, true ).setTableCellRenderer( DecimalTableCellRenderer.INTEGER );
		}
	}
}
