/*
 * Shows the service-object records of the current contract in a table and lets the user add, edit
 * or delete them through an inline editor below the table. setData asks the module for
 * "ServiceObjectTable", filtered by objectId and the actual-date filter, and fills the table.
 * deleteItem, editItem, newItem and a double click all set the inherited id field first and then
 * call startEdit or send a delete. startEdit loads the editor from the server, and stopEdit sends
 * "ServiceObjectUpdate" with that same id. The value "new" in id marks a record that does not
 * exist yet, so every path must set id before startEdit runs.
 */
package seltevo.billing.module.services.npay;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.common.ActualDateFilter;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGTextArea;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;

/**
 * Управление услугами объекта.
 */
public class ServicePropertiesPanel extends ServicePanel {

    private JTabbedPane tabbedPane;
    /**
     * Rows come from "/data/table" in setData. Row ids are read through ClientUtils.getRowId for
     * edit, delete and the popup actions.
     */
    private BGTable table = new BGTable();
    /**
     * Holds the quantity. stopEdit refuses to save while it is blank, and new records start at
     * "1".
     */
    private IntTextField colTf = new IntTextField();
    private BGTextArea commentTa = new BGTextArea();
    /**
     * Wraps the tabs and the OK/Cancel buttons. It is hidden in the constructor, shown by
     * startEdit, and hidden again on cancel or after a successful save.
     */
    private JPanel editor = new JPanel(new BorderLayout());
    /**
     * setData sends its enabled state as actualItemsOnly and its date as actualItemsDate.
     */
    private ActualDateFilter filter = new ActualDateFilter(this);
    /**
     * Enabled only while creating a record, so the service of an existing record is shown but
     * cannot be changed.
     */
    private BGUList<ListItem> serviceList = new BGUList<ListItem>(ListItem.class);
    /**
     * Start date is required on save. End date may stay empty, and new records get today as start
     * and null as end.
     */
    private BGControlPanelPeriodNoB servicePeriod = new BGControlPanelPeriodNoB();
    /**
     * Rebuilt by startEdit with the record's object id, and by the showAllObj checkbox with "0".
     */
    private BGComboBox<ComboBoxItem> objectCombo = new BGComboBox<ComboBoxItem>();
    private JCheckBox showAllObj = new JCheckBox("Показать все объекты");

    /**
     * Builds the widgets, then sets the table header from the module document under
     * "service_object". It then hangs a popup menu on the table with "MovePay" and "WrapPay"
     * entries, both keyed on the row's "id" column.
     */
    public ServicePropertiesPanel() {
        jbInit();
        table.setHeader(rb_name, moduleDoc, "service_object");
        editor.setVisible(false);
        JPopupMenu popupMenu = createPopupMenu(table);
        initTransferContractPopup(popupMenu, table, "MovePay", "id", "id");
        initWrapContractPopup(popupMenu, table, "WrapPay", "id", "id");
    }

    /**
     * Lays out the panel as three rows: the date filter on top, the table in the middle, and the
     * hidden editor at the bottom.
     */
    private void jbInit() {
        JScrollPane serviceListPane = new JScrollPane(serviceList);
        serviceListPane.setMinimumSize(new Dimension(0, 200));
        serviceListPane.setPreferredSize(new Dimension(0, 200));

        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        okCancel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The "ok" command saves; any other command, such as Cancel, just hides the editor
                // without sending anything.
                stopEdit(e.getActionCommand().equals("ok"));
            }
        });

        JPanel fieldsPanel = new JPanel(new GridBagLayout());
        fieldsPanel.add(new JLabel("Количество:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        fieldsPanel.add(colTf, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));
        fieldsPanel.add(new JLabel("Период:"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
        fieldsPanel.add(servicePeriod, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
        fieldsPanel.add(new JLabel("Объект:"), new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
        fieldsPanel.add(objectCombo, new GridBagConstraints(0, 5, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));
        fieldsPanel.add(showAllObj, new GridBagConstraints(0, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        JPanel serviceListPanel = new JPanel(new GridBagLayout());
        serviceListPanel.add(new JLabel("Услуга:"), new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        serviceListPanel.add(serviceListPane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

        // This panel holds the "Параметры" tab. Only this.editor, which wraps the tabs and buttons,
        // is shown and hidden by startEdit and stopEdit.
        JPanel parametersTab = new JPanel(new GridBagLayout());
        parametersTab.add(fieldsPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        parametersTab.add(serviceListPanel, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Параметры", parametersTab);
        tabbedPane.addTab("Комментарий", BGSwingUtilites.wrapEmptyBorder(new JScrollPane(commentTa)));
        tabbedPane.setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder("Редактор"), BorderFactory.createEmptyBorder(0, 3, 3, 3)));

        // A double click opens the clicked row in the editor, the same way editItem does.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    id = ClientUtils.getRowId(table);
                    startEdit();
                }
            }
        });

        showAllObj.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passing "0" rebuilds the object list without preselecting the object the record
                // had. The checkbox is then disabled whenever the combo ends up disabled.
                buildObjectCombo(objectCombo, showAllObj.isSelected(), "0");
                showAllObj.setEnabled(objectCombo.isEnabled());
            }
        });

        this.editor.add("Center", tabbedPane);
        this.editor.add(okCancel, "South");

        setLayout(new GridBagLayout());
        // Only the table row has a vertical weight of 1, so the table takes all extra height while
        // the filter and editor keep their preferred height.
        add(filter, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
        add(this.editor, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    }

    /**
     * Refreshes the filter date before reading it, so the request uses the current date. If the
     * status check fails, the table keeps its previous rows.
     */
    public void setData() {
        filter.updateDate();
        Request req = new Request();
        req.setModule(module);
        req.setAction("ServiceObjectTable");
        req.setModuleId(getModuleId());
        req.setContractId(getContractId());
        req.setAttribute("object_id", objectId);
        req.setAttribute("actualItemsOnly", filter.isEnabled());
        req.setAttribute("actualItemsDate", TimeUtils.format(filter.getDateCalendar(), "dd.MM.yyyy"));

        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(doc)) {
            table.updateData(XMLUtils.selectElement(doc, "/data/table"));
        }
    }

    /**
     * Does nothing when no row is selected or the user answers No. After a successful delete it
     * reloads the table through setData.
     */
    public void deleteItem() {
        id = ClientUtils.getRowId(table);
        if (Utils.notBlankString(id)) {
            if (JOptionPane.showConfirmDialog(this, "Удалить абонплату?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                Request req = new Request();
                req.setModule(module);
                req.setAction("ServiceObjectDelete");
                req.setModuleId(getModuleId());
                req.setContractId(getContractId());
                req.setAttribute("id", id);

                if (ClientUtils.checkStatus(getDocument(req))) {
                    setData();
                }
            }
        }
    }

    public void editItem() {
        id = ClientUtils.getRowId(table);
        // Opens the editor only when a row is selected; a blank id leaves the editor as it was.
        if (Utils.notBlankString(id)) {
            startEdit();
        }
    }

    public void newItem() {
        // "new" is also sent as the id in ServiceObjectUpdate, so creating and updating share one
        // server action.
        id = "new";
        startEdit();
    }

    /**
     * Fills the editor and then shows it. The service list is requested from the "service" module
     * rather than this panel's module, and it is rebuilt on every call.
     */
    private void startEdit() {
        // ---------- Загрузка списка услуг ----------
        Request req = new Request();
        req.setModule("service");
        req.setModuleId(getModuleId());
        req.setAction("GetServiceList");

        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(doc)) {
            ClientUtils.buildList(serviceList, XMLUtils.selectElement(doc, "/data/services"), "");
        }

        serviceList.setEnabled(id.equals("new"));
        serviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Stays "0" for a new record, or when the server returns no object, so the object combo is
        // then built without a preselected object.
        String oid = "0";
        if (id.equals("new")) {
            servicePeriod.setDateCalendar1(new GregorianCalendar());
            servicePeriod.setDateCalendar2(null);
            colTf.setText("1");
            commentTa.setText("");
        } else {
            // Re-reads id from the selected row's "id" column, so an existing record is always
            // loaded from the table's current selection.
            id = ClientUtils.getRowId(table, null, "id");
            req = new Request();
            req.setModule(module);
            req.setModuleId(getModuleId());
            req.setAction("ServiceObjectGet");
            req.setAttribute("id", id);

            doc = getDocument(req);
            if (ClientUtils.checkStatus(doc)) {
                Element object = XMLUtils.selectElement(doc, "/data/object");
                // Without an object element, quantity, period and service keep whatever values
                // they had before. Only the comment is refreshed.
                if (object != null) {
                    oid = object.getAttribute("oid");
                    String date1 = object.getAttribute("date1");
                    String date2 = object.getAttribute("date2");
                    String col = object.getAttribute("col");
                    String sid = object.getAttribute("sid");

                    colTf.setText(col);
                    servicePeriod.setDateString1(date1);
                    servicePeriod.setDateString2(date2);
                    ClientUtils.setListSelection(serviceList, sid);
                }
                commentTa.setText(ClientUtils.linesToString(XMLUtils.selectElement(doc, "/data/comment")));
            }
        }

        // ---------- Загрузка списка объектов ----------
        buildObjectCombo(objectCombo, showAllObj.isSelected(), oid);
        showAllObj.setEnabled(objectCombo.isEnabled());
        editor.setVisible(true);
    }

    /**
     * With save false it only hides the editor. With save true it checks the quantity and the
     * start date, and on any failed check it returns with the editor still open and nothing sent.
     */
    private void stopEdit(boolean save) {
        if (save) {
            String oid = ClientUtils.getIdFromComboBox(objectCombo);
            String sid = ClientUtils.getIdFromList(serviceList);
            String col = colTf.getText();
            if (Utils.isBlankString(col)) {
                JOptionPane.showMessageDialog(this, "Укажите количество!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }

            Request req = new Request();
            req.setModule(module);
            req.setAction("ServiceObjectUpdate");
            req.setModuleId(getModuleId());
            req.setContractId(getContractId());
            req.setAttribute("id", id);
            req.setAttribute("sid", sid);
            req.setAttribute("col", col);
            // This check runs after the request is built; on a blank start date that request is
            // simply dropped.
            if (Utils.isBlankString(this.servicePeriod.getDateString1())) {
                JOptionPane.showMessageDialog(this, "Укажите начало периода!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }
            req.setAttribute("date1", this.servicePeriod.getDateString1());
            req.setAttribute("date2", this.servicePeriod.getDateString2());
            req.setAttribute("comment", commentTa.getText());

            // A panel opened for a specific object, objectId > 0, always saves that object. For
            // example, with objectId 12 the oid sent is 12 whatever the combo shows; only with
            // objectId 0 or less is the combo choice used.
            if (objectId > 0) {
                req.setAttribute("oid", objectId);
            } else {
                req.setAttribute("oid", oid);
            }

            // On a failed status the editor stays open with the entered values, so the user can
            // correct them and press OK again.
            if (ClientUtils.checkStatus(getDocument(req))) {
                editor.setVisible(false);
                setData();
            }
        } else {
            editor.setVisible(false);
        }
    }
}
