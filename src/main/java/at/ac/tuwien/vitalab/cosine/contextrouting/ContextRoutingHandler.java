/*
 * Answers context-routing queries, given as parsed XPath-like chains of nodes, by matching each
 * query node against an in-memory index of registered services' context attributes and keeping the
 * level whose matched services have the best average rating. addContext fills the shared
 * ContextRoutingService.contextSearch index (node name to variable to value to a set of service
 * infos), and createDependencyTree fills ContextRoutingService.routeToTop (child name to parent
 * names) from an ini file; query-time methods read both. answerQuery drives resultIsInLeaves,
 * which calls getMatchingFromLevel once per level and passes each level's uuids down as the parent
 * filter for the next. currentBestRating and resultNode are instance state shared by these calls
 * and reset at the start and end of every query. readIniFiles must run before
 * createDependencyTree, because the ini field starts out null.
 */
package at.ac.tuwien.vitalab.cosine.contextrouting;

import at.ac.tuwien.vitalab.cosine.Utils;
import at.ac.tuwien.vitalab.cosine.XMLData;
import at.ac.tuwien.vitalab.cosine.rating.ARating;
import at.ac.tuwien.vitalab.middleware.discovery.MissingServiceAttributeException;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.ini4j.Ini;

public class ContextRoutingHandler {
    private static Logger logger = LoggerFactory.getLogger(ContextRoutingHandler.class);
    /**
     * Resolved against the process working directory; both checkPrerequisite and readIniFiles use
     * this path.
     */
    private final String iniContextFileName = "conf/contextmodel.ecs";
    /**
     * Stays null until readIniFiles runs, and createDependencyTree iterates it directly.
     */
    private Ini iniContextFile = null;

    /**
     * Written only through setResultingXPath, which adds a leading slash to any non-empty value.
     */
    private String resultingXPath = ""; // The xpath to return will be added to this one

    //The node that will serve as final result --> if a node with a results not fulfilling all
    //criteria (resulting in 0 results) is reached on the search down the tree then
    //this result_node stores the result in the last success step --> this last success step
    //is the appropriate result for the query which is decided by checking the rating
    private ContextRoutingXPathNode resultNode = null;
    /**
     * Zero means no level of the current query has been rated yet. With all ratings at zero, every
     * non-empty level replaces the previous one, so the deepest non-empty level wins: level A
     * (average 0) sets resultNode to A, then level B sees 0 again and sets it to B.
     */
    private double currentBestRating = 0;

    //For debugging the query evaluation, set to true
    private final boolean NEW_XPATH_DEBUG = false;

    private final boolean REQUIRED_CONTEXT_ON = true;
    /**
     * Enables splicing the missing intermediate nodes into a "//" step in resultIsInLeaves; with
     * it off, the chain is cut at that step.
     */
    private final boolean UNDEFINED_PATH_ON = true;

    ContextRoutingHandler() {
    }

    /**
     * Returns the services stored on the chosen result node and records that node's XPath. A null
     * parser or a null first node yields an empty array, and the resulting XPath is then left
     * untouched.
     */
    ServiceInfo[] answerQuery(ContextRoutingXPathParser contextRoutingXPathParser) {

        if (contextRoutingXPathParser == null) {
            logger.error("parser-tree was 'null'");
            return new ServiceInfo[0];
        }

        ContextRoutingXPathNode nextNode = contextRoutingXPathParser.getFirstNode();

        if (nextNode == null) {
            logger.error("parser.getFirstNode was 'null'");
            return new ServiceInfo[0];
        }

        //Reset the rating for a new request run
        resetRating();

        // Fills in resultNode and stores a result array and an XPath on every level it visits.
        resultIsInLeaves(nextNode, contextRoutingXPathParser);

        // Falls back to the first query node when no level was chosen.
        if (resultNode != null) {
            nextNode = resultNode;
        } else {
            //Never should come here
            logger.error("resultNode was null!!! and nextNode: " + nextNode);
        }

        ServiceInfo[] result = nextNode.getNodeResult();

        setResultingXPath(nextNode.getXpath());

        // Cleared again so that a later query on this handler does not start from this query's
        // best level.
        resetRating();

        if (Logger.isDebugAllowed()) {
            String message = "\nresulting xpath: " + getResultingXPath();
            message += "\nresulting services:\n";
            for (int i = 0; i < result.length; i++) {
                // Attribute failures are swallowed per service so that one incomplete entry does
                // not stop the debug message.
                try {
                    message += "\t" + result[i].getId() + " " + result[i].getHost() + "\n";
                } catch (MissingServiceAttributeException e) {
                } catch (MalformedURLException e) {
                }
            }

            logger.info(message);
        }

        // An empty answer also clears the resulting XPath, so callers never get a path without
        // services.
        if (result.length == 0) {
            setResultingXPath("");
        }

        return result;
    }

    /**
     * Matches the services for one query node. With recognized attributes, each attribute narrows
     * the set in turn. Without them, every service registered under the node name is taken. In
     * both cases a service must belong to one of lastLevelUuids (unless that vector is empty) and
     * pass the namespace check. The average rating of the online matches can make this node the
     * new resultNode.
     */
    public ResultHolder getMatchingFromLevel(ContextRoutingXPathNode currentNode, Vector lastLevelUuids) {

        ResultHolder result = new ResultHolder();
        // Holds the uuids matched by the previous attribute, so that each further attribute
        // intersects with them.
        HashSet interResult = new HashSet();

        double nodeRating = 0;

        HashSet hashSet = null;
        ContextRoutingAttributeParser attributeParser = new ContextRoutingAttributeParser();
        attributeParser.getNodeAttributes(currentNode);
        boolean isFirst = true;

        // The attribute branch runs only when every attribute was recognized and at least one
        // exists; otherwise the node is matched by its name alone.
        if (!attributeParser.hasUnrecognizedAttributes() && attributeParser.getAttributeList().size() > 0) {
            Iterator it = attributeParser.getAttributeList().values().iterator();
            for (; it.hasNext();) {
                // Index 0 is used as the node name, 1 as the variable, 2 as the value, and 3 is
                // recorded as the context id of a skipped attribute.
                String[] node_var_val = (String[]) it.next();

                hashSet = findContext(node_var_val[0], node_var_val[1], node_var_val[2]);

                // If no service has this exact value, there are two cases. When no service of the
                // node has the variable at all, the attribute is recorded as skipped and ignored.
                // Otherwise the matches become the node's services that lack the variable.
                // Example: s1 has v=a, s2 has v=b, s3 has no v, and the query asks for v=c; the
                // set becomes {s1,s2,s3} minus {s1,s2}, which is {s3}.
                if (hashSet == null) {
                    HashSet hashSetNoUse = findContext(node_var_val[0], node_var_val[1], "");
                    if (hashSetNoUse == null) {
                        attributeParser.addSkippedAttributes(node_var_val[1], "=", node_var_val[2], "contextID", node_var_val[3]);
                        hashSet = null;
                        continue;
                    } else {
                        attributeParser.addSkippedAttributes(node_var_val[1], "=", node_var_val[2], "contextID", node_var_val[3]);
                        // a copy, so that removing does not change the routing index
                        hashSet = new HashSet(findContext(node_var_val[0], "", ""));
                        hashSet.removeAll(hashSetNoUse);
                    }
                }

                // Once an earlier attribute matched nothing, the node has no matches. isFirst
                // keeps this from firing before any attribute has filled the result.
                if (!isFirst && result.isEmpty()) { //The previous attribute already yielded no match
                    break;
                }
                // Replaces the vectors instead of emptying them, and clears the flags; the skipped
                // attributes live in attributeParser, so they are kept.
                result.clear();
                isFirst = false;

                Iterator it2 = hashSet.iterator();
                for (; it2.hasNext();) {

                    boolean intersectsWithParent = false;
                    boolean intersectsWithLast = false;

                    ContextRoutingServiceInfo info = (ContextRoutingServiceInfo) it2.next();

                    if (lastLevelUuids.size() == 0) { // This will be true only for first loop --> top node in xpath
                        intersectsWithParent = true;
                    } else {
                        if (lastLevelUuids.contains(info.getBelongsTo())) {
                            intersectsWithParent = true;
                        }
                    }

                    // An empty interResult means no earlier attribute has contributed yet. After a
                    // skipped attribute, interResult still holds the last applied attribute's
                    // uuids.
                    if (interResult.isEmpty()) {
                        intersectsWithLast = true;
                    } else {
                        if (interResult.contains(info.getUuid())) {
                            intersectsWithLast = true;
                        }
                    }

                    if (intersectsWithParent && intersectsWithLast && checkNamespace(info, attributeParser.getNameSpace())) {

                        // Offline services keep their uuid so that child levels can still link to
                        // them through belongsTo, but they add neither a ServiceInfo nor a rating.
                        if (info.isOffline()) {
                            logger.debug("OFFLINE: " + info.getNodeType() + " " + info.getUuid());
                            result.addResult(info.getUuid(), null);
                            continue;
                        }

                        nodeRating += getRating(info);

                        result.addResult(info.getUuid(), info.getServiceInfo());

                    }
                }

                // Every later attribute may only keep the uuids that survived this one.
                interResult.clear();
                interResult.addAll(result.getUuids());

            }


        } else {

            // No attributes to apply, so the match is by node name, filtered only by namespace
            // and, below the top, by parent.
            if (lastLevelUuids.isEmpty()) { // no intersection needed

                // The (name, "", "") key holds every service that addContext registered under this
                // node name.
                hashSet = findContext(currentNode.getName(), "", "");

                if (hashSet == null) {
                    return result;
                }

                Iterator it = hashSet.iterator();
                for (; it.hasNext();) {
                    ContextRoutingServiceInfo info = (ContextRoutingServiceInfo) it.next();

                    if (!checkNamespace(info, attributeParser.getNameSpace())) {
                        continue;
                    }

                    if (info.isOffline()) {
                        logger.debug("OFFLINE: " + info.getNodeType() + " " + info.getUuid());
                        result.addResult(info.getUuid(), null);
                        continue;
                    }

                    nodeRating += getRating(info);
                    result.addResult(info.getUuid(), info.getServiceInfo());
                }
            } else { // do intersection

                hashSet = findContext(currentNode.getName(), "", "");

                if (hashSet == null) {
                    return result;
                }

                Iterator it = hashSet.iterator();
                for (; it.hasNext();) {
                    ContextRoutingServiceInfo info = (ContextRoutingServiceInfo) it.next();
                    if (lastLevelUuids.contains(info.getBelongsTo()) && checkNamespace(info, attributeParser.getNameSpace())) {

                        if (info.isOffline()) {
                            logger.debug("OFFLINE: " + info.getNodeType() + " " + info.getUuid());
                            result.addResult(info.getUuid(), null);
                            continue;
                        }

                        nodeRating += getRating(info);
                        result.addResult(info.getUuid(), info.getServiceInfo());
                    }
                }
            }
        }

        //End of the current xpath reached
        if (result.isEmpty()) {
            // Empty levels never touch currentBestRating or resultNode.
            return result;
        }

        // Counts only online services, the same set whose ratings were summed. Example: two online
        // services rated 0.8 and 0.4 plus one offline service gives 1.2 / 2 = 0.6.
        int nrOfServices = result.getResult().length;
        //calculate average node rating
        nodeRating = nodeRating / (double) nrOfServices;

        // Ties keep the earlier, higher level, except while the best rating is still zero.
        if (currentBestRating == 0 || nodeRating > currentBestRating) {
            currentBestRating = nodeRating;
            resultNode = currentNode;
        }

        // The unrecognized flag is raised only when the node really carries attributes; otherwise
        // any skipped attributes are passed up as text.
        if (attributeParser.hasUnrecognizedAttributes() && (currentNode.getAttribute().length > 0)) {
            //We currently cannot handle this unrecognized string as part of the query
            //so return an error to the client
            result.setUnrecognizedAttr(true);
        } else if (attributeParser.getSkippedAttributes().length() > 0) {
            result.setSkippedAttr(attributeParser.getSkippedAttributes());
        }

        return result;
    }

    /**
     * Must run before a query walk, because getMatchingFromLevel only replaces resultNode when it
     * beats currentBestRating.
     */
    private void resetRating() {
        currentBestRating = 0;
        resultNode = null;
    }

    /**
     * Averages a service's rating: the stored rating divided by how many ratings it has, for
     * example 3.0 over 4 ratings gives 0.75. With no ratings, the raw value is returned. A missing
     * ServiceInfo rates 0.
     */
    private double getRating(ContextRoutingServiceInfo info) {

        double result = 0;

        ServiceInfo si = info.getServiceInfo();

        //TODO: here a better handling of this is needed (client side too!!!)
        if (si == null) {
            //this means the service was found offline --> set result empty
            return result;
        }

        // Reads the rating store shared through ContextRoutingService, which updateRatio writes.
        result = ContextRoutingService.rating.getRating(si);
        int nrOfRatings = ContextRoutingService.rating.getNumberOfRatings(si);
        result = (nrOfRatings == 0) ? result : result / nrOfRatings;

        return result;
    }

    /**
     * Walks down the query chain from nextNode, matching one level at a time and storing on each
     * node its services, skipped attributes and remaining XPath. The walk stops when attributes
     * could not be applied, when a level is empty (stepping back to the parent), or at a leaf.
     */
    public void resultIsInLeaves(ContextRoutingXPathNode nextNode, ContextRoutingXPathParser parser) {

        ResultHolder resultHolder = new ResultHolder();

        if (nextNode == null) {
            return;
        }

        // The full query text; adaptXPath trims it level by level, so each node stores the part
        // from itself downward.
        String newXPath = parser.getXPath();

        for (; ;) {

            // A "//" step from a node without attributes is expanded into the concrete chain of
            // intermediate nodes from the context model. When no such chain exists, the query is
            // cut here and this node becomes the leaf.
            if (nextNode.getRealtionToNext().equals("//") && UNDEFINED_PATH_ON && nextNode.getAttribute().length == 0) {

                ContextRoutingPathReconstructor crpr = new ContextRoutingPathReconstructor();
                crpr.setRelations((HashMap) ContextRoutingService.routeToTop);
                LinkedList path = crpr.recreatePath(nextNode.getDownToNext().getName(), nextNode.getName());

                if (!path.isEmpty()) {
                    nextNode = addMissingNodes(nextNode, path);
                    newXPath = createMissingXPath(nextNode);
                } else {
                    nextNode.setDownToNext(null);
                }
            } else if (nextNode.getRealtionToNext().equals("//")) {
                nextNode.setDownToNext(null);
            }

            // On the first pass the fresh holder gives an empty uuid vector, which
            // getMatchingFromLevel reads as "top level, no parent filter".
            resultHolder = getMatchingFromLevel(nextNode, resultHolder.getUuids());

            nextNode.setNodeResult(resultHolder.getResult());

            nextNode.setUnrecognizedAttributes(resultHolder.getSkippedAttr());

            // adaptXPath runs only when no unrecognized attribute was flagged; otherwise newXPath
            // is stored unchanged.
            if (!resultHolder.hasUnrecognizedAttr()) { //Like /descendtant::service_type[@speed > 0 and @prefer = 3]/ancestor::params
                newXPath = adaptXPath(newXPath, nextNode);
            }

            nextNode.setXpath(newXPath);

            // Attributes that could not be applied end the descent, so deeper levels are never
            // matched against an incompletely filtered level.
            if (resultHolder.hasUnrecognizedAttr() || (!resultHolder.getSkippedAttr().equals(""))) {
                //TODO: adapt xpath by removing the unrecognized attribute
                break;
            }

            if (resultHolder.isEmpty()) { // this is necessary for at least one //ANY in xpath because then best result needs be selected
                //Go back to previous level
                if (nextNode.getUpToNext() != null) {
                    // Steps back to the last level that had matches; at the top there is no parent
                    // and the empty node stays.
                    nextNode = nextNode.getUpToNext();
                }
                break;
            } else if (nextNode.getDownToNext() == null) {
                //Leave reached, must return to previous node as result
                break;
            } else {
                nextNode = nextNode.getDownToNext();
            }
        }//end for

        //Assign the first active node as result in case nothing is found until here
        if (resultNode == null) {
            // Only used when no level produced any online service.
            resultNode = nextNode;
        }
    }

    /**
     * Accepts a service when no namespace is requested; otherwise the service's "contextnamespace"
     * attribute must equal the requested namespace exactly. With a namespace given, the service
     * info must carry a ServiceInfo.
     */
    private boolean checkNamespace(ContextRoutingServiceInfo info, String name_sp_url) {
        if (info != null && name_sp_url != null) {
            ServiceInfo si = info.getServiceInfo();

            if (!si.getAttribute("contextnamespace").equals(name_sp_url)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Rewrites the query text so it starts at this node. It cuts everything up to and including
     * "name+relation" (and a bracketed attribute block, if any), then puts a normalized token for
     * the node back in front. Example: "/a/b/c" at node a with relation "/": the cut after "a/"
     * leaves "b/c", and the result is "/a/b/c". At node b, the same steps give "/b/c".
     */
    private String adaptXPath(String xpath, ContextRoutingXPathNode node) {

        if (node == null) {
            return "";
        }

        int start = xpath.indexOf(node.getName() + node.getRealtionToNext());
        int length = (node.getName() + node.getRealtionToNext()).length();

        //strip away the current "/*" token or a "nodename[...]" token
        xpath = xpath.substring(start + length);

        if (!node.getRealtionToNext().equals("")) {

            // Also skips past "]"+relation, so the attribute block that has just been applied is
            // dropped from the text.
            if (node.getAttribute().length > 0) {
                //xpath = /*[]/*/abc or //[]/*/afas
                // index of "] "
                xpath = xpath.substring(xpath.indexOf("]" + node.getRealtionToNext()) + ("]" + node.getRealtionToNext()).length());
            }

            // Only attributes that could not be applied stay in brackets after the node name.
            if (!node.getUnrecognizedAttributes().equals("")) {
                //add the unrecognized attribute as bracket afte the node-name
                xpath = "/" + node.getName() + "[" + node.getUnrecognizedAttributes() + "]" + node.getRealtionToNext() + xpath;
            } else {
                //Here we know node is not last but two-tuple attribute is recognized
                xpath = "/" + node.getName() + node.getRealtionToNext() + xpath;
            }
        } else {
            //LEAF REACHED

            //check for unrecognized attribute
            if (!node.getUnrecognizedAttributes().equals("")) {
                xpath = "/" + node.getName() + "[" + node.getUnrecognizedAttributes() + "]";
            } else
                xpath = "/*";
        }
        return xpath;
    }

    /**
     * A top node is one whose parent list is exactly [""]. Names that are not in the model are not
     * top nodes.
     */
    private boolean isTopNode(String nodeName) {
        Vector vector = (Vector) ContextRoutingService.routeToTop.get(nodeName);
        if (vector != null) {
            return (vector.size() == 1 && vector.get(0).equals(""));	// Top node only has "" in its parents list
        }
        return false;
    }



    // nested class (implements class for ResultHolder)
    private class ResultHolder {

        /**
         * uuids also lists offline matches, so children can link to them; serviceInfos holds
         * online matches only.
         */
        private Vector uuids = new Vector();
        private Vector serviceInfos = new Vector();
        private String skippedAttr = "";

        private boolean unrecognizedAttr = false;

        public void setSkippedAttr(String attr) { skippedAttr = attr;}
        public String getSkippedAttr() { return skippedAttr;}

        /**
         * Based on serviceInfos, so a level whose matches are all offline counts as empty.
         */
        public boolean isEmpty() {
            return serviceInfos.isEmpty();
        }

        /**
         * An empty array is returned on any conversion failure instead of throwing.
         */
        public ServiceInfo[] getResult() {
            ServiceInfo[] result = new ServiceInfo[0];
            if (serviceInfos.size() == 0) {
                return result;
            }
            try {
                result = (ServiceInfo[]) serviceInfos.toArray(result);
            } catch (Exception e) {
                logger.error("could not convert result to ServiceInfo array! Returning empty");
                result = new ServiceInfo[0];
            }
            return result;
        }

        public Vector getUuids() {
            return uuids;
        }

        /**
         * A null uuid is ignored, and a null ServiceInfo records the uuid only.
         */
        public void addResult(String uuid, ServiceInfo si) {
            if (uuid == null){
                return;
            }
            uuids.add(uuid);
            if (si != null) {
                serviceInfos.add(si);
            }
        }

        /**
         * New vectors are allocated, so a vector handed out earlier by getUuids, such as the
         * caller's lastLevelUuids, is not emptied.
         */
        public void clear() {
            uuids = new Vector();
            serviceInfos = new Vector();
            unrecognizedAttr = false;
            skippedAttr = "";
        }

        public boolean hasUnrecognizedAttr() {
            return unrecognizedAttr;
        }

        public void setUnrecognizedAttr(boolean unrecognizedAttr) {
            this.unrecognizedAttr = unrecognizedAttr;
        }
    }

    /**
     * Indexes one service under its id. Its contextID attribute is parsed into name/value pairs,
     * and the ContextRoutingServiceInfo for its uuid gets the parent link, the ServiceInfo and the
     * node type. Each pair is stored under (id, var, "") and (id, var, val); for prefer=3 on
     * "printer", that means (printer, prefer, "") and (printer, prefer, "3"). Any exception is
     * logged, and that service is then left partly or wholly unindexed.
     */
    void addContext(ServiceInfo aServiceInfo) {
        try {
            String node = aServiceInfo.getId();
            String context = aServiceInfo.getAttribute("contextID");
            XMLData cd = new XMLData(context);

            ContextRoutingServiceInfo info = ContextRoutingServiceInfo.getInstance(cd.getAttributeByName("uuid"));
            String belongsTo = cd.getAttributeByName("belongsTo");
            // A missing belongsTo is stored as "" rather than null.
            info.setBelongsTo((belongsTo == null) ? "" : belongsTo);
            info.setServiceInfo(aServiceInfo);
            info.setNodeType(node);

            Hashtable contextTable = cd.getAttributes();

            Iterator it = contextTable.keySet().iterator();
            for (; it.hasNext();) {
                String var = (String) it.next();
                String val = (String) contextTable.get(var);

                insertContext(node, var, "", info); // this is for a pure node ANY like "abc" without attribute
                insertContext(node, var, val, info); // this is for an attribute of a node [prefer=..]
            }

            // The (id, "", "") key is the one that name-only matches and the debug dump read.
            insertContext(node, "", "", info); // this is for a pure andy route ie like "xyz" without attribute

        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Three-level lookup that returns null as soon as a level is missing. The set returned is the
     * one stored in the index, so callers must copy it before modifying it.
     */
    private HashSet findContext(String node, String var, String val) {

        HashSet references;

        HashMap attributeMap = (HashMap) ContextRoutingService.contextSearch.get(node);
        if (attributeMap == null) {
            return null;
        }

        HashMap valueMap = (HashMap) attributeMap.get(var);
        if (valueMap == null) {
            return null;
        }

        references = (HashSet) valueMap.get(val);
        if (references == null) {
            return null;
        }

        return references;
    }

    /**
     * Creates any missing map or set on the way down and re-puts each level, so the first insert
     * for a new node builds the whole chain. Adding an info that is already in the set leaves the
     * set unchanged.
     */
    private void insertContext(String node, String var, String val, ContextRoutingServiceInfo info) {
        HashSet references;
        HashMap attributeMap = (HashMap) ContextRoutingService.contextSearch.get(node);
        if (attributeMap == null) {
            attributeMap = new HashMap();
        }

        HashMap valueMap = (HashMap) attributeMap.get(var);
        if (valueMap == null) {
            valueMap = new HashMap();
        }

        references = (HashSet) valueMap.get(val);
        if (references == null) {
            references = new HashSet();
        }

        references.add(info);
        valueMap.put(val, references);
        attributeMap.put(var, valueMap);
        ContextRoutingService.contextSearch.put(node, attributeMap);
    }

    void removeContext(ServiceInfo aServiceInfo) {
    }

    //method --> updates service info's ratio
    void updateRatio(ServiceInfo aServiceInfo, ARating type, double value) {
        // Stores one rating value; getRating later divides the stored total by the number of
        // ratings.
        ContextRoutingService.rating.setRating(type, aServiceInfo, value);
    }

    //method --> creates dependency tree from ini-file describing service context contextmodel---says who is parent of whom
    boolean createDependencyTree() throws Exception {
        // Builds the parent table in two passes. First, each ini section becomes an entry from its
        // name to its parent names, with everything from "@" on removed from the names. Example:
        // section "room@1" with parents "building@2, floor" gives room -> [building, floor].
        // Second, every parent named must itself be a key. A failed check throws; otherwise the
        // method returns true.
        boolean result = true;
        Ini.Section section = null;
        Vector parentVector = null;
        String[] parents = null;

        //reading the child's and there potential parents from ini file conf and store there routes to top in hashtable
        Iterator it = iniContextFile.keySet().iterator();
        for (; it.hasNext();) {
            section = iniContextFile.get(it.next());

            parents = split2(section.get("parents"), ",");
            parentVector = new Vector();

            for (int i = 0; i < parents.length; i++) {
                // Each listed parent is cut at "@" and trimmed, so the spaces after the commas do
                // not end up in the names.
                parentVector.add(split2(parents[i], "@")[0].trim());      // remove any blanks on string
            }
            // strip out version number and save
            ContextRoutingService.routeToTop.put(split2(section.getName(), "@")[0], parentVector);

        }

        //now check for dependency tree if all necessary parents are defined
        it = ContextRoutingService.routeToTop.keySet().iterator();
        for (; it.hasNext();) {
            String childNode = (String) it.next();
            parentVector = (Vector) ContextRoutingService.routeToTop.get(childNode);
            boolean goodToGo = true;

            Iterator it2 = parentVector.iterator();
            for (; it2.hasNext();) {
                // A top node's "" parent is never a key, which is why top nodes are exempt from
                // this check.
                if (ContextRoutingService.routeToTop.get(it2.next()) == null) {
                    if (!isTopNode(childNode)) {
                        goodToGo = false;
                        break;
                    }
                }
            }


            if (!goodToGo)
                throw new Exception("INI-ERROR: For node '" + childNode + "': not all parents defined in context model. Please check...");

        }

        return result;

    }

    /**
     * Checks that a parsed query chain fits the context model, working upward from nextNode. Each
     * pair of adjacent nodes needs a route; a "/" step may use only direct parents. The topmost
     * node must follow "//" or be a top node, and must exist in the model. Returns false when the
     * top fails and throws when a pair has no route.
     */
    boolean checkNodeRelationShip(ContextRoutingXPathNode nextNode) throws Exception {

        ContextRoutingXPathNode tempNode = null;

        if (nextNode == null) {
            return false;
        }

        while (nextNode != null) { //Loop over the query nodes upwards

            tempNode = nextNode.getUpToNext();

            if (tempNode == null) { // top of the query reached, so this must have a '//' or be a top node
                if (nextNode.getRealtionToPrev().equals("//") || isTopNode(nextNode.getName())) {
                    if (!ContextRoutingService.routeToTop.containsKey(nextNode.getName())) {
                        return false; // node not found at all in conf-file even if top node
                    }
                    return true; // path is okay up to here
                } else {
                    return false;
                }
            }

            //walk up and check if each node of the queried
            //XPATH's nodes has a valid route according to the context model
            String routeHelper = findRouteToNode(nextNode.getName(), tempNode.getName(), (nextNode.getRealtionToPrev().equals("/")));
            if (!routeHelper.equals("ok")) {
                throw new Exception("PATH-ERROR: NO path from '" + nextNode.getName() + "' to '" + tempNode.getName() + "' with relation " + tempNode.getRealtionToNext());
            }

            nextNode = nextNode.getUpToNext();

        }

        return true;
    }

    /**
     * Returns "ok" when toNode is reachable by walking up from fromNode, and "error" or "no_value"
     * otherwise; any-node wildcards are always "ok". In direct mode only the immediate parents
     * count. Otherwise the parents are searched depth first. Example: c->[b], b->[a]; (c, a,
     * false) recurses into (b, a), which finds a and gives "ok"; (c, a, true) sees only b and
     * gives "error".
     */
    private String findRouteToNode(String fromNode, String toNode, boolean direct) {

        String node = fromNode;
        String result = "no_value";

        if (ContextRoutingXPathParser.isAnyNode(node)) {
            return "ok";
        }

        if (!result.equals("no_value"))
            return result;

        Vector next = (Vector) ContextRoutingService.routeToTop.get(node); // all possible parents
        // Names missing from the model, including the "" parent of a top node, give "error", and
        // the loop then tries the next parent.
        if (next == null) {
            return "error";
        }

        int numRoutes = next.size();

        for (int i = 0; i < numRoutes && !result.equals("ok"); i++) {

            node = (String) next.get(i);
            if (node == null) {
                return "error";
            } else if (node.equals(toNode)) {
                return "ok";
            } else if (direct && !node.equals(toNode) && i == next.size() - 1) { //When last in loop
                return "error";
            }

            if (!direct)
                result = findRouteToNode(node, toNode, direct);


        }
        return result;
    }

    /**
     * Only checks that the file exists relative to the working directory; its contents are read
     * later by readIniFiles.
     */
    void checkPrerequisite() throws Exception {

        File file = new File(iniContextFileName);

        if (!file.exists()) {
            throw new Exception("INI-ERROR: your context init file does net exist/cannot be found in: " + file.getAbsolutePath());
        }


    }

    /**
     * Splices the nodes of a reconstructed path between father and its child. The first list entry
     * is skipped, and each later name becomes a new node inserted directly above the current child
     * with "/" links, until the name equals father's. Example: father building, child desk, list
     * [desk, room, floor, building] gives building/floor/room/desk. The node returned is the one
     * above the topmost inserted node.
     */
    private ContextRoutingXPathNode addMissingNodes(ContextRoutingXPathNode father, LinkedList nodes) {
        String fatherNode = father.getName();
        ContextRoutingXPathNode child = father.getDownToNext();
        ContextRoutingXPathNode pNode = null;
        String nextNode = "";

        for (int i = 1; i < nodes.size(); i++) {
            nextNode = (String) nodes.get(i);
            if (!fatherNode.equals(nextNode)) {
                pNode = new ContextRoutingXPathNode(); // the path to insert between father and child

                pNode.setName(nextNode);
                pNode.setNamespace("");
                pNode.setNodeResult(null);
                pNode.setXpath("");
                pNode.setAttribute(null);
                pNode.setNodeResult(null);
                pNode.setUnrecognizedAttributes("");

                pNode.setDownToNext(child);
                pNode.setRealtionToNext("/");

                pNode.setUpToNext(child.getUpToNext());
                pNode.setRealtionToPrev(child.getRealtionToPrev());

                child.setUpToNext(pNode);
                child.setRealtionToPrev("/");

                child = pNode; // this node is now child for next calculated
            } else {

                // Father itself was reached in the list, so the topmost inserted node is linked to
                // it by "/" and the insertion stops.
                pNode = child.getUpToNext();

                pNode.setDownToNext(child);
                pNode.setRealtionToNext("/");

                child.setRealtionToPrev("/");

                child.setUpToNext(pNode);

                break;
            }
        }
        // Attach last calculated node to father when last node name in the list from caller sdid not match fatherNode
        if (!fatherNode.equals(nextNode)) {
            // Father's name never came up in the list, so the topmost inserted node is kept under
            // father by "//".
            pNode = child.getUpToNext();

            pNode.setDownToNext(child);
            pNode.setRealtionToNext("//");

            child.setRealtionToPrev("//");

            child.setUpToNext(pNode);
        }

        return pNode;
    }

    /**
     * Rebuilds the query text from father downward. It starts with father's relation to its
     * previous node, then for each node appends its name, its relation to the next node and, when
     * present, its attributes in brackets.
     */
    private String createMissingXPath(ContextRoutingXPathNode father) {

        String xpath = "";

        ContextRoutingXPathNode loopNode = father;

        xpath = loopNode.getRealtionToPrev();

        while (loopNode != null) {
            xpath += loopNode.getName() + loopNode.getRealtionToNext();

            if (loopNode.getAttribute().length > 0) {
                xpath += "[" + ContextRoutingAttributeParser.ExprToString(loopNode.getAttribute()) + "]";
            }

            loopNode = loopNode.getDownToNext(); // loop down to next xpath's node
        }

        return xpath;
    }

    void readIniFiles() throws Exception {
        // Must run before createDependencyTree, which reads the parsed file.
        iniContextFile = Utils.readIniFiles(iniContextFileName);
    }

    public static String[] split2(String toSplit, String pattern) {
        // Delegates to Utils.split2.
        return Utils.split2(toSplit, pattern);
    }

    public String getResultingXPath() {
        return resultingXPath;
    }

    /**
     * A null value becomes "", and a non-empty value gets a leading "/" if it lacks one; for
     * example, "a/b" becomes "/a/b".
     */
    public void setResultingXPath(String resultingXPath) {
        if (resultingXPath == null)
            resultingXPath = "";

        if (!resultingXPath.startsWith("/") && resultingXPath.length() > 0)
            resultingXPath = "/" + resultingXPath;

        this.resultingXPath = resultingXPath;
    }

    public String stripLeadingSlash(String xpath) {
        // Reduces a leading "//" to a single "/", as in "//a" to "/a"; all other strings are
        // returned unchanged.
        if (xpath.startsWith("//"))
            return xpath.substring(1, xpath.length());
        return xpath;
    }

    /**
     * Prints each node key of the context index and the services stored under its (node, "", "")
     * entry; the headers go to standard output and the entries to standard error.
     */
    private void debug_PrintRoutingTable_del() {
        System.out.println("\n" + " ************** Routing Table **********************");

        HashSet hs;
        Iterator it = ContextRoutingService.contextSearch.keySet().iterator();
        for (; it.hasNext();) {
            String key = (String) it.next();
            System.err.println("For key triple '" + key + "' entries are");

            hs = findContext(key, "", "");
            Iterator it2 = hs.iterator();
            for (; it2.hasNext();) {
                System.err.println("\t" + it2.next());
            }

        }
        System.out.println("\n" + " ********************  END    **********************");

    }


    /**
     * Prints each child of the parent table with its list of parent names, using the same split
     * between standard output and standard error.
     */
    private void debug_PrintRouteToTopTable_del() {
        System.out.println("\n" + " ************** Routing Table **********************");

        Vector v;
        Iterator it = ContextRoutingService.routeToTop.keySet().iterator();
        for (; it.hasNext();) {
            String key = (String) it.next();
            System.err.println("For child '" + key + "' entries are");

            v = (Vector) ContextRoutingService.routeToTop.get(key);
            Iterator it2 = v.iterator();
            for (; it2.hasNext();) {
                System.err.println("\t" + it2.next());
            }

        }

        System.out.println("\n" + " ********************  END    **********************");

    }

}
