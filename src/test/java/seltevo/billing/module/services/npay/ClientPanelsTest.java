/*
 * Drives the npay client panels without a display, swapping the transfer manager's server function
 * and the client dialog hook for recorders, so each test can read back the requests sent, answer
 * the dialogs in order and check the rows written to the test database. setUp resets the database
 * before every test, and every request still reaches the real dispatcher through the captured
 * function. Component lookups walk the Swing tree depth-first, so the indexes passed to find count
 * matches in that order.
 */
package seltevo.billing.module.services.npay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltevo.billing.server.npay.action.TestDatabase.sql;

import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.admin.ContractGroupOperation;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelContractSelect;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelMonth;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGTextArea;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.contract.pattern.PatternModuleTabPanel;
import seltevo.billing.server.npay.action.TestDatabase;

/**
 * The client panels headless, through the stand-in's requests to the dispatcher; a dialog of the
 * module's own code fails with HeadlessException, the stand-in's dialogs are answered here.
 */
class ClientPanelsTest
{
    /**
     * Captured once, when the class is initialised and before any setUp runs, so the wrapper
     * installed in setUp forwards to the original function instead of calling itself.
     */
    private static final Function<Request, Document> SERVER = TransferManager.server;
    private final List<Request> sent = new ArrayList<>();
    /**
     * Replies for the hooked dialogs, used first in first out; with none queued, poll returns null
     * and the dialog gets null as its answer.
     */
    private final Deque<String> answers = new ArrayDeque<>();
    private final List<String> shown = new ArrayList<>();

    @BeforeEach
    void setUp()
        throws Exception
    {
        // The reset has to come before the inserts. Contract 3 gets no contract_module row, and
        // the group operation test relies on that: it sends ids 1, 2 and 3, but rows appear only
        // for 1 and 2.
        TestDatabase.reset();
        sql("INSERT INTO contract (id, title, gr) VALUES (2, 'C-2', 4), (3, 'C-3', 0)", "INSERT INTO contract_module VALUES (1, 1), (2, 1)");
        TransferManager.server = request -> {
            sent.add(request);
            return SERVER.apply(request);
        };
        // The message is recorded before the answer is taken, so shown keeps every message in
        // order, including those that got no queued answer.
        ClientUtils.dialog = (kind, title, message) -> {
            shown.add(message);
            return answers.poll();
        };
    }

    @Test
    void contractTabListsAddsEditsMovesAndRefuses()
        throws Exception
    {
        // The first row is open-ended and the second closed in 2025; only the first is listed
        // until the first checkbox is clicked, after which both are.
        sql("INSERT INTO npay_service_object_1 (cid, sid, oid, col, date1, date2) VALUES (1, 1, 1, 1, '2026-01-01', NULL), (1, 3, 0, 2, '2025-01-01', '2025-06-30')");
        ServicePropertiesPanel panel = new ServicePropertiesPanel();
        panel.init(1, 1, null, 0, Map.of());
        panel.setData();
        BGTable table = find(panel, BGTable.class, 0);
        assertEquals(1, table.getRowCount());
        find(panel, JCheckBox.class, 0).doClick();
        assertEquals(2, table.getRowCount());

        panel.newItem();
        find(panel, JList.class, 0).setSelectedIndex(1);
        find(panel, IntTextField.class, 0).setText("2");
        find(panel, BGControlPanelPeriod.class, 0).setDateString1("01.02.2026");
        find(panel, JComboBox.class, 0).setSelectedIndex(2);
        find(panel, BGTextArea.class, 0).setText("note");
        button(panel, "OK").doClick();
        // Row format is cid sid col oid date1 date2; list index 1 gave service 2, the count field
        // col 2, and combo index 2 gave object 2.
        assertEquals(List.of("1 1 1 1 2026-01-01 null", "1 3 2 0 2025-01-01 2025-06-30", "1 2 2 2 2026-02-01 null"), rows());

        // The new row has id 3, so the edit opens it and changes only its count, from 2 to 5.
        select(table, "3");
        panel.editItem();
        assertEquals("note", find(panel, BGTextArea.class, 0).getText());
        find(panel, IntTextField.class, 0).setText("5");
        button(panel, "OK").doClick();
        assertEquals("1 2 5 2 2026-02-01 null", rows().get(2));

        // Both an empty count and an emptied start date are refused through a dialog of the
        // panel's own code, which fails headless. The delete is refused the same way, and all
        // three rows stay in place.
        panel.newItem();
        find(panel, IntTextField.class, 0).setText("");
        assertThrows(HeadlessException.class, button(panel, "OK")::doClick);
        find(panel, IntTextField.class, 0).setText("1");
        find(panel, BGControlPanelPeriod.class, 0).setDateString1("");
        assertThrows(HeadlessException.class, button(panel, "OK")::doClick);
        select(table, "1");
        assertThrows(HeadlessException.class, panel::deleteItem);
        assertEquals(3, rows().size());

        // The first popup item, answered with contract 2, moves row 1 to contract 2 and resets its
        // object to 0.
        answers.add("2");
        ((JMenuItem)table.getComponentPopupMenu().getComponent(0)).doClick();
        select(table, "3");
        // The second popup item takes a contract and a date. Row 3 is closed the day before, on
        // 2026-02-28, and a copy with count 5 and object 0 opens for contract 2 from 01.03.2026.
        answers.addAll(List.of("2", "01.03.2026"));
        ((JMenuItem)table.getComponentPopupMenu().getComponent(1)).doClick();
        assertEquals(List.of("2 1 1 0 2026-01-01 null", "1 3 2 0 2025-01-01 2025-06-30", "1 2 5 2 2026-02-01 2026-02-28",
                "2 2 5 0 2026-03-01 null"), rows());
    }

    @Test
    void entityServicesAreEditedInMemoryAndSentByUpdateData()
        throws Exception
    {
        sql("INSERT INTO npay_service_object_1 (cid, sid, oid, emid, eid, col, date1) VALUES (1, 3, 1, 5, 7, 1, '2026-01-01')");
        EntityServicePropertiesPanel panel = new EntityServicePropertiesPanel();
        Map<String, Object> params = new HashMap<>(Map.of("npayMid", 1, "objectId", "2"));
        // The entity arguments 5 and "7" match the emid and eid of the stored row, so setData
        // loads that row into the table.
        panel.init(5, 1, "7", 0, params);
        panel.setData();
        find(panel, JTable.class, 0).setRowSelectionInterval(0, 0);
        panel.editItem();
        find(panel, IntTextField.class, 0).setText("3");
        button(panel, "OK").doClick();
        panel.newItem();
        find(panel, JList.class, 0).setSelectedIndex(3);
        button(panel, "OK").doClick();
        // Neither the edit nor the new row has reached the server yet; only updateData sends them.
        assertEquals(0, sent.stream().filter(r -> r.getAction().startsWith("ServiceObjectU")).count());

        assertTrue(panel.updateData());
        // Both rows carry object 2 from the objectId parameter, including the stored row, which
        // had object 1. The new row, from list index 3, is service 4 with count 1 and today's
        // start date.
        assertEquals(List.of("1 3 3 2 2026-01-01 null", "1 4 1 2 " + new java.sql.Date(System.currentTimeMillis()) + " null"), rows());
        // saved again without reloading, the new row is updated, not created twice
        assertTrue(panel.updateData());
        assertEquals(List.of("1 3 3 2 2026-01-01 null", "1 4 1 2 " + new java.sql.Date(System.currentTimeMillis()) + " null"), rows());

        EntityServicePropertiesPanel other = new EntityServicePropertiesPanel();
        other.init(5, 3, "8", 0, params);
        other.setData();
        int requests = sent.size();
        // For this second entity, newItem is refused through a module dialog before it sends any
        // request, which the unchanged request count shows.
        assertThrows(HeadlessException.class, other::newItem);
        assertEquals(requests, sent.size());
    }

    @Test
    void configurationSendsRecalculateAndClear()
        throws Exception
    {
        sql("INSERT INTO contract_group VALUES (1, 'G1'), (2, 'G2')",
                "INSERT INTO contract_account VALUES (1, 2099, 11, 1, 10), (2, 2099, 11, 1, 20), (1, 2099, 10, 1, 30)");
        PayServiceConfigRecalculate panel = config();
        // The combo holds four entries and the list holds the two contract groups inserted above.
        assertEquals(4, find(panel, JComboBox.class, 0).getItemCount());
        assertEquals(2, find(panel, BGControlPanelListSelect.class, 0).getList().getModel().getSize());
        find(find(panel, BGControlPanelMonth.class, 0), JTextField.class, 0).setText("11.2099");
        find(find(panel, BGControlPanelContractSelect.class, 0), JTextField.class, 0).setText("1");
        answers.add("yes");
        assertThrows(HeadlessException.class, button(panel, "Очистить")::doClick);
        // The "yes" answers the clear confirmation. Only contract 1's row for 11.2099 is deleted,
        // contract 2's November row and contract 1's October row remain, and the HeadlessException
        // comes after the deletion.
        assertEquals(List.of("2 20.00000", "1 30.00000"), TestDatabase.rows("SELECT cid, summa FROM contract_account ORDER BY mm DESC, cid"));

        List<JTextField> fields = new ArrayList<>();
        collect(panel, JTextField.class, fields);
        // The mail field is found by its component name rather than by index.
        JTextField email = fields.stream().filter(f -> "npay".equals(f.getName())).findFirst().orElseThrow();
        email.setText(" ");
        // A mail of a single space is refused like an empty one, before anything is sent.
        assertThrows(HeadlessException.class, button(panel, "Запуск")::doClick);
        email.setText("a@b.c");
        button(panel, "Запуск").doClick();
        assertEquals("{mid=1, date=01.11.2099, mail=a@b.c, service_set=0, cids=1, contractGroups=0, comment=}", last().getParameters().toString());
        // The server refused the future month, and its message arrived through the hooked dialog
        // hook as the last one shown.
        assertEquals("Запрещено начислять абонплату за будущие месяцы!", shown.get(shown.size() - 1));

        // The key is set only while config() builds the panel, which then offers a period instead
        // of a month. It is removed in finally so that no later test sees it, even if construction
        // fails.
        Setup.getSetup().put("dbinfo.npay.recalc.month.range", "1");
        try
        {
            panel = config();
        }
        finally
        {
            Setup.getSetup().remove("dbinfo.npay.recalc.month.range");
        }
        find(panel, BGControlPanelPeriod.class, 0).setDateString1("10.2099");
        find(panel, BGControlPanelPeriod.class, 0).setDateString2("11.2099");
        find(panel, BGControlPanelListSelect.class, 0).getList().setSelectedIndex(1);
        find(panel, JComboBox.class, 0).setSelectedIndex(2);
        button(panel, "Запуск").doClick();
        // Both dates are sent as the first of their month. List index 1 is sent as service_set 2,
        // and combo index 2 as contractGroups 4.
        assertEquals("RecalculatePay 01.10.2099 01.11.2099 2 4", String.join(" ", last().getAction(), last().getParameters().get("date1"),
                last().getParameters().get("date2"), last().getParameters().get("service_set"), last().getParameters().get("contractGroups")));
    }

    @Test
    void groupOperationAddsAndWrapsForContractsWithTheModule()
        throws Exception
    {
        // List indices 2 and 3 select services 3 and 4. The first run adds them from 01.01.2027
        // for contracts 1 and 2. Contract 3 is skipped because it lacks the module.
        ContractGroupOperation operation = new ContractGroupOperation("1", "npay", new ContractGroupOperationFactory());
        find(operation, JTextField.class, 0).setText("1,2,3");
        find(operation, BGControlPanelListSelect.class, 0).getList().setSelectedIndices(new int[] { 2, 3 });
        find(operation, BGControlPanelPeriod.class, 0).setDateString1("01.01.2027");
        button(operation, "Выполнить").doClick();
        find(operation, JTextField.class, 0).setText("1");
        // The interrupt run covers contract 1 only, so only its two rows get 2027-03-01 as their
        // end date.
        button(operation, "Прервать").doClick();
        find(operation, BGControlPanelPeriod.class, 0).setDateString1("01.03.2027");
        button(operation, "Выполнить").doClick();

        assertEquals(List.of("1 3 1 0 2027-01-01 2027-03-01", "1 4 1 0 2027-01-01 2027-03-01", "2 3 1 0 2027-01-01 null",
                "2 4 1 0 2027-01-01 null"), rows());
        // Each of the two runs ends with one success dialog; the interrupt run shows nothing of
        // its own.
        assertEquals(List.of("Выполнено", "Выполнено"), shown);
    }

    @Test
    void patternItemSelectsAndWritesTheServices()
        throws Exception
    {
        PatternModuleTabPanel panel = new PatternModuleTabPanel(1, "npay", new PatternModuleTabPanelItemFactory());
        Document pattern = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<pattern><data><modules><npay mid='1'><addServices><item sid='4'/><item sid='2'/></addServices></npay></modules></data></pattern>".getBytes()));
        // The pattern lists services 4 then 2, and the serialised output comes back as 2 then 4.
        panel.setData(pattern.getDocumentElement());
        Element modules = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("modules");
        // The element is made the new document's root before serialise writes into it.
        modules.getOwnerDocument().appendChild(modules);
        panel.serialise(modules);

        List<String> sids = new ArrayList<>();
        XMLUtils.selectElements(modules, "npay[@mid='1']/addServices/item").forEach(item -> sids.add(item.getAttribute("sid")));
        assertEquals(List.of("2", "4"), sids);
    }

    private PayServiceConfigRecalculate config()
    {
        PayServiceConfigRecalculate panel = new PayServiceConfigRecalculate();
        panel.init("npay", 1);
        panel.setData();
        return panel;
    }

    private Request last()
    {
        return sent.get(sent.size() - 1);
    }

    /**
     * Compares the id column as a string. If several rows match, the last one stays selected; if
     * none matches, the selection is left unchanged.
     */
    private static void select(BGTable table, String id)
    {
        for (int row = 0; row < table.getRowCount(); row++)
        {
            if (id.equals(table.getRowValue(row, "id")))
            {
                table.setRowSelectionInterval(row, row);
            }
        }
    }

    /**
     * Matches are counted in depth-first pre-order of the component tree; an index past the last
     * match throws IndexOutOfBoundsException.
     */
    private static <T> T find(Container container, Class<T> type, int index)
    {
        List<T> found = new ArrayList<>();
        collect(container, type, found);
        return found.get(index);
    }

    /**
     * A matching component that is also a container is searched as well, so nested matches follow
     * their parent in the list.
     */
    private static <T> void collect(Container container, Class<T> type, List<T> found)
    {
        for (Component component : container.getComponents())
        {
            if (type.isInstance(component))
            {
                found.add(type.cast(component));
            }
            if (component instanceof Container)
            {
                collect((Container) component, type, found);
            }
        }
    }

    /**
     * Takes the first button whose text matches exactly; if none matches, orElseThrow throws
     * NoSuchElementException.
     */
    private static AbstractButton button(Container container, String text)
    {
        List<AbstractButton> found = new ArrayList<>();
        collect(container, AbstractButton.class, found);
        return found.stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /** The module's rows as "cid sid col oid date1 date2", in id order. */
    private static List<String> rows()
        throws Exception
    {
        return TestDatabase.rows("SELECT cid, sid, col, oid, date1, date2 FROM npay_service_object_1 ORDER BY id");
    }
}
