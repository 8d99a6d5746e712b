/*
 * Charges the npay service rows of one mid for the month of the operating time. Rows come from
 * npay_service_object_<mid> joined to contract, or from a supplied list in pre-calc mode. Each row
 * runs through its tariff tree set once per tariff period that overlaps the month, and accepted
 * costs collect in in-memory caches. In normal mode the run rewrites the monthly npay_detail and
 * npay_add_cost_detail tables, hands the cost cache to BalanceUtils.setAccount, and sends
 * CalculateEvent with code 0 at start, 1 on success and 2 on failure. Pre-calc mode skips every
 * write, event and error-manager call, so its results are read through getCostCache and
 * getConfigCache.
 */
package ru.seltevo.bgbilling.modules.npay.server;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.admin.errorlog.bean.PeriodicErrorManager;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.ContractTariff;
import seltevo.billing.server.contract.bean.CostSum;
import seltevo.billing.server.contract.bean.ServiceCostCache;
import seltevo.billing.server.npay.bean.ModuleAccount;
import seltevo.billing.server.npay.bean.ModuleAmount;
import seltevo.billing.server.npay.bean.ModuleQuantity;
import seltevo.billing.server.npay.bean.ServiceObject;
import seltevo.billing.server.npay.bean.ServiceSet;
import seltevo.billing.server.npay.bean.ServiceSetManager;
import seltevo.billing.server.npay.calculate.AddCostItem;
import seltevo.billing.server.npay.calculate.AmountDetail;
import seltevo.billing.server.npay.calculate.AmountDetailCache;
import seltevo.billing.server.npay.calculate.ServiceConfigCache;

import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.CalculateEvent;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffModuleTree;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffModuleTreeSet;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffModuleTreeSetDao;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.modules.npay.tariff.server.NPayTariffContext;
import ru.seltevo.bgbilling.modules.npay.tariff.server.NPayTariffRequest;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

public class Calculator extends TaskBase
{
	/**
	 * Set in executeTask from the operating time: startMonth is the first day of that month
	 * cleared to midnight, and endMonth comes from TimeUtils.getEndMonth. They bound the SQL
	 * query, the trims and the CalculateEvent periods.
	 */
	private Calendar startMonth, endMonth;
	/**
	 * Passed to every tariff request as the accounting month days, e.g. 28 for a non-leap
	 * February.
	 */
	private int daysInMonth;
	/**
	 * Parsed in initTask and must be positive; it also forms the table names
	 * npay_service_object_<mid> and the monthly detail tables.
	 */
	private int mid;
	/**
	 * Built once per run and shared by every tree.execute call in processServiceObject.
	 */
	private NPayTariffContext context;

	/**
	 * Either blank or a comma-joined integer list from toIdList. When not blank it restricts the
	 * query and the deletes, and it takes precedence over groups.
	 */
	private String cids;
	/**
	 * Bit mask tested as contract.gr & groups > 0; 0 means no group filter, so with blank cids
	 * every contract is taken.
	 */
	private long groups;
	private boolean preCalcMode;
	private Calendar activeFromDate;
	/**
	 * Read only in pre-calc mode, where a non-null list replaces the database query.
	 */
	private List<ServiceObject> serviceObjectList;
	/**
	 * When non-null, getTreeSet builds every contract's tree set from this list instead of loading
	 * it by contract and month.
	 */
	private List<ContractTariff> tariffList;

	private boolean tariffOptionEnable = true;
	/**
	 * Set on any failed row or failed run and never reset, so one error marks the whole run.
	 */
	private boolean calcErrors = false;

	public void setCids( String cids )
	{
		// Blank input is stored unchanged, so getDescription and the queries treat it as "no
		// contract filter".
		this.cids = Utils.isBlankString( cids ) ? cids : toIdList( cids );
	}

	/**
	 * Re-joins the integers parsed by Utils.toIntegerSet with commas and no spaces, skipping
	 * nulls, so the result holds only digits, minus signs and commas before it is placed in SQL IN
	 * clauses.
	 */
	private static String toIdList( String ids )
	{
		StringBuilder sb = new StringBuilder();
		for( Integer id : Utils.toIntegerSet( ids ) )
		{
			if( id == null )
			{
				continue;
			}
			// Commas go only between items: ids 3 and 5 give "3,5", and an empty set gives an
			// empty string.
			if( sb.length() > 0 )
			{
				sb.append( ',' );
			}
			sb.append( id.intValue() );
		}
		return sb.toString();
	}

	public void setGroups( long groups )
	{
		this.groups = groups;
	}

	public void setPreCalc()
	{
		preCalcMode = true;

		// A date given earlier through setActiveFromDate is kept; a later call to
		// setActiveFromDate overrides this default.
		if( activeFromDate == null && getOperatingTime() != null )
		{
			//Дата поиска активных услуг на договоре.
			activeFromDate = getOperatingTime();
		}
	}

	public void setActiveFromDate( Calendar value )
	{
		this.activeFromDate = value;
	}

	public void setServiceObjectList( List<ServiceObject> value )
	{
		this.serviceObjectList = value;
	}

	public void setTariffList( List<ContractTariff> value )
	{
		this.tariffList = value;
	}

	public void setTariffOptionEnable( boolean tariffOptionEnable )
	{
		this.tariffOptionEnable = tariffOptionEnable;
	}

	public void setModuleAmountMap( Map<Integer, ModuleAmount> moduleAmountMap )
	{
		this.moduleAmountMap = moduleAmountMap;
	}

	public void setModuleAccountMap( Map<Integer, ModuleAccount> moduleAccountMap )
	{
		this.moduleAccountMap = moduleAccountMap;
	}

	public void setModuleQuantityMap( Map<Integer, ModuleQuantity> moduleQuantityMap )
	{
		this.moduleQuantityMap = moduleQuantityMap;
	}

	public ServiceCostCache getCostCache()
	{
		return costCache;
	}

	public ServiceConfigCache getConfigCache()
	{
		return configCache;
	}

	public boolean isCalcErrors()
	{
		return calcErrors;
	}

	@Override
	public String getDescription()
	{
		// Shows the contract list when cids is set, otherwise the group mask, matching the filter
		// precedence used by the queries.
		return defaultDescription + "Модуль Npay. Задача обсчета абонплат. Код модуля: " + mid + ". " + (!Utils.isBlankString( cids )
				? "Коды договоров: " + cids
				: "Код группы договоров: " + groups);
	}

	@Override
	protected boolean initTask()
	{
		// A missing or unparsable value becomes -1, so it fails the check below just as 0 does.
		mid = Utils.parseInt( getModuleId(), -1 );
		if( mid <= 0 )
		{
			log.error( "Param mid NOT Found in task config" );

			//Рассылка сообщения об ошибке
			String code = "npay.calculator.mid.empty";
			long currentTime = System.currentTimeMillis();
			// AlarmSender.needAlarmSend gets the code, the current time and 30000 ms, and decides
			// whether this alarm goes out now.
			if( AlarmSender.needAlarmSend( code, currentTime, 30000L ) )
			{
				String message = "mid не найден в конфигурации задачи id=>" + taskId;
				AlarmErrorMessage aem =
					new AlarmErrorMessage( code, "mid не найден в конфигурации", message );
				AlarmSender.sendAlarm( aem, currentTime );
			}

			// Returning false reports that initialisation failed.
			return false;
		}

		return true;
	}

	/**
	 * Uses the connectionSet field, so it works only after executeTask has assigned it.
	 */
	private Set<Integer> getContractModuleIds( final int contractId )
		throws BGException
	{
		ContractRuntime contractRuntime = ContractRuntimeMap.getInstance().getContractRuntime( connectionSet, contractId );
		return contractRuntime.getModuleIds();
	}

	@Override
	protected void executeTask()
	{
		// A connection set taken from the thread context is reused and is not recycled in the
		// final finally block. A set created here is recycled there.
		ServerContext threadContext = ThreadContext.get();
		if( threadContext != null )
		{
			connectionSet = threadContext.getConnectionSet();
		}
		else
		{
			connectionSet = ConnectionSet.newInstance(
					setup,
					true );
		}

		con = connectionSet.getConnection();
		// The slave connection is used only to read service rows; every write goes through con.
		conSlave = connectionSet.getSlaveConnection();

		String serviceList = null;

		// Both resources are closed in reverse order when the block ends, including after a return
		// or an exception.
		try( BalanceUtils balanceUtils = new BalanceUtils( con ) )
		{
			try( TariffModuleTreeSetDao tariffModuleTreeSetDao = new TariffModuleTreeSetDao( con ) )
			{
				// With hour.minus = 1 (the default) and not pre-calc, the Calendar returned by
				// getOperatingTime is moved back one hour before the month bounds are read from
				// getOperatingTime again.
				boolean hourMinus = taskSetup.getInt( "hour.minus", 1 ) == 1;
				if( !preCalcMode && hourMinus )
				{
					getOperatingTime().add( Calendar.HOUR_OF_DAY, -1 );
				}

				startMonth = TimeUtils.getStartMonth( getOperatingTime() );
				startMonth = TimeUtils.clear_HOUR_MIN_MIL_SEC( startMonth );
				endMonth = TimeUtils.getEndMonth( getOperatingTime() );
				daysInMonth = startMonth.getActualMaximum( Calendar.DAY_OF_MONTH );

				// service.set defaults to 0. If no set has that id, the run logs, alarms and
				// returns before any event is sent or any context is built. The finally block
				// still runs, and with errorManager still null it only recycles the connection
				// set.
				int sidSetId = taskSetup.getInt( "service.set", 0 );

				Preferences moduleSetup = Setup.getSetup().getModuleSetup( mid );

				ServiceSetManager setManager = new ServiceSetManager( con, mid, moduleSetup );

				ServiceSet set = setManager.getServiceSetMap().get( sidSetId );

				if( set == null )
				{
					log.error( "Not found service set with id=" + sidSetId );

					//Рассылка сообщения об ошибке
					String code = "npay.calculator.service.empty";
					long currentTime = System.currentTimeMillis();
					if( AlarmSender.needAlarmSend( code, currentTime, 30000L ) )
					{
						String message = "Параметр service.set не найден в конфигурации задачи id=>" + taskId;
						AlarmErrorMessage aem =
							new AlarmErrorMessage( code, "Параметр service.set не найден в конфигурации", message );
						AlarmSender.sendAlarm( aem, currentTime );
					}

					return;
				}

				// Comma list of service ids, placed into the SQL IN clauses and turned into
				// integer sets for the events.
				serviceList = set.getSidList();

				if( !preCalcMode )
				{
					// Code 0 is sent before any work. The same arguments are sent with code 1
					// after the writes and with code 2 from the failure path.
					EventProcessor.getInstance().request( new CalculateEvent( 0, mid, 0, startMonth.getTime(), endMonth.getTime(), Utils.toIntegerSet( serviceList ), Utils.toIntegerSet( cids ), taskSetup.get( "comment", null ) ) );
				}

				context = new NPayTariffContext( moduleSetup, con, mid, startMonth, endMonth, getOperatingTime(), cids, groups, serviceList );
				context.setTariffOptionEnable( tariffOptionEnable );

				// Pre-calc inputs are passed to the context only when they are non-null, so the
				// context keeps its own defaults otherwise.
				if( preCalcMode )
				{
					if( activeFromDate != null )
					{
						context.setPrecalcOpenPeriod( new Period( TimeUtils.convertCalendarToDate( activeFromDate ), null ) );
					}
					if( moduleAmountMap != null )
					{
						context.setModuleAmountMap( moduleAmountMap );
					}
					if( moduleAccountMap != null )
					{
						context.setModuleAccountMap( moduleAccountMap );
					}
					if( moduleQuantityMap != null )
					{
						context.setModuleQuantityMap( moduleQuantityMap );
					}
				}
				else
				{
					// Created only in normal mode. processServiceObject touches errorManager only
					// when not in pre-calc mode, so it is non-null there.
					errorManager = new PeriodicErrorManager( con );
					errorManager.initErrorMessage( mid, "Npay", String.valueOf( mid ), startMonth.getTime() );
				}

				if( log.isDebugEnabled() )
				{
					log.debug( "Services: " + serviceList );
				}

				if( !preCalcMode )
				{
					// Creates or empties this month's add-cost table before any row is priced. It
					// must run before addRecord and flushCache, because it sets the table name.
					addCostDetail.init( startMonth.getTime(), mid, con );
				}

				int cnt = 0;

				// Pre-calc mode with a null list falls through to the database query, just like
				// normal mode.
				if( preCalcMode && serviceObjectList != null )
				{
					ContractRuntimeMap contractRuntimeMap = ContractRuntimeMap.getInstance();

					for( ServiceObject serviceObject : serviceObjectList )
					{
						// The domain id comes from ContractRuntime here, while the query path
						// reads it from the contract join.
						ContractRuntime contractRuntime = contractRuntimeMap.getContractRuntime( con,
								serviceObject.getContractId() );
						cnt = processServiceObject( cnt, serviceObject, tariffModuleTreeSetDao, contractRuntime.getDomainId() );
					}
				}
				else
				{
					String tables = " INNER JOIN contract ON contract.id = npay.cid ";

					// Selects rows whose date range overlaps the month: date1 is null or not after
					// the month end, and date2 is null or not before the month start. For example,
					// a row from the 20th of the previous month to the 3rd of this month
					// qualifies.
					String query =
						"SELECT npay.cid, npay.sid, npay.date1, npay.date2, npay.col, npay.emid, npay.eid, contract.domainId FROM npay_service_object_" + mid + " AS npay " +
							tables + "WHERE (npay.date1 IS NULL OR npay.date1<=?) AND (npay.date2 IS NULL OR npay.date2>=?) " +
							"AND npay.sid IN (" + serviceList + ") ";
					// cids wins over groups, and with neither set every contract having such rows
					// is calculated.
					if( Utils.notBlankString( cids ) )
					{
						query += " AND npay.cid IN (" + cids + ")";
					}
					else if( groups != 0 )
					{
						query += " AND contract.gr&" + groups + ">0";
					}
					query += " ORDER BY cid, sid";
					PreparedStatement ps = conSlave.prepareStatement( query );
					// Parameter 1 is the month end, compared with date1, and parameter 2 is the
					// month start, compared with date2.
					ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( endMonth ) );
					ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( startMonth ) );

					ResultSet rs = ps.executeQuery();

					if( log.isInfoEnabled() )
					{
						log.info( Utils.memoryStatus() );
					}
					while( rs.next() )
					{
						ServiceObject serviceObject = new ServiceObject();
						serviceObject.setContractId( rs.getInt( 1 ) );
						serviceObject.setServiceId( rs.getInt( 2 ) );
						serviceObject.setDate1( rs.getDate( 3 ) );
						serviceObject.setDate2( rs.getDate( 4 ) );
						serviceObject.setCol( rs.getInt( 5 ) );
						serviceObject.setEntityMid( rs.getInt( 6 ) );
						serviceObject.setEntityId( rs.getInt( 7 ) );
						int domainId = rs.getInt( 8 );

						// The counter is threaded through each call because processServiceObject
						// returns it, incremented or unchanged.
						cnt = processServiceObject( cnt, serviceObject, tariffModuleTreeSetDao, domainId );
					}

					rs.close();
					ps.close();
				}

				// Called after the last row, since getTreeSet uses the dao only while rows are
				// being processed.
				tariffModuleTreeSetDao.freeResources();

				if( !preCalcMode )
				{
					//если таблица не была создана автоматически при обсчете
					String table = ServerUtils.getModuleMonthTableName( "npay_detail", startMonth.getTime(), mid );
					// The monthly detail table is created if absent, so the DELETE and INSERT
					// below always have a target.
					String query =
						"CREATE TABLE IF NOT EXISTS " + table +
							"( `id` int(11) NOT NULL AUTO_INCREMENT," +
							"cid INT NOT NULL," +
							"mid INT NOT NULL," +
							"eid INT NOT NULL," +
							"sid INT NOT NULL," +
							"treeId INT NOT NULL," +
							"col INT NOT NULL," +
							"summa DECIMAL(15,2) NOT NULL, " +
							"PRIMARY KEY (`id`)," +
							"KEY cid_mid_eid (cid, mid, eid)," +
							"KEY sid (sid)," +
							"KEY treeId (treeId)," +
							"KEY mid (mid) )";
					Statement st = con.createStatement();
					st.executeUpdate( query );
					st.close();

					// Older monthly tables may lack col or treeId. An SQLException from each ALTER
					// is ignored, and the run continues.
					if( !ServerUtils.columnExist( con, table, "col" ) )
					{
						st = con.createStatement();
						try
						{
							st.executeUpdate( "ALTER TABLE " + table + " ADD col INT NOT NULL" );
						}
						catch( SQLException e )
						{

						}
						finally
						{
							st.close();
						}
					}

					if( !ServerUtils.columnExist( con, table, "treeId" ) )
					{
						st = con.createStatement();
						try
						{
							st.executeUpdate( "ALTER TABLE " + table + " ADD treeId INT NOT NULL" );
						}
						catch( SQLException e )
						{

						}
						finally
						{
							st.close();
						}
					}

					// The original mode is restored both before setAccount and in finally, so it
					// comes back even when a step throws.
					boolean autoCommit = con.getAutoCommit();

					try
					{
						con.setAutoCommit( false );
						// This commit closes any open work, so the delete, the insert and the
						// add-cost flush below each end in their own commit.
						con.commit();

						// detail defaults to 1. A value of 0 or less leaves the detail rows
						// untouched but still flushes the add-cost rows.
						if( taskSetup.getInt( "detail", 1 ) > 0 )
						{
							// Only detail rows for the services being calculated, and for the
							// given contracts or else the group's contracts if any, are replaced.
							query = "DELETE FROM " + table + " WHERE sid IN (" + serviceList + ") ";
							if( Utils.notBlankString( cids ) )
							{
								query += " AND cid IN (" + cids + ")";
							}
							else if( groups != 0 )
							{
								query += " AND cid IN (SELECT id FROM contract WHERE gr&?>0)";
							}
							PreparedStatement psDelete = con.prepareStatement( query );
							// This condition must match the one that appended the gr&? clause, or
							// parameter 1 would be missing or unused.
							if( Utils.isBlankString( cids ) && groups != 0 )
							{
								psDelete.setLong( 1, groups );
							}
							psDelete.executeUpdate();
							psDelete.close();

							query = "INSERT INTO " + table + " (cid, mid, eid, sid, treeId, col, summa) VALUES (?, ?, ?, ?, ?, ?, ?)";
							PreparedStatement ps = con.prepareStatement( query );
							int count = 0;
							for( AmountDetail amount : amountDetailCache.getAmounts() )
							{
								ps.setInt( 1, amount.cid );
								ps.setInt( 2, amount.mid );
								ps.setInt( 3, amount.eid );
								ps.setInt( 4, amount.sid );
								ps.setInt( 5, amount.tree );
								ps.setInt( 6, amount.col );
								ps.setBigDecimal( 7, amount.cost );
								ps.addBatch();
								// Batches go out every 1000 rows: with 2500 amounts they run at
								// 1000 and 2000, and the final executeBatch sends the last 500.
								if( ++count % 1000 == 0 )
								{
									ps.executeBatch();
								}
							}
							ps.executeBatch();
							ps.close();
						}
						con.commit();
						addCostDetail.flushCache( con );
						con.commit();
						con.setAutoCommit( autoCommit );
						// Receives the costCache filled by processServiceObject together with the
						// same service and contract filters used above.
						balanceUtils.setAccount( con, log, startMonth, costCache, serviceList, cids, groups );
					}
					finally
					{
						con.setAutoCommit( autoCommit );
					}
				}

				if( !preCalcMode )
				{
					// Reached only when nothing above threw; otherwise the catch block sends code
					// 2.
					EventProcessor.getInstance().request( new CalculateEvent( 1, mid, 0, startMonth.getTime(), endMonth.getTime(), Utils.toIntegerSet( serviceList ), Utils.toIntegerSet( cids ), taskSetup.get( "comment", null ) ) );
				}
			}
		}
		catch( Exception e )
		{
			// Any exception escaping the main body lands here; per-row failures are caught inside
			// processServiceObject and do not reach this block.
			calcErrors = true;
			if( !preCalcMode )
			{
				if( errorManager != null && !errorManager.isCapReached() )
				{
					String subject = e.getMessage();
					String text = "Возникла непредвиденная ошибка при переобсчете следующих " + (!Utils.isBlankString( cids )
							? "договоров" + cids
							: "группы договоров" + groups) + "\nОбсчитываемые услуги: " + serviceList;
					errorManager.addErrorToList( subject, text, e );
				}
			}
			log.error( e.getMessage(), e );
			if( !preCalcMode )
			{
				try
				{
					EventProcessor.getInstance().request( new CalculateEvent( 2, mid, 0, startMonth.getTime(), endMonth.getTime(), Utils.toIntegerSet( serviceList ), Utils.toIntegerSet( cids ), taskSetup.get( "comment", null ) ) );
				}
				catch( BGException bge )
				{
					log.error( bge.getMessage(), bge );
				}
			}
		}
		finally
		{
			try
			{
				if( !preCalcMode && errorManager != null )
				{
					// Only a full run (no cids, no groups) removes the errors stored under marker
					// String.valueOf(mid) for this month before processErrors runs.
					if( Utils.isBlankString( cids ) && groups == 0 )
					{
						errorManager.deleteErrorsByMarker( String.valueOf( mid ), startMonth.getTime() );
					}

					errorManager.processErrors();
				}
			}
			finally
			{
				// соединение, взятое из контекста потока, не закрываем
				if( threadContext == null )
				{
					connectionSet.recycle();
				}
			}
		}
	}

	/**
	 * Prices one service row and returns the counter plus one, or unchanged if the row lies
	 * outside the month or throws. A missing module on the contract is recorded as an error, but
	 * pricing still goes ahead.
	 */
	private int processServiceObject( int cnt, ServiceObject serviceObject, TariffModuleTreeSetDao tariffModuleTreeSetDao, int domainId )
	{
		int cid = serviceObject.getContractId();
		int sid = serviceObject.getServiceId();
		try
		{
			Set<Integer> moduleIds = getContractModuleIds( cid );
			if( moduleIds == null || !moduleIds.contains( mid ) )
			{
				calcErrors = true;
				if( !preCalcMode )
				{
					if( !errorManager.isCapReached() )
					{
						String subject = "Ошибка тарификации";
						String text = "Отсутствует модуль mid=" + mid + " на договоре cid=" + cid + ", но существует активная услуга sid=" + sid;
						errorManager.addErrorToList( subject, text );
					}
				}
				log.error( "No module mid=" + mid + " on the contract cid=" + cid + ", but the presence active sid=" + sid );
			}
			Date serviceStartDate = serviceObject.getDate1(); // может быть null
			Date serviceEndDate = serviceObject.getDate2(); // может быть null
			int emid = serviceObject.getEntityMid();
			int eid = serviceObject.getEntityId();

			// These untrimmed dates go into the cost request alongside the trimmed, period-clipped
			// date1 and date2.
			Calendar serviceStart = TimeUtils.convertDateToCalendar( serviceObject.getDate1() );
			Calendar serviceEnd = TimeUtils.convertDateToCalendar( serviceObject.getDate2() );

			int col = serviceObject.getCol();

			if( log.isDebugEnabled() )
			{
				log.debug( "Found service taker cid: " + cid + "; sid: " + sid + "; date1: " + TimeUtils.formatDate( serviceStart ) + "; date2: " + TimeUtils.formatDate( serviceEnd ) + "; col: " + col );
			}

			// A row outside the month hands the running counter back unchanged.
			if( serviceEnd != null
					&& TimeUtils.dateBefore( serviceEnd, startMonth ) )
			{
				log.debug( "Service end before month start." );
				return cnt;
			}

			if( serviceStart != null && TimeUtils.dateBefore( endMonth, serviceStart ) )
			{
				log.debug( "Service starting after month end." );
				return cnt;
			}

			// границы месяца
			Calendar serviceDate1 = TimeUtils.convertDateToCalendar( trimByMonthStart( serviceStartDate ) );
			Calendar serviceDate2 = TimeUtils.convertDateToCalendar( trimByMonthEnd( serviceEndDate ) );

			if( log.isDebugEnabled() )
			{
				log.debug( "After trimming cid: " + cid + "; sid: " + sid + "; date1: " + TimeUtils.formatDate( serviceDate1 ) + "; date2: " + TimeUtils.formatDate( serviceDate2 ) );
			}

			TariffModuleTreeSet tts = getTreeSet( cid, emid, eid, tariffModuleTreeSetDao );

			boolean accept = false;

			for( TariffModuleTreeSet.Entry tariffPeriod : tts.entries() )
			{
				Calendar tariffFrom = tariffPeriod.getCalendarFrom();
				Calendar tariffTo = tariffPeriod.getCalendarTo();

				if( log.isDebugEnabled() )
				{
					log.debug( "Tariff period: " + TimeUtils.formatPeriod( tariffFrom, tariffTo ) );
				}

				// Clones keep one period's clipping from leaking into the next period's dates.
				Calendar date1 = ( Calendar )serviceDate1.clone();
				Calendar date2 = ( Calendar )serviceDate2.clone();

				// A period that starts after the clamped end does not overlap the row and is
				// skipped.
				if( tariffFrom != null && TimeUtils.dateBefore( date2, tariffFrom ) )
				{
					continue;
				}

				if( tariffFrom != null && TimeUtils.dateBefore( date1, tariffFrom ) )
				{
					if( log.isDebugEnabled() )
					{
						log.debug( "Trim left" );
					}

					date1 = tariffFrom;
				}

				// A period that ends before the clamped end is clipped, unless date1 is already
				// past it. For example, a row from the 1st to the 30th with a period ending on the
				// 14th gives the 1st to the 14th. The next period starting on the 15th gives the
				// 15th to the 30th.
				if( tariffTo != null && TimeUtils.dateBefore( tariffTo, date2 ) )
				{
					if( !TimeUtils.dateBeforeOrEq( date1, tariffTo ) )
					{
						continue;
					}

					if( log.isDebugEnabled() )
					{
						log.debug( "Trim right" );
					}

					date2 = tariffTo;
				}

				NPayTariffRequest req = new NPayTariffRequest( mid, cid, sid, domainId );

				req.setInfoEnable( log.isDebugEnabled() );
				req.setConnectionSet( connectionSet );

				req.setAccountingMonthDays( daysInMonth );
				req.tariffDateFrom = tariffFrom;
				req.tariffDateTo = tariffTo;
				req.setTime( date1 );
				req.setServiceCost( sid, Collections.singletonList( new NPayTariffRequest.NPayServiceCost( sid, serviceStart, serviceEnd, date1, date2, col ) ) );

				TariffModuleTree tree = tariffPeriod.getTree();

				if( log.isDebugEnabled() )
				{
					log.debug( "Request in tree: " + tree.getTreeId() );
					log.debug( req.toString() );
				}

				// The tree fills the request's cost list and accepted flag; each period gets its
				// own request.
				tree.execute( req, context );

				if( log.isDebugEnabled() )
				{
					log.debug( "Request after processing: " + tariffPeriod.getTree().getTreeId() );
					log.debug( req.toString() );
				}

				// A single accepted period is enough to avoid the tariff error below. Every cost
				// entry feeds addCostDetail when addCost is set, the cost cache, the detail cache
				// with this tree's id, and the config cache.
				if( req.isAccepted() )
				{
					accept = true;
					for( NPayTariffRequest.NPayServiceCost serviceCost : req.getServiceCostList() )
					{
						BigDecimal addCost = serviceCost.addCost;
						if( addCost != null )
						{
							addCostDetail.addRecord( new AddCostItem( cid, serviceCost.serviceId, addCost ) );
						}

						// добавляем стоимость услуги в кеш
						CostSum sum = new CostSum( cid, serviceCost.serviceId, serviceCost.cost );
						costCache.addAmount( sum );

						if( log.isDebugEnabled() )
						{
							log.debug( "Add cost cache cid: " + cid + "; sid: " + serviceCost.serviceId + "; cost: " + serviceCost.cost );
						}

						// добавляем стоимость услуги в кеш для записи в деталь
						AmountDetail detail = new AmountDetail( cid, serviceCost.serviceId, emid, eid, tree.getTreeId() );
						detail.col = col;
						detail.cost = sum.cost;
						amountDetailCache.addAmount( detail );

						if( log.isDebugEnabled() )
						{
							log.debug( "Add detail amount cache cid: " + cid + "; sid: " + serviceCost.serviceId + "; mid: " + mid + "; eid: " + eid + "; cost: " + sum.cost );
						}

						// кешируем конфигурацию
						configCache.addConfig( cid, req.getConfig() );

						if( log.isDebugEnabled() )
						{
							log.debug( "Add config cache cid: " + cid + "; sid: " + serviceCost.serviceId + "; config: " + req.getConfig() );
						}
					}
				}
			}

			// No accepted period, which includes an empty tree set, counts as a tariff error for
			// this row.
			if( !accept )
			{
				calcErrors = true;
				if( !preCalcMode )
				{
					if( !errorManager.isCapReached() )
					{
						String subject = "Ошибка тарификации";
						String text = "Возникла ошибка при тарификации договора: " + cid + "\nОбсчитываемая услуга: " + sid;
						errorManager.addErrorToList( subject, text );
					}
				}
				log.error( "Tariff error contractId: " + cid + "; serviceId: " + sid );
			}

			cnt++;

			if( cnt % 1000 == 0 && log.isInfoEnabled() )
			{
				log.info( "Item count " + cnt );
			}
		}
		catch( Exception ex )
		{
			calcErrors = true;
			if( !preCalcMode )
			{
				if( !errorManager.isCapReached() )
				{
					String subject = "Непредвиденная ошибка тарификации " + ex.getMessage();
					String text = "Возникла непредвиденная ошибка при тарификации договора: " + cid + "\nОбсчитываемая услуга: " + sid;
					errorManager.addErrorToList( subject, text, ex );
				}
			}

			Contract c = null;

			try( ContractDao contractDao = new ContractDao( con, 0 ) )
			{
				c = contractDao.get( cid );
			}
			catch( BGException e1 )
			{
				log.error( "Проблемы с получением договора с кодом " + cid + " из БД", e1 );
			}

			log.error( "Fatal tariff error contractId: " + cid + "; serviceId: " + sid + "; contractStatus: " + (c != null ? c.getStatus() : null), ex );
		}
		return cnt;
	}

	/**
	 * A null end or one after endMonth becomes endMonth's time; the clone gives the caller a new
	 * Date rather than endMonth's own state.
	 */
	private Date trimByMonthEnd( Date date )
	{
		if( date == null || TimeUtils.dateBefore( endMonth.getTime(), date ) )
		{
			date = (( Calendar )endMonth.clone()).getTime();
		}

		return date;
	}

	/**
	 * A null start or one before startMonth becomes startMonth's time, e.g. a service begun last
	 * month starts on the 1st here.
	 */
	private Date trimByMonthStart( Date date1 )
	{
		if( date1 == null || TimeUtils.dateBefore( date1, startMonth.getTime() ) )
		{
			date1 = (( Calendar )startMonth.clone()).getTime();
		}

		return date1;
	}

	private ConnectionSet connectionSet;
	private Connection con;
	private Connection conSlave;

	/**
	 * Each contract's emid and eid maps are held by a soft reference, so the collector may drop
	 * them under memory pressure; getTreeSet then rebuilds them on demand.
	 */
	private Map<Integer, SoftReference<Map<Integer, Map<Integer, TariffModuleTreeSet>>>> treeSetMap = new HashMap<>( 1024 ); // cid->emid->eid->tree Set
	private ServiceCostCache costCache = new ServiceCostCache();
	private AmountDetailCache amountDetailCache = new AmountDetailCache();
	private AddCostDetail addCostDetail = new AddCostDetail();
	private ServiceConfigCache configCache = new ServiceConfigCache();

	private PeriodicErrorManager errorManager;

	/**
	 * Looks up the tree set by cid, emid and eid, loading and caching it on a miss. With
	 * tariffList set the loaded set ignores these keys, but it is still stored once per key.
	 */
	private TariffModuleTreeSet getTreeSet( int cid, int emid, int eid, TariffModuleTreeSetDao dao )
		throws BGException
	{
		SoftReference<Map<Integer, Map<Integer, TariffModuleTreeSet>>> emidMapRef = treeSetMap.get( cid );
		Map<Integer, Map<Integer, TariffModuleTreeSet>> emidMap = emidMapRef != null ? emidMapRef.get() : null;
		if( emidMap == null )
			treeSetMap.put( cid, new SoftReference<>( emidMap = new HashMap<>( 8 ) ) );
		Map<Integer, TariffModuleTreeSet> eidMap = emidMap.get( emid );

		if( eidMap == null )
			emidMap.put( emid, eidMap = new HashMap<>( 8 ) );

		TariffModuleTreeSet result = eidMap.get( eid );

		if( result == null )
		{
			if( tariffList != null )
			{
				result = dao.getRealtimeTariffTreeSet( "npay", mid, tariffList );
			}
			else
			{
				result = dao.getRealtimeTariffTreeSet( cid, startMonth.getTime(), "npay", mid, emid, eid );
			}
			eidMap.put( eid, result );
		}

		return result;
	}

	/**
	 * Handed to the context only in pre-calc mode, and only when non-null.
	 */
	private Map<Integer, ModuleAmount> moduleAmountMap = null;
	private Map<Integer, ModuleAccount> moduleAccountMap = null;
	private Map<Integer, ModuleQuantity> moduleQuantityMap = null;

	/**
	 * Collects addCost values per item key during pricing and writes them to the monthly
	 * npay_add_cost_detail table of this mid. It reads cids, groups and log from the enclosing
	 * Calculator.
	 */
	class AddCostDetail
	{
		private String tableName;
		private Map<String, AddCostItem> cache = new HashMap<>( 100 );

		public AddCostDetail()
		{
		}

		public void init( Date month, int mid, Connection con )
		{
			// проверяем на наличие таблиц npay_add_cost_detail_200912
			tableName = ServerUtils.getModuleMonthTableName( "npay_add_cost_detail", month, mid );
			String query = null;
			try
			{
				// The table is created only if it is missing, then emptied, limited to the given
				// contracts when cids is set, else to the group's contracts when groups is set.
				// Errors are logged and not thrown, so the calculation goes on.
				if( !ServerUtils.tableExists( con, tableName ) )
				{
					query = "CREATE TABLE " + tableName + "( cid INT NOT NULL," + "sid INT NOT NULL," + "summa DECIMAL(15,2) NOT NULL,"
							+ "KEY cid(cid) )";

					Statement st = con.createStatement();
					st.executeUpdate( query );
					st.close();
				}

				// чистим таблицу
				query = "DELETE FROM " + tableName;
				if( Utils.notBlankString( cids ) )
				{
					query += " WHERE cid IN ( " + cids + ")";
				}
				else if( groups != 0 )
				{
					query += " WHERE cid IN (SELECT id FROM contract WHERE gr&?>0)";
				}
				PreparedStatement ps = con.prepareStatement( query );
				if( Utils.isBlankString( cids ) && groups != 0 )
				{
					ps.setLong( 1, groups );
				}
				ps.executeUpdate();
				ps.close();
			}
			catch( Exception ex )
			{
				log.error( ex.getMessage(), ex );
			}
		}

		public void addRecord( AddCostItem item )
		{
			// Items sharing a key replace each other, so the last addCost for that key is the one
			// written.
			cache.put( item.getKey(), item );
		}

		/**
		 * Inserts each cached item with its own executeUpdate on the caller's connection. In
		 * executeTask this runs with auto-commit off and is committed right after. Errors are
		 * logged and not thrown, so that commit still happens.
		 */
		public void flushCache( Connection con )
		{
			try
			{
				String query = "INSERT INTO " + tableName + " SET cid=?, sid=?, summa=?";
				PreparedStatement ps = con.prepareStatement( query );

				// HashMap values come in no fixed order, so insert order does not follow the
				// pricing order.
				for( AddCostItem item : cache.values() )
				{
					ps.setInt( 1, item.cid );
					ps.setInt( 2, item.sid );
					ps.setBigDecimal( 3, item.summa );
					ps.executeUpdate();
				}

				ps.close();
			}
			catch( Exception ex )
			{
				log.error( ex.getMessage(), ex );
			}
		}
	}
}
