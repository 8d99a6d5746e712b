/*
 * These tests exercise the contract service actions through the dispatcher and check both the XML
 * answers and the ContractNpayChangedEvent objects the server publishes. One listener, registered
 * for the class, collects the events into a static list. Before each test the database is rebuilt
 * and the list is emptied, so event index 0 is always the first event of the current test. The add
 * helper creates a service and reads the new id from the last event. The closed-period test
 * changes the shared Setup and must undo that change.
 */
package seltevo.billing.server.npay.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltevo.billing.server.npay.action.TestDatabase.attributes;
import static seltevo.billing.server.npay.action.TestDatabase.call;
import static seltevo.billing.server.npay.action.TestDatabase.elements;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.npay.server.bean.event.ContractNpayChangedEvent;
import ru.seltevo.bgbilling.modules.npay.server.bean.event.NpayEventNumbers;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * The contract service actions through the dispatcher: ServiceObjectTable, ServiceObjectGet,
 * ServiceObjectUpdate and ServiceObjectDelete.
 */
class ServiceObjectActionsTest
{
    /**
     * Shared by every test; the clear in setUp keeps the indices here relative to the current
     * test.
     */
    private static final List<ContractNpayChangedEvent> events = new ArrayList<>();

    @BeforeAll
    static void listen()
    {
        // Registered once in @BeforeAll; events only need to be cleared per test.
        EventProcessor.getInstance().addListener((e, ctx) -> events.add(e), ContractNpayChangedEvent.class);
    }

    @BeforeEach
    void setUp()
        throws Exception
    {
        // Tests create and delete rows, so each one starts from the same data.
        TestDatabase.reset();
        events.clear();
    }

    private static String add(String... parameters)
    {
        // The defaults go first: module 1, contract 1, and id 0, which makes the update create a
        // new service.
        List<String> all = new ArrayList<>(List.of("mid", "1", "cid", "1", "id", "0"));
        all.addAll(List.of(parameters));
        Element answer = call("ServiceObjectUpdate", all.toArray(new String[0]));
        // The answer's text is the failure message, so a refused create shows the server's reason.
        assertEquals("ok", answer.getAttribute("status"), answer.getTextContent());
        // The new id is not taken from the answer but from the newest event, so this relies on the
        // event already being in the list when call returns.
        return String.valueOf(events.get(events.size() - 1).getServiceObject().getId());
    }

    @Test
    void tableListsTheContractsServicesWithTitles()
    {
        add("sid", "1", "oid", "1", "date1", "01.01.2026");
        // Service 3 ('TV') on object 2 ('Cottage'), with col 2 and a bounded period.
        add("sid", "3", "oid", "2", "col", "2", "date1", "01.03.2026", "date2", "30.06.2026");

        Element answer = call("ServiceObjectTable", "mid", "1", "cid", "1");

        assertEquals("ok", answer.getAttribute("status"));
        assertEquals(List.of("Internet 100", "TV"), attributes(answer, "row", "service"));
        assertEquals(List.of("Flat", "Cottage"), attributes(answer, "row", "object"));
        // The period attribute joins date1 and date2 with " - ".
        assertEquals(List.of("01.03.2026 - 30.06.2026", "2"),
                List.of(elements(answer, "row").get(1).getAttribute("period"), elements(answer, "row").get(1).getAttribute("col")));
    }

    @Test
    void tableFiltersByObjectEntityAndActualDate()
    {
        add("sid", "1", "oid", "1", "date1", "01.01.2026");
        add("sid", "3", "oid", "2", "date1", "01.03.2026", "date2", "30.06.2026");
        // Sid 4 is bound to no object but to entity 5/7.
        add("sid", "4", "oid", "0", "entityMid", "5", "entityId", "7", "date1", "01.02.2026");

        assertEquals(List.of("3"), attributes(call("ServiceObjectTable", "mid", "1", "cid", "1", "object_id", "2"), "row", "sid"));
        assertEquals(List.of("4"), attributes(call("ServiceObjectTable", "mid", "1", "cid", "1", "entityMid", "5", "entityId", "7"), "row", "sid"));
        // On 01.07.2026, sid 1 (open from 01.01) is current and sid 3 (ended 30.06) is not. Sid 4,
        // tied to entity 5/7, is listed only when that entity is asked for, so neither date query
        // shows it.
        assertEquals(List.of("1"), attributes(call("ServiceObjectTable", "mid", "1", "cid", "1",
                "actualItemsOnly", "true", "actualItemsDate", "01.07.2026"), "row", "sid"));
        // With actualItemsOnly false the date is ignored and sid 3 comes back.
        assertEquals(List.of("1", "3"), attributes(call("ServiceObjectTable", "mid", "1", "cid", "1",
                "actualItemsOnly", "false", "actualItemsDate", "01.07.2026"), "row", "sid"));
    }

    @Test
    void tableRefusesAMissingContractOrModule()
    {
        // Without cid, and on the next line without mid, the status is error.
        assertEquals("error", call("ServiceObjectTable", "mid", "1").getAttribute("status"));
        assertEquals("error", call("ServiceObjectTable", "cid", "1").getAttribute("status"));
    }

    @Test
    void getGivesTheServiceAndItsCommentInLines()
    {
        String id = add("sid", "2", "oid", "1", "col", "3", "entityMid", "5", "entityId", "7",
                "date1", "01.02.2026", "date2", "28.02.2026", "comment", "first\nsecond");

        Element answer = call("ServiceObjectGet", "mid", "1", "id", id);

        Element object = elements(answer, "object").get(0);
        assertEquals(List.of("2", "1", "3", "5", "7", "01.02.2026", "28.02.2026"),
                List.of(object.getAttribute("sid"), object.getAttribute("oid"), object.getAttribute("col"),
                        object.getAttribute("entityMid"), object.getAttribute("entityId"),
                        object.getAttribute("date1"), object.getAttribute("date2")));
        // The two-line comment comes back as one row element per line.
        assertEquals(List.of("first", "second"), attributes(answer, "row", "value"));
    }

    @Test
    void getOfAnUnknownIdAnswersEmpty()
    {
        Element answer = call("ServiceObjectGet", "mid", "1", "id", "99");

        assertEquals("ok", answer.getAttribute("status"));
        // An unknown id is not an error: the answer is ok with no child nodes.
        assertEquals(0, answer.getChildNodes().getLength());
    }

    @Test
    void updateCreatesThenChangesAndPublishesTheChange()
    {
        String id = add("sid", "1", "oid", "1", "date1", "01.01.2026");
        assertEquals(NpayEventNumbers.NPAY_SERVICE_CREATE, events.get(0).getTypeOperation());
        // The create event carries contract 1 from the parameters.
        assertEquals(1, events.get(0).getContractId());

        // Passing the existing id changes that service instead of adding one.
        Element answer = call("ServiceObjectUpdate", "mid", "1", "cid", "1", "id", id, "sid", "1", "oid", "2", "col", "4",
                "date1", "01.01.2026", "date2", "31.05.2026");

        assertEquals("ok", answer.getAttribute("status"));
        assertEquals(NpayEventNumbers.NPAY_SERVICE_UPDATE, events.get(1).getTypeOperation());
        Element object = elements(call("ServiceObjectGet", "mid", "1", "id", id), "object").get(0);
        assertEquals(List.of("2", "4", "31.05.2026"),
                List.of(object.getAttribute("oid"), object.getAttribute("col"), object.getAttribute("date2")));
        // A single row proves the update replaced the service rather than adding a second one.
        assertEquals(1, elements(call("ServiceObjectTable", "mid", "1", "cid", "1"), "row").size());
    }

    @Test
    void updateRefusesAnEndBeforeTheStart()
    {
        Element answer = call("ServiceObjectUpdate", "mid", "1", "cid", "1", "id", "0", "sid", "1", "oid", "0",
                "date1", "01.03.2026", "date2", "01.02.2026");

        // "message" is the status of a refusal shown to the user. Nothing is published and no row
        // is written.
        assertEquals("message", answer.getAttribute("status"));
        assertTrue(events.isEmpty());
        assertEquals(0, elements(call("ServiceObjectTable", "mid", "1", "cid", "1"), "row").size());
    }

    @Test
    void changesInsideTheClosedPeriodAreRefusedWithItsMessage()
    {
        String id = add("sid", "1", "oid", "1", "date1", "01.01.2026", "date2", "31.07.2026");
        // Everything up to and including 31.03.2026 becomes closed. The setting lives in the
        // shared Setup, so the finally block must remove it.
        Setup.getSetup().put("closed.period.date", "31.03.2026");
        try
        {
            // The start moves from 01.01 to 01.02, both inside the closed period, so the change is
            // refused with a text naming 31.03.2026.
            Element moveStart = call("ServiceObjectUpdate", "mid", "1", "cid", "1", "id", id, "sid", "1", "oid", "1",
                    "date1", "01.02.2026", "date2", "31.07.2026");
            // A new service starting 01.03 would begin inside the closed period.
            Element newInside = call("ServiceObjectUpdate", "mid", "1", "cid", "1", "id", "0", "sid", "2", "oid", "1",
                    "date1", "01.03.2026");
            // The start stays at 01.01 and only the end moves, from 31.07 to 31.08, which lies
            // past 31.03, so this change is accepted.
            Element moveEnd = call("ServiceObjectUpdate", "mid", "1", "cid", "1", "id", id, "sid", "1", "oid", "1",
                    "date1", "01.01.2026", "date2", "31.08.2026");
            // The service started inside the closed period, so deleting it is refused.
            Element delete = call("ServiceObjectDelete", "mid", "1", "cid", "1", "id", id);

            assertEquals("message", moveStart.getAttribute("status"));
            assertTrue(moveStart.getTextContent().contains("31.03.2026"), moveStart.getTextContent());
            assertEquals("message", newInside.getAttribute("status"));
            assertEquals("ok", moveEnd.getAttribute("status"));
            assertEquals("message", delete.getAttribute("status"));
        }
        finally
        {
            // Without this, the closed period would leak into later tests.
            Setup.getSetup().remove("closed.period.date");
        }
    }

    @Test
    void deleteRemovesTheRowAndPublishesTypeTwo()
    {
        String id = add("sid", "1", "oid", "1", "date1", "01.01.2026");

        Element answer = call("ServiceObjectDelete", "mid", "1", "cid", "1", "id", id);

        assertEquals("ok", answer.getAttribute("status"));
        assertEquals(0, elements(call("ServiceObjectTable", "mid", "1", "cid", "1"), "row").size());
        // Index 0 holds the create event from add, so the delete event is at index 1.
        assertEquals(NpayEventNumbers.NPAY_SERVICE_DELETE, events.get(1).getTypeOperation());
        assertEquals(id, String.valueOf(events.get(1).getServiceObject().getId()));
    }
}
