/*
 * Swing panel that starts a server-side recalculation in the npay module and clears accumulated
 * usage, each scoped by period, service set, contracts or contract groups. The constructor builds
 * the layout and wires the listeners. init passes the module to the contract selector and seeds
 * the period, and setData loads the group list once, then the service sets and the saved protocol
 * address. Both buttons build requests from this shared widget state, and setDataRequest adds the
 * period in one of two forms chosen by the monthRange setting.
 */
package seltevo.billing.module.services.npay;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelContractSelect;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelMonth;
import seltevo.billing.module.common.BGControlPanelPeriodNoDay;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class PayServiceConfigRecalculate
        extends ServiceConfigTabbedPanel {

    /**
     * Guards initFilterPanel so the contract group list is fetched from the server only on the
     * first setData call.
     */
    private boolean filterInit = false;
    private JTextField commentTf = new JTextField();
    private JTextField protoEmail_TF = new JTextField();
    private BGComboBox<ComboBoxItem> serviceSetCombo = new BGComboBox<>();
    /**
     * Read once from setup when the panel is created: 1 selects a from/to month range panel, and
     * any other value, including the default 0, selects a single month panel. init and
     * setDataRequest cast periodPanel by this same flag, so the two must stay in step.
     */
    private boolean monthRange = setup.getInt("dbinfo.npay.recalc.month.range", 0) == 1;
    private JPanel periodPanel;
    private BGControlPanelContractSelect contractSelect = new BGControlPanelContractSelect();
    private JCheckBox detailCheckBox = new JCheckBox("Без детализации");
    private JCheckBox mailSendCheckBox = new JCheckBox("Без уведомления");
    /**
     * Contract group filter. It is enabled only while no contracts are picked in contractSelect,
     * and its value is sent only while it is enabled.
     */
    private BGControlPanelListSelect groups = new BGControlPanelListSelect();

    public PayServiceConfigRecalculate() {
        if (monthRange) {
            periodPanel = new BGControlPanelPeriodNoDay();
        } else {
            periodPanel = new BGControlPanelMonth();
        }
        JPanel recalculatePanel = new JPanel(new GridBagLayout());
        recalculatePanel.setBorder(new BGTitleBorder(" Пуск пересчета "));
        JButton startButton = new JButton("Запуск");
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The address is saved before the request is validated, so it is kept even if
                // sending is then refused for a blank address or a declined confirmation.
                saveUserEmail(module, protoEmail_TF.getText().trim());
                sendRecalculateRequest();
            }
        });
        protoEmail_TF.setColumns(30);
        protoEmail_TF.setName("npay");
        recalculatePanel.add(new JLabel("Выслать протокол на:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        recalculatePanel.add(protoEmail_TF, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 6, 5, 0), 0, 0));
        recalculatePanel.add(new JLabel("Комментарий:"), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        recalculatePanel.add(commentTf, new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 6, 5, 0), 0, 0));
        recalculatePanel.add(startButton, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 5, 5), 0, 0));
        JPanel clearPanel = new JPanel(new GridBagLayout());
        clearPanel.setBorder(new BGTitleBorder(" Очистить наработку "));
        JButton clearButton = new JButton("Очистить");
        clearPanel.add(clearButton, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                clearAccountRequest();

            }
        });
        // Re-evaluate the group filter when the contract picker dialog closes: choosing contracts
        // disables it, and emptying the selection enables it again.
        contractSelect.addWindowListenerForDialog(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                groups.setEnabled(Utils.isEmptyString(contractSelect.getContracts()));
            }
        });
        mailSendCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The protocol address is not used when notifications are suppressed, and
                // sendRecalculateRequest then also leaves out the mail attribute.
                protoEmail_TF.setEnabled(!mailSendCheckBox.isSelected());
            }
        });
        // Every mouse event on the selector repeats the same check, so the group filter stays in
        // step even when contracts change outside the dialog.
        contractSelect.addMouseListener(new MouseListener() {
            @Override
            public void mouseReleased(MouseEvent e) {
                groups.setEnabled(Utils.isEmptyString(contractSelect.getContracts()));
            }

            @Override
            public void mousePressed(MouseEvent e) {
                groups.setEnabled(Utils.isEmptyString(contractSelect.getContracts()));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                groups.setEnabled(Utils.isEmptyString(contractSelect.getContracts()));
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                groups.setEnabled(Utils.isEmptyString(contractSelect.getContracts()));
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                groups.setEnabled(Utils.isEmptyString(contractSelect.getContracts()));
            }
        });
        periodPanel.setBorder(new BGTitleBorder(" Период: "));
        groups.setBorder(new BGTitleBorder(" Группы договоров "));
        JPanel serviceSetPanel = new JPanel(new GridBagLayout());
        serviceSetPanel.setBorder(new BGTitleBorder(" Набор услуг "));
        serviceSetPanel.add(serviceSetCombo, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        JPanel detailPanel = new JPanel();
        detailCheckBox.setToolTipText("При калькуляции не будет создаваться/дополняться таблица npay_detail");
        detailPanel.add(detailCheckBox);
        detailPanel.setBorder(new BGTitleBorder());
        JPanel mailSendPanel = new JPanel();
        mailSendCheckBox.setToolTipText("Протокол отсылаться не будет");
        mailSendPanel.add(mailSendCheckBox);
        mailSendPanel.setBorder(new BGTitleBorder());

        setLayout(new GridBagLayout());
        // The group list spans rows 0 to 2 in column 0, and the other sections sit to its right.
        add(groups, new GridBagConstraints(0, 0, 1, 3, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        add(periodPanel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        add(clearPanel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

        add(serviceSetPanel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(contractSelect, new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        add(detailPanel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(mailSendPanel, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));

        add(recalculatePanel, new GridBagConstraints(2, 1, 4, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));


        // Glue with both weights set to 1 takes the leftover space, so the sections stay packed
        // toward the top-left.
        add(Box.createGlue(), new GridBagConstraints(1, 2, 4, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void init(String module, int mid) {
        super.init(module, mid);
        contractSelect.init(module, mid);
        // Both ends of the range start at the current date. The single month panel keeps its own
        // default.
        if (monthRange) {
            BGControlPanelPeriodNoDay periodPanelNoDay = (BGControlPanelPeriodNoDay) periodPanel;
            periodPanelNoDay.setDateCalendar1(new GregorianCalendar());
            periodPanelNoDay.setDateCalendar2(new GregorianCalendar());
        }
    }

    public void setData() {
        initFilterPanel();

        Request req = new Request();
        req.setModule(module);
        req.setAction("ServiceSetList");
        req.setModuleId(getModuleId());

        // Service sets are reloaded on every setData call, unlike the group list.
        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(doc)) {

            ClientUtils.buildComboBox(serviceSetCombo, XMLUtils.selectElement(doc, "//list"), "");
        }

        // Prefill the protocol address with the one stored for this module by saveUserEmail.
        protoEmail_TF.setText(getUserEmail(module));
    }

    private void initFilterPanel() {
        if (!filterInit) {
            // The flag is set before the request, so if the load fails the list is not requested
            // again for this panel.
            filterInit = true;

            Request req = new Request();
            req.setModule("contract");
            req.setAction("ListGroups");
            Document doc = getDocument(req);
            if (ClientUtils.checkStatus(doc)) {
                ClientUtils.buildList(groups.getList(), XMLUtils.getElement(doc, "groups"));
            }
        }
    }

    private void clearAccountRequest() {

        if (!ClientUtils.confirm("Очистить наработку?", "Очистка наработки")) {
            return;
        }
        // A blank contract selection together with group value 0 applies no filter, so the server
        // would clear usage for every contract. A second confirmation is required in that case.
        if (Utils.isBlankString(contractSelect.getContracts())
                && groups.getValue() == 0
                && !ClientUtils.confirm("Внимание: очистка будет по всем договорам!", "Очистка наработки")) {
            return;
        }

        Request request = new Request();
        request.setModule(module);
        // Unlike sendRecalculateRequest, which names the module npay, this request uses the module
        // passed to init.
        request.setAction("ClearAccount");
        request.setModuleId(getModuleId());
        request.setAttribute("service_set", ClientUtils.getIdFromComboBox(serviceSetCombo));
        setDataRequest(request);
        request.setAttribute("cids", contractSelect.getContracts());
        // A disabled group filter means contracts were chosen, so the contract list alone decides
        // the scope.
        if (groups.isEnabled()) {
            request.setAttribute("contractGroups", groups.getValue());
        }
        if (ClientUtils.checkStatus(getDocument(request))) {
            JOptionPane.showMessageDialog(
                    this,
                    "Наработка за выбранный период удалена",
                    "Наработка удалена",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Builds the complete request first and only then validates it. A blank address (when
     * notifications are on) or a declined all-contracts confirmation returns before anything is
     * sent.
     */
    private void sendRecalculateRequest() {
        Request request = new Request();
        request.setModule("npay");
        request.setModuleId(getModuleId());
        request.setAction("RecalculatePay");
        String email = protoEmail_TF.getText();
        setDataRequest(request);

        // The mail attribute is present only when notifications are not suppressed.
        if (!mailSendCheckBox.isSelected()) {
            request.setAttribute("mail", email);
        }

        request.setAttribute("service_set", ClientUtils.getIdFromComboBox(serviceSetCombo));
        request.setAttribute("cids", contractSelect.getContracts());
        if (groups.isEnabled()) {
            request.setAttribute("contractGroups", groups.getValue());
        }

        request.setAttribute("comment", commentTf.getText());

        // detail is sent as "0" only when the checkbox is ticked and is omitted otherwise. The
        // checkbox tooltip describes this as skipping the npay_detail table.
        if (detailCheckBox.isSelected()) {
            request.setAttribute("detail", "0");
        }

        if ((!mailSendCheckBox.isSelected()) && Utils.isBlankString(email)) {
            JOptionPane.showMessageDialog(
                    this,
                    "Укажите почтовый ящик!",
                    "Ошибка",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Same all-contracts rule as clearAccountRequest: no contracts and group value 0 need an
        // explicit confirmation.
        if (Utils.isBlankString(contractSelect.getContracts())
                && groups.getValue() == 0
                && !ClientUtils.confirm("Внимание: пересчёт будет по всем договорам!", "Пересчет")) {
            return;
        }

        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(doc)) {
            // The notice about the e-mail is appended only when a protocol will be sent.
            String message = "Пересчет запущен" + (mailSendCheckBox.isSelected() ? "" : ", оповещение будет \nотправлено на указанный EMail");
            JOptionPane.showMessageDialog(
                    this,
                    message,
                    "Пересчет запущен",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Prefixes "01." so a month value from the range panel becomes the first day of that month. A
     * null or empty value yields "", so an unset end stays empty.
     */
    private String getDateString(String date) {
        String result = "";
        if (date != null && !"".equals(date)) {
            result = "01." + date;
        }
        return result;
    }

    /**
     * Shared by both buttons. Range mode sends both ends through setPeriod, and month mode sends a
     * single date attribute taken from the month panel.
     */
    private void setDataRequest(Request request) {
        if (monthRange) {
            BGControlPanelPeriodNoDay periodPanelNoDay = (BGControlPanelPeriodNoDay) periodPanel;
            request.setPeriod(getDateString(periodPanelNoDay.getDateString1()),
                    getDateString(periodPanelNoDay.getDateString2()));
        } else {
            request.setAttribute("date", ((BGControlPanelMonth) periodPanel).getDateString());
        }
    }

}
