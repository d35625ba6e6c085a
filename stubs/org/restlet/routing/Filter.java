package org.restlet.routing;

public class Filter
{
}
