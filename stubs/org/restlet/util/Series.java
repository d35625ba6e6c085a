package org.restlet.util;

public class Series
{
}
