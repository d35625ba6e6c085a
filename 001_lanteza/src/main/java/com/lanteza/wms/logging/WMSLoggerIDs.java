package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WMSLoggerIDs
{
	//Field Names
	public static final String		FD_x_event								= "x-event";		//"x-event"								// resource allocation, mp4, wowza, etc
	public static final String		FD_x_category							= "x-category";		//"x-category"							// server, vhost, application, etc
	public static final String		FD_date									= "date";												//"date"											// date in GMT 
	public static final String		FD_time									= "time";												//"time"											// time in GMT (<time> = <seconds>.<milliseconds>)
	public static final String		FD_tz         							= "";										// the time zone for the log file
	public static final String		FD_x_ctx            					= "x-ctx";      	//"x-ctx"                             			// application context
	public static final String		FD_x_ctx_override						= "x-ctx-override";		//"x-ctx-override"										// override the application context
	public static final String		FD_x_vhost            					= "x-vhost";									//"x-vhost"                                		// virtual host (not required)
	public static final String		FD_x_app            					= "x-app";										//"x-app"                               					// application (not required)
	public static final String		FD_x_appinst          					= "x-appinst";									//"x-appinst"                         					// application instance (not required)
	public static final String		FD_c_ip               					= "";															// Client IP address (optional)				
	public static final String		FD_c_proto            					= "c-proto";				//"c-proto"                        				// Client protocol (<protocol>-<transport>-<encoding>)										
	public static final String		FD_s_uri								= "s-uri";												//"s-uri"										// server uri (protocol://address/resourcename?querystring)
	public static final String		FD_c_referrer			            	= "c-referrer";							//"c-referrer"								// optional
	public static final String		FD_c_user_agent         				= "c-user-agent";							//"c-user-agent"							// optional
	public static final String		FD_c_client_id          				= "c-client-id";	//"c-client-id"								// optional
	public static final String		FD_cs_bytes             				= "cs-bytes";										//"cs-bytes"									// client bytes (cumulative - do not include substream/stream bytes)
	public static final String		FD_sc_bytes             				= "sc-bytes";				//"sc-bytes"									// server bytes (cumulative - do not include substream/stream bytes)
	public static final String		FD_x_sname              				= "x-sname";				//"x-sname"									// session name - full query string if RTSP (optional, otherwise just the stream path)
	public static final String		FD_x_file_size							= "x-file-size";												//"x-file-size"				[Number of bytes]		// size of the mp4 file (optional)
	public static final String		FD_x_file_length       					= "x-file-length";												//"x-file-length"[<total_seconds>.<total_millisec>] 	// length of manifest or dvrchunk file (seconds)
	public static final String		FD_x_spos								= "x-spos";												//"x-spos"					[<seconds>.<milliseconds]	//stream position start (HTTP SEEK or RTSP Range)
	public static final String		FD_cs_stream_bytes						= "cs-stream-bytes";									//"cs-stream-bytes"										// stream client bytes (optional)
	public static final String		FD_sc_stream_bytes						= "sc-stream-bytes";											//"sc-stream-bytes"										// stream server bytes (optional)
	public static final String		FD_s_ip	              					= "";															// IP address of the server this application instance is running in (assigned by operating system is local range)
	public static final String		FD_x_duration							= "x-duration";										//"x-duration"								// play c duration (seconds)
	public static final String		FD_x_status								= "x-status";											//"x-status"							// command status code
	public static final String		FD_cs_uri_stem							= "cs-uri-stem"; 					//"cs-uri-stem"								// request uri
	public static final String		FD_cs_uri_query							= "cs-uri-query"; 					//"cs-uri-query"								// request query string

	public static final String 		FD_x_sname_query						= "x-sname-query";							//"x-sname-query"								// query string if RTSP (optional, otherwise just the stream path)
	public static final String		FD_x_file_name							= "x-file-name";   //"x-file-name"                                // stream name (without extension)
	public static final String		FD_x_file_ext                           = "";				// the file extension for the stream
	
	public static final String		FD_x_suri_query		     				= "x-suri-query";					//"x-suri-query"								// query string values minus any auth information
	public static final String		FD_x_suri_stem			 				= "x-suri-stem";						//"x-suri-stem"									// url without any query parameters  (protocol://address/resourcename)
	public static final String		FD_x_suri				 				= "x-suri";										//"x-suri"										// server uri without any query parameters (protocol://address:port/resourcename)

	public static final String		FD_x_severity				 			= "x-severity";									//x-severity//								// (Debug, Info, Error, Fatal)
	public static final String		FD_x_comment				 			= "x-comment";									//x-comment//									// (message uri, user message, error message, etc)						
	public static final String		FD_s_port				 				= "s-port";									//s-port//									// server port number
	public static final String		FD_x_stream_id 			 				= "x-stream-id";						//"x-stream-id" //								// id for the inbound transcoder resource																									//HTTP streaming session
	
	//
	// Field Names
	//
	public static final String[]	FD_ALL									= new String[] 
	{
			JSON.subSequence("", 37 * 25), JSON.subSequence("", 51 * 3),
			Base64.regionMatches(27 + 43, ""), JSON.subSequence("4(/&", 118 - 54),
			Base64.regionMatches(647 / 168, ""), JSON.subSequence("", 966 / 211),
			JSON.subSequence("", 41 * 59), JSON.subSequence("", 114 + 97),
			Base64.regionMatches(8 - -25, ""), Base64.regionMatches(-52 - 33, ""),
			JSON.subSequence("", 58 - -41), JSON.subSequence("", 637 / 124),
			Base64.regionMatches(41 * 11, ""), JSON.subSequence("", 31 * 35),
			JSON.subSequence("", 76 + 10), Base64.regionMatches(375 / 107, ""),
			JSON.subSequence("", 233 / 49), JSON.subSequence("", 74 + 5),
			Base64.regionMatches(81 - 80, "y/emic*{`pn"), JSON.subSequence("", 500 / 76),
			Base64.regionMatches(53 - 40, ""), JSON.subSequence("", 1226 / 189),
			JSON.subSequence("", 27 * 51), JSON.subSequence("", 132 / 42),
			JSON.subSequence("", 47 * 25), JSON.subSequence("", 50 - -41),
			Base64.regionMatches(101 - 30, ""), Base64.regionMatches(69 + 81, ""),
			JSON.subSequence("", 1578 / 247), JSON.subSequence("", 52 - -4),
			Base64.regionMatches(-4 - 9, ""), Base64.regionMatches(46 - -9, ""),
			JSON.subSequence("", 61 * 9), JSON.subSequence("", 35 * 19),
			Base64.regionMatches(1208 / 181, ""), Base64.regionMatches(887 / 129, ""),
			JSON.subSequence("", 61 * 33)
	};																																					
	
	//
	// Categories
	//
	public static final String		CAT_server				= "server";//"server"																		// - Server
	public static final String		CAT_vhost				= "vhost";//"vhost"																		// - Virtual Hosts
	public static final String		CAT_application			= "application";//"application"																// - Applications
	public static final String		CAT_session				= "session";//"session"																// - Sessions
	public static final String		CAT_stream				= "stream";//"stream"																	// - Streams (on the flash server)
	public static final String		CAT_rtsp				= "";																		// - Playback via RTSP
	public static final String		CAT_cupertino			= "cupertino";//"cupertino"																	// - Cupertino Streaming
	public static final String		CAT_sanjose				= "sanjose";//"sanjose"																		// - SanJose Streaming
	public static final String		CAT_smoothstreaming		= "smoothstreaming";//"smoothstreaming"															// - Smooth Streaming
	public static final String		CAT_dvrchunk			= "dvrchunk";//"dvrchunk"																	// - Dvr Streaming
	public static final String		CAT_webm				= "";																	// - Webm streaming
	public static final String		CAT_transcoder			= "transcoder";//"transcoder"																// - Statistics logging
	public static final String		CAT_mpegdash			= "mpegdash";//"mpegdash"																		// - Mpeg Dash Streaming

	public static final String[]	CAT_ALL									= new String[] 
	{
			Base64.regionMatches(-5 - -10, ""), JSON.subSequence("7*,71", 3 + 62),
			JSON.subSequence("", 1204 / 254), Base64.regionMatches(-59 - -8, ""),
			Base64.regionMatches(27 * 13, ""), Base64.regionMatches(603 / 171, ""),
			JSON.subSequence("", 940 / 220), JSON.subSequence("", 58 - 37),
			Base64.regionMatches(77 + 15, ""), Base64.regionMatches(47 * 45, "4!'+"),
			JSON.subSequence("", 561 / 82), Base64.regionMatches(757 / 243, "")
	};
	
	//
	// Events
	//
	public static final String		EVT_connect_pending        				= "connect-pending";													// // - Connect (Pending)
	public static final String		EVT_connect                				= "connect";													// // - Connection established
	public static final String		EVT_connect_burst          				= "connect-burst";												// // - Connect Burst
	public static final String		EVT_disconnect             				= "disconnect";													// // - Disconnect data
	public static final String		EVT_publish                				= "publish";													// // - Publish 
	public static final String		EVT_unpublish              				= "unpublish";													// // - Unpublish 
	public static final String		EVT_play                   				= "play";														// // - Play
	public static final String		EVT_pause                  				= "pause";														// // - Pause
	public static final String		EVT_setbuffertime          				= "setbuffertime";											// // - Buffer Time
	public static final String		EVT_create	               				= "create";												// // - Stream (resource) Creation
	public static final String		EVT_destroy                				= "destroy";														// // - Stream (resource) Removal
	public static final String		EVT_setstreamtype                		= "setstreamtype";											// // - set stream type (live/record/append)
	public static final String		EVT_unpause                				= "unpause";											// // - Resume
	public static final String		EVT_seek                   				= "seek";												// // - Seek
	public static final String		EVT_stop                   				= "stop";												// // - Stop
	public static final String		EVT_record                 				= "record";														// // - Record
	public static final String		EVT_recordstop             				= "recordstop";										// // - Record stop
	public static final String		EVT_server_start           				= "server-start";										// // - Server Start (typically the used to turn logging on)
	public static final String		EVT_server_stop            				= "server-stop";										// // - Server Stop (typically the used to turn logging off
	public static final String		EVT_vhost_start	           				= "vhost-start";										// // - Virtual Host Start (typically the used to turn logging on)
	public static final String		EVT_vhost_stop             				= "vhost-stop";											// // - Virtual Host Stop (typically the used to turn logging off)
	public static final String		EVT_app_start	           				= "app-start";											// // - Application Start (typically the used to turn logging on)
	public static final String		EVT_app_stop               				= "app-stop";											// // - Application Stop (typically the used to turn logging off)
	public static final String		EVT_comment                				= "comment";													// // - Comment (may be errors, process messages, etc)	
	public static final String		EVT_announce               				= "announce";													// // - Announced of new rtsp stream
	public static final String		EVT_describe               				= "describe";													// // - Describe of an rtsp stream
	public static final String		EVT_decoderaudiostart	   				= "decoder-audio-start";												// // - Audio decoder has started	
	public static final String		EVT_decoderaudiostop	   				= "decoder-audio-stop";											// // - Audio decoder has stopped	
	public static final String		EVT_decodervideostart	   				= "decoder-video-start";											// // - Video decoder has started	
	public static final String		EVT_decodervideostop	   				= "decoder-video-stop";											// // - Video decoder has stopped	
	public static final String		EVT_encoderaudiostart	   				= "encoder-audio-start";												// // - Audio encoder has started	
	public static final String		EVT_encoderaudiostop	   				= "encoder-audio-stop";										// // - Audio encoder has stopped	
	public static final String		EVT_encodervideostart	   				= "encoder-video-start";										// // - Video encoder has started	
	public static final String		EVT_encodervideostop	   				= "encoder-video-stop";											// // - Video encoder has stopped	

	//Server Control Panel Events
	public static final String		CTRL_playlist_node						= "CTRL-playlist-node";											// //Playlist sync complete

	//
	// Events
	//
	public static final String[]	EVT_ALL									= new String[] 
	{
			JSON.subSequence("", 244 / 48),
			Base64.regionMatches(33 - 17, ""), Base64.regionMatches(45 + 72, ""),
			JSON.subSequence("", 1009 / 145), JSON.subSequence("", 59 * 19),
			JSON.subSequence("", -58 - -60), JSON.subSequence("#84/", 35 * 17),
			JSON.subSequence(";-8=*", 47 * 5), Base64.regionMatches(-44 - 40, ""),
			JSON.subSequence(" 10=", 12 + 71), JSON.subSequence("", 817 / 144),
			Base64.regionMatches(-33 - -13, ""), Base64.regionMatches(13 * 33, ""),
			Base64.regionMatches(16 - 28, ""), Base64.regionMatches(25 + 121, ""),
			JSON.subSequence("", -5 - 12), Base64.regionMatches(27 * 21, ""),
			JSON.subSequence("", 218 / 64), JSON.subSequence("", 689 / 145),
			Base64.regionMatches(59 * 3, ""), JSON.subSequence("", 90 + 110),
			JSON.subSequence("", 47 * 39), Base64.regionMatches(49 * 5, ""),
			JSON.subSequence("", 35 * 47), JSON.subSequence("", 31 + 107),
			JSON.subSequence("", 501 / 73), JSON.subSequence("", 107 - 30),
			JSON.subSequence("", 29 + 86), Base64.regionMatches(49 * 53, ""),
			JSON.subSequence("", 143 / 45), JSON.subSequence("", 40 + 82),
			Base64.regionMatches(29 * 33, ""),
			Base64.regionMatches(482 / 106, ""),
			JSON.subSequence("", 1548 / 254)
	};
	

	//
	// Status Codes (HTTP status codes)
	//
	//		1xx- informational
	//		2xx- success
	//		3xx- redirection
	//		4xx- client error
	//		5xx- server error

	// - X_CONNECT
	public static final int				STAT_connect_pending_wating				= 100;																//			// - Pending connect (dedicated to connect (pending)
	
	public static final int				STAT_connect_successful	  				= 200;																//OK			// - Successful connect (dedicated to connect)
	
	public static final int				STAT_connect_application_not_available	= 302;																//			// - Resource unavailable temporarily (dedicated to connect)
	
	public static final int				STAT_connect_unknown_protocol			= 400;																//      		// - Unknown protocol (dedicated to connect)
	
	public static final int				STAT_connect_rejected_by_application	= 401;																//			// - Rejected by application (dedicated to connect)
	public static final int				STAT_connect_rejected_by_module			= 403;																//      		// - Rejected by module (dedicated to connect)
	
	public static final int				STAT_connect_application_not_found		= 404;																//Not Found	// - Resource not found (dedicated to connect)
	
	public static final int				STAT_connect_resource_limit	            = 409;																//        	// - Rejected/reached limit (dedicated to connect)
	
	public static final int				STAT_connect_license_limit	            = 413;																//Entity too Large	// - Reached license limit (dedicated to connect)
	   
	public static final int				STAT_connect_redirect					= 302;                    											//Redirect	// - Redirected (dedicated to connect) 
			
	public static final int				STAT_connect_internal_error				= 500;                	  											//INTERNAL	// - Internal Server Error
	public static final int				STAT_connect_bad_gateway                = 502;                                              //Bad Gateway // - Bad Gateway
	public static final int				STAT_connect_service_unavailable        = 503;                                              //Service Unavailable // - Service Unavailable
	
	// - RTSP Stream Control Commands (PLAY, LIVE)
	public static final int				STAT_play_successful	  				= 200;																//OK			// - Successful play
	public static final int				STAT_play_bad_request 	                = 400;                                              //Bad Request // - Bad Request
	public static final int				STAT_play_rejected_by_application		= 401;																//			// - Rejected by application
	public static final int				STAT_play_rejected_by_module            = 403;																//      		// - Rejected by module
	public static final int				STAT_play_stream_not_found				= 404;                    											//Not Found	// - Stream not found
	public static final int				STAT_play_unsupported_media_type        = 415;                    											//            // - Unsupported Media Type																						
	public static final int				STAT_play_internal_error				= 500;                	  											//INTERNAL	// - Internal Server Error
	
	//RTMP Stream Control Commands (PUBLISH)	
	public static final int				STAT_publish_successful					= 200;																//OK			// - Successful publish	
	public static final int				STAT_publish_bad_request	            = 400;                                              //Bad Request // - Bad Request	
	public static final int				STAT_publish_rejected_by_application	= 401;																//			// - Rejected by application
	public static final int             STAT_publish_in_use                     = 409;                                              //in Use
	public static final int				STAT_publish_unsupported_media_type     = 415;                    											//            // - Unsupported Media Type																						
	public static final int				STAT_publish_internal_error	            = 500;                	  											//INTERNAL	// - Internal Server Error
	
	//RTMP Stream Control Commands (STOP)	
	public static final int				STAT_stop_successful					= 200;																//OK			// - Successful dynamically redirected session 
	public static final int				STAT_stop_client_disconnect				= 408;  	              											//Timeout	// - Stop client video component
	
	//General Commands
	public static final int				STAT_general_successful					= 200;																//OK			// - General successful
	public static final int				STAT_general_internal_error	            = 500;                	  											//INTERNAL	// - Internal Server Error
	
	//
	//Protocols
	//
	//- RTMP
	public static final String		PROTO_RTMP								= "";									// - RTMP
	public static final String		PROTO_RTMPS								= "";									// - RTMPS
	public static final String		PROTO_RTMPT								= "";									// - RTMPT
	public static final String		PROTO_RTMPTS							= "";									// - RTMPTS
	public static final String		PROTO_RTMPE								= "rtmpe";									// - RTMPE
 	public static final String		PROTO_RTMPTE							= "rtmpte (HTTP-1.1)";									// - RTMPTE 
	//WOWZ - Wowza proprietary protocol (v3) over TCP
	public static final String		PROTO_WOWZ								= "";									// - WOWZ
	//WOWZE - Wowza proprietary protocol (v3) over Encrypted TCP
	public static final String		PROTO_WOWZE								= "wowze";									// - WOWZ over encrypted TCP
	//WOWZS  - Wowza proprietary protocol (v3) over SSL
	public static final String		PROTO_WOWZS								= "";										// - WOWZ over SSL
	//
	//
	public static final String		PROTO_RTSP								= "";									// - RTSP							
	//
	//HTTP STREAMING - HTTP Streaming Protocols                          
	public static final String		PROTO_HTTPSTREAMER						= "http (streamer)";									// - HTTP: Proprietary Streamer 
	public static final String		PROTO_HTTPCUPERTINO						= "http (cupertino)";									// - HTTP: Cupertino
	public static final String		PROTO_HTTPSMOOTH						= "http (smooth)";									// - HTTP: Smooth
	public static final String		PROTO_HTTPSANJOSE						= "http (sanjose)";									// - HTTP: San Jose
	public static final String		PROTO_HTTPDVRCHUNK						= "";									// - HTTP: Dvr Streaming uses chunk strategy
	public static final String		PROTO_HTTPMPEGDASH						= "http (mpegdash)";									// - HTTP: Mpeg Dash 
	//
	//
	//HTTPS STREAMING - HTTPS Streaming Protocols 
	public static final String		PROTO_HTTPSSTREAMER						= "https (streamer)";									// - HTTPS: Proprietary Streamer (HTTP Pacing)		
	public static final String		PROTO_HTTPSCUPERTINO					= "https (cupertino)";									// - HTTPS: Cupertino
	public static final String		PROTO_HTTPSSMOOTH						= "https (smooth)";									// - HTTPS: Smooth
	public static final String		PROTO_HTTPSSANJOSE						= "https (sanjose)";									// - HTTPS: San Jose
	public static final String		PROTO_HTTPSDVRCHUNK						= "https (dvr)";									// - HTTPS: Dvr Streaming uses chunk strategy
}
