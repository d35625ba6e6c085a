package org.restlet.service;

public class StatusService
{
}
