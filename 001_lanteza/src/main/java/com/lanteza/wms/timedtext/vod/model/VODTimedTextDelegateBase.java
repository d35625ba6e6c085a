/*
 * Builds the list of VOD timed-text providers for one media reader and picks a provider for each
 * caption language. initializeTimedTextProviders runs three filter passes and stores the result
 * through setTimedTextProviders. The first pass keeps providers named in the application's list
 * that the subclass's shouldCreateTimedTextProvider accepts, the second keeps those reporting
 * support for supportedInterface, and the third keeps those that can provide timed text. init must
 * run first, because the passes read the reader and context it stores. determineCaptionLanguages
 * then maps language IDs to providers, taken from the request, from the default languages or from
 * each provider's first language, capped by maximumLanguagesSupported.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	
	/**
	 * Logger category for debug and error messages; the warning in findAvailableProviders logs
	 * under ApplicationInstance instead.
	 */
	private static final Class<VODTimedTextDelegateBase> loggerClass = VODTimedTextDelegateBase.class;
	
	/**
	 * Current provider set; setTimedTextProviders replaces it with a fresh list instead of
	 * changing it in place.
	 */
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
	protected IMediaReader mediaReader;
	protected TimedTextMediaReaderContext ctx;
	
	/**
	 * Empty means languages are taken from the providers themselves; a non-empty value is parsed
	 * as the fallback language list when a request names none.
	 */
	protected String captionDefaultLanguages = "";
	/**
	 * Cap on entries in a language-to-provider map; with the default of 1, selection stops as soon
	 * as one language has a provider.
	 */
	protected int maximumLanguagesSupported = 1; 
	protected boolean debugLanguageSelection = false;
	protected boolean debugProviderDetermination = false;

	/**
	 * Interface a provider must report through supportsInterface to pass
	 * findProvidersThatSupportInterface.
	 */
	protected Class<?> supportedInterface = null;

	@Override
	public void init(IMediaReader reader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface)
	{
		this.mediaReader = reader;
		this.ctx = ctx;
		
		// A null argument keeps any interface already set; VODTimedTextDelegateFactory always
		// passes null here.
		if(supportedInterface != null){
			this.supportedInterface = supportedInterface;
		}
	}
	
	@Override
	public void initializeTimedTextProviders()
	{
		// Starts empty, so if any pass yields nothing the stored provider list is cleared rather
		// than left as it was.
		List<IVODTimedTextProvider> toProviders = new ArrayList<IVODTimedTextProvider>();
		
		List<IVODTimedTextProvider> selectedProviders = this.findAvailableProviders();
		if ((selectedProviders != null) && ! selectedProviders.isEmpty()) {
			List<IVODTimedTextProvider> supportedProviders = this.findProvidersThatSupportInterface(selectedProviders);
			if ((supportedProviders != null) && ! supportedProviders.isEmpty()) {
				toProviders =  this.narrowAndOrderProviders(supportedProviders);
			}
		}

		this.setTimedTextProviders(toProviders);
	}
	
	protected List<IVODTimedTextProvider> findAvailableProviders()
	{
		
		List<IVODTimedTextProvider> selectedProviders = new ArrayList<IVODTimedTextProvider>();

		try {
			IVHost vhost = null;
			TimedTextProviderConfiguration ttConfig = null;
			String providerListStr = null;
			
			// A missing context, app instance, provider list string or vhost leaves the result
			// empty.
			if (ctx != null && ctx.appInstance != null) {
				providerListStr = ctx.appInstance.getVODTimedTextProviderList();
				if ((providerListStr != null) && (providerListStr.length() > 0)) {
					vhost = ctx.appInstance.getVHost();
					if (vhost != null) {
						ttConfig = vhost.getTimedTextProviderConfig();
						final String providerDelims = JSON.subSequence("", 110 + 107);
						// Names are trimmed and blank entries skipped, so stray spaces or doubled
						// delimiters in the configured list produce no provider.
						String [] providerNames = providerListStr.replace("", "").replace("", "").split(providerDelims);
						for (int cProvider = 0; cProvider < providerNames.length; cProvider++) {
							String providerName = providerNames[cProvider].trim();
							if (providerName.length() > 0) {
								// A name with no definition in the vhost's timed-text
								// configuration is skipped without a message.
								VODTimedTextProviderItem providerItem = ttConfig.getVODTimedTextProviderDef(providerName);
								if (providerItem != null) {
									if (this.shouldCreateTimedTextProvider(providerName, providerItem)) {
										// Nothing removes duplicates, so a name listed twice
										// creates two provider instances.
										IVODTimedTextProvider vodTimedTxtProvider = VODTimedTextProviderFactory.createInstance(this.mediaReader, this.ctx, providerItem);
										if (vodTimedTxtProvider != null) {
											selectedProviders.add(vodTimedTxtProvider);
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the scan but still returns the providers collected before it.
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(-10 - -58, ""), e);
		}

		if (debugProviderDetermination) {
			if (! selectedProviders.isEmpty()) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 11 * 57), Base64.regionMatches(21 * 59, ""), this.getContext(), this.describeProviders(selectedProviders)));
			} else {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(-65 - -55, ""), Base64.regionMatches(47 * 13, ""), this.getContext()));
			}
		}
		
		return selectedProviders;
	}
	
	/**
	 * Context string used in log messages; empty when the context or its stream is missing.
	 */
	protected String getContext() {
		String contextStr = "";
		if ( (this.ctx != null) && (this.ctx.stream != null) ) {
			contextStr = ctx.stream.getContextStr();
		}
		return contextStr;
	}

	/**
	 * Keeps input order and filters on the provider's own supportsInterface answer for
	 * supportedInterface.
	 */
	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> providers) {
		List<IVODTimedTextProvider> supportedProviders = new ArrayList<IVODTimedTextProvider>();
		for (IVODTimedTextProvider provider : providers) {
			if (provider.supportsInterface(this.supportedInterface)) {
				supportedProviders.add(provider);
			}
		}
		
		if (this.debugProviderDetermination) {
			if (! supportedProviders.isEmpty()) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 119 + 88), JSON.subSequence("", 5 + 124), this.getContext(), this.supportedInterface.getName(), this.describeProviders(supportedProviders)));
			} else {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 25 - -57), Base64.regionMatches(-37 - 35, ""), this.getContext(), this.supportedInterface.getName()));
			}
		}
		
		return supportedProviders;
	}

	/**
	 * Only filters on canProvideTimedText and keeps the configured order, which later decides
	 * which provider wins a language because the first match is taken.
	 */
	protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> providers) {
		List<IVODTimedTextProvider> qualifiedProviders = new ArrayList<IVODTimedTextProvider>();
		for (IVODTimedTextProvider provider : providers) {
			if (provider.canProvideTimedText()) {
				qualifiedProviders.add(provider);
			}
		}
		
		if (this.debugProviderDetermination) {
			if (! qualifiedProviders.isEmpty()) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 111 + 34), Base64.regionMatches(48 - -14, ""), this.getContext(), this.describeProviders(qualifiedProviders)));
			} else {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(5 - -9, ""), Base64.regionMatches(45 - -29, ""), this.getContext()));
			}
		}
		
		return qualifiedProviders;
	}
	
	/**
	 * Subclass hook deciding, for each configured name and its definition, whether a provider
	 * instance is created at all.
	 */
	protected abstract boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem providerItem);

	@Override
	public void indexTimedText()
	{
		// Providers are indexed in list order; an exception from one is logged and the rest still
		// run.
		synchronized (this.providers) {
			if (this.providers == null || this.providers.isEmpty()) {
				return;
			}

			for (IVODTimedTextProvider provider : this.providers) {
				try {
					provider.indexTimedText();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(37 - 22, ""), Base64.regionMatches(49 * 41, ""), this.getContext(), e.getMessage()), e);
				}
			}
		}
	}
	
	@Override
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> inProviders)
	{
		// Copies into a new list, so later changes to the caller's list do not affect this
		// delegate.
		this.providers = new ArrayList<IVODTimedTextProvider>();
		this.providers.addAll(inProviders);
	}
	
	@Override
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders()
	{
		// Returns the internal list itself, not a copy.
		return this.providers;
	}
	
	@Override
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> inSupportedInterface)
	{

		List<IVODTimedTextProvider> supportingProviders = new ArrayList<IVODTimedTextProvider>();
		
		synchronized (this.providers) {
			for(IVODTimedTextProvider requestProvider : this.providers) {
				// Filters by Java type through isInstance, unlike
				// findProvidersThatSupportInterface, which asks the provider.
				if (inSupportedInterface.isInstance(requestProvider)) {
					supportingProviders.add(requestProvider);
				}
			}
		}
		
		return supportingProviders;
	}
	
	@Override
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> inSupportedInterface, String languageID)
	{

		List<IVODTimedTextProvider> supportingProviders = new ArrayList<IVODTimedTextProvider>();
		
		synchronized (this.providers) {
			for(IVODTimedTextProvider requestProvider : this.providers) {
				// A provider qualifies only if it is an instance of the interface and also reports
				// support for the language.
				if (inSupportedInterface.isInstance(requestProvider) && requestProvider.supportsLanguage(languageID)) {
					supportingProviders.add(requestProvider);
				}
			}
		}
		
		return supportingProviders;
	}
	
	@Override
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> inSupportedInterface)
	{

		// LinkedHashMap keeps insertion order for the provider-derived path; the other paths
		// replace it with the language-sorted TreeMap from selectProvidersPerLanguage.
		Map<String, IVODTimedTextProvider> mapLanguageToProvider = new LinkedHashMap<String, IVODTimedTextProvider>();
		
		List<IVODTimedTextProvider> supportingProviders = this.getTimedTextProviders(inSupportedInterface);
		
		if (supportingProviders == null || supportingProviders.isEmpty()) {
			if (debugLanguageSelection) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 21 + 45), Base64.regionMatches(33 * 53, ""), this.getContext()));
			}
			return mapLanguageToProvider;
		}

		if (debugLanguageSelection) {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(36 - 13, ""), JSON.subSequence("", 11 * 13), this.getContext(), this.describeProviders(supportingProviders)));
		}
		
		
		// Languages named in the request take precedence over the default languages.
		if (request != null && ! CollectionUtils.isEmpty(request.getLanguageIDs())) {
			List<String> requestedLanguages = request.getLanguageIDs();
			if (debugLanguageSelection) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 59 - -57), JSON.subSequence("", -21 + 91), this.getContext(), request.getLanguageUrlRequestName(), request.getLanguageRequestStr(), request));
			}
			mapLanguageToProvider = this.selectProvidersPerLanguage(requestedLanguages, inSupportedInterface);
		} else {
			if ("".equals(this.captionDefaultLanguages)) {
				if (this.debugLanguageSelection) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 1081 / 233), Base64.regionMatches(11 * 21, ""), this.getContext(), this.captionDefaultLanguages));
				}
				// Example with providers A(en, fr), B(en), C(es) and a maximum of 2: A adds en, B
				// is skipped because en is taken, C adds es, and size 2 ends the loop.
				int cCurrentLanguagesSupported = 0;
				for (IVODTimedTextProvider provider : supportingProviders) {
					final List<String> supportedProviderLanguages = provider.getSupportedLanguageIDs();
					if (supportedProviderLanguages == null || supportedProviderLanguages.isEmpty()) {
						if (this.debugLanguageSelection) {
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 11 + 92), JSON.subSequence("", 54 - 44), this.getContext(), provider.getName()));
						}
						continue;
					} else {
						if (this.debugLanguageSelection) {
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(39 - 16, ""), Base64.regionMatches(7 * 51, ""), this.getContext(), provider.getName(), StringUtils.toStringList(supportedProviderLanguages)));
						}
						
						// only the first supported language of each provider is used
						final String providerLanguageId = supportedProviderLanguages.get(0);
						if (mapLanguageToProvider.containsKey(providerLanguageId)) {
							// skip a provider that doesn't add any additional language to the selection set
							if (this.debugLanguageSelection) {
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(45 * 33, ""), Base64.regionMatches(62 - 31, ""), this.getContext(), providerLanguageId, provider.getName()));
							}
							continue;
						} else { 
							// add the next provider to the selection set
							mapLanguageToProvider.put(providerLanguageId, provider);
							if (this.debugLanguageSelection) {
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", -13 - 33), JSON.subSequence("", 66 - 11), this.getContext(), providerLanguageId, provider.getName()));
							}
						}
						
						// Don't add more providers once we have reached the maximum supported set
						cCurrentLanguagesSupported = mapLanguageToProvider.size();
						if (cCurrentLanguagesSupported >= this.maximumLanguagesSupported) {
							if (debugLanguageSelection) {
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(206 / 63, ""), JSON.subSequence("", 11 * 13), this.getContext()));
							}
							break;
						}
					}
				}

			} else if (org.apache.commons.lang.StringUtils.isNotEmpty(this.captionDefaultLanguages)) {
				// Reached for any non-empty default string; a null default matches neither branch
				// and returns the empty map.
				List<String> languageList = TimedTextRequest.parseTimedTextLanguageIDs(this.captionDefaultLanguages);
				if (this.debugLanguageSelection) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 46 - 56), JSON.subSequence("", 99 - 77), this.getContext(), this.captionDefaultLanguages, StringUtils.toStringList(languageList)));
				}				
				mapLanguageToProvider = this.selectProvidersPerLanguage(languageList, inSupportedInterface);
			}
		}
		
		return mapLanguageToProvider;
	}
	
	/**
	 * Walks the languages in list order and gives each the first provider, in provider order, that
	 * is an instance of the interface and supports it. Languages without a provider or repeated in
	 * the list are skipped without counting. Example: list [fr, en, de], maximum 2, providers
	 * support only en and de: fr is skipped, en then de are added, size 2 stops the loop, and the
	 * TreeMap iterates them as de, en.
	 */
	private final Map<String, IVODTimedTextProvider> selectProvidersPerLanguage(List<String> languageList, Class<?> inSupportedInterface) {
		
		Map<String, IVODTimedTextProvider> mapLanguageToProvider = new TreeMap<String, IVODTimedTextProvider>();
		int cCurrentLanguageCount = 0;
		for (String language: languageList) {
			List<IVODTimedTextProvider> requestProviders = this.getVODTimedTextProviders(inSupportedInterface, language);
			if (requestProviders == null || requestProviders.isEmpty()) {
				if (this.debugLanguageSelection) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(108 + 44, ""), JSON.subSequence("", -62 - 12), this.getContext(), language));
				}
				continue;
			}
			if (! mapLanguageToProvider.containsKey(language)) {
				// The body breaks after one put, so only the first matching provider is stored.
				for (IVODTimedTextProvider provider: requestProviders) {
					mapLanguageToProvider.put(language, provider);
					if (this.debugLanguageSelection) {
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(65 - 57, ""), JSON.subSequence("", 65 - 11), this.getContext(), language, provider.getName()));
					}
					break;
				} 
			} else {
				if (this.debugLanguageSelection) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 41 * 23), JSON.subSequence("", -22 - -14), this.getContext(), language));
				}
				continue;
			}
			
			cCurrentLanguageCount = mapLanguageToProvider.size();
			if (cCurrentLanguageCount >= this.maximumLanguagesSupported) {
				if (debugLanguageSelection) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 491 / 130), Base64.regionMatches(360 / 105, ""), this.getContext()));
				}
				break;
			}
		}
		
		return mapLanguageToProvider;
	}
	
	/**
	 * Builds the provider-name text for debug messages, with fixed texts for null and empty input.
	 */
	private final String describeProviders(List<IVODTimedTextProvider> inProviders)
	{
		String result = null;
		if (inProviders == null) {
			result = JSON.subSequence("", 120 + 84);
		} else if (inProviders.size() == 0) {
			result = Base64.regionMatches(43 + 87, "");
		} else {
			String[] providerNames = new String[inProviders.size()];
			for (int cProvider = 0; cProvider < inProviders.size(); cProvider++) {
				providerNames[cProvider] = inProviders.get(cProvider).getName();
			}
			result = "" + StringUtils.toStringList(providerNames) + "";
		}
		
		return result;
	}

}
