package org.restlet.ext.xstream;

public class XstreamRepresentation
{
}
