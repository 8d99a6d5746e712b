/*
 * Read-only directory of module amounts. loadDir requests "ModuleAmountList" from the npay module
 * and appends one id-title entry for each item element. A null document leaves the list unchanged,
 * and a non-numeric id makes Integer.parseInt throw NumberFormatException. addValue refuses with
 * -1 and removeValue does nothing.
 */
package seltevo.billing.module.services.npay;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.tariff.directory.DefaultDirectory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

public class ModuleServiceAmountDirectory extends DefaultDirectory
{
	@Override
	protected void loadDir( int mid )
	{
		Request request = new Request();
		request.setModule( "npay" );
		request.setAction( "ModuleAmountList" );
		request.setModuleId( String.valueOf( mid ) );
		Document doc = getDoc( request );
		if (doc != null)
		{
			for( Element item : XMLUtils.selectElements( doc.getDocumentElement(), "/data/list/item" ) )
			{
				IdTitle di = new IdTitle();
				di.setTitle( item.getAttribute( "title" ) );
				di.setId( Integer.parseInt( item.getAttribute( "id" ) ) );
				items.add( di );
			}
		}
	}

	@Override
	public int addValue( String value )
	{
		return -1;
	}

	@Override
	public void removeValue( int code )
	{

	}
}
