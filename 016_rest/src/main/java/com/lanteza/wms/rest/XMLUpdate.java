/*
 * Works in place by recursing from the root element: the document is changed and nothing is
 * returned.
 */
package com.lanteza.wms.rest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Prepares a configuration document read from a file for an update: the white-space text between
 * elements is dropped, so that nodes added and removed by the update don't leave stray blank lines and
 * the indenting writer lays the whole file out anew.
 */
public class XMLUpdate
{
	/**
	 * xmlFilename is never read, and a null document or a missing root is skipped.
	 */
	public static void UpdateXMLDocument(Document doc, String xmlFilename)
	{
		if (doc != null && doc.getDocumentElement() != null)
			removeWhiteSpace(doc.getDocumentElement());
	}

	private static void removeWhiteSpace(Node node)
	{
		NodeList children = node.getChildNodes();
		// Only a node that has element children loses its blank text, so a leaf element such as
		// <Name> keeps its text even when that text is all spaces.
		boolean hasElements = false;
		for (int i = 0; i < children.getLength(); i++)
			hasElements |= children.item(i).getNodeType() == Node.ELEMENT_NODE;
		// Walks backwards because the NodeList is live: removing item i shifts only the later
		// items, and those have already been visited.
		for (int i = children.getLength() - 1; i >= 0; i--)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
				removeWhiteSpace(child);
			else if (hasElements && child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty())
				node.removeChild(child);
		}
	}
}
