/*
 * Fills the response root node with the module's account list taken from the module setup, and
 * rejects a request without a positive module id.
 */
package seltevo.billing.server.npay.action;

import seltevo.billing.server.npay.action.base.ActionBase;
import seltevo.billing.server.npay.bean.ModuleAccountManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionModuleAccountList extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		if (mid > 0)
			buildList(rootNode, new ModuleAccountManager(moduleSetup).getModuleAccountList());
		else
			throw new BGIllegalArgumentException();
	}
}
