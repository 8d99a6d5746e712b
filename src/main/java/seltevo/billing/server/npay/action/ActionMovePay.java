/*
 * Moves one service object from the request's contract to the contract given as cid_to. The object
 * id and both contract ids must be positive, and the object must belong to the source contract.
 * When closed-period checking is on, the object's start date must lie outside the closed period.
 */
package seltevo.billing.server.npay.action;

import seltevo.billing.server.npay.action.base.ActionBase;
import seltevo.billing.server.npay.bean.ServiceObject;
import seltevo.billing.server.npay.bean.ServiceObjectManager;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionMovePay extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
		int cidTo = getIntParameter("cid_to", 0);
		
		if(id > 0 && cid > 0 && cidTo > 0)
		{	
			ServiceObjectManager manager = new ServiceObjectManager(con, mid);
			ServiceObject object = manager.getServiceObject(id);
			// A row of another contract counts as not found.
			if(object == null || object.getContractId() != cid)
				throw new BGMessageException("Абонплата не найдена");
			
			Calendar closedDate = null;
			if((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionMovePay", mid, userID)) != null)
			{
				try
				{
					// Only date1 is checked, so an object that starts inside the closed period is
					// refused.
					ClosedDateChecker.checkDatesForDelete(closedDate, object.getDate1());
				}
				catch(BGMessageException ex)
				{
					throw new BGMessageException("Невозможно перенести абонплату, период которой пересекается с закрытым.");
				}
			}
			
			try
			{
				// Any error during the move is printed and reported with its text; a refused
				// closed-period check is thrown earlier, outside this try.
				manager.moveContractSevice(object, cid, cidTo, 0, userID);
				return;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new BGMessageException("Ошибка переноса: " + e.toString());
			}
		}
		else
			throw new BGIllegalArgumentException();
	}
}
