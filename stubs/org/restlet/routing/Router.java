package org.restlet.routing;

public class Router
{
}
