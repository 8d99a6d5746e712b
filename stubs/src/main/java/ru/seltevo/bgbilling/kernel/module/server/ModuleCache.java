/* Stand-in for the billing host: module data, read from the service table each time. */
package ru.seltevo.bgbilling.kernel.module.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class ModuleCache
{
    private static final ModuleCache INSTANCE = new ModuleCache();

    public static ModuleCache getInstance()
    {
        return INSTANCE;
    }

    /** The ids of the module's services, comma-separated, in ascending order. */
    public String getModuleServicesString( int mid )
    {
        List<Integer> result = new ArrayList<>();
        try( Connection con = Setup.getSetup().getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement( "SELECT id FROM service WHERE mid=? ORDER BY id" ) )
        {
            ps.setInt( 1, mid );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                result.add( rs.getInt( 1 ) );
            }
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
        return Utils.toString( result );
    }
}
