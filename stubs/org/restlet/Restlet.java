package org.restlet;

public class Restlet
{
}
