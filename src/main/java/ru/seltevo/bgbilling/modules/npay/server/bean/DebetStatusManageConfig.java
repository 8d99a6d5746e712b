/*
 * Holds the debt status management settings, read once from module preferences in the constructor,
 * and uses them in two ways. getSummaForUnlock works out how much a locked contract must still pay
 * before it can be unlocked. It runs a precalculation over the contract, and over its dependent
 * subcontracts when they are not handled on their own. It compares the planned charges with the
 * charges already made and lets event listeners adjust the figure. getNextStatus picks the status
 * to switch to, using configured rules first and otherwise flipping between the locked and active
 * status lists.
 */
package ru.seltevo.bgbilling.modules.npay.server.bean;

import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.modules.npay.server.Calculator;
import ru.seltevo.bgbilling.modules.npay.server.bean.event.DebetStatusManageOpenGetAdditionalCharge;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class DebetStatusManageConfig {
    private static final Logger log = Logger.getLogger(DebetStatusManageConfig.class);

    private boolean enable = false;
    /**
     * Bit mask of contract groups; isEnableForContract treats 0 as every contract.
     */
    private long groups = 0L;
    private int serviceSet = 0;
    private String activeStatusString;
    private String lockedStatusString;
    private List<Integer> activeStatus;
    private List<Integer> lockedStatus;
    /**
     * Explicit status transitions parsed from "from:to" pairs; getNextStatus consults them before
     * falling back to the active/locked flip.
     */
    private Map<Integer,Integer> statusRuleMap;

    private String tariffIds;

    private boolean processDependentSub;
    private boolean checkServiceObjectList;

    // Начисление с начала месяца
    private boolean activeFromMonthStart = false;

    public DebetStatusManageConfig(Preferences moduleSetup) {
        // Only the exact value 1 enables the feature; 2 or any other number leaves it off.
        enable = moduleSetup.getInt("debet.npay.status.manage", 0) == 1;
        groups = Utils.enumToMask(moduleSetup.get("debet.npay.status.manage.groups", ""));
        serviceSet = moduleSetup.getInt("debet.npay.service.set", 0);
        // The defaults are active "0" and locked "3". The first element of each parsed list is the
        // target status that getNextStatus uses.
        activeStatusString = moduleSetup.get("debet.npay.active.status", "0");
        activeStatus = Utils.toIntegerList(activeStatusString);
        lockedStatusString = moduleSetup.get("debet.npay.locked.status", "3");
        lockedStatus = Utils.toIntegerList(lockedStatusString);
        statusRuleMap = parseStatusRule(moduleSetup.get("debet.npay.status.rule",null));
        tariffIds = moduleSetup.get("debet.npay.status.manage.tariff.ids", null);

        processDependentSub = moduleSetup.getInt( "debet.npay.processDependentSub", 0) > 0;
        // Defaults to on, unlike processDependentSub, which defaults to off.
        checkServiceObjectList = moduleSetup.getInt( "debet.npay.checkServiceObjectList", 1) > 0;
        activeFromMonthStart = moduleSetup.getBoolean( "debet.npay.payment.active.full.month", false);
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isEnableForContract( Contract contract) {
        // Any shared bit is enough: with mask 6 and contract groups 4, 4 & 6 = 4 > 0, so the
        // contract qualifies.
        return groups == 0L || (contract.getGroups() & groups) > 0L;
    }

    public List<Integer> getLockStatusList() {
        return lockedStatus;
    }

    /**
     * Проверка является ли статус, статусом бездействия контракта.
     */
    public boolean checkLockStatus( int status) {
        return lockedStatus.contains(status);
    }

    public String getLockStatusString() {
        return lockedStatusString;
    }

    public List<Integer> getActiveStatusList() {
        return activeStatus;
    }
    
    public String getActiveStatusString() {
        return activeStatusString;
    }

    public int getServiceSet() {
        return serviceSet;
    }

    public String getTariffIds() {
        return tariffIds;
    }

    public boolean isProcessDependentSub() {
        return processDependentSub;
    }

    public boolean isCheckServiceObjectList() {
        return checkServiceObjectList;
    }

    /**
     * Returns null unless the contract has balance mode 1 and a locked status; otherwise it
     * returns a non-negative amount. The connection is used by both ContractManager and
     * BalanceUtils, and both are released at the end of the normal path.
     */
    public BigDecimal getSummaForUnlock( Connection con, int mid, Contract contract) throws BGException {
        BigDecimal result = null;
        if( contract.getBalanceMode() == 1 && checkLockStatus( contract.getStatus())) {
            Calendar now = new GregorianCalendar();

            ContractManager contractManager = new ContractManager( con);
            ModuleCache cache = ModuleCache.getInstance();

            // A dependent subcontract is not priced on its own when processDependentSub is off;
            // the call recurses on its super contract, so the super contract's whole group is
            // priced instead.
            if( !processDependentSub && contract.getSuperId()> 0 && contract.isDependSub()) {
                Contract superContract = contractManager.getContractById( contract.getSuperId());
                contractManager.recycle();
                return getSummaForUnlock( con, mid, superContract);
            }
            String cids = String.valueOf( contract.getId());
            // Dependent subcontract ids are appended comma-separated, so the plan loop below adds
            // up their planned charges too.
            if( !processDependentSub && contract.isSuper() && Utils.notBlankString( contract.getDependSubList())) {
                cids += "," + contract.getDependSubList();
            }
            Calculator calculator = new Calculator();
            calculator.setExecutingTime( now);
            calculator.setPreCalc();
            // The task setup is given as newline-separated key=value lines naming the module id
            // and the service set.
            calculator.initTask( Setup.getSetup(), 0, "mid=" + mid + "\nservice.set=" + serviceSet);
            calculator.setCids( cids);

            // Moves the range to run from the start of the month to its end, so the planned charge
            // covers the whole month and not just the days up to now.
            if( activeFromMonthStart) {
                // Пересчитывать от начала месяца до его конца
                Calendar startMonth = TimeUtils.getStartMonth( now);
                calculator.setActiveFromDate( startMonth);

                Calendar endMonth = TimeUtils.getEndMonth( now);
                calculator.setExecutingTime( endMonth);
            }

            calculator.startTask();
            BigDecimal planAccount = BigDecimal.ZERO;
            Map<Integer, Map<String, String>> configList = new HashMap<>();
            Map<Integer, BigDecimal> planAccountMap = calculator.getCostCache().getContractAccounts();
            // Sums the planned charge of every id in cids and keeps each contract's service
            // configs so event listeners can inspect them.
            for( Integer contractId : Utils.toIntegerList( cids)) {
                BigDecimal contractPlanAccount = Utils.maskNull( planAccountMap.get( contractId));
                planAccount = planAccount.add( contractPlanAccount);
                if( log.isDebugEnabled())
                    log.debug("Plan account cid: " + contractId + "; planAccount: " + contractPlanAccount);
                configList.put( contractId, calculator.getConfigCache().getConfigs( contractId));
            }

            BalanceUtils bu = new BalanceUtils( con);
            // The current charge is taken only for the contract itself, over the services of this
            // module.
            BigDecimal currentAccount = bu.getAccountSumma( contract.getId(), now, cache.getModuleServicesString( mid));

            if( log.isDebugEnabled())
                log.debug("currentAccount: " + currentAccount + "; planAccount: " + planAccount);

            BigDecimal accountDiff = planAccount.subtract( currentAccount);
            // текущий баланс контракта
            BigDecimal currentBalance = bu.getBalance( now.getTime(), contract);
            // Лимит договора
            BigDecimal currentLimit = contract.getBalanceLimit();

            // Разница между остатком на тек.счете и тек.балансом+лимит
            result = currentBalance.subtract( currentLimit).subtract( accountDiff).negate();
            if( log.isDebugEnabled())
                log.debug("accountDif: " + accountDiff + "; currentBalance: " + currentBalance + "; currentLimit: " + currentLimit + "; result: " + result);

            // запрос дополнительного начисления
            DebetStatusManageOpenGetAdditionalCharge event = new DebetStatusManageOpenGetAdditionalCharge( mid, contract.getId());
            event.setCurrentAccount( currentAccount);
            event.setPlanAccount( planAccount);
            event.setCurrentBalance( currentBalance);
            event.setLimit( currentLimit);
            event.setConfigList( configList);
            event.setResult( result);

            // A listener may set summa. MODE_ADD adds it to the computed result; any other mode
            // replaces the result outright. If summa is null, the result is kept.
            event = (DebetStatusManageOpenGetAdditionalCharge) EventProcessor.getInstance().request( event);

            if( event.getSumma() != null) {
                if( event.getMode() == DebetStatusManageOpenGetAdditionalCharge.MODE_ADD) {
                    result = result.add( event.getSumma());
                } else {
                    result = event.getSumma();
                }
            }
            // Clamped so that a surplus reports zero rather than a negative sum.
            if( result.compareTo( BigDecimal.ZERO) < 0) {
                result = BigDecimal.ZERO;
            }

            bu.close();
            contractManager.recycle();
        }
        return result;
    }

    /**
     * Определяем следующий статус контракта.
     */
    public int getNextStatus( int status) {
        // A rule whose target failed to parse is stored as null and so also falls through to the
        // default flip.
        Integer result = statusRuleMap.get( status);
        if( result == null) {
            if( lockedStatus.contains( status)) {
                //преобразуем статус: заблокированный -> активный
                result = activeStatus.get( 0);
            } else {
                //преобразуем статус: активный -> заблокированный
                result = lockedStatus.get( 0);
            }
        }
        return result;
    }

    /**
     * Parses "from:to" pairs separated by commas; for example, "3:0,4:0" maps both 3 and 4 to 0.
     * Pieces without a colon are skipped, anything after the second part is ignored, and a
     * repeated key keeps its last value.
     */
    private Map<Integer,Integer> parseStatusRule( String statusRule) {
        Map<Integer,Integer> result = new HashMap<>();
        if( statusRule != null) {
            String[] pairList = statusRule.split( ",");
            for( String pair : pairList) {
                String[] parts = pair.split( ":");
                if( parts.length > 1) {
                    result.put( Utils.parseInteger( parts[0], null), Utils.parseInteger( parts[1], null));
                }
            }
        }
        return result;
    }
}
