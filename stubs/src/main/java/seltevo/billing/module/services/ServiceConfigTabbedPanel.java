/* Stand-in for the billing host: a tab of a module's configuration window; setup is the server settings. */
package seltevo.billing.module.services;

import javax.swing.JPanel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.Request;

public abstract class ServiceConfigTabbedPanel
    extends JPanel
{
    protected Preferences setup = Setup.getSetup();
    protected String module;
    private int mid;

    public void init( String module, int mid )
    {
        this.module = module;
        this.mid = mid;
    }

    public abstract void setData();

    public int getModuleId()
    {
        return mid;
    }

    protected Document getDocument( Request request )
    {
        return TransferManager.getDocument( request );
    }

    /** The user's e-mail for the module, kept in the user's preferences. */
    protected void saveUserEmail( String module, String email )
    {
        java.util.prefs.Preferences.userNodeForPackage( ServiceConfigTabbedPanel.class ).put( module + ".email", email );
    }

    protected String getUserEmail( String module )
    {
        return java.util.prefs.Preferences.userNodeForPackage( ServiceConfigTabbedPanel.class ).get( module + ".email", "" );
    }
}
