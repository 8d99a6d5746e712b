/*
 * Fills the response root node with the module's amount list from the module setup; unlike the
 * account list action, it does not check the module id.
 */
package seltevo.billing.server.npay.action;

import seltevo.billing.server.npay.action.base.ActionBase;
import seltevo.billing.server.npay.bean.ModuleAmountManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionModuleAmountList extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		buildList(rootNode, new ModuleAmountManager(moduleSetup).getModuleAmountList());
	}
}
