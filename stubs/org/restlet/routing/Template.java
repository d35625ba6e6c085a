package org.restlet.routing;

public class Template
{
}
