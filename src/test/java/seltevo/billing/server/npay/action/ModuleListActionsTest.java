/*
 * These tests drive the npay module's list actions through TestDatabase.call and compare the
 * attributes of the answer's item elements; one test builds a ServiceSetManager straight from a
 * configuration string instead. The database is reset once for the whole class, so all tests share
 * one state.
 */
package seltevo.billing.server.npay.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static seltevo.billing.server.npay.action.TestDatabase.attributes;
import static seltevo.billing.server.npay.action.TestDatabase.call;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import ru.seltevo.common.Preferences;
import seltevo.billing.server.npay.bean.ServiceSet;
import seltevo.billing.server.npay.bean.ServiceSetManager;

/**
 * The module's lists through the dispatcher: ServiceSetList, ModuleAccountList, ModuleAmountList.
 */
class ModuleListActionsTest
{
    @BeforeAll
    static void setUp()
        throws Exception
    {
        TestDatabase.reset();
    }

    @Test
    void serviceSetListGivesTheFullSetThenTheConfiguredOnes()
    {
        Element answer = call("ServiceSetList", "mid", "1");

        assertEquals("ok", answer.getAttribute("status"));
        // The ids are 0 followed by the configured sets 1, 2 and 3, so id 0 is the full set that
        // leads the list.
        assertEquals(List.of("0", "1", "2", "3"), attributes(answer, "item", "id"));
        // subList(1, 4) skips the title of item 0, which is not asserted, and keeps the three
        // configured titles.
        assertEquals(List.of("Internet", "TV", "Other"), attributes(answer, "item", "title").subList(1, 4));
    }

    @Test
    void serviceSetsHoldTheModulesServicesAndExclusions()
    {
        // Set 4 excludes set 0, which is the full set, so nothing is left. Set 5 has an empty
        // title.
        Preferences setup = new Preferences(TestDatabase.MODULE_CONFIG + "service.set.4.title=Nothing left\nservice.set.4.sids=-{0}\n"
                + "service.set.5.title=\nservice.set.5.sids=1\n");

        List<String> sids = new ServiceSetManager(null, 1, setup).getServiceSetList().stream()
                .map(ServiceSet::getSidList).collect(Collectors.toList());

        // Per this list, -{1,2} leaves service 4 once sets 1 and 2 (1,2 and 3) are removed, and
        // the emptied set 4 gives "0". Set 5, with its blank title, does not appear at all.
        assertEquals(List.of("1,2,3,4", "1,2", "3", "4", "0"), sids);
    }

    @Test
    void moduleAccountListGivesTheLoadableConfiguredAccounts()
    {
        Element answer = call("ModuleAccountList", "mid", "1");

        // Account 2 names a class that cannot be loaded, so only account 1 is listed.
        assertEquals(List.of("1"), attributes(answer, "item", "id"));
        assertEquals(List.of("Kernel charges"), attributes(answer, "item", "title"));
        assertEquals("error", call("ModuleAccountList", "mid", "0").getAttribute("status"));
    }

    @Test
    void moduleAmountListGivesTheAmountsWithAModuleInIdOrder()
    {
        Element answer = call("ModuleAmountList", "mid", "1");

        // The config declares amount 2 before amount 1, yet the answer is in id order. Amount 3
        // has no mid and is left out.
        assertEquals(List.of("1", "2"), attributes(answer, "item", "id"));
        assertEquals(List.of("Dial-up time", "IPN traffic"), attributes(answer, "item", "title"));
    }
}
