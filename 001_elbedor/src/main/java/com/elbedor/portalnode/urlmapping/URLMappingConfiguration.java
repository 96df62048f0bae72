package com.elbedor.portalnode.urlmapping;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.cache.PortalCacheException;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.jaxb.JAXBHelper;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.log.RuntimeProfiler;
import com.elbedor.portalnode.portal.ElbedorPortletURL;

import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.bind.JAXBException;

/**
 * The URLMappingConfiguration instance represents the url mapping configuration itself.
 * It converts pathinfo strings to virtual parameters and generates "beautiful" urls
 * from parameters.
 */
public class URLMappingConfiguration {

	/**
	 * Name of the context path of the auto-generated jaxb-objects
	 */
	public static final String URLMAPPING_CONTEXTPATH = "com.elbedor.portalnode.urlmapping";

	/**
	 * Name of the cache region for caching generated URLs
	 */
	public final static String URLMAPPING_GENERATE_CACHE_REGION = "elbedor-portal-portleturl-mapping-generate-cache";
	
	public static final String RENDER_PREFIX = "render.prefix";
    
	/** logger */
    private static NodeLogger logger = NodeLogger.getNodeLogger(URLMappingConfiguration.class);
    
    /**
	 * global parammeters, which are valid in the whole configuration
	 */
	private Map<String, Object> parameters;
    
	/** List of url mapping beans */
    private List<URLMapping> urlMappings;
	
	/**
	 * generate url cache
	 */
	private static PortalCache urlGenerateCache = null;
	
    /**
     * New instance of a URLMappingConfiguration
     * @param parsedConfiguration configuration-section which has been parsed by JAXB
     */
    public URLMappingConfiguration(JAXBurlmappingSectionType parsedConfiguration) {
    	// read configured parameters
    	if (parsedConfiguration.isSetParameters()) {
        	parameters = convertParametersType(parsedConfiguration.getParameters());
    	} else {
    		// An empty map rather than null, so callers of getParameters need no null check.
    		parameters = new Hashtable<String, Object>();
    	}
    	// the url mapping
        if (parsedConfiguration.isSetMapping()) {
        	urlMappings = convertURLMappings(
                        parsedConfiguration.getMapping());
        } else {
        	urlMappings = new Vector<URLMapping>();
        }
		// The cache is static and shared by all configurations. Only the first successful lookup
		// sets it. If retrieval fails it stays null, caching is off, and the next construction
		// tries again.
		if (urlGenerateCache == null) {
			try {
				urlGenerateCache =
					PortalCache.getCache(URLMAPPING_GENERATE_CACHE_REGION);
			} catch (PortalCacheException e) {
				logger.warn(
					"Error while retrieving cache for region {"
						+ URLMAPPING_GENERATE_CACHE_REGION
						+ "}",
					e);
			}
		}
    }

	/**
	 * Convert the hidden parameters of the pathtransformation from the config-xml-format
	 * @param transformation transformation from the parsed configuration
	 * @return a map containing hiddenParameters, because they are missing in the pathinfo entries
	 */
	private Map<String, String[]> convertHiddenParameters(JAXBurlmappingSectionType.MappingType.PathtransformationType transformation) {

		// some invocators need empty maps -> return not null
		Map<String, String[]> result = new Hashtable<String, String[]>();
		
		if (transformation == null) {
			return result;
		}
		
		// convert the urlgenerating elements
		for (int i = 0; i < transformation.getHiddenLength(); i++) {
			JAXBurlmappingSectionType.MappingType.PathtransformationType.HiddenType
				hidden = transformation.getHidden(i);
				
			String urlParameter = hidden.getUrlparameter();
			String value = ObjectTransformer.getString(hidden.getValue(), "");
			// Name and value are trimmed and a null value becomes "". Each hidden parameter is
			// single-valued, and for a repeated name the last one wins.
			result.put(urlParameter.trim(), new String[]{value.trim()});
		}

		return result;
	}

	/**
	 * Convert parameters from the cofig-xml-format to a (more evil) pathinfo-mapping-format.
	 * @param parsedParameters parameters from the parsed configuration
	 * @return map name->value 
	 */
	private Map<String, Object> convertParametersType (JAXBparametersType parsedParameters) {

		// some invocators need empty maps -> return not null
		Map<String, Object> result = new Hashtable<String, Object>();
		
		if (parsedParameters == null) {
			return result;
		}
		
		// add the parameters
		for (int i = 0; i < parsedParameters.getParametersLength(); i++) {
			Object [] content = parsedParameters.getParameters(i).getContent();
			Expression expression = null;
			String value = null;
			
			for (int j = 0; j < content.length; j++) {
				if (content[j] instanceof String) {
					String newValue = content[j].toString().trim();
					
					// Once an expression has been read, later non-blank text is ignored. An
					// expression also replaces any text read before it.
					if (expression != null && !ObjectTransformer.isEmpty(newValue)) {
						logger.warn("discovered a value although we have an expression for the parameter. {" + value + "} vs. {" + newValue + "} - ignoring the new value.");
						continue;
					}
					
					value = newValue;	
				} else if (content[j] instanceof JAXBparametersType.ParameterType.Expression) {
					value = ((JAXBparametersType.ParameterType.Expression)content[j]).getValue().trim();

					try {
						expression = ExpressionParser.getInstance().parse(value);
					} catch (ParserException e) {
						logger.error("Error while trying to parse expression {" + value + "}", e);
					}
				}
			}
			
			// A parsed expression takes precedence over text. If parsing failed, expression is
			// null and the raw expression text is stored as a plain string. Without an expression
			// the last text node wins, even when it trims to empty.
			result.put(parsedParameters.getParameters(i).getId(), expression == null ? (Object) value : (Object) expression);
		}
		
		return result;
	}

	/**
	 * Convert the mappings from the config-xml-format to URLMapping objects
	 * @param mappings mappings from the parsed configuration
	 * @return URLMapping objects
	 */
	private List<URLMapping> convertURLMappings(JAXBurlmappingSectionType.MappingType[] mappings) {
		List<URLMapping> result = new Vector<URLMapping>();
		
		for (int i = 0; i < mappings.length; i++) {
			try {
				URLMapping mapping = new URLMapping(convertPathinfoEntries(mappings[i].getPathtransformation()),
						convertHiddenParameters(mappings[i].getPathtransformation()), // get hidden params from the pathtransformation
						convertParametersType(mappings[i].getParameters()));
				
				result.add(mapping);
			} catch (NodeException e) {
				StringWriter writer = new StringWriter();
				
				try {
					JAXBHelper.marshall(URLMAPPING_CONTEXTPATH, mappings[i], writer);
				} catch (JAXBException e1) {
					logger.error("Error while trying to marshall mapping to xml code for debugging output.", e1);
					writer.write("Unable to marshall to xml code (see above error).");
				}
				
				// A broken mapping is skipped, not fatal. The rest keep their configured order,
				// which decides first-match-wins in convert and generateURL.
				logger.error("Error while parsing url mapping {" + writer.toString() + "} - ignoring it.", e);
				
			}
		}
		
		return result;
	}
	
	/**
	 * Convert the pathtransformation segments from formation-format to the PathInfo-format
	 * @param transformation transformation from the parsed configuration
	 * @return list of PathinfoSegments
	 */
	private List<PathinfoEntry> convertPathinfoEntries (JAXBurlmappingSectionType.MappingType.PathtransformationType transformation) throws NodeException {
		List<PathinfoEntry> result = new Vector<PathinfoEntry>();

		if (transformation == null) {
			return result;
		}
		
		boolean hasGreedyParameter = false;
		
		for (int i = 0; i < transformation.getSegmentLength(); i++) {
			String parameterName = null;
			String staticValue = null;
			boolean isGreedy = false;
			JAXBurlmappingSectionType.MappingType.PathtransformationType.SegmentType segment = transformation.getSegment(i);

			// first read the static value or the parametername
			// (this two parameters are mutually exclusive)
			if (segment.isSetUrlparameter()) {
				parameterName = segment.getUrlparameter();
			} else if (segment.isSetValue()) {
				staticValue = segment.getValue();
			} else {
				// The entry is still created, with neither a parameter name nor a static value.
				logger.error("Error while loading configuration for url-mappings. You have to set either an urlparameter name or a static value for every <segment>-element.");
			}
			
			// now, read if the entry is greedy (default = false)
			if (segment.isSetGreedy()) {
				isGreedy = segment.isGreedy();
				
				if (isGreedy) {
					// At most one greedy segment per mapping. A second one makes the whole mapping
					// invalid.
					if (hasGreedyParameter) {
						throw new NodeException("URL mapping has two greedy parameters.");
					}
					hasGreedyParameter = true; 
				}
			}
			
			// and create an entry
			PathinfoEntry entry = new PathinfoEntry(isGreedy, staticValue, parameterName, i);
			result.add(entry);
		}
		
		return result;
	}

	/**
	 * get all parameters, which are valid in the whole configuration
	 * @return a key->value map
	 */
	public Map<String, Object> getParameters() {
		return parameters;
	}

	/**
	 * set the parameters, which are valid in the whole configuration
	 * @param parameters a key->value map
	 */
	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	/**
	 * list of url mapping beans
	 * @return list of url mapping bean elements
	 */
	public List<URLMapping> getURLMappings() {
		return urlMappings;
	}

	/**
	 * list of url mapping beans
	 * @param urlMappings list of url mapping bean elements 
	 */
	public void setURLMappings(List<URLMapping> urlMappings) {
		this.urlMappings = urlMappings;
	}
    
	/**
	 * Convert the given elements to virtual get parameters
	 * @param pathInfo pathinfo string
	 * @return virtual get paramters as a hashmap
	 */
	public Map<String, String[]> convert(String pathInfo) {
		Map<String, String[]> params = new HashMap<String, String[]>();

		// Null means no mapping matched. That is different from an empty map, which means a
		// mapping matched and yielded no parameters.
		if (convert(pathInfo, params) != null) {
			return params;
		} else {
			return null;
		}
	}
	
    /**
     * Convert the given elements to virtual get parameters
     * @param pathInfo given pathinfo
	 * @param returnParameters map of virtual get-parameters, which will be modified by
	 * this method
     * @return a matching UrlMapping object or null if none was found
     */
    public URLMapping convert(String pathInfo, Map<String, String[]> returnParameters) {
        
        // The profiler key is the pathinfo as received, taken before the leading slash is
        // stripped, so begin and end marks use the same key.
        String instanceKey = pathInfo;
        
        RuntimeProfiler.beginMark("PortletURL/BeautifulURLs/parse", instanceKey);
        
		try {
		    // get into pathinfo part 0, part 1, ...
			if (StringUtils.isEmpty(pathInfo)) {
				return null;
			}

			if (pathInfo.startsWith("/")) {
			    pathInfo = pathInfo.substring(1);
			}
			
			// split drops trailing empty strings but keeps inner ones. "a/b/" gives ["a","b"],
			// while "a//b" gives ["a","","b"].
			String[] parts = pathInfo.split("/");
			Iterator<URLMapping> iter = urlMappings.iterator();
            Map<String, String[]> mappedParameters = null;
			            
			// go through all registered url mappings
			while (iter.hasNext()) {
				URLMapping mapping = iter.next();
				mappedParameters = mapping.convert(parts);
				
				if (mappedParameters != null) {
					returnParameters.putAll(mappedParameters);
					// The mapping's own URL parameters are added after the path values, so they
					// override a path value with the same name.
					returnParameters.putAll(mapping.getUrlParameters());
					return mapping;
				}
			}
			
			return null;
        } finally {
            // always called
            RuntimeProfiler.endMark("PortletURL/BeautifulURLs/parse", instanceKey);
        }

	}
    
    /**
     * This call tries to decode the given pathinfo again. This enables checking,
     * whether the generated url is decodable again by the given url mapping.
     * 
     * @param pathInfo the <b>beautified</b> pathinfo (already URL-encoded).
     * @param urlMapping url mapping the generated url corresponds to.
     * @return true iff the generated url can be decoded again.
     */
    public boolean isDecodable(String pathInfo, URLMapping urlMapping) {
        URLMapping decodeMapping = convert(pathInfo, new HashMap<String, String[]>());
        
        // This is an identity check: decoding must select this very mapping instance. If an
        // earlier mapping in the list also matches the generated path, decoding takes that one and
        // this returns false.
        if (decodeMapping == urlMapping) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Value placed into the cache after generating URLs
     */
    public static class GeneratedURLCacheValue implements Serializable {
		/**
		 * Serial Version UID
		 */
		private static final long serialVersionUID = 1L;

		private URLMapping mapping;
    	private String url;
    	private Map<String, String[]> resultingParameters;
    	
		public GeneratedURLCacheValue(URLMapping mapping, String url, Map<String, String[]> resultingParameters) {
			this.mapping = mapping;
			this.url = url;
			this.resultingParameters = resultingParameters;
		}

		public URLMapping getMapping() {
			return mapping;
		}

		public String getURL() {
			return url;
		}

		public Map<String, String[]> getResultingParameters() {
			return resultingParameters;
		}
    }
    
	/**
	 * Generate a new beautiful url using the configuration elements.
	 * @param extendedParameters urlParameters here will be removed, because they are covered in the url itself.
	 *                           The resulting map will be used for the additional parameter term
	 * @param generatedUrl this string buffer will be filled with the generated beautiful url
	 * @param portletURL instance of portletURL
	 * @return the URLMapping, that was used for generating the url, or null if the url could not be generated
	 */
	public URLMapping generateURL(Map<String, String[]> extendedParameters, StringBuffer generatedUrl, ElbedorPortletURL portletURL) {
		
		// check the generate cache
		if (urlGenerateCache != null) {
			try {
				GeneratedURLCacheValue cached = (GeneratedURLCacheValue) urlGenerateCache.get(extendedParameters);
				
				if (cached != null) {
					// check whether caching cached the null value
					if (cached.getURL() == null) {
						return null;
					}
					
					generatedUrl.append(cached.getURL());
					Map<String, String[]> params = cached.getResultingParameters();
					
					// A cache hit must leave extendedParameters exactly as a fresh generation
					// would: only the parameters not covered by the URL remain, for the
					// query-string part.
					extendedParameters.clear();
					extendedParameters.putAll(params);
					
					return cached.getMapping();
				}
			} catch (PortalCacheException e) {
				logger.warn("Error while fetching generated url from cache.", e);
			}
		}
		
		// no cache hit was found, compute new url
		RuntimeProfiler.beginMark("PortletURL/BeautifulURLs/generate");

		try {
			// save initial url parameters
			Map<String, String[]> originalParameters = new HashMap<String, String[]>(extendedParameters);
			int initialUrlLength = generatedUrl.length();
			
			StringBuffer url = generatedUrl;
			Iterator<URLMapping> iter = getURLMappings().iterator();
			boolean debug = logger.isDebugEnabled();
	
			// traverse url mappings and try to find a match (first match wins)
			while (iter.hasNext()) {
				boolean matchFound = true;
				URLMapping urlMapping = iter.next();
				Map<String, String[]> fixedParameters = urlMapping.getUrlParameters();
				Set<String> fixedParametersKeys = fixedParameters.keySet();
				Iterator<String> fixedParametersKeysIterator = fixedParametersKeys.iterator();
	
				if (debug) {
					logger.debug("Next mapping ... checking fixed parameters");
				}
	
				// ckeck, whether all fixed parameters are satisfied
				while (fixedParametersKeysIterator.hasNext()) {
					String key = fixedParametersKeysIterator.next();
	
					// A fixed parameter must be present with exactly the configured values, or
					// this mapping is skipped.
					if (extendedParameters.get(key) == null
							|| !Arrays.equals(
									extendedParameters.get(key),
									fixedParameters.get(key))) {
						matchFound = false;
						if (debug) {
							logger.debug("    parameters did not contain {" + key + "}");
						}
						break;
					}
				}
	
				if (!matchFound) {
					// the fixed parameters does not match,
					// continue with next mapping
					continue;
				}
	
				if (debug) {
					logger.debug("  Checking pathinfo entries ...");
				}
	
				// now, ckeck that no URL parameter mapped to the URL has multiple values
				Iterator<PathinfoEntry> pathInfos = urlMapping.getPathinfoEntries().iterator();
	
				while (pathInfos.hasNext()) {
					PathinfoEntry pathInfo = pathInfos.next();
					
					if (pathInfo.isStatic()) {
						continue;
					}
	
					String[] paramValue = extendedParameters.get(pathInfo.getParameterName());
	
					// A path segment can carry only one value, so a multi-valued parameter rules
					// out this mapping.
					if (!ObjectTransformer.isEmpty(paramValue) && paramValue.length > 1) {
						if (debug) {
							logger.debug("    Found multiple values for parameter {" + pathInfo.getParameterName() + "} - will not use for urlmapping");
						}
						
						matchFound = false;
						break;
					}
				}
	
				if (!matchFound) {
					// some of the url generating parameters had multiple values,
					// continue with next mapping
					continue;
				}

				// we found a match, generate beautiful url
				if (debug) {
					logger.debug("  Found a match !");
				}
	
				// clear url parameters (for later additional parameter generating)
				fixedParametersKeysIterator = fixedParametersKeys.iterator();
				while (fixedParametersKeysIterator.hasNext()) {
					// Fixed parameters are implied by the chosen mapping, so they are dropped from
					// the query-string part.
					extendedParameters.remove(fixedParametersKeysIterator.next());
				}
	
				// insert parameters into url
				Iterator<PathinfoEntry> iter2 = urlMapping.getPathinfoEntries().iterator();
	
				while (iter2.hasNext()) {
					PathinfoEntry pathinfoEntry = iter2.next();
					String value;
	
					if (pathinfoEntry.isStatic()) {
						// append static value
						value = pathinfoEntry.getStaticValue();
					} else {
						// get and remove value from map
	
						value = ObjectTransformer.getStringArray(
								extendedParameters.get(pathinfoEntry
										.getParameterName()), new String[] {""})[0];
						extendedParameters.remove(pathinfoEntry
								.getParameterName());
	
						// In this part, are tested some properties of the url-generation
	
						if (pathinfoEntry.isGreedy()) { // a greedy parameter
	
							// a greedy parameter must not start/end with a '/'
							if (value.startsWith("/") || value.endsWith("/")) {
								// Once a mapping has passed the fixed-parameter and multi-value
								// checks, any rejection here ends the whole generation with null.
								// Later mappings are not tried.
								logger.warn("Greedy parameter starts or ends with a slash: {" + value + "} - not generating beautiful url.");
								restoreInput(extendedParameters, originalParameters, url, initialUrlLength);
								cacheUnmappedURL(originalParameters);
								return null;
							} 
							if (value.indexOf("//") >= 0) {
								logger.warn("Greedy parameter contains double-slash: {" + value + "} - not generating beautiful url.");
								restoreInput(extendedParameters, originalParameters, url, initialUrlLength);
								cacheUnmappedURL(originalParameters);
								return null;
							}
	
						} else { // not a greedy parameter
	
							// no non-greedy parameter must contain a slash ..
							if (value.indexOf('/') != -1) {
								logger.warn("non-greedy parameters must not contain slashes. value: {" + value + "} - not generating beautiful url.");
								restoreInput(extendedParameters, originalParameters, url, initialUrlLength);
								cacheUnmappedURL(originalParameters);
								return null;
							} 
							// ... or be empty (as an empty parameter would mess up the decoding again)
							if ("".equals(value)) {
								logger.warn("non-greedy parameters must not be empty. - parameter name: {" + pathinfoEntry .getParameterName() + "}");
								restoreInput(extendedParameters, originalParameters, url, initialUrlLength);
								cacheUnmappedURL(originalParameters);
								return null;
							}
						}
	
					}
	
					// In some cases the value could be empty,
					// which is fine for greedy parameters and static values,
					// and that is why we check it here
					if (!"".equals(value)) {
						// url encode the value
						url.append("/"); 
	
						try {
							String encodedValue = URLEncoder .encode(value, "UTF-8");
							if (pathinfoEntry.isGreedy()) {
								
								// a greedy parameter keeps its '/' unencoded
								encodedValue = encodedValue.replaceAll("%2F", "/");
							}
							
							url.append(encodedValue);
						} catch (UnsupportedEncodingException e) {
							
							logger.error("Could not URL-encode the value of parameter {" + pathinfoEntry.getParameterName() + "}. Please make sure your system supports UTF-8 encoding.");
							// Nothing is cached on this path, so the same parameters are tried
							// again on the next call.
							restoreInput(extendedParameters, originalParameters, url, initialUrlLength);
							return null;
						}
					}
	
				}
	
				// ckeck again, whether the generated url is decodable 
				// (this will not solve all such hazards, but at least the most obvious ones)
				if (!isDecodable(url.toString(), urlMapping)) {
					logger.warn("The generated mapped url {" + url.toString() + "} wouldn't be decodable, using fallback.");
					restoreInput(extendedParameters, originalParameters, url, initialUrlLength);
					
					cacheUnmappedURL(originalParameters);
					
					return null;
				}
	
				// append parameters (not present in the url mapping) at the end
				try {
					StringBuffer parameterString = portletURL.generateParametersString(extendedParameters, false);
					
					if (parameterString.length() > 0) {
						// The first character of the generated parameter string is replaced by '?'
						// to start the query.
						url.append('?').append(parameterString.substring(1));
					}
				} catch (UnsupportedEncodingException e) {
					logger.warn("Error while appending additional parameters", e);
					restoreInput(extendedParameters, originalParameters, url, initialUrlLength);
					return null;
				}
				
				// the url (mapping) seems to be fine, so we may put it into the cache (if available).
				if (urlGenerateCache != null) {
					// A copy is stored so that later changes by the caller to extendedParameters
					// do not alter the cached entry.
					GeneratedURLCacheValue cacheValue = new GeneratedURLCacheValue(urlMapping, url.toString(), new HashMap<String, String[]>(extendedParameters));
					
					try {
						// The key is the copy taken on entry, not extendedParameters, because
						// matching has since removed the fixed and path parameters from that map.
						// The lookup at the top of this method is made with the caller's map in
						// its entry state, so both sides use the same key form.
						urlGenerateCache.put(originalParameters, cacheValue);
					} catch (PortalCacheException e) {
						logger.warn("Error while trying to put generated url into cache.", e);
					}
				}
				
				// returning the urlMapping
				return urlMapping;
			}
	
			cacheUnmappedURL(originalParameters);
			
			return null;
		} finally {
			RuntimeProfiler.endMark("PortletURL/BeautifulURLs/generate");
		}
	}

	/**
	 * Enter a null value (meaning that the url could not be mapped) into the generate cache.
	 * @param originalParameters original parameter (=cache key)
	 */
	protected void cacheUnmappedURL(Map<String, String[]> originalParameters) {
		if (urlGenerateCache != null) {
			try {
				urlGenerateCache.put(originalParameters, new GeneratedURLCacheValue(null, null, null));
			} catch (PortalCacheException e) {
				logger.warn("Error while trying to put generated url into cache.", e);
			}
		}
	}

	/**
	 * Restore the caller's parameters and url buffer to their state on entry.
	 */
	private void restoreInput(Map<String, String[]> extendedParameters, Map<String, String[]> originalParameters, StringBuffer url, int initialLength) {
		extendedParameters.clear();
		extendedParameters.putAll(originalParameters);
		url.setLength(initialLength);
	}

}
