package org.restlet.representation;

public class Representation
{
}
