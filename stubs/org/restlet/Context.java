package org.restlet;

public class Context
{
}
