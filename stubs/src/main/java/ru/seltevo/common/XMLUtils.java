/* Stand-in for the billing host: XPath selection over DOM documents. */
package ru.seltevo.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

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

    public static List<Element> selectElements( Node node, String xpath )
    {
        try
        {
            NodeList nodes = (NodeList)XPathFactory.newInstance().newXPath().evaluate( xpath, node, XPathConstants.NODESET );
            List<Element> result = new ArrayList<>();
            for( int i = 0; i < nodes.getLength(); i++ )
            {
                result.add( (Element)nodes.item( i ) );
            }
            return result;
        }
        catch( XPathExpressionException e )
        {
            throw new IllegalArgumentException( xpath, e );
        }
    }

    /** The first element of that name below the node; null when there is none. */
    public static Element getElement( Node node, String name )
    {
        return selectElement( node, ".//" + name );
    }

    public static Node getNode( Node node, String name )
    {
        return getElement( node, name );
    }

    /** A new child element of the parent. */
    public static Element createElement( Element parent, String name )
    {
        Element element = parent.getOwnerDocument().createElement( name );
        parent.appendChild( element );
        return element;
    }
}
