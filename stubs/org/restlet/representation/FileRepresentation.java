package org.restlet.representation;

public class FileRepresentation
{
}
