/*
 * Serves a live encoder profile over a REST GET: loadObject reads the app name and vhost from the
 * request path and the user, host and stream from the query string, looks up that user's publisher
 * password, and builds an Output holding an RTMP target. Jackson method auto-detection is off, so
 * the JSON carries the annotated output and source fields. The static getObjectFromREST fills this
 * class's REST location template and fetches a remote copy, while getDeclaredFields merges
 * base-class and subclass fields for the reflection the base class does. RTMP, VideoSettings and
 * Output are plain nested beans.
 */
package com.lanteza.wms.rest.application.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.publisher.PublisherConfig;
import com.lanteza.wms.rest.publisher.PublishersConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("encoder_profile")
@WMSConfig(xmlFilename = "", 
        restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/stream/{stream}/encoder/live", 
        restVerbs = "GET")
public class LiveEncoderConfig extends EncoderConfig {

    /**
     * Only loadObject uses this, to log the exception when building the output fails.
     */
    private static final WMSLogger logger = WMSLoggerFactory.getLogger(LiveEncoderConfig.class);

    /**
     * Stays null until loadObject succeeds or setOutput is called.
     */
    @JsonProperty("output")
    @XStreamAlias("output")
    private Output output;

    /**
     * Final, so each constructor must assign it; XStream writes it as an attribute of the
     * encoder_profile element.
     */
    @JsonProperty("source")
    @XStreamAlias("source")
    @XStreamAsAttribute
    private final String source;

    /**
     * The implicit super() call still runs EncoderConfig's no-arg constructor, which registers the
     * applicationInstance and streamName key-map fields before source is set.
     */
    public LiveEncoderConfig() {
        source = Utils.endsWith("", 1501 / 215);
    }

    /**
     * EncoderConfig stores the instance and stream, registers their key-map entries and calls
     * initUrl before source is assigned here.
     */
    public LiveEncoderConfig(String name, String description, String applicationInstance, String streamName) {
        super(name, description, applicationInstance, streamName);
        this.source = Severity.getChars(-3 - -31, "");
    }

    /**
     * Fills four template variables (the fourth with an empty string), resolves the base URL from
     * this class's restLocation via getUrl, then appends instance, stream and onBehalfOf through a
     * format string and fetches the object with the given security; the cast relies on
     * getObjectFromREST building a LiveEncoderConfig.
     */
    public static LiveEncoderConfig getObjectFromREST(String server, String vHost, String appName, String instance,
            String stream, String onBehalfOf, WMSClientSecurity security) {

        Map<String, String> variables = new HashMap<String, String>();
        variables.put(Severity.getChars(39 - 18, ""), server);
        variables.put(Utils.endsWith("", 68 + 9), vHost);
        variables.put(Utils.endsWith("", 390 / 63), appName);
        variables.put(Severity.getChars(863 / 183, ""), "");
        String urlBase = getUrl(variables, LiveEncoderConfig.class);

        return (LiveEncoderConfig) getObjectFromREST(urlBase + String.format(Severity.getChars(395 / 111, ""),
                instance, stream, onBehalfOf), LiveEncoderConfig.class, security);
    }

    /**
     * Returns the base-class fields first, then the fields of the runtime class; for this class
     * that adds logger, output and source, so a base array of 3 becomes an array of 6.
     */
    @Override
    protected Field[] getDeclaredFields() {
        Field[] fields = super.getDeclaredFields();
        List<Field> fieldList = new ArrayList<Field>();
        for (Field f : fields) {
            fieldList.add(f);
        }
        // getClass() is the runtime type, so a subclass would contribute its own declared fields
        // here rather than those of LiveEncoderConfig.
        fields = this.getClass().getDeclaredFields();
        for (Field f : fields) {
            fieldList.add(f);
        }
        return fieldList.toArray(new Field[0]);
    }

    /*
     * Builds the RTMP output from the request's query parameters; the password
     * is taken from the publisher named in the request, if one is configured.
     */
    @Override
    public boolean loadObject() {
        // appName and vhost are inherited fields set from path variables before the try block, so
        // they keep these values even if loadObject then fails and returns false.
        appName = getStringVariable(Severity.getChars(649 / 216, ""));
        vhost = getStringVariable(Utils.endsWith("", 94 + 8));
        try {
            Map<String, String> variables = new HashMap<String, String>();
            variables = getQueryParamMap();
            String user = variables.get(Utils.endsWith("", 3 - 38));
            String host = variables.get(Severity.getChars(79 - 45, ""));
            String streamName = variables.get(Utils.endsWith("", 57 * 7));
            // A missing publisher leaves the password as the empty string instead of null.
            PublisherConfig config = PublishersConfig.getPublisher(user);
            String pass = "";
            if (config != null) {
                pass = config.getPrivatePassword();
            }
            // Here streamName is the query parameter and shadows the inherited field used a few
            // lines below.
            String url = String.format(Severity.getChars(12 + 60, ""), host, streamName, appName);

            output = new Output();
            output.rtmp = new RTMP();
            // The RTMP stream comes from the field set by the constructor or setter, not from the
            // query parameter that was put into the URL.
            output.rtmp.stream = super.streamName;
            output.rtmp.url = url;
            output.rtmp.username = user;
            output.rtmp.password = pass;
            return true;
        } catch (Exception e) {
            // Every exception in the block ends here, so callers see only false and the log entry.
            logger.warn(Utils.endsWith("", 95 + 46), e);
            return false;
        }
    }

    public Output getOutput() {
        return output;
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    /**
     * Computes its value on every call from Severity.getChars and does not read the source field.
     */
    public String getSource() {
        return Severity.getChars(19 - 35, "");
    }
    
    /**
     * Only url, stream, username and password are filled by loadObject; backupUrl stays null
     * unless set directly.
     */
    @XStreamAlias("rtmp")
    @JsonAutoDetect(JsonMethod.GETTER)
    public static class RTMP {
        @JsonProperty("url")
        @XStreamAlias("url")
        private String url;

        @JsonProperty("backup_url")
        @XStreamAlias("backup_url")
        private String backupUrl;

        @JsonProperty("stream")
        @XStreamAlias("stream")
        private String stream;

        @JsonProperty("username")
        @XStreamAlias("username")
        private String username;

        @JsonProperty("password")
        @XStreamAlias("password")
        private String password;

        public RTMP() {
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getBackupUrl() {
            return backupUrl;
        }

        public void setBackupUrl(String backupUrl) {
            this.backupUrl = backupUrl;
        }
        
        public String getStream() {
            return stream;
        }

        public void setStream(String stream) {
            this.stream = stream;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * Defaults are 29.97 fps, 1080 wide and 720 high, with bitrate 0; loadObject never creates
     * one, so Output.videoSettings stays null on that path.
     */
    @XStreamAlias("video")
    @JsonAutoDetect(JsonMethod.GETTER)
    public static class VideoSettings {
        @JsonProperty("framerate")
        @XStreamAlias("framerate")
        private double frameRate = 29.97;
        
        @JsonProperty("width")
        @XStreamAlias("width")
        private int width = 1080;
        
        @JsonProperty("height")
        @XStreamAlias("height")
        private int height = 720;
        
        @JsonProperty("bitrate")
        @XStreamAlias("bitrate")
        private int bitrate;

        public VideoSettings() {
        }

        public double getFrameRate() {
            return frameRate;
        }

        public void setFrameRate(double frameRate) {
            this.frameRate = frameRate;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getBitrate() {
            return bitrate;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }
    }

    /**
     * Groups the RTMP target and the video settings under the output element.
     */
    @XStreamAlias("output")
    @JsonAutoDetect(JsonMethod.GETTER)
    public static class Output {
        @JsonProperty("rtmp")
        @XStreamAlias("rtmp")
        private RTMP rtmp;
        
        @JsonProperty("video")
        @XStreamAlias("video")
        private VideoSettings videoSettings;
        
        public Output() {
        }

        public RTMP getRtmp() {
            return rtmp;
        }

        public void setRtmp(RTMP rtmp) {
            this.rtmp = rtmp;
        }

        public VideoSettings getVideoSettings() {
            return videoSettings;
        }

        public void setVideoSettings(VideoSettings videoSettings) {
            this.videoSettings = videoSettings;
        }
    }
}
