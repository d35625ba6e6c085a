package org.restlet.data;

public class Protocol
{
}
