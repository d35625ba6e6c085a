package org.restlet.ext.simple;

public class HttpsServerHelper
{
}
