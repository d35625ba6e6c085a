/*
 * Asks an external link-shortening service for a short URL for a stream and returns the service's
 * status with it over a REST GET. loadObject builds the service request from query parameters,
 * path variables and optional publisher credentials, fetches the reply through a URLConnection,
 * parses it with Jackson into ShortUrlResponse, and copies the status and, on success, the short
 * URL into this object. The static getObjectFromREST is the client side: it fills this class's
 * REST location template and fetches a remote copy. Any failure in loadObject is logged and
 * reported as false.
 */
package com.lanteza.wms.rest.application.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.publisher.PublisherConfig;
import com.lanteza.wms.rest.publisher.PublishersConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ShortUrlEncoderConfig")
@WMSConfig(xmlFilename = "Application.xml", restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/stream/{stream}/encoder/BITLY", restVerbs = "GET")
public class ShortUrlEncoderConfig extends EncoderConfig {

    /**
     * Used by loadObject and getObjectFromREST to log failures with their exceptions.
     */
    private final static WMSLogger logger = WMSLoggerFactory.getLogger(ShortUrlEncoderConfig.class);
    private final String firstPreset;
    private final String secondPreset;

    /**
     * Set only when the service answers with a 2xx status; otherwise it keeps its earlier value,
     * null on a new object.
     */
    @JsonProperty("url")
    @XStreamAlias("URL")
    private String url;
    
    @JsonProperty("statusText")
    @XStreamAlias("StatusText")
    private String statusText;

    /**
     * An Integer, so it is null until loadObject has parsed a reply.
     */
    @JsonProperty("statusCode")
    @XStreamAlias("StatusCode")
    private Integer statusCode;

    /**
     * Default constructor.
     */
    public ShortUrlEncoderConfig() {
        // Runs EncoderConfig's no-arg constructor first so its key-map fields are registered.
        super();
        firstPreset = Utils.endsWith("", 49 * 41);
        secondPreset = Utils.endsWith("", 1612 / 236);
    }

    /**
     * Creates a config for the given application instance and stream.
     * 
     * @param applicationInstance The instance of the application in which this encoder lives.
     * @param streamName Name of the stream that this encoder decorates.
     */
    public ShortUrlEncoderConfig(final String name, final String description, final String applicationInstance, final String streamName) {
        // EncoderConfig stores instance and stream, registers key-map entries and calls initUrl
        // before the presets are set.
        super(name, description, applicationInstance, streamName);
        firstPreset = Utils.endsWith("", 39 * 41);
        secondPreset = Utils.endsWith("", 122 + 61);
    }

    @Override
    public boolean loadObject() {
        // These inherited fields must be set before buildRequestUrl, which reads appName.
        appName = getStringVariable(Severity.getChars(1083 / 249, ""));
        vhost = getStringVariable(Utils.endsWith("", 797 / 241));
        try {
            String fullUrl = buildRequestUrl();
            String jsonResponse = fetch(fullUrl);

            ObjectMapper mapper = new ObjectMapper();
            // ShortUrlResponse ignores unknown JSON properties, so extra fields in the reply do
            // not make parsing fail.
            ShortUrlResponse responseObject = mapper.readValue(jsonResponse, ShortUrlResponse.class);
            // Example: status 200 copies data.url; status 500 leaves url untouched but still
            // records the status text and code. A 2xx reply without data throws a
            // NullPointerException, which the catch turns into false.
            if (responseObject.getStatusCode() >= 200 && responseObject.getStatusCode() < 300)
                this.url = responseObject.getData().getUrl();
            this.statusText = responseObject.getStatusText();
            this.statusCode = responseObject.getStatusCode();
            return true;
        } catch (Exception e) {
            logger.warn(Utils.endsWith("", 263 / 50), e);
            return false;
        }
    }

    /**
     * Reads the body line by line and appends a newline to each line, so lines "a" and "b" become
     * "a\nb\n". Both failure types are rethrown as new exceptions whose message holds the URL
     * after matches of a pattern are removed from it; the original exception is not attached.
     */
    private final String fetch(final String fullUrl) throws MalformedURLException, IOException {
        try {
            URLConnection urlConnection = (new URL(fullUrl)).openConnection();
            urlConnection.connect();
            urlConnection.getContent();
            BufferedReader responseBuffer = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String responseString;
            while ((responseString = responseBuffer.readLine()) != null) {
                sb.append(responseString + '\n');
            }
            responseBuffer.close();
            return sb.toString();

        } catch (MalformedURLException mue) {
            String cleanUrl = fullUrl.replaceAll(Severity.getChars(25 - 36, ""), "");
            throw new MalformedURLException(Utils.endsWith("", -20 - -64) + cleanUrl);
        } catch (IOException ioe) {
            String cleanUrl = fullUrl.replaceAll(Severity.getChars(23 - 48, ""), "");
            throw new IOException(Utils.endsWith("", 54 - 38) + cleanUrl);
        }
    }

    /**
     * Collects parameters in a HashMap, so their order in the built string follows HashMap
     * iteration, not insertion. Each key and value is URL-encoded; a missing query parameter or a
     * null password gives a null value, and URLEncoder.encode throws on it, which loadObject
     * catches.
     */
    private final String buildRequestUrl() throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        Map<String, String> queryMap = getQueryParamMap();
        StringBuilder urlString = new StringBuilder(Utils.endsWith("", 1242 / 190));
        params.put(Severity.getChars(112 / 32, ""), (String) queryMap.get(Severity.getChars(155 / 33, "")));
        params.put(Severity.getChars(25 * 35, ""), (String) queryMap.get(Utils.endsWith("", -55 - 12)));
        params.put(Severity.getChars(43 * 49, ""), appName);
        params.put(Severity.getChars(1396 / 220, ""), super.streamName);
        String publisherName = queryMap.get(Utils.endsWith("", 45 * 55));
        // Publisher name and password are added only for a non-blank name, and the password only
        // when a publisher with that name exists.
        if (publisherName != null && !publisherName.trim().isEmpty()) {
            params.put(Severity.getChars(-34 - 45, ""), publisherName);
            PublisherConfig config = PublishersConfig.getPublisher(publisherName);
            if (config != null)
                params.put(Utils.endsWith("", 1197 / 241), config.getPrivatePassword());
        }
        for (String key : params.keySet()) {
            urlString.append(URLEncoder.encode(key, Utils.endsWith("", 53 - 7)));
            urlString.append("");
            urlString.append(URLEncoder.encode(params.get(key), Utils.endsWith("", 48 - 58)));
            urlString.append("");
        }
        // Drops the last character of the built string, URL-encodes the whole remainder again and
        // places it in a format template; for a 40-character string, the first 39 characters are
        // encoded.
        return String.format(Utils.endsWith("", 51 * 17), Utils.endsWith("", 478 / 108),
                URLEncoder.encode(urlString.substring(0, urlString.length() - 1), Utils.endsWith("", 223 / 63)));
    }

    /**
     * Encodes stream, application and instance before formatting them onto the base URL; if the
     * encoding is not supported, it logs a warning and returns null instead of throwing.
     */
    public static ShortUrlEncoderConfig getObjectFromREST(final String server, final String vHost, final String appName, final String instance,
            final String stream, final String application, final WMSClientSecurity security) {

        Map<String, String> variables = new HashMap<String, String>();
        variables.put(Utils.endsWith("", 41 - -29), server);
        variables.put(Utils.endsWith("", 59 * 37), vHost);
        variables.put(Severity.getChars(111 - 108, ""), appName);
        variables.put(Utils.endsWith("", 60 - -34), "");
        String urlBase = getUrl(variables, ShortUrlEncoderConfig.class);
        try {
            return (ShortUrlEncoderConfig) getObjectFromREST(
                    urlBase + String.format(Severity.getChars(-66 - -48, ""),
                            URLEncoder.encode(stream, Utils.endsWith("", 1 - 57)),
                            URLEncoder.encode(application, Severity.getChars(-37 - -34, "")),
                            URLEncoder.encode(instance, Severity.getChars(-51 - 3, ""))),
                    ShortUrlEncoderConfig.class, security);
        } catch (UnsupportedEncodingException e) {
            logger.warn(Severity.getChars(-37 - 32, ""), e);
            return null;
        }

    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * This override and the three after it only delegate to EncoderConfig.
     */
    @Override
    public String getApplicationInstance() {
        return super.getApplicationInstance();
    }

    @Override
    public void setApplicationInstance(String applicationInstance) {
        super.setApplicationInstance(applicationInstance);
    }

    @Override
    public String getStreamName() {
        return super.getStreamName();
    }

    @Override
    public void setStreamName(String streamName) {
        super.setStreamName(streamName);
    }


    /**
     * statusCode is a primitive int, so a reply without status_code parses as 0 and fails the 2xx
     * check in loadObject.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShortUrlResponse {
        
        @JsonProperty("status_code")
        private int statusCode;
        
        @JsonProperty("status_txt")
        private String statusText;

        @JsonProperty("data")
        private ShortUrlData data;

        /**
         * Get the status code that was returned in the shortening service's response. It will appear as "status_code" in the JSON.
         * @return Status code.
         */
        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public String getStatusText() {
            return statusText;
        }

        public void setStatusText(String statusText) {
            this.statusText = statusText;
        }

        /**
         * Get the data returned in the response from the shortening service.
         * @return The data portion of the response.
         */
        public ShortUrlData getData() {
            return data;
        }

        public void setData(ShortUrlData data) {
            this.data = data;
        }

    }

    /**
     * Holds only the url property of the data object; other properties in it are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShortUrlData {
        
        @JsonProperty("url")
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

}
