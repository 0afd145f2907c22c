/*
 * Collects what one subquery needs in order to run: a logical query tree, a list of local queries,
 * and three string-keyed maps of database, table and column references. Callers fill it through
 * the add and set methods. The static merge combines two instances into one rooted at a merge
 * node.
 */
package unity.query;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds all the relevant information for a subquery to be executed
 */
public class SubQuery {

    private LQTree logicalQueryTree;
    private ArrayList localQueries;
    
    /**
     * The tables that the subquery envolves
     */
    private HashMap tableReferences = new HashMap();
    
    /**
     * Databases involved in the subquery
     */
    private HashMap databaseReferences = new HashMap();
    
    /**
     * Columns involved in the subquery
     */
    private HashMap fieldReferences = new HashMap();

    // add table ref
    public void addTableRef(String key, GQTableRef ref){
        tableReferences.put(key, ref);
    }
    
    // add DB ref
    public void addDatabaseRef(String key, GQDatabaseRef ref){
        databaseReferences.put(key, ref);
    }

    // add column ref.
    public void addFieldRef(String key, GQFieldRef ref){
        fieldReferences.put(key, ref);
    }

    /**
     * Returns null when no entry has this key. A value of another type under the key makes the
     * cast throw.
     */
    public GQDatabaseRef getDBRef(String key){
        return (GQDatabaseRef)databaseReferences.get(key);
    }
    
    public GQTableRef getTableRef(String key){
        return (GQTableRef)tableReferences.get(key);
    }
    
    public GQFieldRef getFieldRef(String key){
        return (GQFieldRef)fieldReferences.get(key);
    }
    
    public void setLogicalQueryTree(LQTree lqt){
        this.logicalQueryTree = lqt;
    }
    
    /**
     * Counts distinct keys, so adding again under an existing key replaces that entry and does not
     * raise the count.
     */
    public int numDatabases(){
        return this.databaseReferences.size();
    }
    
    /**
     * Returns the map itself rather than a copy, so changes made by the caller show up in this
     * subquery.
     */
    public HashMap getTableRefs(){
        return this.tableReferences;
    }
    
    public LQTree getLogicalQueryTree(){
        return this.logicalQueryTree;
    }
    
    public HashMap getFieldRefs(){
        return this.fieldReferences;
    }
    
    public void setLocalQueries(ArrayList qrys){
        this.localQueries = qrys;
    }
    
    public ArrayList getLocalQueries(){
        return this.localQueries;
    }

    /**
     * The merged subquery gets a new tree rooted at mergeNode and the union of both inputs' maps.
     * Its local queries stay null until setLocalQueries is called.
     */
    public static SubQuery mergeSubqueries(SubQuery lastSq, SubQuery sq, LQMergeNode mergeNode){
        SubQuery newSQ = new SubQuery();

        newSQ.logicalQueryTree = new LQTree(mergeNode);
        newSQ.databaseReferences.putAll(lastSq.databaseReferences);
        // Copied second, so on a duplicate key the entry from sq replaces the one from lastSq. The
        // same holds for the table and field maps below.
        newSQ.databaseReferences.putAll(sq.databaseReferences);
        newSQ.tableReferences.putAll(lastSq.tableReferences);
        newSQ.tableReferences.putAll(sq.tableReferences);
        newSQ.fieldReferences.putAll(lastSq.fieldReferences);
        newSQ.fieldReferences.putAll(sq.fieldReferences);

        return newSQ;
    }

}
