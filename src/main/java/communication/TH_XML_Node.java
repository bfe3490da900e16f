/*
 * Static helpers over a W3C DOM tree. getChildNode returns the first direct child whose node name
 * matches the search string, ignoring case. replaceTextContent uses it to overwrite that child's
 * text. showNode walks a subtree recursively and writes one indented line per node to the TCP
 * server log window.
 */
package communication;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TH_XML_Node
{
	public static Node getChildNode(Node parentNode, String search)
	{
		try
		{
			Node antwortnode = null;
			
			NodeList list = parentNode.getChildNodes();
			int length = list.getLength();
			
			length = list.getLength();
			nextnode:
			for(int i = 0; i < length; i++)
			{
				parentNode = list.item(i);
				// compareToIgnoreCase returns 0 only on a case-insensitive match, so "name" finds
				// a child called "NAME". The labelled break keeps the first match, and null is
				// returned when no child matches or the list is empty.
				if(parentNode.getNodeName().compareToIgnoreCase(search) == 0)
				{
					antwortnode = parentNode;
					break nextnode;
				}
			}
			return antwortnode;
		}
		catch(Exception e)
		{
			TH_Utility.exceptionlog(e, true, true);
		}
		return (Node) null;
	}
	
	public static void replaceTextContent(Node parentNode, String search, String value)
	{
		try
		{
			// The parameter is reassigned to the matched child, so setTextContent replaces all
			// content of that child, not of the parent passed in.
			parentNode = getChildNode(parentNode, search);
			parentNode.setTextContent(value);
		}
		catch(DOMException dome)
		{
			TH_Utility.exceptionlog(dome, true, true);
		}
	}
	
	public static void showNode(Node node, int deep)
	{
		try
		{
			String einruecken = "";
			for(int i = 0; i < deep; i++)
			{
				// Each level adds two spaces, so deep 2 gives four spaces of indent.
				einruecken += "  ";
			}
			NodeList childlist = node.getChildNodes();
			int childlength = childlist.getLength();
			// A node without children prints its name and text content on one line. Any other node
			// prints only its name, then recurses into each child with deep + 1.
			if(childlength == 0)
			{
				Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer(einruecken + node.getNodeName() + 
						">" + " :" + node.getTextContent() + "\n");
			}
			else
			{
				Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer(einruecken + node.getNodeName() + 
						"\n");
				for(int childindex = 0; childindex < childlength; childindex++)
				{
					Node childnode = childlist.item(childindex);
					showNode(childnode, deep + 1);
				}
			}
		}
		catch(DOMException dome)
		{
			TH_Utility.exceptionlog(dome, true, true);
		}
	}
}
