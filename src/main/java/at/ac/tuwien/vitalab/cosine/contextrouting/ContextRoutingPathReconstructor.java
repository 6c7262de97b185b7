/*
 * Finds the one route from a bottom node to a top node in a graph held as a map from each node to
 * a Vector of its successors, using a depth-first search over instance fields. The first route
 * reaching the target is copied into resultPath; finding a second empties it and stops the search,
 * so a non-empty result means exactly one route was found. setRelations must be called before
 * recreatePath, and one instance runs one search at a time.
 */
package at.ac.tuwien.vitalab.cosine.contextrouting;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Calculates for a given relation (HashMap<String,Vector<String>>) the correct
 * path to the root tag
 */
public class ContextRoutingPathReconstructor {

	private LinkedList resultPath = new LinkedList();

	private String lookingFor = "g";

	private LinkedList currentPath = new LinkedList();

	private LinkedList uniquePath = new LinkedList();

	private boolean stillUnique = true;

	private HashMap relations = new HashMap();

	/**
	 * Assigns new lists rather than clearing the old ones, so a list returned by an earlier
	 * recreatePath keeps its contents.
	 */
	public void reset() {
		currentPath = new LinkedList();
		resultPath = new LinkedList();
		stillUnique = true;
		uniquePath = new LinkedList();
	}

	/**
	 * Returns "restart" when the caller should drop the node from currentPath and try the next
	 * sibling, or "break" when every level should stop; as no visited set is kept, the relations
	 * must have no cycles.
	 */
	private String searchPath(String node) {
		String result = "";
		if (node.equals(lookingFor)) {
			currentPath.add(node);
			if (resultPath.size() == 0) {
				resultPath.addAll(currentPath);
				result = "restart";
			} else {
				resultPath.clear();
				result = "break";
			}
		} else {
			currentPath.add(node);
			if(stillUnique && uniquePath.isEmpty()){
				uniquePath.add(node);
			}
			Vector next = (Vector) relations.get(node);
			if (next != null && next.isEmpty() == false) {
				String nextNode = "";
				for (int i = 0; i < next.size(); i++) {
					// uniquePath gathers the start node and each sole successor up to the first
					// node with several successors, after which stillUnique stays false.
					if (stillUnique && next.size() == 1) {
						uniquePath.add(next.get(0));
					} else {
						stillUnique = false;
					}
					nextNode = (String) next.get(i);
					result = searchPath(nextNode);
					if (result.equals("break")) {
						break;
					} else if (result.equals("restart")) {
						currentPath.remove(nextNode);
					}
				}
			} else { // no more nodes
				if(resultPath.size()==0){
					uniquePath.clear();
				}
				result = "restart";
			}
		}
		return result;
	}

	public void setRelations(HashMap relations){
	    this.relations = relations;
	}
	
	/**
	 * Returns null without relations; on the setupVector graph, b to d gives [b, d], and a to g
	 * gives an empty list because the route a, b, d, f, e, g follows a, b, d, g.
	 */
	public LinkedList recreatePath(String bottom, String top){
	    LinkedList result = null;
	    if(relations!=null && relations.isEmpty()==false){
	        reset();
	        this.lookingFor = top;
	        searchPath(bottom);
	        result = resultPath;
	    }
	    
	    return result;
	}
	
	public void startTheStuff(String node) {
		for (int i = 0; i < testArray.length; i++) {
			reset();
			System.out.println("TEST:\t"+testArray[i][0]+" -> "+testArray[i][1]+":");
			this.lookingFor = testArray[i][1];
			searchPath(testArray[i][0]);
			System.out.println("resultVector");
			for (int j = 0; j < resultPath.size(); j++) {
				System.out.print(resultPath.get(j) + " ,");
			}
            if(resultPath.size()>0){
                uniquePath.clear();
            }
			System.out.println("\nlastUniqueNode");
			for (int j = 0; j < uniquePath.size(); j++) {
				System.out.print(uniquePath.get(j) + " ,");
			}
			System.out.println("\n");
		}
		this.lookingFor = "g";
		searchPath("b");
		System.err.println();
	}

	public void setupVector() {
		Vector children = new Vector();
		children.add("b");
		children.add("c");
		relations.put("a", children);
		children = new Vector();
		children.add("d");
		relations.put("b", children);
		children = new Vector();
		children.add("e");
		relations.put("c", children);
		children = new Vector();
		children.add("g");
		children.add("f");
		relations.put("d", children);
		children = new Vector();
		children.add("g");
		relations.put("e", children);
		children = new Vector();
		children.add("e");
		relations.put("f", children);
		children = new Vector();
		relations.put("g", children);
	}

    String[][] testArray = { { "a", "g" }, { "a", "f" }, { "a", "d" },
			{ "a", "b" }, { "a", "c" }, { "a", "e" }, { "b", "d" },
			{ "b", "f" }, { "b", "g" }, { "c", "e" }, { "c", "d" },
			{ "c", "f" }, { "c", "g" }, { "e", "g" }, { "d", "f" },
			{ "d", "g" }, { "f", "g" } };

	public static void main(String[] args) {
		ContextRoutingPathReconstructor tc = new ContextRoutingPathReconstructor();
		tc.setupVector();
		tc.startTheStuff("a");

	}

}
