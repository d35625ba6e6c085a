package com.lanteza.util;

public class BandwidthThrottlerTokenBased implements IBandwidthThrottler
{
}
