package com.lanteza.wms.admin;

// management interface of AdminServerNotifier: it offers notifications only, no attributes or operations
public interface AdminServerNotifierMBean
{
}
