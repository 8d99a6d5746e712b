/*
 * Applies a bulk change to the service objects of the listed contracts. "add" creates one object
 * for each contract and service id, with a count and a date range; "wrap" ends or splits the
 * matching existing objects at a date. Contract and service ids arrive as text lists, and any type
 * other than these two does nothing.
 */
package seltevo.billing.server.npay.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractModuleManager;
import seltevo.billing.server.npay.action.base.ActionBase;
import seltevo.billing.server.npay.bean.ServiceObject;
import seltevo.billing.server.npay.bean.ServiceObjectManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionContractGroupOperation extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String cids = getParameter("cids");
		String pays = getParameter("pays");
		int col = getIntParameter("col", -1);
		Date fromDate = getDateParameter("fromDate");
		Date toDate = getDateParameter("toDate");
		// The type defaults to "add".
		String type = getParameter("type", "add");

		if("add".equals(type))
		{
			if(col <= 0)
				throw new BGMessageException("Некорректно установлено количество абонплат!");
			if(fromDate == null)
				throw new BGMessageException("Не установлена дата открытия абонплаты!");

			List<Integer> cidsList = Utils.toIntegerList(cids);
			List<Integer> paysList = Utils.toIntegerList(pays);

			Date curDate = new Date();

			ServiceObjectManager som = new ServiceObjectManager(con, mid);
			ContractModuleManager cmm = new ContractModuleManager(con);

			for(Integer curCid : cidsList)
			{
				// Contracts not attached to this module are skipped without error.
				if(!cmm.getContractModuleSet(curCid).contains(mid))
					continue;
				for(Integer curPay : paysList)
				{
					// Every created object gets the same comment stamped with today's date; toDate
					// may be null.
					ServiceObject so = new ServiceObject();
					so.setCol(col);
					so.setComment("Установлено групповой операцией от " + TimeUtils.formatDate(curDate));
					so.setContractId(curCid);
					so.setDate1(fromDate);
					so.setDate2(toDate);
					so.setServiceId(curPay);
					som.updateServiceObject(so);
				}
			}
		}
		else if("wrap".equals(type))
		{
			if(fromDate == null)
				throw new BGMessageException("Не установлен период разрыва!");

			ServiceObjectManager som = new ServiceObjectManager(con, mid);
			List<Integer> cidsList = Utils.toIntegerList(cids);
			List<Integer> paysList = Utils.toIntegerList(pays);
			try
			{
				for(Integer cid : cidsList)
				{
					// fromDate is passed as the lookup date, and objects whose service id is not
					// in pays are left unchanged.
					List<ServiceObject> soList = som.getServiceObjectList(cid, fromDate);
					for(ServiceObject so : soList)
					{
						if(paysList.contains(so.getServiceId()))
						{
							// With both dates the object is wrapped over fromDate to toDate; with
							// only fromDate, its end date is set to fromDate, closing it there.
							if(toDate != null)
								som.wrapContractSevice(so, so.getContractId(), 0, 0, userID, fromDate, toDate);
							else
							{
								so.setDate2(fromDate);
								som.updateServiceObject(so);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				// Any failure is printed and replaced by a generic message, so the caller does not
				// see the cause.
				e.printStackTrace();
				throw new BGMessageException("Произошла непредвиденная ошибка!");
			}
		}
	}
}
