package org.restlet.ext.xml;

public class DomRepresentation
{
}
