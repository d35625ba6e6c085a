package org.restlet.resource;

public class ServerResource
{
}
