/*
 * Runs as a scheduled task for one NPay module and changes the status of contracts whose balance
 * cannot cover what is still to be charged this month. executeTask runs a Calculator
 * precalculation to get the planned monthly charge per contract. It then builds two temporary
 * tables of sums already charged this month on the slave connection and selects candidate
 * contracts. Each result set goes to check, which compares balance minus the uncharged rest
 * against the contract limit. Status changes go through the master connection, errors are gathered
 * by a PeriodicErrorManager, and titles of changed contracts are mailed. initTask must run first,
 * since it sets mid, email, moduleSetup and checkAccountChanged.
 */
package ru.seltevo.bgbilling.modules.npay.server.task;

import seltevo.billing.server.admin.errorlog.bean.PeriodicErrorManager;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.util.MailMsg;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.modules.npay.server.Calculator;
import ru.seltevo.bgbilling.modules.npay.server.bean.DebetStatusManageConfig;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class DebetStatusManageLocker
    extends TaskBase
{
    /**
     * Module id parsed from the task; -1 when it is not a number, which makes initTask return
     * false.
     */
    private int mid;
    /**
     * Report recipient; when blank, check collects no titles and no mail is sent.
     */
    private String email;

    private Preferences moduleSetup;

    private Calendar startMonth;
    private PeriodicErrorManager errorManager;
    private Connection con;
    private Connection conSlave;

    /**
     * When true, check skips contracts whose sum charged so far already reaches the planned sum,
     * without querying their balance.
     */
    private boolean checkAccountChanged = true;
    /**
     * Key looked up first in the task setup, then in the module setup.
     */
    private static final String CHECK_ACCOUNT_CHANGED = "check.account.changed";

    /**
     * Captured at the start of executeTask and used by check to commit after each status change.
     */
    private ServerContext context;

    @Override
    protected boolean initTask( )
    {
        // The default of -1 turns a missing or non-numeric module id into a failed init.
        mid = Utils.parseInt( getModuleId( ), -1 );
        email = taskSetup.get( "email", null );

        boolean result = mid >= 0;

        if( !result )
        {
            log.error( "Incorrect mid in task config!" );
        }
        else
        {
            moduleSetup = Setup.getSetup( ).getModuleSetup( mid );

            // The task value wins only when the key is present there; otherwise the module value
            // is used, and both default to true.
            if( taskSetup.get( CHECK_ACCOUNT_CHANGED ) != null )
            {
                checkAccountChanged = taskSetup.getBoolean( CHECK_ACCOUNT_CHANGED, true );
            }
            else
            {
                checkAccountChanged = moduleSetup.getBoolean( CHECK_ACCOUNT_CHANGED, true );
            }
        }

        return result;
    }

    /* (non-Javadoc)
     * @see ru.seltevo.bgbilling.kernel.task.server.TaskBase#getDescription()
     */
    @Override
    public String getDescription( )
    {
        return defaultDescription + "Модуль NPay. Задача закрытия статусов дебетовых договоров. Код модуля: " + mid + ".";
    }

    /* (non-Javadoc)
     * @see ru.seltevo.bgbilling.kernel.task.server.TaskBase#executeTask()
     */
    @Override
    protected void executeTask( )
    {
        context = ServerContext.get( );

        // The configuration is rebuilt from moduleSetup on every run, so module setting changes
        // apply on the next run.
        DebetStatusManageConfig config = new DebetStatusManageConfig( moduleSetup );

        if( !config.isEnable( ) )
        {
            log.info( "Debet status manage is switch off in module config" );
            return;
        }

        // Names carry the mid so tasks of different modules do not share tables, and they are
        // padded with spaces because they are concatenated straight into SQL.
        final String TABLE_GROUPED_SUB_ACCOUNT = " _npay_debet_status_manage_locker_sub_account_" + mid + " ";
        final String TABLE_GROUPED_SUPER_AND_INDEPEND_ACCOUNT = " _npay_debet_status_manage_locker_sub_and_independ_account_" + mid + " ";

        // con is used for the error manager and status changes; conSlave holds the temporary
        // tables, which exist only per connection, so every query joining them must use conSlave.
        con = setup.getDBConnectionFromPool( );
        conSlave = setup.getDBSlaveConnectionFromPool( );

        try( BalanceUtils bu = new BalanceUtils( conSlave ) )
        {
            // Drops leftovers a pooled connection may still hold from an earlier run, since CREATE
            // below would otherwise fail on an existing table.
            conSlave.createStatement( ).executeUpdate( "DROP TEMPORARY TABLE IF EXISTS " + TABLE_GROUPED_SUB_ACCOUNT );
            conSlave.createStatement( ).executeUpdate( "DROP TEMPORARY TABLE IF EXISTS " + TABLE_GROUPED_SUPER_AND_INDEPEND_ACCOUNT );

            String query;

            // Charges are read for the month that contains the operating time.
            startMonth = TimeUtils.getStartMonth( getOperatingTime( ) );

            String moduleServices = ModuleCache.getInstance( ).getModuleServicesString( mid );
            Date currentDate = TimeUtils.convertCalendarToDate( getOperatingTime( ) );

            errorManager = new PeriodicErrorManager( con );
            // The marker is the mid as a string; in finally, this month's errors with that marker
            // are deleted before the new list is processed.
            errorManager.initErrorMessage( mid, "NPay", String.valueOf( mid ), startMonth.getTime( ) );

            Calculator calculator = new Calculator( );
            calculator.setExecutingTime( getOperatingTime( ) );
            // The Calculator is configured with the mid and the configured service set, and must
            // be started before getCostCache gives the planned charge map keyed by contract id.
            calculator.initTask( setup, 0, "mid=" + mid + "\nservice.set=" + config.getServiceSet( ) );
            calculator.setPreCalc( );
            calculator.setActiveFromDate( null );
            calculator.startTask( );
            Map<Integer, BigDecimal> planAccountMap = calculator.getCostCache( ).getContractAccounts( );

            // Filled during the first pass so the second pass can skip subcontracts that were
            // already changed or whose head contract was changed.
            Set<Integer> cidsForClose = new HashSet<>( );

            ContractStatusManager statusManager = new ContractStatusManager( con );

            StringBuilder report = new StringBuilder( 1000 );

            // создаем временную таблицу с просчитанной суммой по субаккаунтам
            query = "CREATE TEMPORARY TABLE " +
                    TABLE_GROUPED_SUB_ACCOUNT +
                    " (  `scid` int(11) NOT NULL, `summa` decimal(10,2) NOT NULL, PRIMARY KEY  (`scid` ) ) " +
                    "SELECT contract.scid AS scid, SUM(ROUND(account.summa,2)) AS summa " +
                    "FROM contract_account AS account INNER JOIN contract ON account.cid=contract.id " +
                    "WHERE account.yy=? AND account.mm=? AND account.sid IN (" + moduleServices + ") " +
                    "AND contract.sub_mode=0 AND contract.scid>0 " +
                    "GROUP BY contract.scid";
            // First table: this month's charges on module services of dependent subcontracts
            // (sub_mode=0, scid>0), summed per head contract id. Calendar.MONTH is zero-based, so
            // March gives 2+1=3 for account.mm.
            PreparedStatement psCreateTempTable = conSlave.prepareStatement( query );
            psCreateTempTable.setInt( 1, startMonth.get( Calendar.YEAR ) );
            psCreateTempTable.setInt( 2, startMonth.get( Calendar.MONTH ) + 1 );
            psCreateTempTable.executeUpdate( );
            psCreateTempTable.close( );

            // создаем временную таблицу с просчитанной суммой по головным и независимым
            query = "CREATE TEMPORARY TABLE " +
                    TABLE_GROUPED_SUPER_AND_INDEPEND_ACCOUNT +
                    " (  `cid` int(11) NOT NULL, `summa` decimal(10,2) NOT NULL, PRIMARY KEY  (`cid` ) ) " +
                    "SELECT contract.id AS cid, SUM(ROUND(account.summa,2)) AS summa " +
                    "FROM contract_account AS account INNER JOIN contract ON account.cid=contract.id " +
                    "WHERE account.yy=? AND account.mm=? AND account.sid IN (" + moduleServices + ")";
            // Without dependent-sub processing, only head, independent and sub_mode=1 contracts
            // get rows; with it, dependent subcontracts also get their own sums.
            if( !config.isProcessDependentSub( ) )
            {
                query += " AND ( contract.scid<=0 OR (contract.sub_mode=1) )";
            }
            query += " GROUP BY contract.id";
            psCreateTempTable = conSlave.prepareStatement( query );
            psCreateTempTable.setInt( 1, startMonth.get( Calendar.YEAR ) );
            psCreateTempTable.setInt( 2, startMonth.get( Calendar.MONTH ) + 1 );
            psCreateTempTable.executeUpdate( );
            psCreateTempTable.close( );

            // запрос списка головных и независимых
            query = "SELECT DISTINCT contract.id, contract.scid, contract.sub_list, contract.sub_mode, contract.closesumma, " +
                    "contract.title, contract.gr, account.summa, sub_account.summa, contract.status " +
                    " FROM contract " +
                    "INNER JOIN contract_module ON contract.id=contract_module.cid AND contract_module.mid=? " +
                    "LEFT JOIN " + TABLE_GROUPED_SUPER_AND_INDEPEND_ACCOUNT + " AS account ON contract.id=account.cid " +
                    "LEFT JOIN " + TABLE_GROUPED_SUB_ACCOUNT + " AS sub_account ON contract.id=sub_account.scid ";
            // The tariff filter applies only when tariff ids are set: the contract needs a listed
            // tariff active on the operating date, meaning date1 on or before it and date2 null or
            // on or after it.
            if( Utils.notBlankString( config.getTariffIds( ) ) )
            {
                String sqlDate = "'" + TimeUtils.format( getOperatingTime( ), "yyyy-MM-dd" ) + "'";
                query += "INNER JOIN contract_tariff ON contract.id=contract_tariff.cid AND contract_tariff.tpid IN (" + config.getTariffIds( ) + ") AND contract_tariff.date1<=" + sqlDate + "" +
                        "AND (contract_tariff.date2 IS NULL OR " + sqlDate + "<=contract_tariff.date2) ";
            }

            // First pass: contract.mode=1, a status in the active list, a head or independent
            // contract or sub_mode=1, and not ended before the operating date.
            String selectQuery = query + "WHERE contract.mode=1 AND contract.status IN (" + config.getActiveStatusString( ) + ") " +
                    "AND (contract.scid<=0 OR contract.sub_mode=1) AND (contract.date2 IS NULL OR ?<=contract.date2)";
            PreparedStatement psSelect = conSlave.prepareStatement( selectQuery );

            int index = 1;
            psSelect.setInt( index++, mid );
            // Two placeholders: the mid for the contract_module join, then the operating date
            // compared with contract.date2.
            psSelect.setDate( index++, TimeUtils.convertCalendarToSqlDate( getOperatingTime( ) ) );

            ResultSet rs = psSelect.executeQuery( );

            // Duplicate checking is off in the first pass because cidsForClose is still empty.
            check( config, bu, planAccountMap, report, cidsForClose, currentDate, rs, false, statusManager );

            psSelect.close( );

            // Dependent subcontracts are checked separately, on their own charges, only when the
            // configuration enables it.
            if( config.isProcessDependentSub( ) )
            {
                // запрос списка зависимых субдоговоров
                selectQuery = query + "WHERE contract.mode=1 AND contract.status IN (" + config.getActiveStatusString( ) + ") " +
                        "AND (contract.scid>0 AND contract.sub_mode=0) AND (contract.date2 IS NULL OR ?<=contract.date2)";
                psSelect = conSlave.prepareStatement( selectQuery );

                index = 1;
                psSelect.setInt( index++, mid );
                psSelect.setDate( index++, TimeUtils.convertCalendarToSqlDate( getOperatingTime( ) ) );

                rs = psSelect.executeQuery( );

                // With checkDuplicate true, rows already changed, or whose head was changed in the
                // first pass, are skipped.
                check( config, bu, planAccountMap, report, cidsForClose, currentDate, rs, true, statusManager );

                psSelect.close( );
            }

            // The titles of the locked contracts go to the report address.
            if( report.length( ) > 0 )
            {
                new MailMsg( setup ).sendMessage( email, "Договоры, заблокированные по недостатку средств", report.toString( ) );
            }
        }
        catch( Exception e )
        {
            // errorManager is null if the failure came before it was created; the cap check limits
            // how many errors get stored.
            if( errorManager != null && !errorManager.isCapReached( ) )
            {
                String subject = e.getMessage( );
                String text = "Возникла непредвиденная ошибка.";
                errorManager.addErrorToList( subject, text, e );
            }
            log.error( e.getMessage( ), e );
        }
        finally
        {
            try
            {
                // Temporary tables are dropped here, on success or failure, so the pooled slave
                // connection is returned without them.
                conSlave.createStatement( ).executeUpdate( "DROP TEMPORARY TABLE IF EXISTS " + TABLE_GROUPED_SUB_ACCOUNT );
                conSlave.createStatement( ).executeUpdate( "DROP TEMPORARY TABLE IF EXISTS " + TABLE_GROUPED_SUPER_AND_INDEPEND_ACCOUNT );

                errorManager.deleteErrorsByMarker( String.valueOf( mid ), startMonth.getTime( ) );
                errorManager.processErrors( );
            }
            catch( Exception e )
            {
                // The inner catch keeps a cleanup failure from stopping the connections from being
                // closed.
                log.error( e.getMessage( ), e );
            }
            finally
            {
                // Both connections are returned whatever happened above.
                ServerUtils.closeConnection( con, conSlave );
            }
        }
    }

    /**
     * For each row, accountSumma is what was charged this month and planAccount is the planned
     * charge, both including dependent subcontracts. diff is what remains to be charged, and the
     * status changes when balance minus diff falls below the contract limit. Example: planned 500,
     * charged 200, so diff is 300; with a balance of 250, 250-300=-50. At limit 0 the status
     * changes; at limit -100 it does not.
     */
    private void check(
            DebetStatusManageConfig config,
            BalanceUtils bu,
            Map<Integer, BigDecimal> planAccountMap,
            StringBuilder report,
            Set<Integer> cidsForClose,
            Date currentDate,
            ResultSet rs,
            final boolean checkDuplicate,
            ContractStatusManager statusManager ) throws SQLException, BGException
    {
        while( rs.next( ) )
        {
            int contractId = rs.getInt( 1 );
            int superId = rs.getInt( 2 );

            // Only in the second pass, so no contract gets its status changed twice in one run.
            if( checkDuplicate && (cidsForClose.contains( contractId ) || cidsForClose.contains( superId )) )
            {
                continue;
            }

            String subList = rs.getString( 3 );
            int subMode = rs.getInt( 4 );
            BigDecimal limit = Utils.maskNull( rs.getBigDecimal( 5 ) );
            String title = rs.getString( 6 );
            long gr = rs.getLong( 7 );
            // The LEFT JOIN gives NULL when the contract had no charges this month, so the value
            // is passed through maskNull before the arithmetic below.
            BigDecimal accountSumma = Utils.maskNull( rs.getBigDecimal( 8 ) );
            BigDecimal subSumma = rs.getBigDecimal( 9 );
            int oldStatus = rs.getInt( 10 );

            // Sums of dependent subcontracts count toward their head, matching how the planned sum
            // is built below.
            if( subSumma != null && BigDecimal.ZERO.compareTo( subSumma ) != 0 )
            {
                accountSumma = accountSumma.add( subSumma );
            }

            BigDecimal planAccount = Utils.maskNull( planAccountMap.get( contractId ) );
            // Only contracts with superId -1 add the planned charges of the ids in their sub_list.
            if( superId == -1 )
            {
                for( Integer dependSub : Utils.toIntegerList( subList ) )
                {
                    BigDecimal subAccount = Utils.maskNull( planAccountMap.get( dependSub ) );
                    planAccount = planAccount.add( subAccount );
                }
            }

            if( log.isDebugEnabled( ) )
            {
                log.debug( "contract: " + contractId + ", planAccount: " + planAccount + ", accountSumma: " + accountSumma );
            }

            // Once the charged sum reaches the plan, no further charge this month can lower the
            // balance, so the balance lookup is skipped. With the flag off, every row reaches the
            // balance check, even when diff is zero or negative.
            if( checkAccountChanged && planAccount.compareTo( accountSumma ) <= 0 )
            {
                continue;
            }

            // Built from row fields only, with groups and sub relations, which getBalance and
            // isEnableForContract need.
            Contract contract = new Contract( );
            contract.setId( contractId );
            contract.setSuperId( superId );
            contract.setGroups( gr );
            contract.setDependSubList( subList );
            contract.setSubMode( subMode );

            BigDecimal diff = planAccount.subtract( accountSumma );
            BigDecimal balance = bu.getBalance( currentDate, contract );

            if( log.isDebugEnabled( ) )
            {
                log.debug( "  balance: " + balance + ", diff: " + diff + ", limit: " + limit );
            }

            // Strictly below the limit: a balance left exactly at the limit after diff does not
            // change the status.
            if( balance.subtract( diff ).compareTo( limit ) < 0 )
            {
                if( config.isEnableForContract( contract ) )
                {
                    // Recorded before the status change, so the second pass skips this contract
                    // and its subcontracts.
                    cidsForClose.add( contractId );

                    ContractStatus status = new ContractStatus( );
                    status.setContractId( contractId );
                    // The new status is derived from the current one by the configuration; it
                    // starts on the current date and is open-ended.
                    status.setStatus( config.getNextStatus( oldStatus ) );
                    status.setDateFrom( currentDate );
                    status.setDateTo( null );
                    status.setComment( "Недостаток средств для начисления абонплаты" );

                    statusManager.changeStatus( status.clone( ), 0 );

                    // Commits after each change, so changes already made stay in place if a later
                    // contract fails.
                    if( context != null )
                    {
                        context.commit( );
                    }

                    log.info( "Locked contract " + title + " balance: " + Utils.formatBigDecimalSumm( balance ) +
                            "; currentAccount: " + Utils.formatBigDecimalSumm( accountSumma ) +
                            "; planAccount: " + Utils.formatBigDecimalSumm( planAccount ) );

                    // Titles are collected only when an email address is configured.
                    if( Utils.notBlankString( email ) )
                    {
                        report.append( title ).append( "\n" );
                    }
                }
                else
                {
                    log.info( "Skip locking contract (no enable for contract) " + title + " balance: " + Utils.formatBigDecimalSumm( balance ) +
                            "; currentAccount: " + Utils.formatBigDecimalSumm( accountSumma ) +
                            "; planAccount: " + Utils.formatBigDecimalSumm( planAccount ) );
                }
            }
        }
    }
}
