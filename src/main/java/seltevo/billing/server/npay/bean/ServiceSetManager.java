/*
 * Builds a module's service sets. Set 0 always holds all of the module's services, and the other
 * sets come from "service.set." entries in the given preferences. A set whose sid list has the
 * form "-{ids}" is rewritten as the full service list minus the services of the named sets. The
 * sets are kept both in a list in definition order and in a map keyed by id.
 */
package seltevo.billing.server.npay.bean;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class ServiceSetManager
{

    /**
     * Matches text such as " - {2, 3 }" and captures "2, 3 " as the ids of the sets to exclude.
     */
    private static final Pattern pattern = Pattern.compile("\\s*\\-\\s*\\{\\s*([\\d\\,\\s]+)\\s*\\}\\s*");
    private Map<Integer, ServiceSet> serviceSetMap = new HashMap<Integer, ServiceSet>();
    private List<ServiceSet> serviceSetList = new ArrayList<ServiceSet>();

    public ServiceSetManager(Connection con, int mid, Preferences setup)
    {
        String allSidList = ModuleCache.getInstance().getModuleServicesString(mid);

        // полный набор
        ServiceSet fullSet = new ServiceSet();
        fullSet.setId(0);
        fullSet.setSidList(allSidList);
        fullSet.setTitle("Полный набор услуг");

        serviceSetList.add(fullSet);
        serviceSetMap.put(fullSet.getId(), fullSet);

        List<Map<String, String>> data = setup.parseObjects("service.set.");

        for (Map<String, String> entry : data)
        {
            ServiceSet set = new ServiceSet();
            set.setId(Utils.parseInt(entry.get("id")));
            set.setSidList(entry.get("sids"));
            set.setTitle(entry.get("title"));

            // Entries with a negative id, blank sids or a blank title are dropped; a repeated id
            // replaces the earlier map entry, but both sets stay in the list.
            if (set.getId() < 0 || !Utils.notBlankString(set.getSidList()) || !Utils.notBlankString(set.getTitle()))
            {
                continue;
            }

            serviceSetList.add(set);
            serviceSetMap.put(set.getId(), set);
        }

        // Ids of sets that don't exist are ignored, and set 0's list itself is never rewritten
        // unless it matches the pattern.
        for (ServiceSet set : serviceSetList)
        {
            Matcher m = pattern.matcher(set.getSidList());
            if (m.matches())
            {
                Set<Integer> services = new HashSet<Integer>();
                for (int excludeSetId : Utils.toIntegerList(m.group(1)))
                {
                    ServiceSet excludeSet = serviceSetMap.get(excludeSetId);
                    if (excludeSet != null)
                    {
                        services.addAll(Utils.toIntegerSet(excludeSet.getSidList()));
                    }
                }

                Set<Integer> fullServiceSet = new HashSet<Integer>();
                fullServiceSet.addAll(Utils.toIntegerSet(fullSet.getSidList()));
                fullServiceSet.removeAll(services);
                set.setSidList(Utils.toString(fullServiceSet));
                // An empty result is stored as "0" rather than empty text; for example, "-{0}"
                // excludes every service.
                if (fullServiceSet.size() == 0)
                    set.setSidList("0");
            }
        }
    }

    public Map<Integer, ServiceSet> getServiceSetMap()
    {
        return serviceSetMap;
    }

    public List<ServiceSet> getServiceSetList()
    {
        return serviceSetList;
    }

}
