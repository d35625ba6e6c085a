package org.restlet.ext.httpclient;

public class HttpClientHelper
{
}
