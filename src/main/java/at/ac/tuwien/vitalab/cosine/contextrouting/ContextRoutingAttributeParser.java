package at.ac.tuwien.vitalab.cosine.contextrouting;

import at.ac.tuwien.vitalab.cosine.Utils;

import de.fzi.XPath.AndExpr;
import de.fzi.XPath.Axis;
import de.fzi.XPath.EqualityExpr;
import de.fzi.XPath.Expr;
import de.fzi.XPath.FilterExpr;
import de.fzi.XPath.LocationPath;
import de.fzi.XPath.OrderedExpr;
import de.fzi.XPath.RelationalExpr;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;

import java.util.LinkedHashMap;

public class ContextRoutingAttributeParser
{

    public ContextRoutingAttributeParser()
    {
        skippedAttributes = "";
        reset();
    }

    private void reset()
    {
        unrecognizedAttributes = true;
        attributeList = new LinkedHashMap(3);
        nameSpace = null;
    }

    public boolean getNodeAttributes(ContextRoutingXPathNode node)
    {
        Expr predicates[] = node.getAttribute();
        String nodeName = node.getName();
        if(predicates.length == 0)
        {
            // With no predicates the parser is cleared and reports false; skippedAttributes is not
            // cleared here and keeps growing across nodes.
            reset();
            return false;
        }
        Expr expr = predicates[0];
        // Each pass hands back the next expression to check; every handler shown returns null, so
        // the loop ends after the first predicate's expression tree has been walked.
        for(; expr != null; expr = checkExpr(expr, nodeName)) { }
        return true;
    }

    private Expr checkExpr(Expr expr, String nodeName)
    {
        if(expr instanceof AndExpr)
            expr = handleAndExpr((AndExpr)expr, nodeName);
        else
        if(expr instanceof LocationPath)
            expr = handleLocationPath((LocationPath)expr, nodeName);
        else
        if(expr instanceof EqualityExpr)
            expr = handleEqualityExpr((EqualityExpr)expr, nodeName);
        else
        if(expr instanceof RelationalExpr)
        {
            expr = handleSkippedExpr((RelationalExpr)expr, nodeName);
            // Relational comparisons are always recorded as skipped, and the walk stops here.
            expr = null;
        } else
        {
            // Any expression type not handled above discards all attributes and the namespace
            // gathered so far, and marks the result as unrecognized.
            reset();
            expr = null;
        }
        return expr;
    }

    private Expr handleEqualityExpr(EqualityExpr andExpr, String nodeName)
    {
        Expr ex = andExpr;
        String type;
        String var = "";
        String val = "";
        // The check uses index > 0 rather than >= 0, so "!=" counts only when it appears after the
        // first character of the rendered expression. Such comparisons are never stored as
        // attributes; they go to the skipped list instead.
        if(ex.toString().indexOf("!=") > 0)
        {
            ex = handleSkippedExpr(andExpr, nodeName);
            return null;
        }
        if(andExpr.getExprsCount() != 2)
        {
            unrecognizedAttributes = true;
            return null;
        }
        ex = andExpr.getExpr(0);
        if(!(ex instanceof LocationPath)) {
            if(ex instanceof FilterExpr){
                FilterExpr filterExpr = (FilterExpr)ex;
                var = filterExpr.toString();
            }
        } else {
            LocationPath locPath = (LocationPath)ex;
            for(int i = 0; i < locPath.getStepsCount(); i++) {
                if(locPath.getStep(i).toString().startsWith("attribute::"))
                    var = locPath.getStep(i).getNodeTest().toString();
                else if(locPath.getStep(i).toString().startsWith("child::")){
                    // A child step other than contextID makes the whole comparison go to the
                    // skipped list and ends the handler, so nothing is put in attributeList for
                    // it.
                    if(!("contextID".equals(locPath.getStep(i).getNodeTest().toString()))){
                    	//this expression is not used for matching
                    	logger.info("expected contextID received "+locPath.getStep(i).getNodeTest().toString());
                        return handleSkippedExpr(andExpr, nodeName);
                    }
                }
                    
            }
            
        }
        
        ex = andExpr.getExpr(1);
        if(!(ex instanceof LocationPath)) {
            if(ex instanceof FilterExpr){
            	FilterExpr filterExpr = (FilterExpr)ex;
                val = filterExpr.toString();
            }
        } else {
            LocationPath locPath = (LocationPath)ex;
            val = locPath.getStep(0).getNodeTest().toString();
        }
        type = "numerical";
        // A single quote at the start marks a literal; anything else, including a value in double
        // quotes, is typed as numerical. For example, 'abc' is literal and 5 is numerical.
        if(val.startsWith("'"))
            type = "literal";
        // Quotes become spaces rather than being removed, so trim() must run afterwards. For
        // example, 'abc' becomes " abc " and is stored as "abc".
        val = val.replace('"', ' ');
        val = val.replace('\'', ' ');
        // The namespace-uri() comparison sets the namespace and adds no entry to the attribute
        // list.
        if(var.equals("namespace-uri()")) {
            nameSpace = val.trim();
        } else{
        String predicate[] = createSearchString(nodeName, var.trim(), val.trim(), type);
        // The key is the untrimmed var while the stored array holds the trimmed one. A later
        // comparison on the same var replaces the earlier entry but keeps its original insertion
        // position.
        attributeList.put(var, predicate);
        }
        unrecognizedAttributes = false;
        return null;
    }

    private Expr handleSkippedExpr(OrderedExpr skippedExpr, String nodeName)
    {
        String child;
        String var, val, operator, type;
        
        var = "";
        val = "";
        operator = "";
        child = "";
        if(skippedExpr.getExprsCount() != 2)
        {
            unrecognizedAttributes = true;
            return null;
        }
        Expr ex = skippedExpr.getExpr(0);
        if(!(ex instanceof LocationPath)) {
        	if(ex instanceof FilterExpr){
            		FilterExpr filterExpr = (FilterExpr)ex;
                    var = filterExpr.toString();
            }
        } else {
            LocationPath locPath = (LocationPath)ex;
            var = parserAttributeToString(locPath);
        }
            
        ex = skippedExpr.getExpr(1);
        // The operator is read from the right-hand operand, not from skippedExpr.
        operator = ex.getOperatorAsString();
        if(!(ex instanceof LocationPath)){
        	if(ex instanceof FilterExpr){
        		FilterExpr filterExpr = (FilterExpr)ex;
        		val = filterExpr.toString();
        	}
        } else {
            LocationPath locPath = (LocationPath)ex;
            val = locPath.getStep(0).getNodeTest().toString();
        }
        type = "numerical";
        if(val.startsWith("'"))
            type = "literal";
        val = val.replace('"', ' ');
        val = val.replace('\'', ' ');
        // child is always empty here, so the "/@" prefix branch in addSkippedAttributes is never
        // taken from this call.
        addSkippedAttributes(var.trim(), operator, val.trim(), child, type);
        unrecognizedAttributes = false;
        return null;
    }

    private Expr handleLocationPath(LocationPath locExpr, String nodeName)
    {
        Expr ex = null;
        int i = 0;int j = 0;
        // Only the result of the last predicate checked is returned; the results of earlier
        // predicates are overwritten. A path without predicates ends the walk.
        for(i = 0; i < locExpr.getStepsCount(); i++)
        {
            for(j = 0; j < locExpr.getStep(i).getPredicatesCount(); j++)
                ex = checkExpr(locExpr.getStep(i).getPredicate(j), nodeName);

        }

        return ex;
    }

    private Expr handleAndExpr(AndExpr expr, String nodeName)
    {
        Expr ex = expr;
        for(int i = 0; i < expr.getExprsCount(); i++)
        {
            ex = checkExpr(expr.getExpr(i), nodeName);
            // Stops at the first operand that leaves the parser unrecognized. Operands handled
            // before it stay in attributeList.
            if(unrecognizedAttributes)
                break;
        }

        return ex;
    }

    public boolean hasUnrecognizedAttributes()
    {
        return unrecognizedAttributes;
    }

    public LinkedHashMap getAttributeList()
    {
        return attributeList;
    }

    public String getNameSpace()
    {
        return nameSpace;
    }

    public static String[] createSearchString(String nodeType, String var, String val, String type)
    {
        return new String[] {
            nodeType, var, val, type
        };
    }

    public void addSkippedAttributes(String var, String operator, String val, String child,
            String type)
    {
        // The quotes that were stripped during parsing are put back on literals so the stored text
        // can be read as an XPath comparison again.
        if(type.equals("literal"))
            val = "'" + val + "'";
        String addAttribute = var + operator + val;
        if(!child.equals(""))
            addAttribute = child + "/@" + addAttribute;
        // Entries are joined with " and ". For example, a>1 followed by b='x' gives "a>1 and
        // b='x'".
        if(skippedAttributes.equals(""))
            skippedAttributes = skippedAttributes + addAttribute;
        else
            skippedAttributes = skippedAttributes + " and " + addAttribute;
    }

    public String getSkippedAttributes()
    {
        return skippedAttributes;
    }

    public static String ExprToString(Expr exprs[])
    {
        String result = "";
        for(int i = 0; i < exprs.length; i++)
            result = result + parserAttributeToString(exprs[i]);

        return result;
    }

    public static String parserAttributeToString(Expr attribute)
    {
        String the_ugly = "";
        the_ugly = attribute.toString();
        // Axis names are taken from the parser's Axis table by index. The third replacement
        // rewrites that axis prefix to "@".
        the_ugly = Utils.replace_string(the_ugly, Axis.getAxisName(3) + "::", "");
        the_ugly = Utils.replace_string(the_ugly, Axis.getAxisName(5) + "::", "");
        the_ugly = Utils.replace_string(the_ugly, Axis.getAxisName(2) + "::", "@");
        the_ugly = Utils.replace_string(the_ugly, "node()", "");
        // Doubled single quotes are collapsed to one.
        the_ugly = Utils.replace_string(the_ugly, "''", "'");
        the_ugly = Utils.replace_string(the_ugly, " = ", "=");
        the_ugly = Utils.replace_string(the_ugly, " > ", ">");
        the_ugly = Utils.replace_string(the_ugly, " < ", "<");
        // This line and the next run only after " < " and " > " have already been replaced, so
        // they never match inside "<=" or ">=".
        the_ugly = Utils.replace_string(the_ugly, " <= ", "<=");
        the_ugly = Utils.replace_string(the_ugly, " >= ", ">=");
        // Only the operators, standing between spaces, are lowercased.
        the_ugly = Utils.replace_string(the_ugly, " AND ", " and ");
        the_ugly = Utils.replace_string(the_ugly, " OR ", " or ");
        return the_ugly;
    }

    private boolean unrecognizedAttributes;
    private LinkedHashMap attributeList;
    private String skippedAttributes;
    private String nameSpace;
    /**
     * All four index constants have the value 1.
     */
    public static final short NODE = 1;
    public static final short VAR = 1;
    public static final short VAL = 1;
    public static final short TYPE = 1;
    private static Logger logger = 
		LoggerFactory.getLogger(at.ac.tuwien.vitalab.cosine.contextrouting.ContextRoutingXPathParser.class);
    public static final String NAMESPACEINDICATOR = "namespace-uri()";

	
}
