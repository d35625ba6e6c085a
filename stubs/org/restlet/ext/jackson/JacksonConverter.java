package org.restlet.ext.jackson;

public class JacksonConverter
{
}
