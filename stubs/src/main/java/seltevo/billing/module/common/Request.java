/* Stand-in for the billing host: a client request, a module's action with its parameters. */
package seltevo.billing.module.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request
{
    private String module;
    private String action;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public String getModule()
    {
        return module;
    }

    public void setModule( String module )
    {
        this.module = module;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction( String action )
    {
        this.action = action;
    }

    public void setModuleId( int mid )
    {
        setAttribute( "mid", mid );
    }

    public void setModuleId( String mid )
    {
        setAttribute( "mid", mid );
    }

    public void setContractId( int cid )
    {
        setAttribute( "cid", cid );
    }

    /** A null value leaves the parameter out. */
    public void setAttribute( String name, Object value )
    {
        if( value == null )
        {
            parameters.remove( name );
        }
        else
        {
            parameters.put( name, String.valueOf( value ) );
        }
    }

    /** The period as the parameters date1 and date2. */
    public void setPeriod( String date1, String date2 )
    {
        setAttribute( "date1", date1 );
        setAttribute( "date2", date2 );
    }

    public Map<String, String> getParameters()
    {
        return parameters;
    }
}
