package org.restlet.data;

public class Status
{
}
