package org.restlet.security;

public class User
{
}
