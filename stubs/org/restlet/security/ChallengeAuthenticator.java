package org.restlet.security;

public class ChallengeAuthenticator
{
}
