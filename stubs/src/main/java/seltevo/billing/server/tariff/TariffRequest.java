/* Stand-in for the billing host: a request to the old tariff engine, with request and response parameters. */
package seltevo.billing.server.tariff;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TariffRequest
{
    private final Map<String, Object> requestParams = new LinkedHashMap<>();
    private final Map<String, Object> responseParams = new LinkedHashMap<>();
    private final List<String> history = new ArrayList<>();
    private boolean accepted;

    public Object getRequestParam( String name )
    {
        return requestParams.get( name );
    }

    public void setRequestParam( String name, Object value )
    {
        requestParams.put( name, value );
    }

    public Object getResponseParam( String name )
    {
        return responseParams.get( name );
    }

    public void setResponseParam( String name, Object value )
    {
        responseParams.put( name, value );
    }

    /** True once a node has taken the request; processForChilds stops then. */
    public boolean wasAccepted()
    {
        return accepted;
    }

    public void setAccepted()
    {
        accepted = true;
    }

    public void addHistoryMsg( String message )
    {
        history.add( message );
    }

    @Override
    public String toString()
    {
        return "accepted: " + accepted + "\nrequest: " + requestParams + "\nresponse: " + responseParams + "\nhistory: " + history;
    }
}
