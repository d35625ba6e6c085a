package org.restlet;

public class Response
{
}
