/*
 * Moves each decoded video frame from the decoder's native buffer into the encoders' buffers
 * through native session calls, first applying any pending source overlays and each destination's
 * rectangle, padding and overlays. New decoded frames (addDecodedFrame) and finished encoder
 * frames (markEncoderFrameDone) are recorded under the session-video lock, and runIfNeeded is then
 * called. run then loops, pairing the next encoder slot with the next decoded frame. With more
 * than one true encode and multi-threading on, the transfer is split across one ParallelRunner per
 * encoder on the vhost handler pool, and the scaler blocks until all of them finish. Afterwards it
 * serves frame grabs, advances counters and hands the frame to every non-pass-through encoder.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderWorkerVideoScaler	extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo							sourceVideo					= null;
	private TranscoderSessionVideo										sessionVideo				= null;
	private TranscoderWorkerVideoDecoder							videoDecoder				= null;
	private List<TranscoderWorkerVideoEncoder>				videoEncoders				= null;
	private int																				encoderCount				= 0;
	
	/**
	 * Only read in init and run, so changing it after init cannot create runners, but setting it
	 * false still switches run to the single-call transfer.
	 */
	private boolean																		multiThreadScaler		= true;
	private ThreadPool																threadPool					= null;
	
	private Object																		countLock						= new Object();
	/**
	 * Guarded by countLock: set to the runner count before dispatch, decremented by each runner,
	 * and waited on by the scaler until it reaches zero.
	 */
	private int																				pendingRunners			= 0;
	
	/**
	 * Created once in init and reused for every frame; the scaler's wait for all runners keeps a
	 * runner's frame and encoderFrame from being overwritten while it is still running.
	 */
	private ParallelRunner[] 													runners							= null;
	
	class ParallelRunner	implements Runnable
	{
		int																					index				= -1;
		TranscoderDecodedFrame											frame				= null;
		long																				encoderFrame		= 0;
		
		public ParallelRunner(int index)
		{
			this.index = index;
		}
		
		public void run()
		{
			try
			{
				// The modulo wraps the running frame numbers into buffer slot indexes, e.g.
				// decoderNextFrame 10 with 4 decoder frames gives slot 2; index selects which
				// encoder's share of the transfer this runner does.
				nativeSession.videoDecoderTransferFrameSingle(nativeObj, frame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderFrame % sessionVideo.getEncoderTotalFrames(), index);
				doNativeLogging();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).error(Base64.regionMatches(-51 - -64, "")+getContextStr()+JSON.subSequence("", 2 - -62), e);				
			}
			
			// The decrement sits after the catch so a failed transfer still counts as finished;
			// otherwise the scaler would wait forever.
			synchronized(countLock)
			{
				pendingRunners--;
				countLock.notify();
			}
		}
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		// contextStr is set before super.init, and lock is taken from the session video, so this
		// worker shares its lock with the session's video state.
		contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		sessionVideo = this.transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		this.sourceVideo = sourceVideo;
		videoDecoder = this.transcodingSession.getVideoDecoderWorker();
		videoEncoders = this.transcodingSession.getVideoEncoderWorkers();
		encoderCount = liveStreamTranscoder.getTranscodingStream().getCountOfTrueVideoEncodes();
		
		if (multiThreadScaler)
		{
			// With one or no true encode, runners stays null and run uses the single-call transfer
			// even when multiThreadScaler is true.
			if (encoderCount > 1)
			{
				threadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
				
				runners = new ParallelRunner[encoderCount];
				for(int i=0; i<runners.length; i++)
				{
					runners[i] = new ParallelRunner(i);
				}
				
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).info(Base64.regionMatches(1165 / 224, "")+getContextStr()+Base64.regionMatches(235 / 74, "") + encoderCount);				
			}
		}		
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}
	
	public void markEncoderFrameDone(long frameID)
	{
		synchronized (lock)
		{
			sessionVideo.markEncoderFrameDone(frameID);
			runIfNeeded();
		}
	}

	/**
	 * Reports no work once the worker is inactive, regardless of what the session has queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;		

			return sessionVideo.isScalerWorkWaiting();
		}
	}
	
	public void run()
	{
		// Counts frames handled in this invocation; once it exceeds maxCycleCount the loop exits.
		int cycleCount = 0;
		
		// on an exception the error is logged and scaling resumes
		while (true)
		{
			try
			{
				while (true)
				{
					TranscoderDecodedFrame decodedFrame = null;
					boolean breakOuter = false;
					long encoderNextFrame = -1;
					synchronized (lock)
					{
						// The exit conditions are checked and isRunning cleared under the same
						// lock that addDecodedFrame and markEncoderFrameDone hold around their
						// runIfNeeded calls, so those calls and this exit cannot interleave.
						if (!active || cycleCount > maxCycleCount)
						{
							breakOuter = true;
						}
						else
						{
							// get the next encoder frame
							encoderNextFrame = sessionVideo.getEncoderNextFrame();
							// A negative value means no encoder slot is free; the decoded frame is
							// left queued rather than popped.
							if (encoderNextFrame < 0)
							{
								breakOuter = true;
							}
							else
							{
								// get the next decoded frame and check for a null
								decodedFrame = sessionVideo.popScalerDecodedFrame();
								if (decodedFrame == null)
								{
									breakOuter = true;
								}
								else
								{
									cycleCount++;
								}
							}
						}

						if (breakOuter)
						{
							isRunning = false;
							runIfNeeded();
							return;
						}
					}
					
					// The before and after notifications receive the same frameCount, which is
					// only incremented after the second one.
					sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frameCount);
						
					// see if the src overlay has been set
					if (sourceVideo.isOverlayAvailable())
					{								
						Map<Integer, TranscoderVideoOverlayFrame> overlays = sourceVideo.getAndClearPendingOverlays();
						
						for(int overlayIndex : overlays.keySet())
						{
							TranscoderVideoOverlayFrame overlayFrame = overlays.get(overlayIndex);
							// A null entry clears that overlay index in the native decoder buffer;
							// disabled overlays are skipped and the previous setting stays.
							if (overlayFrame == null)
								nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, null);
							else if (!overlayFrame.isEnabled())
								continue;
							else
							{
								TranscoderNativeVideoFrame overlayVideoFrame = overlayFrame.getVideoFrame();
								if (!overlayVideoFrame.a())
									continue;
								else if (overlayVideoFrame.getWidth() < 4 || overlayVideoFrame.getDstWidth() < 4 
										|| overlayVideoFrame.getHeight() < 4 || overlayVideoFrame.getDstHeight() < 4)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.subSequence("", 43 * 49)+getContextStr()
									+"" + JSON.subSequence("", 793 / 140) + Base64.regionMatches(515 / 147, "") + overlayVideoFrame.getWidth() + ""+ overlayVideoFrame.getHeight()+ JSON.subSequence("", -32 - 25) + overlayVideoFrame.getDstWidth() + "" + overlayVideoFrame.getDstHeight());
								}
								else
								{								
									boolean overlayNull = overlayFrame.isTransparent();
									// A transparent overlay is sent as null, which clears that
									// index just like a null entry.
									nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, overlayNull ? null : overlayVideoFrame);
								}
							}
						}
					}
					
					for(TranscoderStreamDestination destination : liveStreamTranscoder.getTranscodingStream().getDestinations())
					{
						TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
						long frameSizeIndex = destinationVideo.getFrameSizeIndex();
						// A negative frame size index marks a destination without its own scaled
						// size, so no rectangle, padding or overlay is applied for it.
						if (frameSizeIndex < 0)
							continue;
										
						// see if the dst rect has been set
						if (destinationVideo.checkAndClearDidDstRectChange())
						{
							// Only the first four entries are copied into the long array the
							// native call takes, so a non-null rectangle must hold at least four
							// values; null is passed through as null.
							int[] dstRect = destinationVideo.getDstRect();
							long[] livePacketDstRect = null;
							if (dstRect != null)
							{
								livePacketDstRect = new long[4];
								for(int i = 0; i< 4; i++)
									livePacketDstRect[i] = dstRect[i];
							}
							
							nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, frameSizeIndex, livePacketDstRect);						
						}
										
						// see if the padding has been set
						if (destinationVideo.checkAndClearDidPaddingChange())
						{
							// Converted the same way as the destination rectangle: four ints
							// widened to longs, or null passed through.
							int[] padding = destinationVideo.getPadding();
							long[] livePacketPadding = null;
							if (padding != null)
							{
								livePacketPadding = new long[4];
								for(int i = 0; i< 4; i++)
									livePacketPadding[i] = padding[i];
							}
								
							nativeSession.videoEncoderBufferSetPadding(nativeObj, frameSizeIndex, livePacketPadding);						
						}
						
						// see if any overlays have been set
						if (destinationVideo.isOverlayAvailable())
						{								
							Map<Integer, TranscoderVideoOverlayFrame> overlays = destinationVideo.getAndClearPendingOverlays();
							
							for(int overlayIndex : overlays.keySet())
							{
								TranscoderVideoOverlayFrame overlayFrame = overlays.get(overlayIndex);
								if (overlayFrame == null)
									nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, overlayIndex, null);
								else if (!overlayFrame.isEnabled())
									continue;
								else
								{
									TranscoderNativeVideoFrame overlayVideoFrame = overlayFrame.getVideoFrame();
									if (!overlayVideoFrame.a())
										continue;
									else if (overlayVideoFrame.getWidth() < 4 || overlayVideoFrame.getDstWidth() < 4 
											|| overlayVideoFrame.getHeight() < 4 || overlayVideoFrame.getDstHeight() < 4)
									{
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.subSequence("", -42 + 108)+getContextStr()
										+JSON.subSequence("", 7 - 49) + overlayVideoFrame.getWidth() + ""+ overlayVideoFrame.getHeight()+ JSON.subSequence("", 98 + 104) + overlayVideoFrame.getDstWidth() + "" + overlayVideoFrame.getDstHeight());
									}
									else
									{								
										boolean overlayNull = overlayFrame.isTransparent();
										nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, overlayIndex, overlayNull ? null : overlayVideoFrame);								
									}
								}
							}
						}
					}
					
					// runners exist only when there is more than one true encode
					if (multiThreadScaler && runners != null)
					{
						synchronized(countLock)
						{
							// The count is set before any runner is submitted, so an early
							// finishing runner cannot decrement it before it is initialised.
							pendingRunners = runners.length;						
						}
						
						for(int i=0; i<runners.length; i++)
						{
							runners[i].encoderFrame = encoderNextFrame;
							runners[i].frame = decodedFrame;
							threadPool.execute(runners[i]);			
						}
						
						// Waiting inside a loop that rechecks pendingRunners covers wakeups from
						// each runner's notify until the last one has finished; an interrupt
						// propagates to the outer catch.
						while(true)
						{
							synchronized(countLock)
							{
								if (pendingRunners<=0)
									break;
								countLock.wait();
							}
						}
					}
					else
					{
						try
						{
							// Without runners one native call transfers the frame for all
							// encoders, using the same slot wrapping as the runners.
							nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames());
							doNativeLogging();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.subSequence("", 46 + 99)+getContextStr()+JSON.subSequence("", 35 * 37), e);
						}
					}
					
					if(sourceVideo.isFrameGrabAvailable())
					{
						for (TranscoderFrameGrabHolder frameGrab : sourceVideo.getAndClearPendingFrameGrabs())
						{
							// The grab frame is sized to the requested width and height and filled
							// from the current decoder slot; only grabs that received bytes are
							// handed to the thread pool, so their handling stays off the scaler
							// thread.
							TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
							videoFrame.setWidth(frameGrab.width);
							videoFrame.setHeight(frameGrab.height);
							nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), videoFrame);
							if (videoFrame.bytes != null)
							{
								TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrab, videoFrame);
								liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);									
							}
						}
					}
					
					sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frameCount);
					frameCount++;
					
					synchronized (lock)
					{
						videoDecoder.incDecoderCurrentFrame();
						sessionVideo.incEncoderSentFrames();
						
						// Counts the encoders that receive the frame; e.g. three encoders with one
						// pass-through give a counter of 2 for this encoder frame, and no counter
						// is added when every encoder is pass-through.
						int decodeNextFrameCount = 0;
						
						// hand the frame to each encoder that is not pass-through
						for (TranscoderWorkerVideoEncoder videoEncoder : videoEncoders)
						{
							if (videoEncoder.isPassThrough())
								continue;
							
							decodeNextFrameCount++;					
							// Every encoder receives the same decodedFrame object, tagged with the
							// encoder slot it was scaled into.
							decodedFrame.encoderNextFrame = encoderNextFrame;
							videoEncoder.preprocessEncoderFrame(decodedFrame);
							videoEncoder.addEncoderFrame(decodedFrame);
						}
						
						if (decodeNextFrameCount > 0)
							sessionVideo.addEncoderFrameCounter(encoderNextFrame, decodeNextFrameCount);
					}
				}
			}
			catch(Exception e)
			{
				// Logging here and re-entering the outer loop keeps one failed frame from stopping
				// the worker; the per-invocation cycleCount is kept across the restart.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.regionMatches(-19 - 4, "")+getContextStr()+JSON.subSequence("", -30 - 10), e);
			}
		}
	}
	
	public boolean isMultiThreadScaler()
	{
		return multiThreadScaler;
	}

	public void setMultiThreadScaler(boolean multiThreadScaler)
	{
		this.multiThreadScaler = multiThreadScaler;
	}	
}
