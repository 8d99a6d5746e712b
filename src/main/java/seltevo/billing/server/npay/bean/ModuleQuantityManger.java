/*
 * Builds a lookup from each service id to the quantity calculator that handles it, using setup
 * objects under module.quantity. A calculator is registered once for each of its sids, but only
 * when its id and mid are both positive.
 */
package seltevo.billing.server.npay.bean;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class ModuleQuantityManger {
    /**
     * Таблица с услугами
     */
    private Map<Integer, ModuleQuantity> moduleQuantityMap = new HashMap<Integer, ModuleQuantity>();

    public ModuleQuantityManger( Preferences moduleSetup ) throws BGException {
        for (Map<String, String> object : moduleSetup.parseObjects("module.quantity.")) {
            ModuleQuantity quantity = Utils.newInstance(object.get("class"), ModuleQuantity.class);
            if (quantity != null) {
                quantity.setId(Utils.parseInt(object.get("id")));
                quantity.setMid(Utils.parseInt(object.get("mid")));
                quantity.setSids(Utils.toIntegerList(object.get("sids")));                
                if (quantity.getId() > 0 && quantity.getMid() > 0) {
                    for (Integer sid : quantity.getSids()) {
                        // A sid listed by two calculators maps to the one read later, since put
                        // replaces the earlier value.
                        moduleQuantityMap.put(sid, quantity);
                    }
                }
            }
        }
    }

    public Map<Integer, ModuleQuantity> getQuantityMap(){
        return moduleQuantityMap;
    }
}
