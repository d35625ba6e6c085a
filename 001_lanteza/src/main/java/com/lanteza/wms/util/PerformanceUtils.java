package com.lanteza.wms.util;

// logging category of the performance and debug settings readers (see DebuggerUtils)
public class PerformanceUtils
{
}
