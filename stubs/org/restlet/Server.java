package org.restlet;

public class Server
{
}
