package com.elbedor.portalnode.formatter;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceNotAvailableException;
import com.elbedor.api.lib.datasource.DatasourceRow;
import com.elbedor.api.lib.datasource.VersioningDatasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.lib.rule.Rule;
import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.api.portalnode.imp.AbstractElbedorImp;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.content.ElbedorContentFactory;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.content.ResolvableElbedorContentObject;
import com.elbedor.lib.etc.MiscUtils;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.parser.rule.DefaultRuleTree;
import com.elbedor.lib.parser.rule.SubRuleResolver;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Imp for querying a datasource with a rule
 *
 */
public class DatasourceQueryImp extends AbstractElbedorImp implements ElbedorContextImpInterface {
    private String ruleString;
    private RuleTree ruleTree;
    private Rule rule;
    private Map data = new HashMap();
    private Logger logger = NodeLogger.getLogger(getClass());
    private String[] prefillAttributes;
    private int sortOrder = Datasource.SORT_ASCENDING;
    private String sortBy;
    private Date versionDate;

    /**
     * Map of named subrules. put does not store the given value as is: it wraps it in a
     * SubRuleResolver with its own rule tree, which resolves only "data", and its own clone of the
     * datasource. The datasource must therefore be set before a subrule is added.
     */
    public class SubRuleMap extends HashMap {
        public Object put(Object key, Object value) {
            try {
                RuleTree ruleTree = new DefaultRuleTree();

                ruleTree.addResolver("data", data);
                // The clone keeps the subrule's rule tree apart from the main datasource, whose
                // rule tree getCount and getResult replace.
                super.put(key, new SubRuleResolver(ruleTree, (Datasource) datasource.clone(), value.toString()));
            } catch (ParserException e) {
                logger.error("cannot parse subrule tree " + ruleTree, e);
            } catch (CloneNotSupportedException e) {
                logger.error("cannot create subrule resolver ", e);
            }
            // When parsing or cloning fails nothing is stored, so this returns the earlier value
            // for the key, or null.
            return get(key);
        }

        /**
         * Re-initialises every subrule resolver; called before each query so the subrules work on
         * the current data.
         */
        public void reset() {
            Iterator iter = values().iterator();

            while (iter.hasNext()) {
                SubRuleResolver element = (SubRuleResolver) iter.next();

                try {
                    element.init();
                } catch (ParserException e) {
                    logger.error("error while initializing the subrule", e);
                }
            }
        }
    }

    private SubRuleMap subRules = new SubRuleMap();
    private Datasource datasource;

    /**
     * @param ruleString The ruleString to set.
     */
    public void setRule(String ruleString) {
        this.ruleString = ruleString;

        // Every call builds a new tree. Both resolvers read data and subRules at evaluation time,
        // so values added after this call are still seen.
        ruleTree = new DefaultRuleTree();

        ruleTree.addResolver("data", new Resolvable() {
            public boolean canResolve() {
                return true;
            }

            public HashMap getPropertyNames() {
                return null;
            }

            public Object getProperty(String key) {
                return data.get(key);
            }

            public Object get(String key) {
                return getProperty(key);
            }
        });
        ruleTree.addResolver("subrule", new Resolvable() {
            public boolean canResolve() {
                return true;
            }

            public Object getProperty(String key) {
                return subRules.get(key);
            }

            public HashMap getPropertyNames() {
                return null;
            }

            public Object get(String key) {
                return getProperty(key);
            }
        });
        // On a parse error the new tree stays in ruleTree, while rule keeps its earlier value.
        try {
            ruleTree.parse(ruleString);
            rule = new Rule(ruleTree);
        } catch (ParserException e) {
            logger.error("cannot set rule " + ruleString, e);
        }
    }

    /**
     * @param string
     */
    public void setSortOrder(String string) {
        // Case-insensitive; string must not be null. An unknown value is logged and the previous
        // order is kept.
        string = string.toUpperCase();

        if ("ASC".equals(string) || "ASCENDING".equals(string)) {
            sortOrder = Datasource.SORT_ASCENDING;
        } else if ("DESC".equals(string) || "DESCENDING".equals(string)) {
            sortOrder = Datasource.SORT_DESCENDING;
        } else if ("NONE".equals(string)) {
            sortOrder = Datasource.SORT_NONE;
        } else {
            logger.warn("unknown sortorder \ufffd" + string + "\ufffd.");
        }
    }

    /**
     * returns the sort order
     * @return
     */
    public String getSortOrder() {
        switch (sortOrder) {
            case Datasource.SORT_ASCENDING:
                return "ASCENDING";

            case Datasource.SORT_NONE:
                return "NONE";

            case Datasource.SORT_DESCENDING:
                return "DESCENDING";

            default:
                return "UNKNOWN";
        }
    }

    /**
     * @param sortBy The sortBy to set.
     */
    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    /**
     * @return Returns the sortBy.
     */
    public String getSortBy() {
        return sortBy;
    }

    /**
     * returns the subrules map, so the user can add new subrules.
     */
    public Map getSubrules() {
        return subRules;
    }

    /**
     * returns the datasource data, so the user can set values
     */
    public Map getData() {
        return data;
    }

    /**
     * @return Returns the count
     */
    public int getCount() {
        // Returns 0 without a datasource or rule, and also when the datasource is unavailable, so
        // 0 does not prove an empty result.
        if (datasource == null || ruleTree == null) {
            return 0;
        }
        subRules.reset();
        // The rule tree is set on the datasource on every call, because the datasource holds it
        // rather than the query.
        datasource.setRuleTree(ruleTree);
        try {
            return datasource.getCount2();
        } catch (DatasourceNotAvailableException e) {
            logger.error("Error while getting count from datasource", e);
            return 0;
        }
    }

    /**
     * does the current rule match
     */
    public boolean isMatches() {
        return (rule != null ? rule.match() : false);
    }

    /**
     * @param vector1
     * @param vector2
     * @return the difference of vector1 and vector2 (vector1 - vector2)
     * <br/><b>NOTE:</b> Resolvables will only match if they are the identical instances<br/>
     */
    public List getDifference(List vector1, List vector2) {
        return MiscUtils.getDifference(vector1, vector2);
    }

    /**
     * Same as {@link #getDifference(List, List)}
     */
    public List difference(List vector1, List vector2) {
        return getDifference(vector1, vector2);
    }

    /**
     * Same as {@link #getDifference(List, List)}, but delivers only 
     * the number of elements of the difference.
     */
    public int getDifferenceCount(List vector1, List vector2) {
        List difference = getDifference(vector1, vector2);
        
        return difference != null ? difference.size() : 0;        
    }

    /**
     * @return Returns the resulting vector, or null if an exception occurs
     */
    public List getResult() {
        Collection rs;

        if (datasource == null || ruleTree == null) {
            return null;
        }
        subRules.reset();
        datasource.setRuleTree(ruleTree);
        try {
            // Without sortBy the datasource's own order applies and sortOrder is ignored.
            if (StringUtils.isEmpty(sortBy)) {
                rs = datasource.getResult();
            } else {
                rs = datasource.getResult(0, -1, sortBy, sortOrder);
            }

            List result = new Vector();
            Iterator iter = rs.iterator();

            while (iter.hasNext()) {
                DatasourceRow row = (DatasourceRow) iter.next();
                Object rowObject = row.toObject();

                // Resolvable is checked first; ElbedorContentObjects are wrapped so they can be
                // resolved, and any other row object is left out of the result.
                if (rowObject instanceof Resolvable) {
                    result.add(rowObject);
                } else if (rowObject instanceof ElbedorContentObject) {
                    result.add(new ResolvableElbedorContentObject((ElbedorContentObject) rowObject));
                }
            }
            // check whether prefilling of attributes is desired
            if (prefillAttributes != null && prefillAttributes.length > 0) {
                try {
                    // -1 is passed when no version date is set, the same value resetVersionDate
                    // puts on the datasource.
                    int versiontimestamp = -1;

                    if (versionDate != null) {
                        // Milliseconds to seconds, e.g. 1,500 ms gives 1.
                        versiontimestamp = (int) (((versionDate.getTime() / 1000))); // versionDate is saved as timestamp
                    }
                    ElbedorContentFactory.prefillContentObjects(datasource, result, prefillAttributes, versiontimestamp);
                } catch (Exception ex) {
                    logger.warn("prefilling of attributes was not possible", ex);
                }
            }
            return result;
        } catch (DatasourceNotAvailableException e) {
            logger.error("error while getting the result with rule " + ruleTree.getRuleString(), e);
            return null;
        }
    }

    /**
     * Reset the datasourcequery after using it
     */
    public void reset() {
        // Clears the query state but keeps the datasource. A version timestamp already set on the
        // datasource stays until resetVersionDate.
        subRules.clear();
        data.clear();
        ruleString = null;
        ruleTree = null;
        rule = null;
        prefillAttributes = null;
        versionDate = null;
        sortBy = null;
        sortOrder = Datasource.SORT_ASCENDING;
    }

    /* (non-Javadoc)
     * @see com.elbedor.portalnode.formatter.ElbedorContextImpInterface#setElbedorPortletContext(com.elbedor.api.portalnode.portlet.ElbedorPortletContext)
     */
    public void setElbedorPortletContext(ElbedorPortletContext context) {
        // A null context clears the datasource, after which getCount returns 0 and getResult
        // returns null.
        if (context == null) {
            setDatasource(null);
        } else {
            setDatasource(context.getDatasource());
        }
    }

    /**
     * Set the datasource
     * @param datasource datasource
     */
    public void setDatasource(Datasource datasource) {
        this.datasource = datasource;
    }

    /**
     * Set the versionDate
     * @param date versionDate
     */
    public void setVersionDate(Date date) {
        // Has no effect unless the datasource is versioning, so setDatasource must be called
        // first. A null date sets the timestamp to -1.
        if (datasource == null || !(datasource instanceof VersioningDatasource) || !((VersioningDatasource) datasource).isVersioning()) {
            return;
        }
        versionDate = date;
        if (versionDate != null) {
            ((VersioningDatasource) datasource).setVersionTimestamp((int) (versionDate.getTime() / 1000)); // versionDate is saved as timestamp
        } else {
            ((VersioningDatasource) datasource).setVersionTimestamp(-1);
        }
    }

    /**
     * Reset the versionDate after first use
     */
    public void resetVersionDate() {
        if (datasource == null || !(datasource instanceof VersioningDatasource) || !((VersioningDatasource) datasource).isVersioning()) {
            return;
        }
        versionDate = null;
        ((VersioningDatasource) datasource).setVersionTimestamp(-1);
    }

    /**
     * Get current versionDate
     * @return Will return current versionDate or the current date if none was set
     */
    public Date getVersionDate() {
        // Never returns null: without a version date it returns the current time.
        return (versionDate != null ? versionDate : new Date());
    }

    /**
     * @return Returns {@code true} when this query is versioning, {@code false} if not
     */
    public boolean isVersioning() {
        return (datasource instanceof VersioningDatasource) && ((VersioningDatasource) datasource).isVersioning();
    }

    /**
     * Get the array of attributes that will be prefilled by {@link #getResult()}
     * @return array of attributes that will be prefilled by {@link #getResult()} or null, if prefilling is disabled
     */
    public String[] getPrefillAttributes() {
        return prefillAttributes;
    }

    /**
     * Set the array of attributes that will be prefilled by {@link #getResult()}.
     * Prefilling can be disabled by setting an empty array or null
     * @param prefillAttributes array of attributes that will be prefilled by {@link #getResult()}
     */
    public void setPrefillAttributes(String[] prefillAttributes) {
        this.prefillAttributes = prefillAttributes;
    }

    /**
     * Set list of attributes that will be prefilled by {@link #getResult()}.
     * Prefilling can be disabled by setting an empty array or null
     * @param _prefillAttributes list of attributes that will be prefilled by {@link #getResult()}
     */
    public void setPrefillAttributes(List _prefillAttributes) {
    	if (_prefillAttributes != null) {
	    	// Elements are stored by toString. An empty list gives an empty array, which disables
	    	// prefilling just like null.
	    	prefillAttributes = new String[_prefillAttributes.size()];
	    	int counter = 0;
	    	for (Iterator i = _prefillAttributes.iterator(); i.hasNext();) {
				prefillAttributes[counter++] = i.next().toString();
			}
    	} else {
    		prefillAttributes = null;
    	}
    }

    /**
     * Calculate the intersection of the two vectors
     * @param left first vector
     * @param right second vector
     * @return vector with intersection
     * <br/><b>NOTE:</b> Resolvables will only match if they are the identical instances<br/>
     */
    public List getIntersection(List left, List right) {
        return MiscUtils.getIntersection(left, right);
    }

    /**
     * Calculate the union of the two vectors
     * @param left first vector
     * @param right second vector
     * @return vector with union
     */
    public List getUnion(List left, List right) {
        return MiscUtils.getUnion(left, right);
    }

    /**
     * Sum up the properties of all resolvables inside the list (if they exist)
     * @param resolvables list of resolvables
     * @param propertyName name of the property to sum up
     * @return sum of all properties, or 0 if the property could not be found, or resolvables is null
     */
	public double sumProperty(List resolvables, String propertyName) {
		double sum = 0;

		if (resolvables == null) {
			return sum;
		}

		for (Iterator i = resolvables.iterator(); i.hasNext();) {
			// Entries that are not Resolvable are skipped. An exception while resolving is ignored
			// and adds nothing, and a value getDouble cannot convert adds its default 0.
			Object object = i.next();

			if (object instanceof Resolvable) {
				PropertyResolver propertyResolver = new PropertyResolver((Resolvable) object);

				try {
					sum += ObjectTransformer.getDouble(propertyResolver.resolve(propertyName), 0);
				} catch (Exception ignored) {}
			}
		}
		return sum;
	}
}
