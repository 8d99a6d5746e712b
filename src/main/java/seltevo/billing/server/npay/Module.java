/*
 * Connects the npay subscription-fee module to the billing kernel and keeps each contract's fee
 * records in the per-module table npay_service_object_<mid> in step with contract events. On start
 * it registers listeners. Balance and limit changes try to lift a debt block, and a status-sum
 * message is added to web pages. The phone_abon module's events move fee records to another
 * contract. moduleAction handles close, wrap, delete, object move, create and object deletion by
 * editing that table, and for close and wrap it runs Recalculator over the affected months.
 * Unlocking and the status text both read DebetStatusManageConfig from the module setup.
 */
package seltevo.billing.server.npay;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.contract.object.bean.ModuleEntity;
import seltevo.billing.server.npay.bean.ServiceObject;
import seltevo.billing.server.npay.bean.ServiceObjectManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.naming.Context;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.CommonEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCloseEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCreateEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWebMessagesEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWrapEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ObjectMoveEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.SystemLimitChangedEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.modules.npay.server.bean.DebetStatusManageConfig;
import ru.seltevo.bgbilling.modules.npay.server.bean.event.DebetStatusManageAfterOpen;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.XMLDatabaseSerializer;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class Module extends ModuleBase
{
	private static final Logger log = Logger.getLogger(Module.class);
	
	/**
	 * Returned by getServerPackages.
	 */
	private static final String[] PACKAGES = { "seltevo.billing.server.npay" };

    /**
     * Writes every fee row of one contract, with the service title attached, to the XML writer
     * under the table's own name.
     */
    public void serializeContract(Connection con, int cid, int mid, XMLStreamWriter tables, boolean onlyCurrent) throws SQLException, XMLStreamException
	{
	    // Each module instance has its own table whose name ends in the module id; for example,
	    // mid 5 reads npay_service_object_5.
	    final String tableName = "npay_service_object_" + mid;
		// The LEFT JOIN keeps fee rows whose sid has no matching service row; their title comes
		// out null.
		String query = "SELECT service_object.*, service.title FROM " + tableName + " as service_object " +
				"LEFT JOIN service ON service.id=service_object.sid " +
				"WHERE cid=" + cid;

		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery(query);
		new XMLDatabaseSerializer(tables).addItemsFromRS(tableName, null, null, rs);
		st.close();
	}
	
	@Override
	public void start(Connection con, Context ctx, final BGModule module) throws BGException 
	{
		// The base start runs before any listener is registered. The final module parameter is
		// captured so that each listener reads the module id when its event arrives.
		super.start(con, ctx, module);
		
		// Balance changes and system limit changes both go through the same unlock path, so a
		// blocked contract is checked again whenever either one moves.
		EventProcessor.getInstance().addListener(new EventListener<ContractBalanceChangedEvent>() {
			@Override
			public void notify(ContractBalanceChangedEvent e, EventListenerContext ctx) throws BGException
			{
				unlockDebetStatus(module, e, ctx);
			}
		}, ContractBalanceChangedEvent.class);
		EventProcessor.getInstance().addListener(new EventListener<SystemLimitChangedEvent>() {
			@Override
			public void notify(SystemLimitChangedEvent e, EventListenerContext ctx) throws BGException
			{
				unlockDebetStatus(module, e, ctx);
			}
		}, SystemLimitChangedEvent.class);

		// Adds a message only when getStatus returns a non-blank sum. That needs the config to be
		// enabled, the contract to pass its filters and an unlock sum to be defined.
		EventProcessor.getInstance().addListener(new EventListener<ContractWebMessagesEvent>() {
			@Override
			public void notify(ContractWebMessagesEvent e, EventListenerContext ctx) throws BGException
			{
				int mid = module.getId();
				int cid = e.getContractId();

				Connection con = ctx.getConnection();
				Preferences moduleSetup = Setup.getSetup().getModuleSetup(mid);
	
				String status = getStatus(con, mid, cid);
				if(Utils.notBlankString(status)){
					// The template comes from the module setup key web.message.contract.open.summ,
					// with a built-in default; every ${status} placeholder is replaced by the
					// formatted sum.
					e.addMessage(
							moduleSetup.get("web.message.contract.open.summ", "Сумма необходимая для открытия договора: ${status}")
								.replaceAll("\\$\\{status\\}", status));
				}
			}
		}, ContractWebMessagesEvent.class);

		// Reacts only to events that carry a phone_abon parameter; the objectDeleted case of
		// CommonEvent is handled separately in moduleAction.
		EventProcessor.getInstance().addListener(new EventListener<CommonEvent>() {
			@Override
			public void notify(CommonEvent e, EventListenerContext ctx) throws BGException {
				// отдельно обрабатываем событие от модуля phone_abon
				boolean fromPhoneAbon = e.getParameter("phone_abon") != null; // если данное событие произошло от модуля phone_abon
				if (fromPhoneAbon) {
					// берем дополнительную информацию от события ->>
					int cidNew = Integer.valueOf(String.valueOf(e.getParameter("cidNew")));
					int entityMid = Integer.valueOf(String.valueOf(e.getParameter("entityMid")));
					int entityIdOld = Integer.valueOf(String.valueOf(e.getParameter("entityIdOld")));
					int entityIdNew = Integer.valueOf(String.valueOf(e.getParameter("entityIdNew")));
					Date dateOpen = (Date) e.getParameter("dateOpen");
					Date dateClose = (Date) e.getParameter("dateClose");

					ServiceObjectManager sm = new ServiceObjectManager(ctx.getConnection(), module.getId());
					try {
						// Takes the old contract's fee records bound to entity
						// entityMid/entityIdOld and passes each to wrapContractSevice. It uses the
						// target contract, the record's own object id, the new entity id, then the
						// close and open dates, in the same argument order as the
						// ContractWrapEvent branch.
						for (ServiceObject serviceObject : sm.getServiceObjectList(e.getContractId(), 0, entityMid, entityIdOld)) {
							sm.wrapContractSevice(serviceObject, cidNew, serviceObject.getObjectId(), entityIdNew, 0, dateClose, dateOpen);
						}

					} catch (Exception ex) {
						// A failure while moving services is reported back to the event processor.
						throw new BGException(ex);
					}
				}
			}
		}, CommonEvent.class);
	}
	
	/**
	 * Decides in three steps: an optional balance threshold, then whether the debt-status config
	 * is enabled, then the per-contract unlock. With processDependentSub on, a sub contract's
	 * super contract is handled first, then each of that contract's dependent subs in ascending id
	 * order.
	 */
	private void unlockDebetStatus(final BGModule module, Event e, EventListenerContext ctx) throws BGException
	{	
		int mid = module.getId();
		int cid = e.getContractId();
		log.debug("Process unlockDebetStatus cid:" + cid + "; event:" + e.toString());

		Connection con = ctx.getConnection();
		// Общий для модуля параметр: если он больше нуля, разблокировка выполняется только при балансе не ниже него.
		BigDecimal unlockLimit = Setup.getSetup().getModuleSetup(mid).getBigDecimal("debet.npay.unlock.balance.limit", BigDecimal.ZERO);
		if (unlockLimit.compareTo(BigDecimal.ZERO) > 0) {
			// проверяем баланс - если он < unlockLimit выходим
			try (BalanceUtils bu = new BalanceUtils(con)) {
				if (bu.getBalance(new Date(), cid).compareTo(unlockLimit) < 0) {
					return;
				}
			}
		}

		DebetStatusManageConfig config = new DebetStatusManageConfig(Setup.getSetup().getModuleSetup(mid));
		if(config.isEnable())
		{
			ContractManager contractManager = new ContractManager(con);
			ContractStatusManager contractStatusManager = new ContractStatusManager(con);
			// The contract is returned whether or not it was unlocked, so the dependent-sub
			// handling below works from it either way.
			Contract contract = unlockDebetStatus(con, mid, config, contractManager, contractStatusManager, cid);

			if(config.isProcessDependentSub())
			{
				// The starting contract's id is recorded first. When it is a sub contract, the
				// loop over its super contract's dependents then skips it instead of unlocking it
				// a second time.
				Set<Integer> processedCids = new HashSet<Integer>();
				// чтобы в процессе добавлений подключаемых, договор не обрабатывался повторно
				processedCids.add(contract.getId());

				// для дополнительвно, если это дополнительный - обрабатываем основной сначала
				if(contract.isSub())
				{
					contract = unlockDebetStatus(con, mid, config, contractManager, contractStatusManager, contract.getSuperId());
				}

				// The dependent list is converted to integers and sorted; for example, ids 12 and
				// 7 are processed as 7 then 12.
				List<Integer> cids = Utils.toIntegerList(contract.getDependSubList());
				Collections.sort(cids);
				
				for(Integer subContractId : cids)
				{
					// Set.add returns false for an id already seen, so duplicates in the list are
					// processed once.
					if(processedCids.add(subContractId))
					{
						unlockDebetStatus(con, mid, config, contractManager, contractStatusManager, subContractId);
					}
				}
			}

			contractManager.recycle();
			contractStatusManager.recycle();
		}
	}
	
	/**
	 * Unlocks one contract only if it is not closed (no end date, or today before it), the
	 * config's group and status filters accept it, and, when the service check is on, it has at
	 * least one fee record.
	 */
	private Contract unlockDebetStatus(Connection con, int mid, DebetStatusManageConfig config, ContractManager contractManager, ContractStatusManager contractStatusManager, int cid) throws BGException
	{
		Contract contract = contractManager.getContractById(cid);
		if((contract.getDateTo() == null || TimeUtils.dateBefore(new Date(), contract.getDateTo())) && // не закрытый
				config.isEnableForContract(contract) && // фильтрация по группе, статусу
				( !config.isCheckServiceObjectList() || // наличие услуг
						new ServiceObjectManager(con, mid).getServiceObjectList(cid, null).size() > 0
						)
			)
		{
			// если хватает на разблокировку
			BigDecimal unlockSumm = config.getSummaForUnlock(con, mid, contract);
			// Only a sum of exactly zero unlocks. A null sum means none could be determined, and
			// any other value leaves the status unchanged.
			if(unlockSumm!=null && unlockSumm.compareTo(BigDecimal.ZERO) == 0)
			{
				// The new status runs from now with no end date, and its code is the config's next
				// status after the current one.
				ContractStatus status = new ContractStatus();
				status.setContractId(cid);
				status.setStatus(config.getNextStatus(contract.getStatus()));
				status.setDateFrom( new Date() );
				status.setDateTo(null);
				status.setComment("Разблокирован модулем абонплат по достаточному платежу");
				contractStatusManager.changeStatus(status, Integer.valueOf(0), true);
				
				// производим пересчет разблокированных договоров
				Recalculator recalc = new Recalculator( 
						mid
						, new GregorianCalendar()
						, ""
						, config.getServiceSet()
						, String.valueOf(cid)
						, ""
						);

				recalc.init(Setup.getSetup());
				recalc.run();
				
				// Published after both the status change and the recalculation, so listeners see
				// the recalculated contract.
				EventProcessor.getInstance().publish(new DebetStatusManageAfterOpen(mid, cid));
			}
		}
		return contract;
	}

	@Override
	public void moduleAction(ServerContext ctx, int mid, Event event) throws Exception {
		// The base handler runs first. Exceptions inside the type dispatch below are logged and
		// not rethrown, but one from the base call does propagate.
		super.moduleAction(ctx, mid, event);

		int cid = event.getContractId();
		try{
			// при закрытии договора установить для всех услуг дату окончания
			if(event instanceof ContractCloseEvent)
			{
				ContractCloseEvent ccEvent = (ContractCloseEvent)event;
				Connection con = ctx.getConnection();
				ServiceObjectManager sm = new ServiceObjectManager(con, mid);
				// During the check phase, the first fee record with no start date sets an error
				// naming its service, and the scan stops there.
				if(ccEvent.isCheck())
				{
					for(ServiceObject object : sm.getServiceObjectList(cid, 0, -1, -1))
					{
						if(object.getDate1()==null){
							ccEvent.setError("Невозможно закрытие, абонплата "+object.getServiceTitle()+" не имеет даты открытия.");
							break;
						}
					}
				}
				else
				{
                    // In the apply phase, an end date that is missing or later than the close date
                    // is pulled back to the close date, while earlier end dates are kept.
                    // didUpdate limits recalculation to when something changed.
                    boolean didUpdate = false;
					for(ServiceObject object : sm.getServiceObjectList(cid, 0, -1, -1))
					{
						if(object.getDate2()==null || object.getDate2().after(ccEvent.getDate()))
						{
							object.setDate2(ccEvent.getDate());
							sm.updateServiceObject(object);
							didUpdate = true;
						}
					}
                    if(didUpdate) {
                        // The setting defaults to 0, which recalculate treats as doing nothing.
                        int recalcOnServiceChange = Setup.getSetup().getModuleSetup(mid).getInt("recalculate.on.service.change", 0);
                        recalculate(recalcOnServiceChange, ccEvent.getDate(), cid + "", mid, con, "Перерасчет абонплаты по закрытию договора");
                    }
				}
			}
			// пи переоформлении установить дату1 и создать как подключеные у целевого договора
			else if(event instanceof ContractWrapEvent)
			{
				ContractWrapEvent cwEvent = (ContractWrapEvent)event;
				Connection con = ctx.getConnection();
				ServiceObjectManager sm = new ServiceObjectManager(con, mid);
				if(cwEvent.isCheck())
				{
					for(ServiceObject object : sm.getServiceObjectList(cid, 0, 0, 0))
					{
						if(object.getDate1()==null){
							cwEvent.setError("Невозможно переоформление, абонплата "+object.getServiceTitle()+" не имеет даты открытия.");
							break;
						}
					}
				}
				else
				{
					for(ServiceObject serviceObject : sm.getServiceObjectList(cid, 0, 0, 0))
					{
						// Old object ids are mapped to the target contract's objects; an unmapped
						// id becomes 0.
						Integer objectId = cwEvent.getObjectMap().get(serviceObject.getObjectId());
						
						if(objectId==null) objectId = 0;
						
						int newEntityId = 0;
						
						// перепривязываем объекты для услуг
						if(serviceObject.getEntityId() > 0 )
						{
							newEntityId = cwEvent.getNewEntityId(serviceObject.getEntityMid(), serviceObject.getEntityId());
						}
						// записываем новую запись для целевого дояг
						sm.wrapContractSevice(serviceObject, cwEvent.getToContractId(), objectId, newEntityId, 0, cwEvent.getDateClose(), cwEvent.getDateOpen());
					}
					
					// Mode 1 is forced here regardless of the setting, so both the source and
					// target contracts are recalculated from the close date's month onward.
					recalculate(1, cwEvent.getDateClose(), cid+","+cwEvent.getToContractId(), mid, con, "Переоформление абонплаты");
				}
			}
			else if(event instanceof ContractDeleteEvent)
			{
				ContractDeleteEvent cdEvent = (ContractDeleteEvent)event;
				Connection con = ctx.getConnection();
				// The check phase for deletion does nothing; rows are removed only in the apply
				// phase.
				if(!cdEvent.isCheck())
				{
					// очищаем абонплаты по договору
					final String tableName = "npay_service_object_" + mid;
					String query = "DELETE FROM " + tableName + " WHERE cid=" + cid;
					Statement st = con.createStatement();
					st.executeUpdate(query);
					st.close();
				}
			}
			else if(event instanceof ObjectMoveEvent)
			{
				// Detaches the moved object from every fee row in this module's table by setting
				// oid to 0, in both phases.
				Connection con = ctx.getConnection();
				final String tableName = "npay_service_object_" + mid;
				String query = "UPDATE " + tableName + " SET oid=0 WHERE oid=?";
				PreparedStatement psUpdate = con.prepareStatement(query);
				psUpdate.setInt(1, ((ObjectMoveEvent)event).getObjectId());
				psUpdate.executeUpdate();
				psUpdate.close();
			}
			else if(event instanceof ContractCreateEvent)
			{
				ContractCreateEvent ccEvent = (ContractCreateEvent)event;
				Connection con = ctx.getConnection();
				
				if(!ccEvent.isCheck())
				{
					// The contract's pattern may list services under
					// data/modules/npay[@mid=...]/addServices. Each item's sid attribute becomes a
					// fee record that spans the new contract's dates.
					Document dataDoc = ccEvent.getPattern().getData();
					if(dataDoc != null)
					{
						Element addServices = XMLUtils.selectElement(dataDoc,  "data/modules/npay[@mid="+mid+"]/addServices");
						if(addServices != null)
						{
							ServiceObjectManager serviceObjectManager = new ServiceObjectManager(con, mid);
							
							NodeList nodes = addServices.getElementsByTagName("item");
							
							for(int i=0;i < nodes.getLength();i++)
							{
								Element item = (Element) nodes.item(i);
								
								// заполняем объект абонплаты
								ServiceObject service = new ServiceObject();
								service.setContractId(cid);
								service.setDate1(ccEvent.getDateFrom());
								service.setDate2(ccEvent.getDateTo());
								service.setServiceId(Utils.parseInt(item.getAttribute("sid")));
								service.setComment("");
								
								// если сервис указан в конфиге устанавливаем его
								if(service.getServiceId() > 0){
									serviceObjectManager.updateServiceObject(service);
								}
							}
						}
					}
				}
			}
			else if(event instanceof CommonEvent){
				CommonEvent comEvent = (CommonEvent)event;
				Connection con = ctx.getConnection();
				// Removes this contract's fee rows bound to the deleted entity. The objectMid and
				// objectId parameters are cast to Integer, so they must arrive as Integer values.
				if(comEvent.getParameter("objectDeleted") != null){
					// удаляем абонплаты, привязанные к удаляемому объекту
					final String tableName = "npay_service_object_" + mid;
					String query = "DELETE FROM " + tableName + " WHERE ";
					query += " cid = ? ";
					query += " AND emid = ? ";
					query += " AND eid = ? ";
					PreparedStatement psUpdate = con.prepareStatement(query);
					psUpdate.setInt(1, comEvent.getContractId());
					psUpdate.setInt(2, (Integer) comEvent.getParameter("objectMid"));
					psUpdate.setInt(3, (Integer) comEvent.getParameter("objectId"));
					psUpdate.executeUpdate();
					psUpdate.close();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Only modes 1 and 2 do anything. Mode 2 recalculates the current month alone. Mode 1 also
	 * adds the month of date, then each following month, while monthsDelta(cal, now) stays
	 * positive.
	 */
	private void recalculate(int recalcOnServiceChange, Date date, String cids, int mid, Connection con, String comment) {
		if(recalcOnServiceChange < 1 || recalcOnServiceChange > 2)
			return;
		
        // A TreeSet of Calendar orders the months by time, so the runs go oldest first and equal
        // instants collapse into one.
        SortedSet<Calendar> monthsForRecalc = new TreeSet<>();
        monthsForRecalc.add(Calendar.getInstance());

        if(recalcOnServiceChange == 1){
            Calendar cal = TimeUtils.convertDateToCalendar(date);
            Calendar now = new GregorianCalendar();
            while (TimeUtils.monthsDelta(cal, now) > 0) {
                monthsForRecalc.add((Calendar) cal.clone());
                cal.add(Calendar.MONTH, 1);
            }
        }

        for (Calendar month : monthsForRecalc) {
            // Each month gets its own Recalculator over the comma-separated contract ids, and each
            // is initialised before executeTask.
            Recalculator recalculator = new Recalculator(mid, month, null, 0, cids, comment);
            recalculator.init(Setup.getSetup());
            recalculator.executeTask();
        }
	}
	
	public String[] getServerPackages() 
	{
		return PACKAGES;
	}
	
	/**
	* Получение дополнительных полей для объекта
	*/
	public List<ModuleEntity> getObjectEntities(Connection con, int mid, int objectId) throws BGException{
		// список данных полей
		List<ModuleEntity> result = new ArrayList<>();
		
		try
		{
			// Builds one entity for each fee record bound to the object, labelled with a fixed
			// name and showing the service title and its start-to-end period; any failure is
			// wrapped in BGException.
			ServiceObjectManager manager = new ServiceObjectManager(con, mid);
			for(ServiceObject object :manager.getServiceObjectListForObject(objectId))
			{
				ModuleEntity entity = new ModuleEntity();
				entity.setName("Абонплата");
				entity.setData(object.getServiceTitle());
				entity.setPeriod(TimeUtils.formatPeriod(object.getDate1(), object.getDate2()));
				result.add(entity);
			}
		}
		catch (Exception e) {
			throw new BGException(e);
		}
		
		return result;
	}
	
	/**
	 * Возвращает отформатированную сумму, необходимую для открытия договора,
	 * или пустую строку, если она не определена.
	 */
	public String getStatus(Connection con, int mid, int cid) throws BGException {
		// Stays empty when the config is disabled, when the contract fails the filters, when the
		// sum is null, or when computing it throws (the error is logged).
		String result="";
		DebetStatusManageConfig config = new DebetStatusManageConfig(Setup.getSetup().getModuleSetup(mid));
		if(config.isEnable())
		{
			ContractManager contractManager = new ContractManager(con);
			Contract contract = contractManager.getContractById(cid);
			// The manager is recycled right after the lookup, since only the contract object is
			// needed afterwards.
			contractManager.recycle();
			// Uses the same group, status and service-presence tests as the unlock path, but
			// without its closed-contract test.
			if(		config.isEnableForContract(contract) && // фильтрация по группе, статусу
					( 		!config.isCheckServiceObjectList() || // наличие услуг
							new ServiceObjectManager(con, mid).getServiceObjectList(cid, null).size() > 0
					)
			)
			{
				try {
					BigDecimal unlockSumm = config.getSummaForUnlock(con, mid, contract);
					
					if(unlockSumm !=null)
					{
						result = Utils.formatBigDecimalSumm(unlockSumm);
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		
		return result;
	}
}
