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
    private Map<Integer, ModuleAccount> serviceAmountMap = new HashMap<Integer, ModuleAccount>();
    /**
     * Таблица с услугами
     */
    private List<ModuleAccount> serviceAmountList = new ArrayList<ModuleAccount>();

    /**
     * @param setup setup
     * @throws BGException BGException
     */
    public ModuleAccountManager( Preferences setup ) throws BGException{
        // Each object under module.account. is one entry with class, id, mid, sids and title keys.
        List<Map<String, String>> data = setup.parseObjects( "module.account." );
        for( Map<String, String> entry : data ){
            ModuleAccount set = null;
            String className = entry.get( "class" );
            if( Utils.notBlankString( className ) ){
                try{
                    Class<?> clazz = DynamicClassManager.getInstance().loadClass( className );
                    if( ModuleAccount.class.isAssignableFrom( clazz ) ){
                        // Classes that fail to load or are not ModuleAccount leave set null, and
                        // the entry is skipped.
                        set = (ModuleAccount) clazz.newInstance();
                    }
                }catch( Exception e ){
                    e.printStackTrace();
                }
            }
            if( set == null ){
                continue;
            }

            set.setId( Utils.parseInt( entry.get( "id" ) ) );
            set.setMid( Utils.parseInt( entry.get( "mid" ) ) );
            set.setSids( entry.get( "sids" ) );
            set.setTitle( entry.get( "title" ) );

            // An entry is kept only with non-negative id and mid and a non-blank title. A
            // duplicate id replaces the earlier map entry, but both stay in the list.
            if( set.getId() >= 0 && set.getMid() >= 0 && Utils.notBlankString( set.getTitle() ) ){
                serviceAmountList.add( set );
                serviceAmountMap.put( set.getId(), set );
            }
        }
    }

    /**
     * возвращает таблицу услуг
     * @return usages
     */
    public Map<Integer, ModuleAccount> getModuleAccountMap(){
        return serviceAmountMap;
    }
    /**
     * возвращает лист услуг
     * @return usages
     */
    public List<ModuleAccount> getModuleAccountList(){
        return serviceAmountList;
    }
}
