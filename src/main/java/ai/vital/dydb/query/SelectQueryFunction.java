/*
 * Answers select, distinct and aggregation queries against a DynamoDB-backed segment by turning a
 * criteria tree into index queries and returning matching URIs, loaded objects or aggregate
 * values. selectQuery clones the query and rewrites its criteria tree in three passes:
 * ONE_OF/NONE_OF and negations, then type and property expansion, then folding of type-only
 * containers. processContainer then walks the tree, joining per-container URI sets produced by
 * selectQueryWithoutPathElementsContainer. The ordered URI set feeds either handleAggregation,
 * which scans property index entries, or handleSort plus offset/limit slicing and a batch object
 * fetch. The static comparator tables are shared by the rewrite pass and the query builder.
 */
package ai.vital.dydb.query;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.core.CoreOperations;
import ai.vital.dydb.core.CoreUtils;
import ai.vital.dydb.core.PropertiesTable;
import ai.vital.dydb.core.VitalSignsToDynamoDBBridge;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.query.AggregationType;
import ai.vital.vitalservice.query.GraphElement;
import ai.vital.vitalservice.query.QueryContainerType;
import ai.vital.vitalservice.query.QueryStats;
import ai.vital.vitalservice.query.QueryTime;
import ai.vital.vitalservice.query.VitalGraphCriteriaContainer;
import ai.vital.vitalservice.query.VitalGraphQueryElement;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion.Comparator;
import ai.vital.vitalservice.query.VitalGraphQueryTypeCriterion;
import ai.vital.vitalservice.query.VitalSelectAggregationQuery;
import ai.vital.vitalservice.query.VitalSelectQuery;
import ai.vital.vitalservice.query.VitalSortProperty;
import ai.vital.vitalsigns.VitalSigns;
import ai.vital.vitalsigns.classes.ClassMetadata;
import ai.vital.vitalsigns.datatype.Truth;
import ai.vital.vitalsigns.model.property.GeoLocationProperty;
import ai.vital.vitalsigns.model.property.OtherProperty;
import ai.vital.vitalsigns.model.property.StringProperty;
import ai.vital.vitalsigns.model.property.URIProperty;
import ai.vital.vitalsigns.ontology.VitalCoreOntology;
import ai.vital.vitalsigns.properties.PropertyMetadata;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members, so each call works only on its arguments and on the comparator tables
 * filled once at class load.
 */
public class SelectQueryFunction {

    /**
     * Logs each DynamoDB select request and its result count at info level.
     */
    private static final Logger log = LoggerFactory.getLogger(SelectQueryFunction.class);
	
	/**
	 * Builds a URIResultList whose content depends on the query. Projection-only queries and
	 * counts without a property get only totals. Aggregation and distinct queries get the
	 * aggregate fields. Plain selects get the sorted, sliced page of objects loaded by
	 * CoreOperations.getBatchObjectsPartial. All rewriting happens on a clone, so the caller's
	 * criteria tree keeps its elements. Unknown properties, unsupported comparators and malformed
	 * criteria surface as RuntimeException.
	 */
	public static URIResultList selectQuery(DynamoDBDriver driver, DynamoDBVitalSegment segment, VitalSelectQuery query, QueryStats stats) {
        
        // Property URIs whose values handleAggregation scans. The set stays empty for plain
        // selects and for a count aggregation without a property URI.
        Set<String> propertyUris = new HashSet<String>();
        
        // Stays null for plain select queries, which then take the sort-and-page path unless
        // distinct is set.
        AggregationType aggType = null;
        
        String propertyURI = null;
        
        //check it first
        if(query instanceof VitalSelectAggregationQuery) {
            VitalSelectAggregationQuery aggQ = (VitalSelectAggregationQuery) query;
            if(aggQ.getAggregationType() == null) {
                throw new NullPointerException("Null aggregation type in " + VitalSelectAggregationQuery.class.getSimpleName());
            }
            aggType = aggQ.getAggregationType();
            // Only count may omit the property URI. Sum, min, max and the other aggregation types
            // need a property to read values from, so a missing one fails before any database
            // work.
            if(aggType != AggregationType.count) {
                if(aggQ.getPropertyURI() == null) throw new NullPointerException("Null vital property in " + VitalSelectAggregationQuery.class.getSimpleName());
            }
            // A count with a property counts stored values of that property among the matches, not
            // the matches themselves. Compare the early return further down for a count without a
            // property.
            if(aggQ.getPropertyURI() != null) {
                propertyURI = aggQ.getPropertyURI();
                propertyUris.add(propertyURI);
            }
        } else {
            //we have to check another thing here - distinct
            if(query.getDistinct()) {
                // A distinct query collects the values of one property. With expansion, the URIs
                // of its sub-properties are added, so their values join the same distinct set.
                propertyURI = query.getPropertyURI();
                propertyUris.add(propertyURI);
                if(query.isDistinctExpandProperty()) {
                    //expand sub-propertries of this one now
                    PropertyMetadata pm = VitalSigns.get().getPropertiesRegistry().getProperty(propertyURI);
                    // Expansion needs registry metadata, so a property unknown to VitalSigns
                    // aborts the query here.
                    if(pm == null) {
                        throw new RuntimeException("Property not found: " + propertyURI);
                    }
                    List<PropertyMetadata> subs = VitalSigns.get().getPropertiesRegistry().getSubProperties(pm, false);
                    for(PropertyMetadata p : subs) {
                        propertyUris.add(p.getPattern().getURI());
                    }
                }
            }
        }
        
        
        //clone the query
        VitalSelectQuery cloned;
        try {
            // The passes below replace container elements in place and change comparators and
            // negation flags. Working on the clone keeps the caller's criteria tree as it was.
            cloned = (VitalSelectQuery) query.clone();
        } catch (CloneNotSupportedException e1) {
            throw new RuntimeException();
        }

        // Order matters. Negations become plain comparators first, so expandTypesAndProperties can
        // choose an and-container for NE type criteria. Folding runs last, so it sees the
        // containers created by both earlier passes.
        expandOneOfNoneOfAndNegations(cloned.getCriteriaContainer());
        expandTypesAndProperties(cloned.getCriteriaContainer());
        // Passing null as the parent means the root container itself is never replaced; only its
        // descendants may be folded.
        foldTypeOnlyContainers(null, cloned.getCriteriaContainer());
        
        // Ordered set of every URI matching the rewritten criteria. Its insertion order comes from
        // the index query results, and unsorted results keep it.
        LinkedHashSet<String> uris = processContainer( driver, segment, cloned.getCriteriaContainer(), stats);
        
        
        // Parallel lists: srtReversed.get(i) is the direction for sortProps.get(i), which is the
        // pairing handleSort and SortComparator rely on.
        List<String> sortProps = new ArrayList<String>();
        List<Boolean> srtReversed = new ArrayList<Boolean>();
        
        if(cloned.getSortProperties() != null) {
            for(VitalSortProperty s : cloned.getSortProperties()) {
                // INDEXORDER and RELEVANCE are skipped, so a query sorted only by them keeps the
                // index order. A property listed twice keeps its first direction.
                if(!s.getPropertyURI().equals("INDEXORDER")) {
                    if(s.getPropertyURI().equals("RELEVANCE")) continue;
                    if(sortProps.contains(s.getPropertyURI())) continue;
                    sortProps.add(s.getPropertyURI());
                    srtReversed.add(s.isReverse());

                    // Sub-properties are appended after their parent with the parent's direction
                    // and act as later tie-breakers. One already listed keeps its earlier position
                    // and direction.
                    if(s.isExpandProperty()) {

                        PropertyMetadata pm = VitalSigns.get().getPropertiesRegistry().getProperty(s.getPropertyURI());

                        if(pm == null) throw new RuntimeException("Property not found, cannot use external properties to sort");
                        List<PropertyMetadata> subs = VitalSigns.get().getPropertiesRegistry().getSubProperties(pm, false);
                        for(PropertyMetadata p : subs) {
                            if(!sortProps.contains(p.getURI())) {
                                sortProps.add(p.getURI());
                                srtReversed.add(s.isReverse());
                            }
                        }

                    }
                }
            }
        }
        
        
        
        URIResultList rl = new URIResultList();
        
        // A projection-only query reports just the match count, with no sorting, aggregation or
        // object loading.
        if(cloned.isProjectionOnly()) {
            rl.setResults(new ArrayList<>(0));
            rl.setTotalResults(uris.size());
            return rl;
        }
        
        // Count without a property is simply the number of matching URIs, so no property values
        // are scanned.
        if(aggType == AggregationType.count && propertyURI == null) {
            rl.setResults(new ArrayList<>(0));
            rl.setAgg_count(uris.size());
            rl.setTotalResults(uris.size());
            return rl;
        }
        
        // Offset and limit are read from the clone and are used only on the plain select path
        // below.
        int _offset = cloned.getOffset();
        int _limit = cloned.getLimit();
        
        // The total is the full match count before slicing, which lets callers page through
        // results.
        rl.setTotalResults(uris.size());
        // Aggregation and distinct results are computed over all matches. Sort properties, offset
        // and limit are not applied on this path.
        if(aggType != null || cloned.isDistinct()) {
             //do aggregation
            handleAggregation(driver, rl, uris, cloned, segment, 
                    propertyUris,
                    stats);
            return rl;
        } else {
            
            
            // Sorting comes before slicing, so the page is cut from the sorted order. sortProps is
            // never null here, so only the size test decides.
            if(sortProps != null && sortProps.size() > 0) {
                
                uris = handleSort(driver, cloned, segment, uris, sortProps, srtReversed, stats);
                
            }
            
            // A limit of zero or less returns every match and also ignores the offset. Example:
            // offset 10 and limit 5 keep positions 10 to 14 of the ordered set; with only 12
            // matches, positions 10 and 11 remain. The loop walks the whole set either way.
            if(_limit > 0) {
                //go trough the list and extract only slice
                
                LinkedHashSet<String> slicedUris = new LinkedHashSet<String>();
                int i = 0; 
                for(String s : uris) {
                    if(i >= _offset && i < (_limit + _offset)) {
                        slicedUris.add(s);
                    }
                    i++;
                }
                uris = slicedUris;
            }

            List results = null;
            
            // The batch fetch runs only for a non-empty page; otherwise an empty list is returned
            // as the results.
            if(uris.size() > 0) {
                results = CoreOperations.getBatchObjectsPartial(driver, segment, uris, null, stats);
            } else {
                results = new ArrayList<>(0);
            }

            // Offset and limit are echoed from the query, not derived from the size of the
            // returned page.
            rl.setOffset(cloned.getOffset());
            rl.setLimit(cloned.getLimit());
            rl.setResults(results);
        }

        return rl;
    }
	
	/**
	 * Post-order pass: children are folded first, then this container is judged against its
	 * parent. A container holding only EQ/NE type criteria is replaced in the parent by its single
	 * criterion. When there are several, and the parent also holds property criteria and every
	 * comparator matches the container type, they become one ONE_OF or NONE_OF criterion listing
	 * the class URIs. Replacements are appended at the end of the parent, so element order there
	 * changes.
	 */
	private static void foldTypeOnlyContainers(VitalGraphCriteriaContainer parent,
            VitalGraphCriteriaContainer container) {
        
        List<VitalGraphQueryTypeCriterion> typeEacs = new ArrayList<VitalGraphQueryTypeCriterion>();
        
        // Counts elements that prevent folding. A nested container counts even if the recursive
        // call just replaced it by a type criterion, so a container with nested containers is
        // never folded in the same pass.
        int nonTypeEacs = 0;
        
        // The loop runs over a copy because the recursive calls remove and add elements of this
        // container, which is their parent.
        List<VitalGraphQueryElement> copy = new ArrayList<VitalGraphQueryElement>( container );
      
        for(VitalGraphQueryElement e : copy) {
            if( e instanceof VitalGraphCriteriaContainer) {
                foldTypeOnlyContainers(container, (VitalGraphCriteriaContainer) e);
                nonTypeEacs++;
            } else if( e instanceof VitalGraphQueryTypeCriterion) {
                VitalGraphQueryTypeCriterion vqt = (VitalGraphQueryTypeCriterion) e;
                if(vqt.getType() == null) {
                    //wildcard
                    nonTypeEacs++;  //wildcard is not a real type 
                } else {
                    if(vqt.getComparator() == Comparator.EQ || vqt.getComparator() == Comparator.NE) {
                        typeEacs.add(vqt);  
                    } else {
                        nonTypeEacs++;     //other comparator                        
                    }
                }
            } else {
                nonTypeEacs++;
            }
        }
                
        //parent may be null, skip
        if(parent == null) {
            return;
        }

        if(nonTypeEacs > 0) {
            //do nothing
            return;
        } else {
            //all constraints are type
            if(typeEacs.size() == 0) {
                //wtf.., must not happen
                return;
            } else if(typeEacs.size() == 1) {
                //just replace the container by the this object
                
                parent.remove(container);
                // The container was removed just above. Its lone type criterion goes to the end of
                // the parent; for example, or(type EQ A) becomes type EQ A directly in the parent.
                parent.add(typeEacs.get(0));
                return;
            } else {
                //more than one type criteria, append to a single criterion
                
                int parentPropertyCriteria = 0;
                
                // Type criteria are also property criteria, so they are skipped first; only real
                // property criteria in the parent allow the merge. Without any, the container is
                // kept unchanged.
                for(VitalGraphQueryElement e : parent) {
                    if(e instanceof VitalGraphQueryTypeCriterion) continue;
                    if(e instanceof VitalGraphQueryPropertyCriterion) {
                        parentPropertyCriteria++;
                    }
                }
                
                if(parentPropertyCriteria == 0) {
                    return;
                }
                
                // Only an and-container of NE criteria (NONE_OF) or an or-container of EQ criteria
                // (ONE_OF) is merged, the reverse of expandOneOfNoneOfAndNegations, which expands NONE_OF into
                // an and-container of NE criteria and ONE_OF into an or-container of EQ criteria.
                // Other containers are left as they are.
                Comparator typeComparator = container.getType() == QueryContainerType.and ? Comparator.NE : Comparator.EQ;
                
                // A single mismatching comparator, such as an EQ type criterion inside an
                // and-container, leaves the container unmerged.
                for(VitalGraphQueryTypeCriterion vqt : typeEacs) {
                    if(vqt.getComparator() != typeComparator) return;
                }
                
                // Example: or(type EQ A, type EQ B) in a parent that also has a property criterion
                // becomes one type criterion ONE_OF [uri of A, uri of B]. Likewise and(type NE A,
                // type NE B) becomes NONE_OF with the same two URIs.
                VitalGraphQueryTypeCriterion newcrit = new VitalGraphQueryTypeCriterion();
                
                newcrit.setComparator( typeComparator == Comparator.NE ? Comparator.NONE_OF : Comparator.ONE_OF);
                
                List<Object> values  = new ArrayList<Object>();
                newcrit.setValue(values);
                
                for(VitalGraphQueryTypeCriterion vqt : typeEacs) {
                    Class t = vqt.getType();
                    if(t == null) throw new RuntimeException("No class set in type criterion" + vqt);
                    
                    // The merged values are class URIs from the registry, not Class objects, so a
                    // class unknown to the registry aborts the query.
                    ClassMetadata classMetadata = VitalSigns.get().getClassesRegistry().getClassMetadata(t);
                    
                    if(classMetadata == null) {
                        throw new RuntimeException("Class metadata not found for type: " + t.getCanonicalName());
                    }
                    
                    values.add(classMetadata.getURI());
                    
                }
                
                parent.remove(container);
                parent.add( newcrit );
                return;
            }
        }
    }

	
	/**
	 * Returns all matching URIs reordered by the sort properties. Each URI's value for each sort
	 * property is loaded with BatchGetItem into an in-memory map of uri to property to value, and
	 * the list is then sorted with SortComparator. Every match is processed, not just the
	 * requested page, because slicing happens after sorting.
	 */
	private static LinkedHashSet<String> handleSort(DynamoDBDriver driver, VitalSelectQuery cloned, DynamoDBVitalSegment segment, LinkedHashSet<String> allUris, List<String> sortProps, List<Boolean> reversed, QueryStats stats) {
        
	    // selectQuery calls this only with a non-empty list, so this check only matters for other
	    // callers.
	    if(sortProps == null || sortProps.size() < 1) throw new RuntimeException("No sort attributes specified");
	    
        List<String> allList = new ArrayList<String>( allUris );
        
        //map uri -> propertyName -> property value
        Map<String, Map<String,Object>> u2avs = new HashMap<String, Map<String,Object>>();

        // Every sort property must be known to the VitalSigns registry, since its type decides
        // whether StringValue or NumberValue is read.
        List<PropertyMetadata> pms = new ArrayList<PropertyMetadata>();
        Map<String, PropertyMetadata> name2metadata = new HashMap<String, PropertyMetadata>();
        
        for(String sp : sortProps) {
            PropertyMetadata pm = VitalSigns.get().getPropertiesRegistry().getProperty(sp);
            if(pm == null) {
                throw new RuntimeException("Property is not a vital property: " + sp);
            }
            pms.add(pm);
            name2metadata.put(pm.getURI(), pm);
        }
       
        // Values come from the single table returned by getPropertiesTables, with items keyed by
        // URI and property Name.
        String table = CoreUtils.getPropertiesTables(driver, segment).getTable();
        
        //each uri produces one key per sort property, a batch holds at most 100 keys
        int groupSize = 100 / sortProps.size() ;
        
        
        // Example: with 3 sort properties groupSize is 33, so each batch asks for 33 URIs times 3
        // properties, 99 keys; 70 URIs give batches starting at 0, 33 and 66.
        for(int start = 0 ; start < allList.size(); start += groupSize) {

            // One key per pair of URI and sort property. A pair with no stored item just produces
            // no response row.
            List<Map<String,AttributeValue>> itemsKeys = new ArrayList<Map<String,AttributeValue>>();
            
            for(String u : allList.subList(start, Math.min(allList.size(), start + groupSize))) {
                
                for(String sp : sortProps) {
                    Map<String, AttributeValue> record = new HashMap<String, AttributeValue>();
                    record.put("URI", new AttributeValue().withS(u));
                    record.put("Name", new AttributeValue().withS(sp));
                    itemsKeys.add(record);
                }
            }
            
            Map<String,KeysAndAttributes> requestItems
            = new HashMap<String,KeysAndAttributes>();
            
            // Only the key attributes and the two value columns are requested, which is all the
            // comparator needs.
            requestItems.put(table, new KeysAndAttributes().withKeys(itemsKeys).withAttributesToGet(new String[]{"URI", "Name", "NumberValue", "StringValue"}) );
            
            BatchGetItemResult result = null;
            
            BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest();
            
            // Repeats until DynamoDB reports no unprocessed keys. After the first call,
            // requestItems holds only the leftovers, so each retry resends just those. A batch is
            // finished before the next one starts.
            while (result == null || (result.getUnprocessedKeys().size() > 0) ) {
                
                batchGetItemRequest.withRequestItems(requestItems);
                    
                long t1 = System.currentTimeMillis();

                result = driver.getClient().batchGetItem(batchGetItemRequest);

                // Each call, retries included, is recorded as attribute-data time and, when a list
                // is kept, as a named query time.
                if(stats != null) {
                    long t2 = stats.addAttrDataGetTimeFrom(t1);
                    if(stats.getQueriesTimes() != null) {
                        stats.getQueriesTimes().add( new QueryTime("sort get props", batchGetItemRequest.toString(), t2));    
                    }
                    
                }
                
                // Responses are keyed by table name, and only this one table was requested.
                List<Map<String,AttributeValue>> rs = result.getResponses().get(table);

                for(Map<String,AttributeValue> r : rs) {

                    String uri = r.get("URI").getS();
                    String pname = r.get("Name").getS();
                    
                    // Rows whose Name is not a sort property are ignored.
                    PropertyMetadata pm = name2metadata.get(pname);
                            
                    if(pm == null) continue;
                            
                    boolean isNotNumber = VitalSignsToDynamoDBBridge.isStringNotNumberProperty(pm);
                        
                    // The value stays null when its column is absent. A null value leaves no map
                    // entry, which SortComparator treats as missing. Parsing to Double makes 10
                    // sort after 9, unlike string order.
                    Object value = null;
                    
                    /**
                     * Note: numbers are parsed as doubles for sorting purposes
                     */
                    
                    if(isNotNumber) {
                        AttributeValue av = r.get("StringValue");
                        if(av != null) value = av.getS();
                    } else {
                         AttributeValue a = r.get("NumberValue");
                         if(a != null && a.getN() != null) value = Double.parseDouble(a.getN());
                    } 
                            
                            
                    if(value != null) {
                        Map<String, Object> uri2avs = u2avs.get(uri);
                                
                        if(uri2avs == null) {
                            uri2avs = new HashMap<String, Object>();
                            u2avs.put(uri, uri2avs);
                        }
                                
                        uri2avs.put(pname, value);
                    }
                            
                  }
                        
                  // The loop condition reads the unprocessed keys of the latest result, so an
                  // empty map ends the retries.
                  requestItems = result.getUnprocessedKeys();
            }
        }
            
       
        // Sorting the list and copying it into a LinkedHashSet makes the sorted order the set's
        // iteration order.
        Collections.sort(allList, new SortComparator(u2avs, sortProps, reversed));
        
        return new LinkedHashSet<String>(allList);
    }
	
	
    /**
     * Orders URIs by the values handleSort collected, one sort property at a time. The first
     * property where two URIs differ decides. The URI string breaks remaining ties, so the order
     * is total and repeatable.
     */
    private static class SortComparator implements java.util.Comparator<String> {

        final List<String> sortProps;
        
        final List<Boolean> reversed;
        
        final Map<String, Map<String,Object>> uri2AttrsToSort;
        
        /**
         * One DistinctValuesComparator per sort property, ascending exactly when the matching
         * reversed flag is false; its indexes line up with sortProps and reversed.
         */
        List<DistinctValuesComparator> innerComps;
        
        public SortComparator(Map<String, Map<String, Object>> uri2AttrsToSort, List<String> sortProps,
                List<Boolean> reversed) {
            
            this.innerComps = new ArrayList<DistinctValuesComparator>();
            
            this.sortProps = sortProps;
            this.uri2AttrsToSort = uri2AttrsToSort;
            this.reversed = reversed;
            
            for(Boolean b : reversed) {
                innerComps.add( new DistinctValuesComparator( ! b.booleanValue()) ); 
            }
            
        }

        @Override
        public int compare(String o1, String o2) {
            
            // A URI with no collected values has no map at all, which behaves as every property
            // being missing.
            Map<String,Object> attrs1 = uri2AttrsToSort.get(o1);
            Map<String,Object> attrs2 = uri2AttrsToSort.get(o2);
            
            for(int i = 0; i < sortProps.size(); i++ ) {
                
                boolean reverse = reversed.get(i).booleanValue();
                
                String attr = sortProps.get(i);
                
                Object a1 = null;
                Object a2 = null;
                
                if(attrs1 != null) {
                    a1 = attrs1.get(attr);
                }
                
                if(attrs2 != null) {
                    a2 = attrs2.get(attr);
                }
                
                if(a1 == null && a2 == null) {
                    //both missing, check the next property
                } else if(a1 == null) {
                    // A missing value sorts before a present one in ascending order and after it
                    // in reversed order. Example: with a = 5, b = 3 and c missing, reversed gives
                    // a, b, c and ascending gives c, b, a.
                    return reverse ? 1 : -1;
                } else if(a2 == null) {
                    return reverse ? -1 : 1;
                } else {
                    
                    // Both values are non-null here. Strings and Doubles compare by natural order,
                    // while a non-Comparable pair counts as equal, so the next property decides.
                    int compare = innerComps.get(i).compare(a1, a2);
                    
                    if(compare != 0) {
                        return compare;
                    }
                    
                }
              
            }
            
            
            // The final tie-break is always ascending by URI, whatever the sort directions are.
            return o1.compareTo(o2);
        }
        
        
    }

	/**
	 * Computes count, sum, min, max and distinct values over the stored values of every property
	 * in propertyUris, restricted to the matching URIs. For each property it pages through every
	 * index entry with that Name, not only the matches, and filters by membership in uris. Min and
	 * max stay null when no number or date was seen, and sum stays 0.
	 */
	private static void handleAggregation(DynamoDBDriver driver, URIResultList rl, LinkedHashSet<String> uris, VitalSelectQuery query, DynamoDBVitalSegment segment, 
            Set<String> propertyUris,
            QueryStats stats) {

        // Read again from the query because only the aggregation subclass carries a type; a
        // distinct query leaves it null.
        AggregationType aggType = null;
        
        if(query instanceof VitalSelectAggregationQuery) {
            VitalSelectAggregationQuery aq = (VitalSelectAggregationQuery) query;
            aggType = aq.getAggregationType();
        }
        
        // Created only for distinct queries. Its null state disables all distinct bookkeeping in
        // the loop.
        Set distinctValues = null;
        Integer agg_count_distinct = null;

        Double min = null;
        Double max = null;
        
        // Counters and extremes accumulate across all scanned properties, not per property.
        Integer count = new Integer(0);
        Double sum = new Double(0d);
        
        if(query.isDistinct()) {
            distinctValues = new HashSet<Object>();
            agg_count_distinct = 0;
        }
        
        
        // With several property URIs, as for a distinct query with expanded sub-properties, their
        // values all go into the same counters and distinct set.
        for(String propertyUri : propertyUris) {
            
            
            Map<String, AttributeValue> lastKey = null;
            
            PropertiesTable propertiesTable = CoreUtils.getPropertiesTables(driver, segment);

            PropertyMetadata pm = VitalSigns.get().getPropertiesRegistry().getProperty(propertyUri);

            List<String> indexNames = new ArrayList<String>();
            
            // For count and distinct, the index matches the property's storage type, strings or
            // numbers. Other aggregation types always read the numbers index, since sum, min and
            // max come only from Number and Date values.
            if(aggType == null || aggType == AggregationType.count) {
                if(pm == null) {
                    throw new RuntimeException("External properties aggregation queries not supported yet");
                }
                boolean stringNotNumberProperty = VitalSignsToDynamoDBBridge.isStringNotNumberProperty(pm);
                //we still need the actual values
                indexNames.add(
                        stringNotNumberProperty ? propertiesTable.getStringsIndex() : propertiesTable.getNumbersIndex());
                
            } else {
                indexNames.add(propertiesTable.getNumbersIndex());
            }
            
            
            for(String indexName : indexNames) {

                // The value column follows the chosen index: StringValue for the strings index,
                // NumberValue otherwise.
                String valuesAttrName = propertiesTable.getStringsIndex().equals(indexName) ? "StringValue" : "NumberValue";
                
                boolean repeat = true;
                
                // Reads are eventually consistent, and only URI and the value column are fetched.
                QueryRequest req = new QueryRequest()
                    .withTableName(propertiesTable.getTable())
                    .withAttributesToGet(new String[]{ "URI", valuesAttrName })
                    .withConsistentRead(false)
                    .withIndexName(indexName);

                // Selects every index entry stored under this property's Name.
                req.addKeyConditionsEntry("Name", new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(new AttributeValue().withS(propertyUri)));
                
                // Runs once, then again while DynamoDB returns a LastEvaluatedKey. lastKey starts
                // null for each property, so each scan begins at the first page.
                while(repeat || lastKey != null) {
                    repeat = false;
                   
                    req.setExclusiveStartKey(lastKey);
                    
                    long t1 = System.currentTimeMillis();

                    QueryResult _res = driver.getClient().query(req);

                    if(stats != null) {
                        long t2 = stats.addAttrDataGetTimeFrom( t1);
                        if(stats.getQueriesTimes() != null) {
                            stats.getQueriesTimes().add( new QueryTime("aggregation properties get", req.toString(), t2));    
                        }
                        
                    }
                    
                    lastKey = _res.getLastEvaluatedKey();
                    
                    List<Map<String,AttributeValue>> results = _res.getItems();

                    for(Map<String,AttributeValue> m : results) {
                        
                        String uri = m.get("URI").getS();
                        
                        // Entries for URIs outside the match set are dropped. The scan cost
                        // therefore depends on how many objects hold the property, not on the
                        // number of matches.
                        if(uris.contains(uri)) {
                            AttributeValue attr = m.get(valuesAttrName);
                            
                            //null property values should not be partake in count statistics
                            if(attr == null) continue;
                            
                            // Counts once per index entry with a value, so an object with values
                            // under several scanned properties is counted once for each.
                            count++;                            
                            
                            // The raw attribute becomes a Java value according to the property's
                            // base class, and that type selects the branch below.
                            Object deserializeValue = VitalSignsToDynamoDBBridge.deserializeValue(driver, attr, pm.getBaseClass(), pm, true);
                            
                            //only number and date values have sum& minmax
                            if( deserializeValue instanceof Number || deserializeValue instanceof Date ) {
                                
                                Double aggValue = null;
                                
                                // Dates become epoch milliseconds, so they share sum, min, max and
                                // the distinct set with numbers. Example: values 3, 7 and 7 give
                                // count 3, sum 17.0, min 3.0, max 7.0 and, for a distinct query,
                                // two distinct values.
                                if( deserializeValue instanceof Number ) {
                                    aggValue = ((Number) deserializeValue).doubleValue();
                                } else if( deserializeValue instanceof Date) {
                                    Date dRef = (Date) deserializeValue;
                                    aggValue = (double) dRef.getTime();
                                }
                                sum += aggValue;
                                
                                if(min == null || min > aggValue) min= aggValue;
                                if(max == null || max < aggValue) max= aggValue;
                                
                                if(distinctValues != null) {
                                    distinctValues.add(aggValue);
                                    
                                }
                                
                            } else if( 
                                    deserializeValue instanceof GeoLocationProperty ||
                                    deserializeValue instanceof OtherProperty ||
                                    deserializeValue instanceof String ||
                                    deserializeValue instanceof URIProperty ||
                                    deserializeValue instanceof Boolean ||
                                    deserializeValue instanceof Truth     || 
                                    false ) {
                                //all of them are distinct
                                
                                if(distinctValues != null) {
                                    
                                    // Non-numeric values enter the distinct set as strings. A URI
                                    // value and an equal plain string therefore count as one
                                    // distinct value.
                                    String toRDFString = null;
                                    if(deserializeValue instanceof GeoLocationProperty) {
                                        toRDFString = ((GeoLocationProperty) deserializeValue).toRDFValue();
                                    } else if(deserializeValue instanceof OtherProperty) {
                                        toRDFString = ((OtherProperty)deserializeValue).toRDFString();
                                    } else if(deserializeValue instanceof String) {
                                        toRDFString = (String) deserializeValue;
                                    } else if(deserializeValue instanceof URIProperty) {
                                        toRDFString = ((URIProperty)deserializeValue).get();
                                    } else if(deserializeValue instanceof Boolean) {
                                        toRDFString = deserializeValue.toString();
                                    } else if(deserializeValue instanceof Truth) {
                                        toRDFString = deserializeValue.toString();
                                    }
                                    
                                    distinctValues.add(toRDFString);
                                }
                            } 
                            
                        }
                    }

                }
                
                
            }
        }
        
        
        // The distinct list itself is kept only for a plain distinct query; with an aggregation
        // type only its size is reported.
        if(distinctValues != null) {
            agg_count_distinct = distinctValues.size();
            //we do need the list only if no aggregation is applied
            if(aggType == null) {
                
                List<Object> distinctList = new ArrayList<Object>(distinctValues);
                
                if(query.getDistinctSort() != null) {
                    
                    // Any distinctSort other than "asc" sorts descending, while a null
                    // distinctSort keeps the HashSet's unspecified order.
                    boolean asc = "asc".equals(query.getDistinctSort());
                    Collections.sort(distinctList, new DistinctValuesComparator(asc));
                }
                
                // First takes precedence over last, and each keeps one element of the possibly
                // sorted list. For example, with an "asc" sort, first yields the smallest value.
                if(query.getDistinctFirst() && distinctList.size() > 1) {
                    distinctList = new ArrayList<Object>(Arrays.asList(distinctList.get(0)));
                } else if(query.getDistinctLast() && distinctList.size() > 1) {
                    distinctList = new ArrayList<Object>( Arrays.asList(distinctList.get(distinctList.size() - 1)));
                }
                
                rl.setDistinctValues(distinctList);
            }
        }
        
        // All fields are set whatever the aggregation type, so callers read the one they asked
        // for; agg_count_distinct stays null for non-distinct queries.
        rl.setAgg_count(count);
        rl.setAgg_count_distinct(agg_count_distinct);
        rl.setAgg_sum(sum);
        rl.setAgg_min(min);
        rl.setAgg_max(max);
        
    }
	
	/**
	 * Maps each comparator to the one that matches exactly the negated condition: not (x GE 5) is
	 * x LT 5, and not (x GT 5) is x LE 5. Filled in the static block and read by
	 * expandOneOfNoneOfAndNegations.
	 */
	static Map<Comparator, Comparator> negatedComparatorsMap = new HashMap<Comparator, Comparator>();
    static Set<Comparator> unsupportedComparatorsSet;
    /**
     * Comparators with no negated counterpart in the map. They keep their negative flag through
     * the rewrite, and selectQueryWithoutPathElementsContainer applies it as NE or NOT_CONTAINS.
     */
    static Set<Comparator> nonNegableComparatorsSet;
    
    static {
        
        negatedComparatorsMap.put(Comparator.CONTAINS, Comparator.NOT_CONTAINS);
        negatedComparatorsMap.put(Comparator.EQ, Comparator.NE);
        negatedComparatorsMap.put(Comparator.EXISTS, Comparator.NOT_EXISTS);
        negatedComparatorsMap.put(Comparator.GE, Comparator.LT);
        negatedComparatorsMap.put(Comparator.GT, Comparator.LE);
        negatedComparatorsMap.put(Comparator.LE, Comparator.GT);
        negatedComparatorsMap.put(Comparator.LT, Comparator.GE);
        negatedComparatorsMap.put(Comparator.NE, Comparator.EQ);
        
        negatedComparatorsMap.put(Comparator.NOT_CONTAINS, Comparator.CONTAINS);
        negatedComparatorsMap.put(Comparator.NOT_EXISTS, Comparator.EXISTS);
        
        //unsupported that would need to be scanned
        unsupportedComparatorsSet = new HashSet<Comparator>( Arrays.asList(
                Comparator.REGEXP,
                Comparator.REGEXP_CASE_SENSITIVE
                ) );
        
        nonNegableComparatorsSet = new HashSet<Comparator>( Arrays.asList(
                Comparator.CONTAINS_CASE_INSENSITIVE,
                Comparator.CONTAINS_CASE_SENSITIVE,
                Comparator.EQ_CASE_INSENSITIVE
                ) );
        
    }
	
	/**
	 * First rewrite pass, in place and depth first. ONE_OF and NONE_OF criteria become containers
	 * with one EQ or NE criterion per listed value. Negated criteria get the opposite comparator
	 * with the flag cleared. It also checks comparators against property metadata; unsupported
	 * comparators, non-collection ONE_OF values and unknown element kinds raise RuntimeException.
	 */
	static void expandOneOfNoneOfAndNegations(VitalGraphCriteriaContainer gcc) {
        
        // Indexed loop because elements are swapped with set(i). A container put at position i is
        // not visited again; its EQ/NE criteria carry no negation flag.
        for(int i = 0; i < gcc.size(); i++) {
            
            VitalGraphQueryElement vge = gcc.get(i);
            
            if(vge instanceof VitalGraphCriteriaContainer) {
                
                expandOneOfNoneOfAndNegations((VitalGraphCriteriaContainer) vge);
                
            } else if(vge instanceof VitalGraphQueryPropertyCriterion) {
                
                VitalGraphQueryPropertyCriterion vqpc = (VitalGraphQueryPropertyCriterion) vge;
                
                Comparator comparator = vqpc.getComparator();
                
                if(comparator == null) throw new RuntimeException("No criterion comparator");
                
                if(unsupportedComparatorsSet.contains(comparator)) {
                    throw new RuntimeException("Criterion comparator is not supported: " + comparator);
                }
                
                // Example: p ONE_OF [a, b] becomes or(p EQ a, p EQ b), and p NONE_OF [a, b]
                // becomes and(p NE a, p NE b).
                if(comparator == Comparator.ONE_OF || comparator == Comparator.NONE_OF ) {
                    
                    // A negated ONE_OF or NONE_OF is rejected rather than rewritten, since the
                    // negation map has no entry for either.
                    if(vqpc.isNegative()) {
                        throw new RuntimeException("Cannot negate NONE_OF or ONE_OF comparator");
                    }
                    
                    boolean noneOf = false;
                    
                    if(vqpc.getComparator() == Comparator.NONE_OF) {
                        noneOf = true;
                    }
                    
                    //create a new container
                    VitalGraphCriteriaContainer gc = new VitalGraphCriteriaContainer(noneOf ? QueryContainerType.and : QueryContainerType.or);
                    
                    //expand constraints
                    
                    Object value = vqpc.getValue();
                    
                    if(!(value instanceof Collection)) throw new RuntimeException("Expected collection for comparator: " + vqpc.getComparator());
                    
                    
                    for( Object v : (Collection<Object>) value) {
                        
                        VitalGraphQueryPropertyCriterion _crit = null;
                        
                        // Type criteria keep their class. Property criteria keep their URI and
                        // expandProperty flag, so expandTypesAndProperties can still expand them.
                        if (vqpc instanceof VitalGraphQueryTypeCriterion) {
                            
                            VitalGraphQueryTypeCriterion atc = (VitalGraphQueryTypeCriterion) vqpc;
                            _crit = new VitalGraphQueryTypeCriterion(atc.getType());
                            
                        } else {
                            _crit = new VitalGraphQueryPropertyCriterion(vqpc.getPropertyURI()); 
                            _crit.setExpandProperty(vqpc.getExpandProperty());
                        }
                        
                        
                        _crit.setSymbol(vqpc.getSymbol());
                        
                        _crit.setComparator(noneOf ? Comparator.NE : Comparator.EQ);
                        
                        _crit.setValue(v);
                        _crit.setExternalProperty(vqpc.getExternalProperty());
                        
                        gc.add(_crit);
                    }
                    
                    gcc.set(i, gc);
                    
                } else {
                    //value comparator
                    
                    String uri = vqpc.getPropertyURI();
                    
                    PropertyMetadata pm = null;
                        
                    if(! (vqpc instanceof VitalGraphQueryTypeCriterion) ) {
                        // For a multi-value property, only CONTAINS and NOT_CONTAINS are allowed,
                        // plus CONTAINS_CASE_INSENSITIVE and CONTAINS_CASE_SENSITIVE when its base
                        // class is StringProperty. Any other comparator fails.
                        pm =  VitalSigns.get().getPropertiesRegistry().getProperty(uri);
                        
                        //property metadata might be missing
                        if(pm != null) {
                            
                            //CONTAINS support has also been added for multi string values
                            if(pm.isMultipleValues() && 
                                (pm.getBaseClass() != StringProperty.class  || ( 
                                        comparator != Comparator.CONTAINS_CASE_INSENSITIVE && comparator != Comparator.CONTAINS_CASE_SENSITIVE )) &&
                                        comparator != Comparator.CONTAINS && comparator != Comparator.NOT_CONTAINS
                                        ) {
                               
                                throw new RuntimeException("Multivalue properties may only be queried with CONTAINS/NOT-CONTAINS comparators, or it it's a string multi value property: " + Comparator.CONTAINS_CASE_INSENSITIVE +  " or " + Comparator.CONTAINS_CASE_INSENSITIVE);
                                
                            }
                            
                            // The reverse rule: CONTAINS and NOT_CONTAINS need a multi-value
                            // property, since the query builder checks them against the stored
                            // multi-value list.
                            if(comparator == Comparator.CONTAINS || comparator == Comparator.NOT_CONTAINS) {
                                if(!pm.isMultipleValues()) {
                                    throw new RuntimeException("CONTAINS/NOT-CONTAINS may only be used for multi-value properties");
                                }
                            }
                        }
                    }
                    
                        
                    // Example: a negated EQ "x" becomes NE "x" with the flag cleared, while a
                    // negated EQ_CASE_INSENSITIVE stays negated. A negated comparator without a
                    // map entry fails here.
                    if(vqpc.isNegative() && !nonNegableComparatorsSet.contains(comparator)) {
                        Comparator negComp = negatedComparatorsMap.get(comparator);
                        if(negComp == null) throw new RuntimeException("No corresponding comparator for " + vqpc.getComparator());
                        vqpc.setComparator(negComp);
                        vqpc.setNegative(false);
                    }
                    
                }
                
            } else {
                throw new RuntimeException("unexpected object type");
            }
                    
        }
        
    }
	
	/**
	 * Second rewrite pass, in place and depth first. A type criterion flagged expandTypes is
	 * replaced by a container with one criterion per class from getSubclasses. A property
	 * criterion flagged expandProperty is replaced by an or-container over the properties from
	 * getSubProperties. A list of one entry leaves the criterion unchanged, and new containers are
	 * not revisited.
	 */
	static void expandTypesAndProperties(VitalGraphCriteriaContainer gcc) {
        
        for(int i = 0; i < gcc.size(); i++) {
            
            VitalGraphQueryElement vge = gcc.get(i);
            
            if(vge instanceof VitalGraphCriteriaContainer) {
                
                expandTypesAndProperties((VitalGraphCriteriaContainer) vge);
                
            } else if(vge instanceof VitalGraphQueryPropertyCriterion) {
                
                //expand type criteria
                
                VitalGraphQueryPropertyCriterion vqpc = (VitalGraphQueryPropertyCriterion) vge;
                
                if( vqpc instanceof VitalGraphQueryTypeCriterion) {
                    
                    VitalGraphQueryTypeCriterion vqtc = (VitalGraphQueryTypeCriterion) vqpc;
                    if(vqtc.isExpandTypes()) {
                        
                        // Type criteria in a container that VitalTypeANDConstraintOptimization
                        // recognises are left unexpanded, since that container's type criteria
                        // become a filter expression later.
                        if(VitalTypeANDConstraintOptimization.isVitalTypePropertyANDContainer(gcc)) {
                            continue;
                        }
                        
                        //must always be non-null
                        Class type = vqtc.getType();
                        
                        if(type == null) throw new RuntimeException("No class set in type criterion" + vqtc);
                        
                        ClassMetadata classMetadata = VitalSigns.get().getClassesRegistry().getClassMetadata(type);
                        
                        if(classMetadata == null) {
                            throw new RuntimeException("Class metadata not found for type: " + type.getCanonicalName());
                        }
                        
                        List<ClassMetadata> subclasses = VitalSigns.get().getClassesRegistry().getSubclasses(classMetadata, true);
                        
                        // A subclass list of one entry leaves the original criterion untouched.
                        // Otherwise the criterion is replaced in place by an or-container with one
                        // criterion per listed class, or an and-container when the comparator is
                        // NE (expandOneOfNoneOfAndNegations has turned a negation into NE).
                        if(subclasses.size() > 1) {
                        
                            //we need an ORContainer (an ANDContainer for NE)
                            
                            VitalGraphCriteriaContainer orContainer = new VitalGraphCriteriaContainer(vqtc.getComparator() == Comparator.NE ? QueryContainerType.and : QueryContainerType.or);
                            
                            for(ClassMetadata sb : subclasses) {
                                // The new criteria carry the class and the original comparator, not
                                // its symbol.
                                VitalGraphQueryTypeCriterion sbc = new VitalGraphQueryTypeCriterion(GraphElement.Source, sb.getClazz());
                                sbc.setComparator(vqtc.getComparator());
                                orContainer.add(sbc);
                            }
                            
                            gcc.set(i, orContainer);
                        
                        }
                        
                    }
                 
                
                } else {
                    
                    // Property expansion replaces the criterion with an or-container of the
                    // property and its sub-properties, copying symbol, comparator, negation and
                    // value.
                    if(vqpc.getExpandProperty()) {

                        if(vqpc instanceof VitalGraphQueryTypeCriterion) {
                            throw new RuntimeException("VitalGraphQueryTypeCriterion must not have expandProperty flag set!");
                        }

                        String _propURI = vqpc.getPropertyURI();
                        PropertyMetadata pm = VitalSigns.get().getPropertiesRegistry().getProperty(_propURI);

                        if(pm == null) {
                            throw new RuntimeException("Property metadata not found: " + _propURI);
                        }

                        Set<String> propertiesURIs = null;

                        // Only a list of more than one property triggers the rewrite. The URIs
                        // pass through a HashSet, so the order of criteria in the new container is
                        // not the registry order.
                        List<PropertyMetadata> subs = VitalSigns.get().getPropertiesRegistry().getSubProperties(pm, true);

                        if(subs.size()  > 1) {
                        
                            propertiesURIs = new HashSet<String>();

                            for(PropertyMetadata p : subs) {

                                propertiesURIs.add(p.getURI());

                            }

                        }
                        
                            
                        
                          if(propertiesURIs != null) {

                              VitalGraphCriteriaContainer or = new VitalGraphCriteriaContainer(QueryContainerType.or);

                              for(String url : propertiesURIs) {

                                  VitalGraphQueryPropertyCriterion epc = new VitalGraphQueryPropertyCriterion(url);
                                  
                                  epc.setSymbol(vqpc.getSymbol());
                                  
                                  epc.setComparator( vqpc.getComparator() );
                                  // The negative flag is copied because non-negable comparators
                                  // still carry it at this stage.
                                  epc.setNegative( vqpc.isNegative() );
                                  epc.setValue( vqpc.getValue() );
                                  epc.setExternalProperty(false);

                                  or.add(epc);
                              }

                              gcc.set(i, or);
                              
                          }
                        

                    }
                    
                }
                
                
            }
            
                    
        }
        
    }
    
	/**
	 * Evaluates one container recursively into a fresh, mutable, ordered URI set, empty rather
	 * than null when nothing matches. Child containers come first and are joined by intersection
	 * for and-containers, by union otherwise. The container's own criteria are then evaluated
	 * together and joined the same way. An and-container returns as soon as any part is empty.
	 * Example: and(child {a,b,c}, child {b,c,d}, p EQ x giving {c,e}) yields {c}.
	 */
	private static LinkedHashSet<String> processContainer(DynamoDBDriver driver, DynamoDBVitalSegment segment, VitalGraphCriteriaContainer sp, QueryStats stats) {
        
        QueryContainerType t = sp.getType();
        
        int eacs = 0;
        
        LinkedHashSet<String> containerUris = null;
        
        for(VitalGraphQueryElement o : sp) {
            
            if(o instanceof VitalGraphCriteriaContainer) {

                VitalGraphCriteriaContainer scp = (VitalGraphCriteriaContainer) o;
                
                LinkedHashSet<String> containerSubCriteria = processContainer(driver, segment, scp,  stats);

                //short-circuit
                if( t == QueryContainerType.and && containerSubCriteria.size() < 1) {
                    return containerSubCriteria;
                }
                

                
                // The first child's set becomes the accumulator and is mutated by later joins.
                // Each recursive call returns its own set, so no other result is affected.
                if(containerUris == null) {
                    containerUris  = containerSubCriteria;
                    continue;
                }
                

                if(t == QueryContainerType.and) {
                    containerUris.retainAll(containerSubCriteria);
                    if(containerUris.size() < 1) {
                        return containerUris;
                    }
                } else {
                    containerUris.addAll(containerSubCriteria);
                }
                
            } else {
                
                // Criteria are only counted here and evaluated together after the loop; joining
                // them among themselves happens inside selectQueryWithoutPathElementsContainer.
                eacs++;
            }
            
        }
        
        
        LinkedHashSet<String> curis = null;
        
        if(eacs > 0) {
        
            //handle property criterions
            
            curis = selectQueryWithoutPathElementsContainer( driver, segment, sp, stats);
            
            if(curis.size() < 1 && t == QueryContainerType.and) {
                return curis;
            }
            
            if(containerUris != null) {
                if(t == QueryContainerType.and) {
                    // The criteria result is the base, so matches keep the order of the criteria
                    // queries, with child-only URIs appended for an or-container.
                    curis.retainAll(containerUris);
                } else {
                    curis.addAll(containerUris);
                }
            }
            
            if(curis.size() < 1 && t == QueryContainerType.and) {
                return curis;
            }
            
        } else {
            curis = containerUris; 
        }
        
        // Reached when the container has no elements at all, which then matches nothing.
        if(curis == null) {
            curis = new LinkedHashSet<String>();
        }
        
        return curis;
    }
    
	/**
     * Returns the URIs matching the property criteria of the container
     */
    private static LinkedHashSet<String> selectQueryWithoutPathElementsContainer(
            DynamoDBDriver driver,
            DynamoDBVitalSegment segment,
            VitalGraphCriteriaContainer select,
            QueryStats stats
            ) {
        
        // A false probe result ends evaluation with an empty set before any index query is issued.
        if(!ANDConstraintProbing.probeContainer(driver, segment, select, stats)) {
            
            /** fail fast, not going to find anything anyway */
            return new LinkedHashSet<String>(0);
            
        }
        
        // In a container recognised by VitalTypeANDConstraintOptimization, type criteria are not
        // queried on their own. The filter expression built from them is attached to every
        // property query instead, and the type criteria are skipped below.
        boolean vitalTypePropertyANDContainer = VitalTypeANDConstraintOptimization.isVitalTypePropertyANDContainer(select);
        
        VitalTypeANDConstraintOptimization.VitalTypeANDFilterExpressionResponse typeANDResponse = null;
        
        if(vitalTypePropertyANDContainer) {
            typeANDResponse = VitalTypeANDConstraintOptimization.createFilterExpression(select);
        }
        
        
        QueryContainerType type = select.getType();
        
        List<VitalGraphQueryPropertyCriterion> eacs = new ArrayList<VitalGraphQueryPropertyCriterion>();
        
        for(VitalGraphQueryElement pc : select) {
            
            
            if(pc instanceof VitalGraphQueryPropertyCriterion) {
                
                
                if(vitalTypePropertyANDContainer) {
                    
                    if(pc instanceof VitalGraphQueryTypeCriterion) {
                        continue;
                    }
                    
                }
                
                
                eacs.add( (VitalGraphQueryPropertyCriterion) pc);
            } else {
                // Plain nested containers are left to processContainer, while any subclass of
                // VitalGraphCriteriaContainer fails here.
                if(pc.getClass().equals(VitalGraphCriteriaContainer.class)) {
                   
                } else {
                    throw new RuntimeException("Expected regular query container, but it was: " +pc.getClass());
                }
            }
        }
        
        LinkedHashSet<String> allUris = null;
        
        
        for(VitalGraphQueryPropertyCriterion pc : eacs) {
            
            Map<String, String> expressionAttributeNames = null;
            Map<String, AttributeValue> expressionAttributeValues = null;
            String expression = null;
            
            // Each criterion starts from its own copies of the type filter maps, because the code
            // below appends this criterion's tokens to them.
            if(vitalTypePropertyANDContainer) {
                expressionAttributeNames = new HashMap<String, String>(typeANDResponse.expressionAttributeNames);
                expressionAttributeValues = new HashMap<String, AttributeValue>(typeANDResponse.expressionAttributeValues);
                expression = typeANDResponse.expression;
            } else {
                expressionAttributeNames = new HashMap<String, String>();
                expressionAttributeValues = new HashMap<String, AttributeValue>();
                expression = "";
            }
                
            String propURI = pc.getPropertyURI();
            
            // Type criteria are queried as the vitaltype property, and the literal property name
            // "URI" is mapped to the URI property.
            if(pc instanceof VitalGraphQueryTypeCriterion) {
                propURI = VitalCoreOntology.vitaltype.getURI();
            } else {
                if(propURI == null || propURI.isEmpty()) {
                    throw new RuntimeException("No property URI in property constraint!");
                }
                
                if(propURI.equals("URI")) {
                    propURI = VitalCoreOntology.URIProp.getURI();
                }
            }
            
         
            LinkedHashSet<String> uris = new LinkedHashSet<String>();            

            // A criterion is queried against every available properties table, and the URIs found
            // in all of them are unioned into uris.
            List<PropertiesTable> availablePropertiesTables = CoreUtils.getAvailablePropertiesTables(driver, segment);
            
            for(PropertiesTable pt : availablePropertiesTables) {
            
                Object value = pc.getValue();

                Comparator _comparator = pc.getComparator();
                
                //only the non-negable comparators may remain negated at this point
                if(nonNegableComparatorsSet.contains(_comparator) ) {
                  //do nothing here
                } else if( pc.isNegative() ) {
                    // Negations other than the non-negable comparators must already have been
                    // rewritten by expandOneOfNoneOfAndNegations.
                    throw new RuntimeException("Unexpected negated property constraint: " + propURI + " " + _comparator + " " + value );
                }
                
                String valueString = null;
                
                String stringAttrName = null;
                AttributeValue stringAttrValue = null;
                
                boolean numeric = false;
                
                @SuppressWarnings("rawtypes")
                List valuesList = null;
                
                // A null value is allowed only for EXISTS and NOT_EXISTS, which test whether a
                // property is present, not its value.
                if(value == null ) {
                    
                    if(_comparator != Comparator.EXISTS && _comparator != Comparator.NOT_EXISTS) {
                        throw new RuntimeException("Null property constraint value");
                    }
                    
                } else if(value instanceof String) {
                    
                    
                    valueString = (String) value;
                    
                } else {
                    
                    // Value conversion decides the index. Date, as epoch milliseconds, and Number
                    // set numeric and use the numbers index. String, URIProperty, Boolean and
                    // Truth become strings for the strings index. Example: a Date whose getTime()
                    // is 1500 is queried as the number 1500.
                    if(value instanceof URIProperty) {
                        
                        valueString = ((URIProperty)value).get();
                        
                    } else if(value instanceof Boolean) {
                        
                        valueString = value.toString();
                        
                    } else if(value instanceof Truth) {
                        
                        valueString = value.toString();
                        
                    } else if(value instanceof Date) {
                        
                        valueString = "" + ((Date)value).getTime() ;
                        numeric  = true;
                        
                    } else if(value instanceof Number) {
                        valueString = ((Number)value).toString();
                        numeric = true;
                        
                    } else if(value instanceof List) {
                        
                        valuesList = (List) value;
                        
                    } else {
                        throw new RuntimeException("Unsupported constraint value type: " + value.getClass().getCanonicalName());
                    }
                    
                }
                
                // Picks the index from the value type; the EXISTS branch below switches it to the
                // strings index.
                String indexName = numeric ? pt.getNumbersIndex() : pt.getStringsIndex();

                
                // Only the URI attribute is projected, and reads are eventually consistent.
                QueryRequest req = new QueryRequest()
                    .withProjectionExpression("URI")
                    .withConsistentRead(false)
                    .withTableName( pt.getTable() );
                
                
                boolean repeat = false;
                
                String _propURI = propURI;
                
                // CONTAINS and NOT_CONTAINS become a filter on the multi-value list attribute for
                // the value type. Example: p CONTAINS "x" appends " contains (StringMultivalues ,
                // :containsval1) " with :containsval1 bound to "x".
                if(_comparator == Comparator.CONTAINS || _comparator == Comparator.NOT_CONTAINS) {
                    
                    boolean positive = _comparator == Comparator.CONTAINS;
                    
                    stringAttrName = numeric ? "NumberMultivalues" : "StringMultivalues";
                
                    stringAttrValue = new AttributeValue();
                    
                    if(numeric) {
                        stringAttrValue.withN( valueString );
                    } else {
                        stringAttrValue.withS(valueString);
                    }
                    
                    String valueToken = ":containsval1";
                    
                    if(expression.length() > 0) {
                        expression += " AND ";
                    }
                    
                    if(!positive) {
                        expression += " NOT ";
                    }
                    
                    expression += " contains (" + stringAttrName + " , " + valueToken + ") ";
                    
                    expressionAttributeValues.put(valueToken, stringAttrValue);   
                } else if( _comparator == Comparator.EQ) {
                
                    // EQ becomes a key condition on the value attribute next to the Name
                    // condition, so only the matching index range is read. Example: p EQ 5 queries
                    // the numbers index with Name = p and NumberValue = 5.
                    stringAttrValue = new AttributeValue();
                    
                    stringAttrName = numeric ? "NumberValue" : "StringValue";
                    
                    if(numeric) {
                        stringAttrValue.withN( valueString );
                    } else {
                        stringAttrValue.withS(valueString);
                    }
                    
                    
                    req.addKeyConditionsEntry(stringAttrName,
                        new Condition().withComparisonOperator( ComparisonOperator.EQ )
                            .withAttributeValueList(stringAttrValue));   
                    
                } else if( _comparator == Comparator.NE) {

                    // NE cannot narrow the key range. All entries for the property are read, and
                    // the filter drops those equal to the value.
                    stringAttrName = numeric ? "NumberValue" : "StringValue";
                    
                    stringAttrValue = new AttributeValue();
                    if(numeric) {
                        stringAttrValue.withN( valueString );
                    } else {
                        stringAttrValue.withS(valueString);
                    }
                    
                    String valueToken = ":notequalsval1";
                    
                    if(expression.length() > 0) {
                        expression += " AND ";
                    }
                    
                    expression += " " + stringAttrName + " <> " + valueToken + " ";
                    
                    expressionAttributeValues.put(valueToken, stringAttrValue);
                    
                } else if( _comparator == Comparator.EQ_CASE_INSENSITIVE || _comparator == Comparator.CONTAINS_CASE_INSENSITIVE ||
                    _comparator == Comparator.CONTAINS_CASE_SENSITIVE
                    ) {
                    
                    if(numeric) {
                        
                        throw new RuntimeException("Cannot use " + _comparator + " for non-numeric values");
                        
                    } else {
                        
                        // The case-insensitive comparators compare a lowercased value with
                        // StringLowerCaseValue. Example: a negated EQ_CASE_INSENSITIVE "Foo"
                        // appends " StringLowerCaseValue <> :stringval1 " with :stringval1 bound
                        // to "foo".
                        stringAttrName = "StringValue";
                        
                        ComparisonOperator compOp = null;
                        String valueToken = null;
                        String _compOpToStr = null;
                        
                        switch(_comparator) {
                            case EQ_CASE_INSENSITIVE:
                                // EQ_CASE_INSENSITIVE and the CONTAINS_* string comparators are
                                // never rewritten by expandOneOfNoneOfAndNegations, so their negation is
                                // applied here through NE or NOT_CONTAINS.
                                compOp = pc.isNegative() ? ComparisonOperator.NE : ComparisonOperator.EQ; 
                                valueToken = ":stringval1";
                                _compOpToStr = compOp == ComparisonOperator.NE ? "<>" : "=";
                                stringAttrName = "StringLowerCaseValue";
                                valueString = valueString.toLowerCase();
                                break;
                            case CONTAINS_CASE_INSENSITIVE:
                                compOp = pc.isNegative() ? ComparisonOperator.NOT_CONTAINS : ComparisonOperator.CONTAINS;
                                stringAttrName = "StringLowerCaseValue";
                                valueString = valueString.toLowerCase();
                                break;
                            case CONTAINS_CASE_SENSITIVE:
                                compOp = pc.isNegative() ? ComparisonOperator.NOT_CONTAINS : ComparisonOperator.CONTAINS;
                                stringAttrName = "StringValue";
                                break;
                            default:
                                
                                throw new RuntimeException("Unhanlded case: " + _comparator);
                        }
                        
                        
                        // Set after the switch because only the EQ_CASE_INSENSITIVE branch assigns
                        // the token.
                        valueToken = ":stringval1";
                        
                        if(expression.length() > 0) {
                            expression += " AND ";
                        }
                            
                        if( _comparator == Comparator.CONTAINS_CASE_INSENSITIVE || _comparator == Comparator.CONTAINS_CASE_SENSITIVE) {
                            if( compOp ==  ComparisonOperator.NOT_CONTAINS) {
                                expression += " NOT ";
                            } 

                            expression += " contains ( " + stringAttrName + " , " + valueToken + " ) ";
                        } else {
                            expression += " " + stringAttrName + " " + _compOpToStr + " " + valueToken + " ";
                        }
                        
                        expressionAttributeValues.put(valueToken, new AttributeValue().withS(valueString));
                        
                    }
                    
                    
                } else if(_comparator == Comparator.EXISTS || _comparator == Comparator.NOT_EXISTS) {
                    
                    // EXISTS reads the entries named PropertiesList on the strings index. It keeps
                    // URIs whose StringMultivalues contains the queried property URI, or lacks it
                    // for NOT_EXISTS.
                    boolean positive = _comparator == Comparator.EXISTS;
                    
                    indexName = pt.getStringsIndex();
                    _propURI = "PropertiesList";
                    
                    stringAttrName = "StringMultivalues";
                    
                    String valueToken = ":existsval1";
                    
                    if(expression.length() > 0) {
                        expression += " AND ";
                        
                    }
                    
                    if(!positive) {
                        expression += " NOT ";
                    }
                    
                    expression += " contains ( " + stringAttrName + " , " + valueToken + " ) ";
                    
                    expressionAttributeValues.put(valueToken, new AttributeValue().withS(propURI));
                    
                    
                } else if(_comparator == Comparator.GE || _comparator == Comparator.GT || _comparator ==  Comparator.LE || _comparator ==  Comparator.LT) {
                    
                    // Range comparators are key conditions on NumberValue, so they need a numeric
                    // value. Example: p GT 5 queries Name = p and NumberValue > 5.
                    if(!numeric) {
                        throw new RuntimeException("Comparator " + _comparator + " may be only used for numeric values" );
                    }
                    
                    ComparisonOperator compOp = null;
                    
                    switch(_comparator) {
                        case GE:
                            compOp = ComparisonOperator.GE;
                            break;
                        case GT:
                            compOp = ComparisonOperator.GT;
                            break;
                        case LE:
                            compOp = ComparisonOperator.LE;
                            break;
                        case LT:
                            compOp = ComparisonOperator.LT;
                            break;
                        default:
                            throw new RuntimeException("Unexpected comparator: " + _comparator);
                    }
                    
                    stringAttrName = "NumberValue";
                    
                    req.addKeyConditionsEntry(stringAttrName,
                            new Condition().withComparisonOperator( compOp )
                                .withAttributeValueList( new AttributeValue().withN(valueString)));   
                    
                    
                } else if(_comparator == Comparator.REGEXP || _comparator == Comparator.REGEXP_CASE_SENSITIVE) {
                    
                    throw new RuntimeException("Unsupported comparator: " + _comparator);
                    
                } else {
                    
                    throw new RuntimeException("Unhanlded comparator: " + _comparator);
                    
                }
                
                
                // Every request carries the Name key condition; for EXISTS it names PropertiesList
                // rather than the property.
                req.addKeyConditionsEntry("Name", new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(new AttributeValue().withS(_propURI)));
                        
                    
                req.withIndexName(indexName);
                
                // The filter expression and its values are set together, and only when some clause
                // was added.
                if(expression.length() > 0) {
                    req.setFilterExpression(expression);
                    req.setExpressionAttributeValues(expressionAttributeValues);
                }
                
                if(expressionAttributeNames.size() > 0) {
                    req.setExpressionAttributeNames(expressionAttributeNames);
                }
                
                // The first page starts with no key, and the loop repeats while a LastEvaluatedKey
                // comes back, so every page is read. j numbers the pages in the log.
                Map<String,AttributeValue> lastKey = null;
                
                repeat = true;
                
                int j = 0;
                while(repeat || lastKey != null) {
                    
                    repeat = false;
                    
                    req.setExclusiveStartKey(lastKey);
                    
                    
                    long t1 = System.currentTimeMillis();
                            
                    if(log.isInfoEnabled()) {
                        log.info("DynamoDB select query #{}: {}", j, req);
                    }

                    QueryResult _res = driver.getClient().query(req);
                    
                    if(stats != null) {
                        long t2 = stats.addDatabaseTimeFrom( t1 );
                        if(stats.getQueriesTimes() != null) {
                            stats.getQueriesTimes().add( new QueryTime(pc.toString(), req.toString(), t2));    
                        }
                        
                    }

                    if(log.isInfoEnabled()) {
                        log.info("DynamoDB query #{} results: {}, {}ms", j, _res.getItems().size(), System.currentTimeMillis() - t1);
                    }
                    
                    lastKey = _res.getLastEvaluatedKey();
                    
                    
                    List<Map<String,AttributeValue>> _items = _res.getItems();
                    
                    for(Map<String,AttributeValue> m : _items) {
                        
                        String uri = m.get("URI").getS();
                        uris.add(uri);
                        
                    }
                    
                    j++;
                }
                
            }
            
            //short-circuit
            if(type == QueryContainerType.and && uris.size() < 1) {
                return uris;
            }
            
            //do the join
            if(allUris == null) {
                
                allUris = uris;
                
            } else {
                
                if(type == QueryContainerType.and) {
                    
                    // Intersection keeps the order of the first criterion's results. Example: p1
                    // giving {a,b,c} and p2 giving {c,a} in an and-container yield {a,c}.
                    allUris.retainAll(uris);
                    
                    if(allUris.size() < 1) return allUris;
                    
                } else {
                    allUris.addAll(uris);
                }
                
            }
            
            
        }
        
        
        return allUris;
    }

	/**
	 * Raw comparator used both to order distinct values and, per property, inside SortComparator.
	 * Comparable values use natural order, reversed when ascNotDesc is false. Any pair with a
	 * non-Comparable value counts as equal.
	 */
	public static class DistinctValuesComparator implements java.util.Comparator {

        private boolean ascNotDesc = true;
        
        public DistinctValuesComparator(boolean asc) {
            super();
            this.ascNotDesc = asc;
        }
        
        @SuppressWarnings({ "rawtypes", "unchecked" })
        @Override
        public int compare(Object arg0, Object arg1) {
            
            if(arg0 instanceof Comparable && arg1 instanceof Comparable) {
                
                if(ascNotDesc) {
                    return ((Comparable)arg0).compareTo((Comparable)arg1);
                } else {
                    return ((Comparable)arg1).compareTo((Comparable)arg0);
                }
                
            }
            
            //otherwise do nothing - both considered equal
            return 0;
        }
        
    }
}
