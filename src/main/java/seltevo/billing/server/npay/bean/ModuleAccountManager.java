/*
 * Builds the set of account calculators from setup objects under module.account., loading each
 * named class dynamically and setting its id, mid, service ids and title. Entries are dropped if
 * their class is blank, cannot be loaded or is not a ModuleAccount, and also if the id or mid is
 * negative or the title is blank. Accepted calculators are kept in a list in the order they were
 * read and in a map by id.
 */
package seltevo.billing.server.npay.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

/**
 * Класс, учтитывающий настройки расчета услг
 */
public class ModuleAccountManager {
    /**
     * Таблица с услугами
     */
    private Map<Integer, ModuleAccount> moduleAccountMap = new HashMap<Integer, ModuleAccount>();
    /**
     * Таблица с услугами
     */
    private List<ModuleAccount> moduleAccountList = new ArrayList<ModuleAccount>();

    /**
     * @param setup setup
     * @throws BGException BGException
     */
    public ModuleAccountManager( Preferences setup ) throws BGException{
        // Each map holds one configured entry, read through the keys class, id, mid, sids and
        // title.
        List<Map<String, String>> data = setup.parseObjects( "module.account." );
        for( Map<String, String> entry : data ){
            ModuleAccount moduleAccount = null;
            String className = entry.get( "class" );
            if( Utils.notBlankString( className ) ){
                try{
                    Class<?> clazz = DynamicClassManager.getInstance().loadClass( className );
                    if( ModuleAccount.class.isAssignableFrom( clazz ) ){
                        // Classes that fail to load or are not ModuleAccount leave moduleAccount
                        // null, and the entry is skipped.
                        moduleAccount = (ModuleAccount) clazz.newInstance();
                    }
                }catch( Exception e ){
                    // Load failures are only printed, so one bad entry does not stop the remaining
                    // entries from loading.
                    e.printStackTrace();
                }
            }
            if( moduleAccount == null ){
                continue;
            }

            moduleAccount.setId( Utils.parseInt( entry.get( "id" ) ) );
            moduleAccount.setMid( Utils.parseInt( entry.get( "mid" ) ) );
            moduleAccount.setSids( entry.get( "sids" ) );
            moduleAccount.setTitle( entry.get( "title" ) );

            // An id or mid of 0 passes this check; only negative values and a blank title are
            // refused.
            if( moduleAccount.getId() >= 0 && moduleAccount.getMid() >= 0 && Utils.notBlankString( moduleAccount.getTitle() ) ){
                moduleAccountList.add( moduleAccount );
                // Two entries with the same id both stay in the list, while the map keeps only the
                // later one.
                moduleAccountMap.put( moduleAccount.getId(), moduleAccount );
            }
        }
    }

    /**
     * возвращает таблицу услуг
     * @return usages
     */
    public Map<Integer, ModuleAccount> getModuleAccountMap(){
        return moduleAccountMap;
    }
    /**
     * возвращает лист услуг
     * @return usages
     */
    public List<ModuleAccount> getModuleAccountList(){
        return moduleAccountList;
    }
}
