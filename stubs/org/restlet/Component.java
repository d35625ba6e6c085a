package org.restlet;

public class Component
{
}
