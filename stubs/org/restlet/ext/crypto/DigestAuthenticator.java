package org.restlet.ext.crypto;

public class DigestAuthenticator
{
}
