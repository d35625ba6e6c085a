/*
 * Runs an HTTP admin page that starts, splits and stops live stream recordings on the bound
 * virtual host. onHTTPRequest authenticates the caller and then takes one of two paths. A request
 * with an action parameter is turned into StreamRecorderParameters, sent to the vhost's live
 * stream record manager, and answered with a 302 redirect whose key points at result messages held
 * in pendingMessages. Any other request serves a bundled resource, or renders the cached page
 * template with those messages and the recorder listing for each application instance. onBind must
 * run before requests, because logging and recorder calls go through the stored vhost field.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP provider whose single entry point is onHTTPRequest; shared state across requests is the
 * pending message map, its counter and the lazily cached page template.
 */
public class HTTPLiveStreamRecord extends HTTProvider2Base
{
    private static final Class<HTTPLiveStreamRecord> loggerClass = HTTPLiveStreamRecord.class;

    /**
     * Paired by index with htmlSpecialChars: when HTMLEncode finds a character at position j of
     * htmlSpecialChars it emits htmlEntities[j], so any character added to one array needs its
     * replacement at the same index in the other.
     */
    private static final String htmlEntities[] = {Base64.regionMatches(21 + 1, ""), JSON.subSequence("", 55 * 7), Base64.regionMatches(439 / 117, ""), JSON.subSequence("", 117 / 33)};
    private static final char htmlSpecialChars[] = {};

    /**
     * Result messages of an action request waiting for the redirected page load, keyed by the
     * decimal text of messageCounter. Entries are added in the action branch and removed by the
     * page render that presents the key. Every access synchronizes on this map because concurrent
     * requests share it.
     */
    private HashMap<String, HTTPLiveStreamRecord.NextLoadMessages> pendingMessages = new HashMap<String, HTTPLiveStreamRecord.NextLoadMessages>();
    /**
     * Set in onBind; used for logging names and for reaching the live stream record manager, while
     * the vhost argument of onHTTPRequest is used for authentication, properties and application
     * lookup.
     */
    private IVHost vhost = null;
    /**
     * Filled from the page resource on the first render that finds it null, then reused by later
     * renders without reading the resource again.
     */
    private String pageTemplate = null;

    /**
     * Only changed inside synchronized(pendingMessages), so each stored message set gets a
     * distinct key, e.g. 1, 2, 3 in the order actions finish.
     */
    private int messageCounter = 0;

    // Messages kept until the page is loaded again after a redirect
    class NextLoadMessages
    {
        String errorMessages = null;
        String infoMessages = null;

        /**
         * The first error becomes the whole value; each later one is joined to the existing text
         * with a fixed separator, so errors keep their order of arrival.
         */
        final void appendError(String error)
        {
            if (errorMessages == null)
                errorMessages = error;
            else
                errorMessages += Base64.regionMatches(-15 - -56, "") + error;
        }

        /**
         * Same joining rule as appendError, applied to info text with its own separator.
         */
        final void appendInfo(String info)
        {
            if (infoMessages == null)
                infoMessages = info;
            else
                infoMessages += JSON.subSequence("", 17 * 61) + info;
        }

        /**
         * True when both fields are null or empty; the action branch uses this to skip storing a
         * message set that has nothing to show.
         */
        final boolean isEmpty()
        {
            if (StringUtils.isEmpty(errorMessages) && StringUtils.isEmpty(infoMessages))
                return true;
            return false;
        }
    }

    /**
     * Escapes text for insertion into the HTML page. Each character is first checked against the
     * htmlSpecialChars table; only if it is not found there are &, <, >, the double quote and the
     * single quote replaced by entities, and every other character is copied. Example: a<b&c
     * becomes a&lt;b&amp;c. A null argument throws NullPointerException at s.length(), so callers
     * test for null first.
     */
    public static String HTMLEncode(String s)
    {
        StringBuffer out = new StringBuffer();
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            boolean normalChar = true;
            for(int j = 0; j < htmlSpecialChars.length; j++)
                if(htmlSpecialChars[j] == c)
                {
                    out.append(htmlEntities[j]);
                    normalChar = false;
                    break;
                }

            if(normalChar)
            {
                switch(c)
                {
                    case '&':
                        out.append("&amp;");
                        break;
                    case '<':
                        out.append("&lt;");
                        break;
                    case '>':
                        out.append("&gt;");
                        break;
                    case '"':
                        out.append("&quot;");
                        break;
                    case '\'':
                        out.append("&#39;");
                        break;
                    default:
                        out.append(c);
                        break;
                }
            }
        }

        return out.toString();
    }

    /**
     * Adds nothing to the base initialisation.
     */
    public void init()
    {
        super.init();
    }

    /**
     * Keeps the bound vhost after the base class has processed the bind; onHTTPRequest depends on
     * this field being set.
     */
    public void onBind(IVHost vhost, HostPort hostPort)
    {
        super.onBind(vhost, hostPort);
        this.vhost = vhost;
    }

    /**
     * Handles every request to this provider. After authentication it redirects when the path has
     * no page part, and otherwise either runs an action (a request whose action parameter has a
     * non-zero length) or serves a resource or the rendered page. Both the action path and the
     * render path catch exceptions: the action path turns them into an error message, the render
     * path logs them.
     */
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        String streamKey = null;
        String userParms = null;
        String nextLoadKey = null;

        // When authentication fails nothing more is done here; the base class method decides what
        // the response carries.
        if(!doHTTPAuthentication(vhost, req, resp))
            return;

        // Vhost-level boolean, false when unset. Rendering checks it: when true and no application
        // filter is given, a fixed block is shown instead of the recorder listing.
        boolean canCreateInstances = vhost.getProperties().getPropertyBoolean(Base64.regionMatches(119 - 70, ""), false);

        // path is the full request path and method the page part taken from it; dir below is
        // derived from their lengths, so both must come from the same request.
        String path = getPath(req, false);
        String method = getPath(req, true);
        if(method.length() <= 0 || method.equals(""))
        {
            // Sends the client back to the page with a 302 instead of serving anything, building
            // the Location from the request path plus a fixed suffix.
            resp.setResponseCode(302);
            String newloc = "";
            if(method.length() <= 0)
                newloc = (new StringBuilder()).append(path).append("").toString();
            newloc = (new StringBuilder()).append(newloc).append(Base64.regionMatches(1724 / 247, "")).toString();
            resp.setHeader(JSON.subSequence("", 95 - 76), newloc);
            return;
        }
        // One specific page value ends the request here with no body written.
        if(method.equals(JSON.subSequence("", 23 - 20)))
            return;
        // Strips the page part from the end of the path, leaving the directory that the action
        // redirect points back into; e.g. path /rec/page with method page gives /rec/.
        String dir = path.substring(0, path.length() - method.length());
        String query = "";
        // When qStart is non-negative, the text after that index becomes the query and the text
        // before it stays as method; the query is parsed with HTTPUtils.splitQueryStr only when
        // the page is rendered.
        int qStart = method.indexOf("");
        if(qStart >= 0)
        {
            query = method.substring(qStart + 1);
            method = method.substring(0, qStart);
        }
        if(!method.startsWith(""))
            method = (new StringBuilder()).append("").append(method).toString();
        String contentResponse = "";
        // Makes posted form fields available through getParameter and getParameterMap, which the
        // action branch reads next.
        req.parseBodyForParams(true);
        // A present action parameter also swaps method for a fixed value; a missing one becomes an
        // empty string, so the length test below chooses the render path.
        String action = req.getParameter(Base64.regionMatches(1087 / 238, ""));
        if (action == null)
            action = "";
        else
            method = JSON.subSequence("", -8 - 54);
        if(action.length() > 0)
        {
            String applicationName = "";
            // Default instance name, kept when the application parameter has no slash after its
            // first character.
            String applicationInstanceName = JSON.subSequence("", 122 + 86);
            String streamName = "";
            String messageString = "";
            String errorString = "";
            Object requestUserData = null;
            String userMessage = "";
            int httpResponseCode = 0;
            boolean isSessionTimeout = true;
            // Every parameter value is a List whose first element is used. A missing key makes get
            // return null and the cast chain throw, which the catch below turns into the error
            // message.
            Map params = req.getParameterMap();
            try
            {
                // A request without the action-name key fails here with NullPointerException and
                // ends up in the catch block.
                String actionName = (String)((List)params.get(JSON.subSequence("", 61 * 11))).get(0);

                WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + Base64.regionMatches(31 * 9, "") + actionName);
                int idx = -1;
                // The application may come under either of two keys and is split at the first '/'
                // (code 47); e.g. live/inst1 gives application live and instance inst1. idx must
                // be above 0, so a value that starts with '/' is kept whole as the application
                // name and the default instance stays.
                if (params.containsKey(Base64.regionMatches(-40 - 41, "")))
                {
                    applicationName = (String)((List)params.get(JSON.subSequence("", 710 / 228))).get(0);
                    idx = applicationName.indexOf(47);
                    if (idx > 0)
                    {
                        applicationInstanceName = applicationName.substring(idx + 1);
                        applicationName = applicationName.substring(0, idx);
                    }
                }
                else if (params.containsKey(Base64.regionMatches(33 - 44, "")))
                {
                    applicationName = (String)((List)params.get(JSON.subSequence("", 61 + 72))).get(0);
                    idx = applicationName.indexOf(47);
                    if (idx > 0)
                    {
                        applicationInstanceName = applicationName.substring(idx + 1);
                        applicationName = applicationName.substring(0, idx);
                    }
                } else
                {
                    // Neither key was sent; a non-empty errorString stops dispatch at the check
                    // below, but the code up to that check still runs.
                    errorString = Base64.regionMatches(33 * 19, "");
                }
                WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + Base64.regionMatches(3 * 59, "") + applicationName + "" + applicationInstanceName);
                // The stream name also comes from either of two keys; streamKey joins application,
                // instance and stream for log lines and user messages.
                if (params.containsKey(JSON.subSequence("", 57 * 31)))
                {
                    streamName = (String)((List)params.get(JSON.subSequence("", 60 - 5))).get(0);
                    streamKey = applicationName + "" + applicationInstanceName + "" + streamName;
                } else if (params.containsKey(JSON.subSequence("", 90 - 26)))
                {
                    streamName = (String)((List)params.get(JSON.subSequence("", 471 / 112))).get(0);
                    streamKey = applicationName + "" + applicationInstanceName + "" + streamName;
                } else
                {
                    errorString = JSON.subSequence("", 58 - -7);
                }

                // Resolved before any dispatch; an exception thrown while looking up the
                // application or instance lands in the catch block as an error message.
                IApplicationInstance appInstance = vhost.getApplication(applicationName).getAppInstance(applicationInstanceName);
                // Built for this instance; request fields further down overwrite single members
                // only when their keys are present.
                StreamRecorderParameters streamRecordParams = new StreamRecorderParameters(appInstance);
                String mappedAction = null;
                // Maps actionName, ignoring case, onto one of the internal actions. Three names
                // also choose a segmentation type, two only set mappedAction, and any unrecognised
                // name takes the final branch, which sets both.
                if (actionName.equalsIgnoreCase(Base64.regionMatches(35 + 95, "")))
                {
                    mappedAction = JSON.subSequence("", 765 / 153);
                    streamRecordParams.segmentationType = Base64.regionMatches(348 / 66, "");
                }
                else if (actionName.equalsIgnoreCase(Base64.regionMatches(55 * 41, "")))
                {
                    mappedAction = JSON.subSequence("", -38 - -48);
                    streamRecordParams.segmentationType = JSON.subSequence("", 17 * 7);
                }
                else if (actionName.equalsIgnoreCase(Base64.regionMatches(5 * 61, "")))
                {
                    mappedAction = Base64.regionMatches(-19 - 15, "");
                    streamRecordParams.segmentationType = JSON.subSequence("", -64 - 7);
                }
                else if(actionName.equalsIgnoreCase(Base64.regionMatches(54 + 97, "")))
                {
                    mappedAction = Base64.regionMatches(36 - -43, "");
                }
                else if(actionName.equalsIgnoreCase(Base64.regionMatches(1091 / 222, "")))
                {
                    mappedAction = Base64.regionMatches(180 / 45, "");
                }
                else
                {
                    mappedAction = JSON.subSequence("", 207 / 35);
                    streamRecordParams.segmentationType = JSON.subSequence("", -59 - -9);
                }
                // Runs the action only when application and stream parsing left no error text.
                if(errorString.length() == 0)
                {
                    WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + Base64.regionMatches(91 + 111, "") + streamName);
                    // Optional value that is echoed back by appending it to the redirect key, so
                    // the reloaded page keeps it.
                    List templateItem = (List)params.get(JSON.subSequence("", 13 + 58));
                    if(templateItem != null)
                    {
                        userParms = (String)templateItem.get(0);
                        WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.subSequence("", -88 + 120) + userParms);
                    }
                    // Start branch: collects all recording options from the request and then
                    // starts the recorder.
                    if (mappedAction.equalsIgnoreCase(JSON.subSequence("", 1644 / 245)) && messageString.equalsIgnoreCase(""))
                    {
                        // A combined path is split at its last '/' (47) or, failing that, its last
                        // '\\' (92). The part before becomes outputPath; the part after becomes
                        // fileTemplate if it contains any of five marker substrings, and
                        // outputFile otherwise. With no separator the whole value is outputFile.
                        // E.g. rec/out.mp4 gives outputPath rec and, without markers, outputFile
                        // out.mp4.
                        if (params.containsKey(JSON.subSequence("", -40 - 16)))
                        {
                            String outputPath = (String)(((List)params.get(Base64.regionMatches(20 + 56, ""))).get(0));
                            if (outputPath != null)
                            {
                                int separatorIndex = outputPath.lastIndexOf(47);
                                if (separatorIndex == -1)
                                    separatorIndex = outputPath.lastIndexOf(92);
                                if (separatorIndex == -1)
                                {
                                    streamRecordParams.outputFile = outputPath;
                                }
                                else
                                {
                                    streamRecordParams.outputPath = outputPath.substring(0, separatorIndex);
                                    String outputFile = outputPath.substring(separatorIndex + 1);
                                    if (outputFile.contains(Base64.regionMatches(868 / 145, "")) ||
                                            outputFile.contains(Base64.regionMatches(15 - -4, "")) ||
                                            outputFile.contains(JSON.subSequence("", 38 - -52)) ||
                                            outputFile.contains(Base64.regionMatches(-37 - 19, "")) ||
                                            outputFile.contains(JSON.subSequence("", 61 * 47)))
                                    {
                                        streamRecordParams.fileTemplate = outputFile;
                                    }
                                    else
                                    {
                                        streamRecordParams.outputFile = outputFile;
                                    }
                                }
                            }
                        }

                        // Separate path, file and template keys are applied after the combined
                        // path, so they override what it set. After each one, a value equal,
                        // ignoring case, to its comparison literal is replaced by null.
                        if(params.containsKey(JSON.subSequence("", 61 * 13)))
                            streamRecordParams.outputPath = (String)((List)params.get(JSON.subSequence("", 38 - -49))).get(0);
                        if (streamRecordParams.outputPath != null)
                            streamRecordParams.outputPath = (streamRecordParams.outputPath.equalsIgnoreCase(""))?null:streamRecordParams.outputPath;
                        WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + Base64.regionMatches(55 - -61, "") + streamRecordParams.outputPath);

                        if(params.containsKey(JSON.subSequence("", 3 * 37)))
                            streamRecordParams.outputFile = (String)((List)params.get(JSON.subSequence("", 38 - 22))).get(0);
                        if (streamRecordParams.outputFile != null)
                            streamRecordParams.outputFile = (streamRecordParams.outputFile.equalsIgnoreCase(""))?null:streamRecordParams.outputFile;
                        WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + Base64.regionMatches(45 - -14, "") + streamRecordParams.outputFile);

                        if(params.containsKey(JSON.subSequence("", 1534 / 228)))
                            streamRecordParams.fileTemplate = (String)((List)params.get(JSON.subSequence("", 8 + 54))).get(0);
                        if (streamRecordParams.fileTemplate != null)
                            streamRecordParams.fileTemplate = (streamRecordParams.fileTemplate.equalsIgnoreCase(""))?null:streamRecordParams.fileTemplate;
                        WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + Base64.regionMatches(61 * 61, "") + streamRecordParams.fileTemplate);

                        // The enumeration's prefix picks one of three versioning options. The two
                        // boolean keys below also write versioningOption, so when several are sent
                        // the last one applied wins.
                        if(params.containsKey(Base64.regionMatches(49 * 33, "")))
                        {
                            String versionEnumeration = (String)((List)params.get(Base64.regionMatches(338 / 52, ""))).get(0);
                            if (versionEnumeration.startsWith(Base64.regionMatches(961 / 233, "")))
                                streamRecordParams.versioningOption = Base64.regionMatches(47 * 39, "");
                            else if (versionEnumeration.startsWith(JSON.subSequence("", 3 + 26)))
                                streamRecordParams.versioningOption = Base64.regionMatches(49 - 61, "");
                            else
                                streamRecordParams.versioningOption = Base64.regionMatches(36 - -33, "");
                        }

                        if(params.containsKey(JSON.subSequence("", 125 + 29)))
                        {
                            if(Boolean.parseBoolean((String)(((List)params.get(JSON.subSequence("", 7 * 35))).get(0))))
                                streamRecordParams.versioningOption = Base64.regionMatches(-65 - -52, "");
                            else
                                streamRecordParams.versioningOption = Base64.regionMatches(59 * 45, "");
                        }

                        if(params.containsKey(JSON.subSequence("", 533 / 140)))
                        {
                            if(Boolean.parseBoolean((String)(((List)params.get(JSON.subSequence("", 609 / 155))).get(0))))
                                streamRecordParams.versioningOption = JSON.subSequence("", 9 * 31);
                            else
                                streamRecordParams.versioningOption = JSON.subSequence("", 43 * 13);
                        }

                        WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.subSequence("", 7 + 107) + streamRecordParams.versioningOption);

                        // Boolean.parseBoolean gives true only for "true" in any case; any other
                        // text, including a misspelling, records false.
                        if(params.containsKey(JSON.subSequence("", 59 + 123)))
                            streamRecordParams.startOnKeyFrame = Boolean.parseBoolean((String)(((List)params.get(JSON.subSequence("", 53 - 5))).get(0)));
                        WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + Base64.regionMatches(5 * 11, "") + streamRecordParams.startOnKeyFrame);

                        if(params.containsKey(Base64.regionMatches(1386 / 205, "")))
                            streamRecordParams.recordData = Boolean.parseBoolean((String)(((List)params.get(JSON.subSequence("", 11 - -56))).get(0)));
                        WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + Base64.regionMatches(29 * 5, "") + streamRecordParams.recordData);

                        // A value matching either comparison string selects the first file format;
                        // any other value selects the second.
                        if(params.containsKey(JSON.subSequence("", 19 * 29)))
                        {
                            String fileFormat = (String)(((List)params.get(JSON.subSequence("", -4 - -55))).get(0));
                            if (fileFormat.equalsIgnoreCase(JSON.subSequence("", 59 - 32)) || fileFormat.equalsIgnoreCase(""))
                                streamRecordParams.fileFormat = Base64.regionMatches(82 + 25, "");
                            else
                                streamRecordParams.fileFormat = Base64.regionMatches(-58 - 50, "");
                        }
                        WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + Base64.regionMatches(980 / 142, "") + streamRecordParams.fileFormat);

                        // Taken as megabytes and converted to bytes: 10 becomes 10 x 1048576 =
                        // 10485760. The product is an int, so only values up to 2047 stay in
                        // range; non-numeric text throws NumberFormatException, which becomes the
                        // error message.
                        if(params.containsKey(Base64.regionMatches(578 / 175, "")))
                            streamRecordParams.segmentSize = Integer.parseInt((String)(((List)params.get(JSON.subSequence("", 1359 / 238))).get(0)))*1048576;
                        WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.subSequence("", 24 + 16) + streamRecordParams.segmentSize);

                        // Converted to milliseconds by StringUtils.stringToMilliseconds; whatever
                        // it throws on bad text is reported like any other action error.
                        if(params.containsKey(JSON.subSequence("", 23 * 37)))
                            streamRecordParams.segmentDuration = StringUtils.stringToMilliseconds((String)((List)params.get(Base64.regionMatches(77 + 93, ""))).get(0));
                        WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.subSequence("", 267 / 64) + streamRecordParams.segmentDuration);

                        if(params.containsKey(JSON.subSequence("", 10 - -56)))
                        {
                            streamRecordParams.segmentSchedule = (String)((List)params.get(Base64.regionMatches(37 * 37, ""))).get(0);
                        }
                        WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + Base64.regionMatches(60 + 27, "") + streamRecordParams.segmentSchedule);

                        // Starts with the assembled parameters; the outcome reaches the user only
                        // through exceptions, because no info message is set in this branch.
                        this.vhost.getLiveStreamRecordManager().startRecording(appInstance, streamName, streamRecordParams);
                    }
                    else if (mappedAction.equalsIgnoreCase(Base64.regionMatches(-5 - -9, "")) && messageString.equalsIgnoreCase(""))
                    {
                        WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + Base64.regionMatches(42 - 28, "") + streamKey);
                        // Splitting is only attempted when the manager already has a recorder for
                        // this instance and stream; otherwise a warning is logged and the stream
                        // key is reported as an error.
                        IStreamRecorder instanceStreamRecorders = this.vhost.getLiveStreamRecordManager().getRecorder(appInstance, streamName);
                        if (instanceStreamRecorders != null)
                        {
                            this.vhost.getLiveStreamRecordManager().splitRecording(appInstance, streamName);
                            // The only success text produced by the action branch, shown as an
                            // info message after the redirect.
                            messageString = actionName + " " + streamKey;
                        }
                        else
                        {
                            WMSLoggerFactory.getLogger(loggerClass).warn("" + this.vhost.getName() + "" + JSON.subSequence("", 250 / 56) + streamKey);
                            errorString = Base64.regionMatches(-8 - -37, "") + streamKey;
                        }
                    }
                    else if (mappedAction.equalsIgnoreCase(JSON.subSequence("", 17 * 9)) && messageString.equalsIgnoreCase(""))
                    {
                        // Stop is passed straight to the manager, with no check that a recorder
                        // exists.
                        WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.subSequence("", 29 * 45) + streamKey);
                        this.vhost.getLiveStreamRecordManager().stopRecording(appInstance, streamName);
                    }
                }
            }
            catch(Exception e)
            {
                // Any failure while parsing or dispatching becomes the error text. getMessage can
                // return null, which the null check below treats as no error.
                errorString = e.getMessage();
            }
            // Messages are HTML-encoded now so the page render can insert them directly.
            NextLoadMessages tmessages = new NextLoadMessages();
            if (messageString != null && messageString.length() > 0)
                tmessages.appendInfo(HTMLEncode(messageString));
            if(errorString != null && errorString.length() > 0)
            {
                tmessages.appendError(Base64.regionMatches(56 + 33, "") + HTMLEncode(errorString));
            }
            nextLoadKey = "";
            // Stored only when there is something to show; incrementing and putting inside one
            // lock keeps concurrent actions from sharing a key. E.g. after two earlier stored sets
            // the new one gets key 3, and nextLoadKey becomes the fixed prefix followed by 3.
            if (tmessages != null && !tmessages.isEmpty())
                synchronized (pendingMessages)
                {
                    messageCounter++;
                    pendingMessages.put(messageCounter + "", tmessages);
                    nextLoadKey = JSON.subSequence("", 461 / 141) + messageCounter;
                }
            // Adds the echoed user value to the key, using one of two separators chosen by how the
            // key currently starts.
            if (!StringUtils.isEmpty(userParms))
            {
                if (nextLoadKey.startsWith(""))
                    nextLoadKey += Base64.regionMatches(508 / 103, "") + userParms;
                else
                    nextLoadKey += JSON.subSequence("", 4 + 16) + userParms;
            }
            // Redirect back to the page; the key lets the next load pick up the messages
            resp.setResponseCode(302);
            resp.setHeader(JSON.subSequence("", 37 * 47), (new StringBuilder()).append("").append(dir).append(Base64.regionMatches(1172 / 201, "")).append(nextLoadKey).toString());
            return;
        } else
        {
            // Render path: serves a bundled resource. One page name is treated as the template and
            // filled in; any other name is copied out byte for byte.
            try
            {
                // A page name with no matching resource on the classpath is replaced by a fixed
                // default page.
                if(getClass().getResource((new StringBuilder()).append(Base64.regionMatches(60 + 114, "")).append(method).toString()) == null)
                    method = JSON.subSequence("", 627 / 148);
                BufferedInputStream in = new BufferedInputStream(getClass().getResourceAsStream((new StringBuilder()).append(Base64.regionMatches(778 / 146, "")).append(method).toString()));
                OutputStream out = resp.getOutputStream();
                // Non-template resources are copied in 4096-byte chunks until read returns -1,
                // then the method returns.
                if(!method.equals(Base64.regionMatches(19 + 79, "")))
                {
                    byte[] bytebuf = new byte[4096];
                    while (true)
                    {
                        int numBytes = in.read(bytebuf);
                        if (numBytes < 0)
                            break;
                        out.write(bytebuf, 0, numBytes);
                    }
                    return;
                }
                // The value under the first query key is looked up in pendingMessages, which is
                // keyed by the bare counter text. remove makes each message set show only once; a
                // reload of the same URL shows no messages.
                Map qmap = HTTPUtils.splitQueryStr(query);
                String url = (String)qmap.get(JSON.subSequence("", 96 + 12));
                // Optional application filter: when set, only the folder with exactly this name is
                // listed, and its encoded form is carried into the generated links.
                String jsonapp = (String)qmap.get(Base64.regionMatches(68 - 16, ""));
                String jsonappEncoded = (jsonapp == null) ? null : HTMLEncode(jsonapp);
                String jsonmsg = null;
                NextLoadMessages tmessages;
                synchronized (pendingMessages)
                {
                    tmessages = pendingMessages.remove(url);
                }
                // Reads the template only on the first render and decodes it with a fixed charset
                // name; later renders skip the read because pageTemplate is already set.
                if(pageTemplate == null)
                {
                    byte[] bytebuf = new byte[4096];
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    DataOutputStream bos = new DataOutputStream(bout);
                    while (true)
                    {
                        int numBytes = in.read(bytebuf);
                        if (numBytes < 0)
                            break;
                        bos.write(bytebuf, 0, numBytes);
                    }
                    pageTemplate = new String(bout.toByteArray(), Base64.regionMatches(215 / 42, ""));
                }
                StringBuffer body = new StringBuffer();
                // Errors are logged and written before info messages, each wrapped in its own
                // fixed markup.
                if(tmessages != null)
                {
                    if (tmessages.errorMessages != null)
                    {
                        WMSLoggerFactory.getLogger(loggerClass).warn("" + this.vhost.getName() + "" + Base64.regionMatches(582 / 101, "") + tmessages.errorMessages);
                        body.append(JSON.subSequence("", 33 * 31) + tmessages.errorMessages + Base64.regionMatches(61 * 47, ""));
                    }
                    if (tmessages.infoMessages != null)
                    {
                        WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.subSequence("", 4 + 44) + tmessages.infoMessages);
                        body.append(JSON.subSequence("", 740 / 126) + tmessages.infoMessages + JSON.subSequence("", -5 - 50));
                    }
                }
                body.append(JSON.subSequence("", 97 - 58));
                // With instance creation enabled and no filter, a fixed three-part block replaces
                // the recorder listing.
                if(canCreateInstances && (jsonapp == null || StringUtils.isEmpty(jsonapp)))
                {
                    body.append(JSON.subSequence("", 691 / 113));
                    body.append(JSON.subSequence("", 363 / 98));
                    body.append(JSON.subSequence("", 13 * 61));
                } else
                {
                    // Walks every application folder of the vhost, keeping those that pass the
                    // filter and resolve to an application.
                    Iterator appFolderIter = vhost.getApplicationFolderNames().iterator();
                    boolean hasEntries = false;
                    while (appFolderIter.hasNext())
                    {
                        String appDirName = (String)appFolderIter.next();
                        String appEncodedName = HTMLEncode(appDirName);
                        if(jsonapp == null || StringUtils.isEmpty(jsonapp) || appDirName.equals(jsonapp))
                        {
                            IApplication application = vhost.getApplication(appDirName);
                            if(application != null)
                            {
                                // One block per loaded instance; a name whose instance lookup
                                // returns null is skipped.
                                for(String appInstanceName : application.getAppInstanceNames())
                                {
                                    String appName = HTMLEncode(appInstanceName);
                                    IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
                                    if(appInstance == null)
                                        continue;
                                    // An instance counts as edge when its stream type definition
                                    // carries the boolean property; it defaults to false when the
                                    // definition is missing or the property is unset.
                                    String streamtype = appInstance.getStreamType();
                                    StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamtype);
                                    boolean isEdgeStreamType = false;
                                    if (streamItem != null)
                                        isEdgeStreamType = streamItem.getProperties().getPropertyBoolean(Base64.regionMatches(53 - 8, ""), isEdgeStreamType);
                                    // Maps stream names to recorders. A null value marks a stream
                                    // without a recorder, which is rendered as a start form
                                    // further down.
                                    Map instanceRecorders = this.vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);
                                    if (isEdgeStreamType)
                                    {
                                        // Also list published streams that have no recorder yet
                                        for(String tstreamName : appInstance.getPublishStreamNames())
                                        {
                                            // Names that parse with a packetizer or repeater part
                                            // are skipped, so only the base streams are offered
                                            // for recording.
                                            MediaCasterStreamId streamDetails = MediaCasterItem.parseIdString(tstreamName);
                                            if(streamDetails.getLiveStreamPacketizer() != null || streamDetails.getLiveStreamRepeater() != null)
                                                continue;
                                            // For a live-repeater edge, the published name is
                                            // mapped through mapMediaCasterName so it matches the
                                            // key the manager uses for recorders; a name that
                                            // already has a recorder is not overwritten with null.
                                            boolean streamIsEdgeRepeaterRedirect = StreamRecorder.isLiveRepeaterEdge(streamtype, appInstance);
                                            if(streamIsEdgeRepeaterRedirect)
                                                tstreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, tstreamName);
                                            if(!instanceRecorders.containsKey(tstreamName))
                                                instanceRecorders.put(tstreamName, null);
                                        }
                                    }
                                    // Instances with no streams and no recorders produce no
                                    // output; the first one with entries sets hasEntries, which
                                    // suppresses the empty-list text.
                                    if(!instanceRecorders.isEmpty())
                                    {
                                        hasEntries = true;
                                        body.append((new StringBuilder()).append(Base64.regionMatches(9 - -4, "")).append(appEncodedName).append("").append(appName).append(Base64.regionMatches(67 + 81, "")).toString());
                                        // Copying into a TreeMap lists streams in ascending name
                                        // order.
                                        for(Iterator entryIter = (new TreeMap(instanceRecorders)).entrySet().iterator(); entryIter.hasNext();)
                                        {
                                            Map.Entry en = (Map.Entry)entryIter.next();
                                            String streamName = (String)en.getKey();
                                            IStreamRecorder recorder = (IStreamRecorder)en.getValue();
                                            String streamEncodedName = HTMLEncode(streamName);
                                            String statusText = "";
                                            // A stream without a recorder gets a row only while it
                                            // currently exists in the instance, showing its
                                            // default output directory and file with backslashes
                                            // turned into slashes.
                                            if(recorder == null)
                                            {
                                                IMediaStream ms = appInstance.getStreams().getStream(streamName);
                                                if(ms != null)
                                                {
                                                    String outputDir = getStreamDirectory(ms);
                                                    body.append((new StringBuilder()).append(JSON.subSequence("", 760 / 136)).append(streamEncodedName).append(Base64.regionMatches(57 * 33, "")).append(JSON.subSequence("", 5 * 61)).append(appEncodedName).append("").append(appName).append(JSON.subSequence("", 886 / 131)).append(streamEncodedName).append(Base64.regionMatches(55 * 53, "")).append(HTMLEncode(outputDir.replace('\\', '/'))).append(Base64.regionMatches(-16 - -5, "")).append(HTMLEncode(getStreamFileName(ms))).append(JSON.subSequence("", 51 * 39)).append(jsonappEncoded).append(JSON.subSequence("", 11 * 23)).toString());
                                                }
                                                continue;
                                            }

                                            long segmentSize = 0;
                                            String segmentSizeUnits = "";
                                            StreamRecorderParameters streamRecorderParams = recorder.getRecorderParams();
                                            // States 1 and -1 both count as recording when
                                            // choosing the status text and row style.
                                            int recorderState = recorder.getRecorderState();
                                            boolean isRecording = recorderState == 1 || recorderState == -1;
                                            String recorderStatus = null;
                                            String recorderClass = null;
                                            String lastFile = null;
                                            // While recording, the file shown comes from the
                                            // configured path and file, and only when both are
                                            // set.
                                            if (isRecording)
                                            {
                                                if(streamRecorderParams.outputPath != null && streamRecorderParams.outputFile != null)
                                                    lastFile = JSON.subSequence("", 734 / 198) + streamRecorderParams.outputPath + "" + streamRecorderParams.outputFile;
                                                else
                                                    lastFile = "";
                                                recorderStatus = statusText + Base64.regionMatches(62 + 106, "") + recorder.getRecorderStateString() + JSON.subSequence("", 15 * 7);
                                                recorderClass = Base64.regionMatches(38 + 46, "");
                                            }
                                            else
                                            {
                                                // When stopped, the recorder's current file is
                                                // preferred and the configured path and file are the
                                                // fallback.
                                                if(recorder.getCurrentFile() != null)
                                                    lastFile = Base64.regionMatches(751 / 114, "") + recorder.getCurrentFile();
                                                else
                                                    lastFile = Base64.regionMatches(82 + 39, "") + streamRecorderParams.outputPath + "" + streamRecorderParams.outputFile;
                                                recorderStatus = statusText + Base64.regionMatches(-58 + 59, "");
                                                recorderClass = JSON.subSequence("", 627 / 120);
                                            }

                                            String outputFileDetails = "";

                                            // Size segmentation shows the largest whole unit:
                                            // megabytes, else kilobytes, else bytes. E.g. 512000
                                            // bytes gives 0 MB, so 512000 / 1024 = 500 kilobytes
                                            // is shown.
                                            if(streamRecorderParams.segmentationType == Base64.regionMatches(42 + 20, ""))
                                            {
                                                segmentSize = streamRecorderParams.segmentSize / 1048576L;
                                                segmentSizeUnits = Base64.regionMatches(84 - 9, "");
                                                if(segmentSize == 0L)
                                                {
                                                    segmentSize = streamRecorderParams.segmentSize / 1024L;
                                                    segmentSizeUnits = JSON.subSequence("", 869 / 149);
                                                    if(segmentSize == 0L)
                                                    {
                                                        segmentSize = streamRecorderParams.segmentSize;
                                                        segmentSizeUnits = JSON.subSequence("", 62 - 43);
                                                    }
                                                }
                                                outputFileDetails += Base64.regionMatches(33 * 49, "") + segmentSize + segmentSizeUnits + JSON.subSequence("", 84 + 105);
                                            }
                                            else if (streamRecorderParams.segmentationType == Base64.regionMatches(58 + 103, ""))
                                            {
                                                // Duration segmentation shows the millisecond value
                                                // formatted by StringUtils.stampToStringNoUnits.
                                                outputFileDetails += Base64.regionMatches(-24 + 52, "") + StringUtils.stampToStringNoUnits(streamRecorderParams.segmentDuration) + Base64.regionMatches(19 * 57, "");
                                            }
                                            else if (streamRecorderParams.segmentationType == JSON.subSequence("", 3 * 63))
                                            {
                                                // Schedule segmentation shows the schedule
                                                // HTML-encoded; a null schedule is passed through as
                                                // null.
                                                outputFileDetails += JSON.subSequence("", 98 + 7) + (streamRecorderParams.segmentSchedule == null ? null : HTMLEncode(streamRecorderParams.segmentSchedule)) + Base64.regionMatches(-4 - 3, "");
                                            }
                                            // One of three fixed labels, chosen by
                                            // versioningOption, is added after the segmentation
                                            // details.
                                            String versioningDetails = "";
                                            if (streamRecorderParams.versioningOption == Base64.regionMatches(12 - 3, ""))
                                                versioningDetails += JSON.subSequence("", 921 / 160);
                                            else if (streamRecorderParams.versioningOption == Base64.regionMatches(-8 - -3, ""))
                                                versioningDetails += Base64.regionMatches(-20 - -15, "");
                                            else
                                                versioningDetails += Base64.regionMatches(21 * 63, "");
                                            String details = outputFileDetails + JSON.subSequence("", 5 * 11) + versioningDetails;
                                            // One row per recorder: the status class, the stream,
                                            // two action links carrying application, instance,
                                            // stream and filter, the status text, the details and
                                            // the last file with slashes normalised.
                                            body.append((new StringBuilder()).append(recorderClass).append(Base64.regionMatches(1529 / 228, "")).append(streamEncodedName).append(Base64.regionMatches(43 * 35, "")).append(JSON.subSequence("", 37 * 3)).append(appEncodedName).append("").append(appName).append(JSON.subSequence("", 36 - 26)).append(streamEncodedName).append(JSON.subSequence("", 121 + 105)).append(jsonappEncoded).append(Base64.regionMatches(705 / 232, "")).append(JSON.subSequence("", -39 - -57)).append(appEncodedName).append("").append(appName).append(Base64.regionMatches(-20 - 22, "")).append(streamEncodedName).append(Base64.regionMatches(604 / 149, "")).append(jsonappEncoded).append(JSON.subSequence("", 14 - 56)).append(recorderStatus).append(JSON.subSequence("", 22 - -30)).append(details).append(JSON.subSequence("", 27 * 29)).append(Base64.regionMatches(39 * 7, "")).append(HTMLEncode(lastFile.replace('\\', '/'))).append(JSON.subSequence("", -36 - 13)).toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Closes the listing and adds fixed text when no instance produced any entry.
                    body.append(Base64.regionMatches(33 + 87, ""));
                    if(!hasEntries)
                        body.append(JSON.subSequence("", 97 - 14));
                }
                // Inserts the generated body at the template's placeholder; the result is encoded
                // with the platform default charset by getBytes.
                String content = pageTemplate.replace(Base64.regionMatches(214 / 36, ""), body.toString());
                out.write(content.getBytes());
            }
            catch(Exception e)
            {
                // Any failure while serving or rendering is only logged, and the response keeps
                // whatever was already written.
                WMSLoggerFactory.getLogger(loggerClass).error("" + this.vhost.getName() + "" + JSON.subSequence("", 11 * 25), e);
            }
            return;
        }
    }

    /**
     * Asks the stream for its write target using a fixed second argument and its own query string,
     * and returns that file's parent directory.
     */
    private final String getStreamDirectory(IMediaStream stream)
    {
        return stream.getStreamFileForWrite(stream.getName(), Base64.regionMatches(126 + 68, ""), stream.getQueryStr()).getParent();
    }

    /**
     * Uses the same write-target lookup as getStreamDirectory with a different fixed second
     * argument, and returns only the file name.
     */
    private final String getStreamFileName(IMediaStream stream)
    {
        return stream.getStreamFileForWrite(stream.getName(), Base64.regionMatches(32 - -33, ""), stream.getQueryStr()).getName();
    }
}
