package org.restlet.engine;

public class Engine
{
}
