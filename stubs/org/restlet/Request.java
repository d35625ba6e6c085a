package org.restlet;

public class Request
{
}
