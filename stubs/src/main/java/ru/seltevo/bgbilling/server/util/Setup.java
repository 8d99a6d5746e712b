/* Stand-in for the billing host: the server settings (setup.properties) and the database they name. */
package ru.seltevo.bgbilling.server.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import ru.seltevo.common.Preferences;

public class Setup
    extends Preferences
{
    private static Setup setup;

    /** Reads the file named by the system property setup.file, by default setup.properties. */
    public static synchronized Setup getSetup()
    {
        if( setup == null )
        {
            Properties properties = new Properties();
            try( Reader reader = Files.newBufferedReader( Paths.get( System.getProperty( "setup.file", "setup.properties" ) ), StandardCharsets.UTF_8 ) )
            {
                properties.load( reader );
            }
            catch( IOException e )
            {
                throw new IllegalStateException( "Cannot read the settings file", e );
            }
            setup = new Setup();
            properties.stringPropertyNames().forEach( key -> setup.put( key, properties.getProperty( key ) ) );
        }
        return setup;
    }

    public Connection getDBConnectionFromPool()
    {
        try
        {
            return DriverManager.getConnection( get( "db.url" ), get( "db.user", "" ), get( "db.pswd", "" ) );
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    public Connection getDBSlaveConnectionFromPool()
    {
        return getDBConnectionFromPool();
    }

    /** The module's own settings: the key=value lines of its module.config. */
    public Preferences getModuleSetup( int mid )
    {
        try( Connection con = getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement( "SELECT config FROM module WHERE id=?" ) )
        {
            ps.setInt( 1, mid );
            ResultSet rs = ps.executeQuery();
            return new Preferences( rs.next() ? rs.getString( 1 ) : "" );
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
