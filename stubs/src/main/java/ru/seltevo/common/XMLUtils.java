/* Stand-in for the billing host: XPath selection over DOM documents. */
package ru.seltevo.common;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtils
{
    public static Element selectElement( Node node, String xpath )
    {
        try
        {
            return (Element)XPathFactory.newInstance().newXPath().evaluate( xpath, node, XPathConstants.NODE );
        }
        catch( XPathExpressionException e )
        {
            throw new IllegalArgumentException( xpath, e );
        }
    }
}
