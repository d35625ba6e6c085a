package org.restlet.data;

public class MediaType
{
}
