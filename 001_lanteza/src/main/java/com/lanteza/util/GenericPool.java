package com.lanteza.util;

public class GenericPool<T>
{
}
