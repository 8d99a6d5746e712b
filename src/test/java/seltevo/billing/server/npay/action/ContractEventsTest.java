/*
 * Tests how module 1 reacts to contract events, to the actions that move or cut services, and to
 * the export and object card, by checking the rows of npay_service_object_1 and contract_memo
 * afterwards. Events go through ContractCommands.publish, which builds them from a name and a map
 * of string fields. A class-wide listener records each CalculateEvent as text, so a test can count
 * the recalculations an event started. Each test starts from a reset database with contract 2 and
 * object 3 added, and with the recorded events cleared.
 */
package seltevo.billing.server.npay.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static seltevo.billing.server.npay.action.TestDatabase.call;
import static seltevo.billing.server.npay.action.TestDatabase.rows;
import static seltevo.billing.server.npay.action.TestDatabase.sql;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.CalculateEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.CheckableEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.standin.ContractCommands;

/**
 * The contract events as the launcher's event command publishes them (the started module's
 * moduleAction and listeners), the actions that move services between contracts, the export and
 * the object card. Contract 2 (C-2, object 3) is added; both contracts have module 1.
 */
class ContractEventsTest
{
    /**
     * Static because the listener that fills it is registered once for the class; setUp and the
     * mode loop clear it, so counts only cover the current step.
     */
    private static final List<String> recalculations = new ArrayList<>();
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    @BeforeAll
    static void listen()
    {
        // Records each event's text; started() matches on that text, so it depends on
        // CalculateEvent.toString showing the type and the contract list.
        EventProcessor.getInstance().addListener((e, ctx) -> recalculations.add(e.toString()), CalculateEvent.class);
    }

    @BeforeEach
    void setUp()
        throws Exception
    {
        TestDatabase.reset();
        // Both contracts get module 1; the group-operation test removes contract 2's link to check
        // that only contracts with the module get services.
        sql("INSERT INTO contract (id, title) VALUES (2, 'C-2')", "INSERT INTO object (id, cid, title) VALUES (3, 2, 'Flat 2')",
                "INSERT INTO contract_module (cid, mid) VALUES (1, 1), (2, 1)");
        recalculations.clear();
    }

    /** Inserts a service row: cid, sid, oid, emid, eid, date1, date2 (SQL literals). */
    private static void row(int cid, int sid, int oid, int emid, int eid, String date1, String date2)
        throws Exception
    {
        // Values are pasted into the SQL unquoted, so dates must come as quoted literals such as
        // "'2026-01-01'" or as NULL.
        sql("INSERT INTO npay_service_object_1 (cid, sid, oid, emid, eid, date1, date2, comment) VALUES (" + cid + ", " + sid + ", "
                + oid + ", " + emid + ", " + eid + ", " + date1 + ", " + date2 + ", '')");
    }

    private static List<String> services(String where)
        throws Exception
    {
        // emid is not selected, so row(1, 2, 0, 5, 7, ...) reads back as "1 2 0 7 ...", with a
        // NULL date shown as "null"; ordering by id puts rows created by events after the inserted
        // ones.
        return rows("SELECT cid, sid, oid, eid, date1, date2 FROM npay_service_object_1 WHERE " + where + " ORDER BY id");
    }

    /** Publishes the event as the launcher's event command does. */
    private static Event publish(String name, String... fields)
        throws Exception
    {
        // Fields are name/value pairs: ("cid", "2", "check", "true") gives {cid=2, check=true}; an
        // odd count throws on fields[i + 1].
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2)
        {
            map.put(fields[i], fields[i + 1]);
        }
        return ContractCommands.publish(name, map);
    }

    private static String error(String name, String... fields)
        throws Exception
    {
        // Only for events that publish returns as CheckableEvent; a null error means the check let
        // the event through.
        return ((CheckableEvent) publish(name, fields)).getError();
    }

    /** The recalculations started for these contracts (Calculator's start events). */
    private static long started(String contracts)
    {
        // Counts start events (type=0) for exactly that list, e.g. "1, 2" matches only a
        // recalculation started for both contracts at once.
        return recalculations.stream().filter(e -> e.contains("type=0") && e.contains("contracts=[" + contracts + "]")).count();
    }

    @Test
    void closeEndsOpenServicesAndRecalculatesAsTheSettingSays()
        throws Exception
    {
        row(2, 3, 0, 0, 0, "NULL", "NULL");
        row(1, 1, 1, 0, 0, "'2026-01-01'", "NULL");
        row(1, 2, 0, 5, 7, "'2026-01-01'", "'2099-12-31'");
        row(1, 4, 0, 0, 0, "'2026-01-01'", "'2026-01-31'");
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        // The close date is the first day of last month, so mode 1 recalculates last month and
        // this month, which gives two start events.
        String close = month.minusMonths(1).format(DAY);

        // Contract 2's only service has no date1, so closing or wrapping it is refused with this
        // message.
        assertEquals("Невозможно закрытие, абонплата TV не имеет даты открытия.",
                error("ContractCloseEvent", "cid", "2", "check", "true", "date", close));
        assertEquals("Невозможно переоформление, абонплата TV не имеет даты открытия.",
                error("ContractWrapEvent", "cid", "2", "check", "true", "to_cid", "1", "date_close", close, "date_open", close));
        // A check that passes returns null and changes nothing: the next line still sees sid 2
        // ending on 2099-12-31.
        assertNull(error("ContractCloseEvent", "cid", "1", "check", "true", "date", close));
        assertEquals("2099-12-31", services("sid=2").get(0).split(" ")[5]);

        // mode 1: each month from the close date on; mode 2: the current month; 0: none
        int[][] modeAndMonths = { { 0, 0 }, { 2, 1 }, { 1, 2 } };
        // Each pair is the recalculate.on.service.change value and the start events it should
        // give: 0 none, 2 one for the current month, 1 two.
        for (int[] mode : modeAndMonths)
        {
            // The whole module config is rewritten, so only one recalculate setting is present;
            // sid 1 is reopened so each close again has an open service to end.
            sql("UPDATE module SET config='" + TestDatabase.MODULE_CONFIG + "recalculate.on.service.change=" + mode[0] + "'",
                    "UPDATE npay_service_object_1 SET date2=NULL WHERE sid=1");
            recalculations.clear();
            publish("ContractCloseEvent", "cid", "1", "date", close);
            assertEquals(mode[1], started("1"), "mode " + mode[0]);
        }
        String day = month.minusMonths(1).toString();
        // The close ends sid 1 and also cuts sid 2's later end date to the close day; sid 4,
        // already ended in January, keeps its date.
        assertEquals(List.of("1 1 1 0 2026-01-01 " + day, "1 2 0 7 2026-01-01 " + day, "1 4 0 0 2026-01-01 2026-01-31"),
                services("cid=1"));
    }

    @Test
    void wrapContinuesUnboundServicesOnTheTargetContract()
        throws Exception
    {
        row(1, 1, 1, 0, 0, "'2026-01-01'", "NULL");
        row(1, 2, 2, 5, 7, "'2026-01-01'", "NULL");
        row(1, 3, 2, 0, 0, "'2026-01-01'", "'2026-01-31'");
        // The wrap closes contract 1 on the last day of last month and opens contract 2 on the
        // first of this month.
        LocalDate open = LocalDate.now().withDayOfMonth(1);

        publish("ContractWrapEvent", "cid", "1", "to_cid", "2", "date_close", open.minusDays(1).format(DAY), "date_open",
                open.format(DAY), "object.1", "3");

        // Only sid 1, which has no entity, continues on contract 2, with object 1 mapped to object
        // 3 by object.1; the entity-bound sid 2 stays open on contract 1, and the ended sid 3 is
        // left alone.
        assertEquals(List.of("1 1 1 0 2026-01-01 " + open.minusDays(1), "1 2 2 7 2026-01-01 null", "1 3 2 0 2026-01-01 2026-01-31",
                "2 1 3 0 " + open + " null"), services("1=1"));
        assertEquals(List.of("1 Абонплата Internet 100 перенесена из договора C-1 [1] в договор C-2 [2] с даты " + open.format(DAY),
                "2 Абонплата Internet 100 перенесена из договора C-1 [1] в договор C-2 [2] с даты " + open.format(DAY)),
                rows("SELECT cid, comment FROM contract_memo ORDER BY id"));
        // The wrap starts two recalculations for the pair of contracts.
        assertEquals(2, started("1, 2"));
    }

    @Test
    void deleteObjectMoveCreateAndCommonEventsChangeTheRows()
        throws Exception
    {
        row(1, 1, 1, 0, 0, "'2026-01-01'", "NULL");
        row(1, 2, 2, 5, 7, "'2026-01-01'", "NULL");
        row(1, 3, 2, 6, 8, "'2026-01-01'", "NULL");
        row(2, 1, 3, 0, 0, "'2026-01-01'", "NULL");

        // With check=true the delete is only checked and contract 2's row stays; without it the
        // row is removed.
        publish("ContractDeleteEvent", "cid", "2", "check", "true");
        assertEquals(1, services("cid=2").size());
        publish("ContractDeleteEvent", "cid", "2");
        assertEquals(0, services("cid=2").size());

        // Moving object 1 off contract 1 sets that service's oid to 0.
        publish("ObjectMoveEvent", "cid", "1", "oid", "1");
        // Only the sid 4 item for mid 1 becomes a row, dated from date1 with col 1; the sid 0 item
        // and the mid 2 item add nothing.
        publish("ContractCreateEvent", "cid", "2", "date1", "01.02.2026", "data", "<data><modules><npay mid=\"1\"><addServices>"
                + "<item sid=\"4\"/><item sid=\"0\"/></addServices></npay><npay mid=\"2\"><addServices><item sid=\"3\"/>"
                + "</addServices></npay></modules></data>");
        // The deleted object with mid 5, id 7 removes the row bound to emid 5, eid 7 (sid 2).
        publish("CommonEvent", "cid", "1", "objectDeleted", "1", "objectMid", "5", "objectId", "7");
        // The row bound to entity 6/8 ends on dateClose on contract 1 and continues on contract 2
        // from dateOpen with eid 9.
        publish("CommonEvent", "cid", "1", "phone_abon", "1", "cidNew", "2", "entityMid", "6", "entityIdOld", "8", "entityIdNew", "9",
                "dateClose", "31.03.2026", "dateOpen", "01.04.2026");

        assertEquals(List.of("1 1 0 0 2026-01-01 null", "1 3 2 8 2026-01-01 2026-03-31", "2 4 0 0 2026-02-01 null",
                "2 3 2 9 2026-04-01 null"), services("1=1"));
        assertEquals(List.of("1"), rows("SELECT col FROM npay_service_object_1 WHERE sid=4"));
    }

    @Test
    void movePayAndWrapPayMoveAServiceUnlessClosedOrUnknown()
        throws Exception
    {
        row(1, 1, 1, 0, 0, "'2026-01-01'", "NULL");
        row(1, 2, 1, 0, 0, "'2026-06-01'", "NULL");

        // An unknown id, or an id that belongs to another contract, gives the not-found text for
        // both actions.
        assertEquals("Абонплата не найдена", call("MovePay", "mid", "1", "cid", "1", "id", "99", "cid_to", "2").getTextContent());
        assertEquals("Абонплата не найдена", call("WrapPay", "mid", "1", "cid", "1", "id", "99", "cid_to", "2").getTextContent());
        assertEquals("Абонплата не найдена", call("MovePay", "mid", "1", "cid", "2", "id", "1", "cid_to", "2").getTextContent());
        assertEquals("Абонплата не найдена", call("WrapPay", "mid", "1", "cid", "2", "id", "1", "cid_to", "2").getTextContent());
        // With the period closed up to 31.03, moving service 1 (open since January) or wrapping it
        // from 01.03 is refused; service 2 starts in June, and a wrap from 01.05 ends service 1 on
        // 30.04.
        Setup.getSetup().put("closed.period.date", "31.03.2026");
        try
        {
            assertEquals("message", call("MovePay", "mid", "1", "cid", "1", "id", "1", "cid_to", "2").getAttribute("status"));
            assertEquals("message", call("WrapPay", "mid", "1", "cid", "1", "id", "1", "cid_to", "2", "from_date", "01.03.2026")
                    .getAttribute("status"));
            assertEquals("ok", call("MovePay", "mid", "1", "cid", "1", "id", "2", "cid_to", "2").getAttribute("status"));
            assertEquals("ok", call("WrapPay", "mid", "1", "cid", "1", "id", "1", "cid_to", "2", "from_date", "01.05.2026")
                    .getAttribute("status"));
        }
        finally
        {
            Setup.getSetup().remove("closed.period.date");
        }
        // the database refuses the move: the action fails and writes no memo
        sql("CREATE TRIGGER frozen BEFORE UPDATE ON npay_service_object_1 FOR EACH ROW SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT='frozen'");
        assertEquals("message", call("MovePay", "mid", "1", "cid", "2", "id", "2", "cid_to", "1").getAttribute("status"));

        assertEquals(List.of("1 1 1 0 2026-01-01 2026-04-30", "2 2 0 0 2026-06-01 null", "2 1 0 0 2026-05-01 null"), services("1=1"));
        assertEquals(List.of("1 Перенесена абонплата", "2 Перенесена абонплата", "1 Перенесена абонплата с даты",
                "2 Перенесена абонплата с даты"), rows("SELECT cid, subject FROM contract_memo ORDER BY id"));
    }

    @Test
    void groupOperationAddsToContractsWithTheModuleAndEndsOrCuts()
        throws Exception
    {
        // Contract 2 loses the module, so the group operation adds services to contract 1 only.
        sql("DELETE FROM contract_module WHERE cid=2");

        // A count of 0 is refused, and so is a missing fromDate; the valid call adds sids 3 and 4
        // with col 2 from 01.02.
        assertEquals("Некорректно установлено количество абонплат!",
                call("ContractGroupOperation", "mid", "1", "cids", "1,2", "pays", "3,4", "col", "0", "fromDate", "01.02.2026").getTextContent());
        assertEquals("Не установлена дата открытия абонплаты!",
                call("ContractGroupOperation", "mid", "1", "cids", "1,2", "pays", "3,4", "col", "2").getTextContent());
        assertEquals("ok", call("ContractGroupOperation", "mid", "1", "cids", "1,2", "pays", "3,4", "col", "2", "fromDate", "01.02.2026")
                .getAttribute("status"));
        // A wrap needs at least fromDate: with fromDate alone it ends sid 3 on 10.03, while with
        // toDate as well sid 4 ends on 10.03 and reopens from 20.03.
        assertEquals("Не установлен период разрыва!",
                call("ContractGroupOperation", "mid", "1", "type", "wrap", "cids", "1", "pays", "3").getTextContent());
        call("ContractGroupOperation", "mid", "1", "type", "wrap", "cids", "1", "pays", "3", "fromDate", "10.03.2026");
        call("ContractGroupOperation", "mid", "1", "type", "wrap", "cids", "1", "pays", "4", "fromDate", "10.03.2026", "toDate",
                "20.03.2026");

        assertEquals(List.of("1 3 2 2026-02-01 2026-03-10", "1 4 2 2026-02-01 2026-03-10", "1 4 2 2026-03-20 null"),
                rows("SELECT cid, sid, col, date1, date2 FROM npay_service_object_1 ORDER BY id"));
    }

    @Test
    void exportAndObjectCardListTheModulesRows()
        throws Exception
    {
        row(1, 1, 1, 0, 0, "'2026-01-01'", "NULL");
        row(1, 2, 1, 5, 7, "'2026-01-01'", "'2026-02-28'");
        row(2, 3, 1, 0, 0, "'2026-02-01'", "NULL");

        // Export 1 lists contract 1's two services, the ended one included, and not contract 2's
        // TV.
        String export = ContractCommands.export(1);

        // Counts the row elements, since splitting on "<row " gives one more piece than matches;
        // on failure the export text is shown.
        assertEquals(2, export.split("<row ").length - 1, export);
        assertEquals(List.of(true, true, false), List.of(export.contains("title=\"Internet 100\""), export.contains("title=\"Internet 200\""),
                export.contains("title=\"TV\"")));
        // Object 1's card lists only the services not yet ended, from both contracts; an open end
        // shows as "date - ".
        assertEquals("Абонплата: Internet 100 (01.01.2026 - )\nАбонплата: TV (01.02.2026 - )\n", ContractCommands.objectEntities(1));
    }
}
