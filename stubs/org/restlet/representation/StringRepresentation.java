package org.restlet.representation;

public class StringRepresentation
{
}
