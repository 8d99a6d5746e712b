/* Stand-in for the billing host: hands a client request to the server dispatcher in the same JVM. */
package seltevo.billing.module.admin;

import java.util.LinkedHashMap;
import java.util.function.Function;

import org.w3c.dom.Document;

import seltevo.billing.module.common.Request;
import seltevo.billing.server.ActionDispatcher;

public class TransferManager
{
    /** The server that answers requests; tests may wrap it to see what a panel sends. */
    public static Function<Request, Document> server = request -> ActionDispatcher.dispatch( request.getModule(), request.getAction(),
        new LinkedHashMap<>( request.getParameters() ) );

    public static Document getDocument( Request request )
    {
        return server.apply( request );
    }
}
