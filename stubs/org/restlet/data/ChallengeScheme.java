package org.restlet.data;

public class ChallengeScheme
{
}
