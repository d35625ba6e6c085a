package com.lanteza.wms.stream.publish;


public interface IPublishingProvider
{

}
