package org.restlet.ext.jackson;

public class JacksonRepresentation
{
}
