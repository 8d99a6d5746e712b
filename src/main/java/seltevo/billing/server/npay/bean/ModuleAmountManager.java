/*
 * Collects amount calculators from setup keys under module.amount. Each <id>.title key starts one
 * entry, whose class, mid and sids are read from sibling keys. An entry is kept only if its class
 * instantiates as a ModuleAmount, its title is not blank and its mid is positive. The list is then
 * sorted by id, and the map holds the same calculators keyed by id.
 */
package seltevo.billing.server.npay.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

/**
 * Класс, учтитывающий настройки услг, с возможностью добавления
 * новых услуг через настройки модуля
 */
public class ModuleAmountManager {
    /**
     * Таблица с услугами
     */
    private List<ModuleAmount> moduleAmountList = new ArrayList<ModuleAmount>();
    private Map<Integer, ModuleAmount> moduleAmountMap = new HashMap<Integer, ModuleAmount>();

    /**
     * @param moduleSetup moduleSetup
     * @throws BGException BGException
     */
    public ModuleAmountManager( Preferences moduleSetup ) throws BGException{
        ParameterMap values = moduleSetup.sub("module.amount.");
        for (Map.Entry<String, String> entry: values.entrySet()) {
            String[] keyParts = entry.getKey().split("\\.");
            // Keys are split on dots. For example, 3.title gives id 3 and reads 3.class, 3.mid and
            // 3.sids, while keys such as 3.class are not handled on their own.
            if (keyParts.length == 2 && keyParts[1].equals("title")) {
                // The id prefix is parsed with 0 given as the default.
                int id = Utils.parseInt( keyParts[0], 0 );
                String title = entry.getValue();
                String className = values.get(id + ".class", null);                
                int mid = Utils.parseInt(values.get(id + ".mid", null), 0);
                String sids = values.get(id + ".sids", null);

                ModuleAmount moduleAmount = Utils.newInstance(className, ModuleAmount.class);
                if (moduleAmount!=null && Utils.notBlankString(title) && mid>0) {
                    moduleAmount.setId(id);
                    moduleAmount.setMid(mid);
                    moduleAmount.setTitle(title);
                    moduleAmount.setSids(sids);

                    moduleAmountList.add( moduleAmount );
                    moduleAmountMap.put(moduleAmount.getId(), moduleAmount);
                }
            }
        }

        // Sorting happens after all entries are read, so the list does not depend on entrySet
        // order; ids read as 5, 2, 9 end up as 2, 5, 9.
        Collections.sort( moduleAmountList, new Comparator<ModuleAmount>() {
            @Override
            public int compare( ModuleAmount o1, ModuleAmount o2 ){
                return o1.getId() - o2.getId();
            }
        });
    }

    /**
     * возвращает таблицу услуг
     * @return usages
     */
    public List<ModuleAmount> getModuleAmountList(){
        return moduleAmountList;
    }

    public Map<Integer, ModuleAmount> getModuleAmountMap() {
        return moduleAmountMap;
    }
}
