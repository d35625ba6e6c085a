/*
 * Dispatches reflective calls to a single bound handler method and absorbs their failures. The
 * constructor fixes a Method and the object it runs on. Each invoke overload packs its arguments,
 * in order, into an Object array and passes them to Method.invoke. Any exception is caught and
 * logged with functionName, so callers get no result and no thrown error. The caller must pick the
 * overload whose argument list matches the target method's parameters, because a mismatch only
 * shows up as a logged IllegalArgumentException.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
  Class targetClass = null;
  /**
   * The method actually called by every overload; its parameter count and types must match the
   * overload used.
   */
  Method targetMethod = null;
  String functionName = null;
  /**
   * Receiver for all overloads except the four-argument IClient one; for a static method
   * Method.invoke ignores it, so null is allowed there.
   */
  Object target = null;
  
  /**
   * References are stored without checks; a null targetMethod only fails later as a
   * NullPointerException that invoke catches and logs.
   */
  public ModuleFunction(Class targetClass, Method targetMethod, String functionName, Object target)
  {
    this.targetClass = targetClass;
    this.targetMethod = targetMethod;
    this.functionName = functionName;
    this.target = target;
  }
  
  public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
  {
    try
    {
      // A non-static method with a null target throws NullPointerException here, which lands in
      // the catch below like any handler failure.
      this.targetMethod.invoke(this.target, new Object[] { httpSession, req, resp });
    }
    catch (Exception e)
    {
      // The message is a prefix from a helper call, then functionName and a closing parenthesis;
      // the exception is passed along so its stack trace is logged.
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(61 * 59, "f~g}xq=") + this.functionName + ")", e);
    }
  }
  
  public void invoke(String name, IClient client, RequestFunction function, AMFDataList params)
  {
    try
    {
      // The name comes first, ahead of the client, function and params, so the handler's first
      // parameter must be the String.
      this.targetMethod.invoke(this.target, new Object[] { name, client, function, params });
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(24 - 23, "hluknc/") + this.functionName + ")", e);
    }
  }
  
  /**
   * Because the receiver is chosen per call, one ModuleFunction can serve many objects whose
   * classes declare the same method.
   */
  public void invoke(IClient client, RequestFunction function, AMFDataList params, Object instance)
  {
    try
    {
      // Unlike the other overloads, the receiver here is the caller-supplied instance, not the bound
      // target. The three request values are passed as the method's only arguments.
      this.targetMethod.invoke(instance, new Object[] { client, function, params });
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(-8 + 22, "gaf~yv<") + this.functionName + ")", e);
    }
  }
  
  public void invoke(Object result)
  {
    try
    {
      // Wrapping result in an explicit array keeps it a single argument; if result were itself an
      // Object[], passing it directly would spread its elements across the parameters instead.
      this.targetMethod.invoke(this.target, new Object[] { result });
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.subSequence("gaf~yv<", 41 - -5) + this.functionName + ")", e);
    }
  }
  
  public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
  {
    try
    {
      // This overload and the SanJose one share an argument shape, and Java picks between them by
      // the compile-time type of httpSession.
      this.targetMethod.invoke(this.target, new Object[] { httpSession, req, resp });
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.subSequence("jjsilm!", 120 + 11) + this.functionName + ")", e);
    }
  }
  
  public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] result)
  {
    try
    {
      // A byte[] is not an Object[], so it stays one argument and reaches the handler as the same
      // array reference.
      this.targetMethod.invoke(this.target, new Object[] { httpSession, req, resp, result });
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(37 - 28, "`d}cfk'") + this.functionName + ")", e);
    }
  }
  
  public void invoke(HTTPStreamerSessionCupertino httpSession, byte[] result)
  {
    try
    {
      // The handler receives the session and the byte array in that order; a handler declared with
      // other parameter types fails and is only logged.
      this.targetMethod.invoke(this.target, new Object[] { httpSession, result });
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.subSequence("mkphcl\"", 961 / 223) + this.functionName + ")", e);
    }
  }
  
  public void invoke(HTTPStreamerSessionSanJose httpSession, byte[] result)
  {
    try
    {
      this.targetMethod.invoke(this.target, new Object[] { httpSession, result });
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(747 / 204, "jjsilm!") + this.functionName + ")", e);
    }
  }
  
  public void invoke(IApplicationInstance appInstance, String streamName, byte[] byteBuffer)
  {
    try
    {
      // Arguments go in the order appInstance, streamName, byteBuffer, so the handler must declare
      // them that way.
      this.targetMethod.invoke(this.target, new Object[] { appInstance, streamName, byteBuffer });
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.subSequence("jjsilm!", 532 / 173) + this.functionName + ")", e);
    }
  }
  
  public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex chunkList, CupertinoEncInfo cupertinoEncInfo, long chunkId, int chunkBw)
  {
    try
    {
      // chunkId and chunkBw are autoboxed to Long and Integer here; Method.invoke unboxes them
      // again to match long and int parameters.
      this.targetMethod.invoke(this.target, new Object[] { httpSession, chunkList, cupertinoEncInfo, chunkId, chunkBw });
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(508 / 79, "oi~fan$") + this.functionName + ")", e);
    }
  }
  
  public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long chunkId, int chunkBw)
  {
    try
    {
      // Uses the same autoboxing as the Cupertino chunk overload, but with a packetizer and stream
      // name in place of the session and chunk list.
      this.targetMethod.invoke(this.target, new Object[] { liveStreamPacketizer, streamName, cupertinoEncInfo, chunkId, chunkBw });
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(86 - 11, "\"\";!$5y") + this.functionName + ")", e);
    }
  }
  
  public void invoke(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
  {
    try
    {
      this.targetMethod.invoke(this.target, new Object[] { appInstance, streamName, playReadyKeyInfo });
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.subSequence("::#9<=q", 5 * 23) + this.functionName + ")", e);
    }
  }
  
  public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long streamPos)
  {
    try
    {
      // streamPos is boxed to Long and unboxed again by Method.invoke for a long parameter.
      this.targetMethod.invoke(this.target, new Object[] { liveStreamPacketizer, streamName, cencInfo, streamPos });
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(1046 / 198, "lhqgbo#") + this.functionName + ")", e);
    }
  }
  
  public void invoke(String muxVod, IMediaStream destinationStream, IPushPublishSession pushPublishSession)
  {
    try
    {
      // muxVod is passed as a plain String in first position, ahead of the destination stream and
      // push-publish session.
      this.targetMethod.invoke(this.target, new Object[] { muxVod, destinationStream, pushPublishSession });
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(64 + 63, "6nwmha-") + this.functionName + ")", e);
    }
  }
  
  public void invoke(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex chunkList, CencInfo cencInfo, long chunkId)
  {
    try
    {
      // chunkId is boxed to Long, and the handler receives four arguments in this order.
      this.targetMethod.invoke(this.target, new Object[] { httpSession, chunkList, cencInfo, chunkId });
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.subSequence("04-36;w", 121 + 96) + this.functionName + ")", e);
    }
  }
  
  public void invoke(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
  {
    try
    {
      // Only the session and key info are passed, so the handler takes exactly two parameters.
      this.targetMethod.invoke(this.target, new Object[] { httpSession, playReadyKeyInfo });
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(16 + 5, "|xawr\u007f3") + this.functionName + ")", e);
    }
  }
  
  public void invoke(IClient client, RequestFunction function, AMFDataList params)
  {
    try
    {
      // Same argument list as the four-argument overload minus the instance; calls with three
      // arguments resolve here and use the bound target.
      this.targetMethod.invoke(this.target, new Object[] { client, function, params });
    }
    catch (Exception e)
    {
      // As in the other overloads, the handler's own exception arrives wrapped in
      // InvocationTargetException and is logged rather than rethrown.
      WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(39 * 51, ",(1'\"/c") + this.functionName + ")", e);
    }
  }
}
