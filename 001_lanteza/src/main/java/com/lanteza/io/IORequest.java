package com.lanteza.io;

public class IORequest
{
}
