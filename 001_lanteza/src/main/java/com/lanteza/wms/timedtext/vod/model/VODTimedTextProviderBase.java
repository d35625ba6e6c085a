/*
 * Abstract base for VOD timed text providers: init stores the provider name, item, media reader
 * and lookup context, and caption queries are answered from the language renditions held in
 * timedText. getCompanionCaptionFile runs determineCaptionFile only on its first call and caches
 * the result. That search fills a substitution map from the application instance and context,
 * expands the path and file naming rules for each configured extension, and asks
 * TimedTextReaderFactory for a reader. It stops at the first reader that exists and whose contents
 * are valid. init must run before methods that read item, such as getFileExtensions.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider
{

	static final Class<VODTimedTextProviderBase> logClass = VODTimedTextProviderBase.class;
    protected String name;
    protected VODTimedTextProviderItem item;
    protected IMediaReader mediaReader;
    protected String sourceType;
    protected TimedTextMediaReaderContext ctx;

    // Things subclasses may use that should be shared
    protected String converterCea608Class = JSON.subSequence("", 35 * 9);
    protected String converterAMFClass = Base64.regionMatches(-43 + 119, "");
    protected String converterWebVTTClass = JSON.subSequence("", 55 + 116);
    /**
     * Three-letter ISO language code of the JVM default locale, for example "eng" when the default
     * locale is English.
     */
    protected String undefinedLanguageId = Locale.getDefault().getISO3Language();

    /**
     * Starts as a non-null representation, so the null checks on timedText below only matter if a
     * subclass sets it to null.
     */
    protected TimedTextRepresentation timedText = new TimedTextRepresentation(Base64.regionMatches(57 * 43, ""));

    protected int maximumCaptionDuration = 5000;

    // Things needed for "companion caption"
    protected boolean determinedCaptionFile = false;
    /**
     * Cached result of determineCaptionFile; it is set to null when the context is invalid.
     */
    protected ITimedTextReader captionFileReader = null;
    protected String captionPathNamingRule = JSON.subSequence("", 1035 / 236);
    protected String captionFileNamingRule = Base64.regionMatches(25 + 98, "");
    protected String captionCharSet = JSON.subSequence("", 31 * 39);
    /**
     * Only used as a prefix argument in the log messages of determineCaptionFile.
     */
    protected String contextStr = "";

    protected boolean debugCaptionFileDetermination = false;
    protected boolean debugParsing = false;
    protected boolean debugIndexingTime = false;
    protected String mediaReaderType = "";
	
	// This is called by the TimedTextProviderFactory
	@Override 
	public void init (String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}

    @Override
    public synchronized TimedTextLanguageRendition getLanguageRendition (String languageId)
    {
        // Returns null both when there is no representation and when the representation has no
        // rendition for languageId.
        if (timedText == null)
        {
            return null;
        }
        return timedText.getLanguageRendition(languageId);
    }

    public synchronized TimedTextRepresentation getTimedTextRepresentation ()
    {
        return timedText;
    }

    /**
     * Returns 0 when the language has no rendition, so callers need no null check.
     */
    public int getNumberCaptions (String languageId)
    {
        TimedTextLanguageRendition ttlr = getLanguageRendition(languageId);
        if (ttlr == null)
        {
            return 0;
        }
        else
        {
            return ttlr.getNumberCaptions();
        }
    }

    public List<String> getFileExtensions ()
    {
        return item.getFileExtensions();
    }

    @Override
    public List<String> getSupportedLanguageIDs ()
    {
        // A new list is built, so a caller that changes the result does not change the list
        // returned by getLanguageKeys.
        List<String> langs = new ArrayList<String>();
        // Ensure there's a TimedTextRepresentation
        if (timedText == null)
        {
            return langs;
        }
        // get the set of all language IDs in the TimedTextRepresentation
        List<String> langIDs = timedText.getLanguageKeys();
        if (!CollectionUtils.isEmpty(langIDs))
        {
            langs.addAll(langIDs);
        }
        return langs;
    }

    @Override
    public boolean supportsLanguage (String languageId)
    {
        if (timedText == null)
        {
            return false;
        }
        else
        {
            return timedText.getLanguageRendition(languageId) != null;
        }
    }

    @Override
    public boolean supportsInterface (Class<?> clazz)
    {
        if (clazz == null)
        {
            return false;
        }
        // True for this object's own class and for any superclass or interface it implements.
        return clazz.isInstance(this);
    }

    // Splits the given URI and returns its second part as the extension, or null if there is none.
    protected String getFileExtension (String uri)
    {
        String extension = null;
        // A null uri, or a split with fewer than two parts, throws here and the catch turns it
        // into a null result.
        try
        {
            String[] uriParts = uri.split(JSON.subSequence("", 20 - -25));
            extension = uriParts[1];
        }
        catch (Exception e)
        {
            extension = null;
        }
        return extension;
    }
    
    @Override
    public boolean supportsFileExtension (String extension)
    {
        // Matching is exact through List.contains, so letter case and any leading separator must
        // match the configured extensions.
        if (getFileExtensions().contains(extension))
        {
            return true;
        }
        return false;
    }
    
    @Override 
    public String getSourceType ()
    {
    	return this.sourceType;
    }
   
	@Override 
    public String getName ()
    {
    	return this.name;
    }
	

    // Check that the context holds everything needed to locate a caption file
    protected boolean isContextValid (TimedTextMediaReaderContext ctx)
    {
	        // Every field checked here is read later by determineCaptionFile, which dereferences
	        // appInstance and uses mediaName and basePath in the substitutions.
	        if ( ctx == null 
	        		|| ctx.appInstance == null 
	        		|| StringUtils.isEmpty(ctx.mediaName)
	        		|| StringUtils.isEmpty(ctx.mediaExtension)
	        		|| StringUtils.isEmpty(ctx.basePath)
	        		|| StringUtils.isEmpty(ctx.randomAccessReaderClass))
	        {
	            return false;
	        }
	    return true;
    }
	
    /**
     * Returns a new empty list rather than null when the language has no rendition.
     */
    protected List<TimedTextEntry> getGenericCaptions (String languageId, long startTime, long endTime)
    {
        TimedTextLanguageRendition cs = getLanguageRendition(languageId);
        if (cs == null)
        {
            return new ArrayList<TimedTextEntry>();
        }
        return cs.getTimedText(startTime, endTime);
    }

    protected TimedTextEntry getGenericCaption (String languageId, long position)
    {
        TimedTextLanguageRendition cs = getLanguageRendition(languageId);
        if (cs == null)
        {
            return null;
        }
        return cs.getTimedText(position);
    }

    protected ITimedTextReader getCompanionCaptionFile()
    {
    	// The flag is set inside determineCaptionFile, so later calls return the cached reader,
    	// which may be null, without searching again.
    	if (!this.determinedCaptionFile)
    	{
    		determineCaptionFile();
    	}
    	return captionFileReader;
    }

	// There are several "name" decoration rules. Since we use this in multiple places, make use of variables for the rule so that subclasses can redirect
	// to alternate rule if needed
    protected void determineCaptionFile ()
    {
         // Copied to locals so that a file name from the request can replace the file rule for
         // this search without changing the field.
         String capFileRootDir = captionPathNamingRule;
         String capFileNameRule = captionFileNamingRule;
         List<String> extensions = getFileExtensions();
         // Set before the context check, so an invalid context is also cached and not checked
         // again on later calls.
         this.determinedCaptionFile = true;
         if (ctx == null || !isContextValid(ctx))
         {
             captionFileReader = null;
             return;
         }
         
         ITimedTextReader reader = null;
         String mediaFileName = ctx.mediaName;
         // Strip the trailing part of the media name
         if(mediaFileName.lastIndexOf("") != -1)
         {
             int idx = mediaFileName.lastIndexOf("");
             if(idx > 0)
             {
                  mediaFileName = mediaFileName.substring(0, idx);
             }
         }
         // Set up values for which we'll be replacing place holders in the naming rules
         IApplicationInstance appi = ctx.appInstance;
         // These values fill the placeholder keys that SystemUtils.expandEnvironmentVariables
         // replaces in the naming rules.
         String instDir = appi.getVHost().getHomePath();
         String vhName = appi.getVHost().getName();
         String appName = appi.getApplication().getName();
         String appiname = appi.getName();
         // Two different keys both map to the instance name.
         String applInstName = appi.getName();
         Map<String, String> substitutionMap = new HashMap<String, String>();
         substitutionMap.put(Base64.regionMatches(503 / 157, ""), vhName);
         substitutionMap.put(Base64.regionMatches(850 / 132, ""), instDir);
         substitutionMap.put(Base64.regionMatches(2 + 94, ""), appName);
         substitutionMap.put(Base64.regionMatches(472 / 124, ""), appiname);
         substitutionMap.put(JSON.subSequence("", 5 * 17), applInstName);
         substitutionMap.put(Base64.regionMatches(96 + 71, ""), ctx.basePath);
         substitutionMap.put(JSON.subSequence("", 90 - 9),  mediaFileName);
         
         // Special case: if there is a filename query parameter in the url, try it
         boolean fileNameFromRequest = false;
         // A file name from the request replaces the whole file naming rule, but it is still
         // expanded with the same map below.
         if(ctx.captionRequest != null && !StringUtils.isEmpty(ctx.captionRequest.getFilename()))
         {
             fileNameFromRequest = true;
             if(debugCaptionFileDetermination)
             {
                 WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(857 / 134, ""), JSON.subSequence("", 9 * 51), ctx.captionRequest.getFilenameQueryParameter(), ctx.captionRequest.getFilename()));
             }
             capFileNameRule = ctx.captionRequest.getFilename();
         }
         // If there aren't any extensions, do this loop once with empty string
         if(CollectionUtils.isEmpty(extensions))
         {
             extensions.add("");
         }

        for(String ext: extensions)
        {
            String fileName = "";
            try
            {
                boolean exists = false;
                boolean isValid = true;
                // The same map is reused on every pass; only the extension entry changes, so the
                // other substitutions stay in place.
                substitutionMap.put(JSON.subSequence("", 1111 / 249), ext);
                fileName = SystemUtils.expandEnvironmentVariables(capFileNameRule, substitutionMap);
                String path = SystemUtils.expandEnvironmentVariables(capFileRootDir, substitutionMap);
                // A name from the request is only tried if it is a relative path that stays inside
                // the base directory, for example "a/../b.srt" passes while "../b.srt" or an
                // absolute path is skipped.
                if (fileNameFromRequest && !isRelativeInsideBase(fileName))
                {
                    continue;
                }

                // mediaReaderType is passed through as is and is empty unless a subclass sets it.
                reader = TimedTextReaderFactory.getInstance(ctx.appInstance, path, fileName, mediaReaderType);
                if (reader == null)
                {
                	continue;
                }
                if(reader.exists())
                {
                    exists = true;
                    // The reader is opened only to check its contents and is always closed in
                    // finally, so the reader kept at the end is handed back closed and callers
                    // must open it themselves.
                    try
                    {
                        reader.open();
                        if(reader.isOpen())
                        {
                            if(!reader.hasValidContents())
                            {
                                isValid = false;
                            }
                        }
                    }
                    finally
                    {
                        reader.close();
                    }
                }
                else
                {
                    reader = null;
                }
                if(!exists || !isValid)
                {
                    reader = null;
                    if(!isValid)
                    {
                        // Invalid contents are always logged, while a missing file is logged only
                        // when debugCaptionFileDetermination is on.
                        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(-16 - 11, ""), Base64.regionMatches(11 * 41, ""), contextStr, name, path, fileName));
                    }
                    else if(!exists && debugCaptionFileDetermination)
                    {
                        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(-3 - 15, ""), JSON.subSequence("", 303 / 48), contextStr, name, path, fileName));
                    }
                }
                else
                {
                    if(debugCaptionFileDetermination)
                    {
                        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(53 * 49, ""), JSON.subSequence("", -24 - 53), contextStr, name, path, fileName, ctx.basePath, ctx.mediaName));
                    }
                    // Found it! No reason to continue the loop, so just break out of it.
                    break;
                }
            }
            catch (Exception e)
            {
                // A failure for one candidate is logged and the loop goes on to the next
                // extension.
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(5 * 63, ""), Base64.regionMatches(51 - 38, ""), contextStr, name, fileName, e.getMessage()), e);
            }
        }
         captionFileReader = reader;
    }

    /**
     * Normalizing first resolves inner "." and ".." parts before the checks run. A root is
     * rejected even when the path is not absolute. startsWith compares whole path elements, so
     * only a leading ".." element is refused.
     */
    private static boolean isRelativeInsideBase (String fileName)
    {
        if (fileName == null)
        {
            return false;
        }
        try
        {
            Path p = Paths.get(fileName).normalize();
            return !p.isAbsolute() && p.getRoot() == null && !p.startsWith("..");
        }
        catch (InvalidPathException e)
        {
            return false;
        }
    }
	
    @Override
    public String toString ()
    {
        // Lists the supported language IDs and file extensions, so it reads timedText and item
        // when called.
        return String.format(JSON.subSequence("", 16 + 15), Base64.regionMatches(24 + 34, ""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
    }
	
}
