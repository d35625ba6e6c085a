package org.restlet;

public class Application
{
}
