package com.lanteza.util;

public class FileUtils
{
}
