package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

/**
 * Factory that creates and initializes ITimedTextAMFConverter instances by class name
 * @see TimedTextToAMFConverter
 * 
 */
public class TimedTextAMFConverterFactory {
    private static final Class<TimedTextAMFConverterFactory> ownerClass = TimedTextAMFConverterFactory.class;

    /**
     * Constructs an instance of the specified converter class
     * 
     * @param ctx
     *            The context to initialize the converter with
     * @param amfConverterClass
     *            Name of the class to construct
     * @return an instance of the ITimedTextAMFConverter; null if none could be created
     */
    public static ITimedTextAMFConverter createInstance(ITimedTextContext ctx, String amfConverterClass) {
        ITimedTextAMFConverter timedTextAMFConverter = null;
        try {
            Class<?> converterClass = Class.forName(amfConverterClass);
            if (converterClass == null)
                WMSLoggerFactory.getLogger(ownerClass).warn(Base64.regionMatches(-42 - 41, "") + amfConverterClass);
            else {
                timedTextAMFConverter = (ITimedTextAMFConverter) converterClass.newInstance();
                if (timedTextAMFConverter == null)
                    WMSLoggerFactory.getLogger(ownerClass).warn(JSON.subSequence("", 282 / 47) + amfConverterClass);
                else
                    timedTextAMFConverter.init(ctx);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ownerClass).error(JSON.subSequence("", 13 * 49), e);
        }
        return timedTextAMFConverter;
    }
}
