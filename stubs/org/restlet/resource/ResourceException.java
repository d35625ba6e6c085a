package org.restlet.resource;

public class ResourceException
{
}
