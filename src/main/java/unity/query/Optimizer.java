package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.jdbc.UnityDriver;
import unity.operators.MemoryManager;
import unity.operators.Operator;
import unity.operators.ResultSetScan;

/**
 * Unity optimizer.
 */
public class Optimizer implements LQTreeConstants
{
  private GlobalQuery globalQuery;
  /**
   * Rebuilt by findLocalQueries for each sub-query, and updated in place by postOptimization when
   * a projection node is inserted.
   */
  private ArrayList localQueryRootNodes; // roots of local query nodes

  public Optimizer(GlobalQuery gq)
  {
    globalQuery = gq;
  }

  /**
   * This performs all optimization steps on a GlobalQuery.
   * @return A GlobalQuery object with the same <code>globalQueryID</code> as
   * the input object, but which contains an execution plan.
   */
  public GlobalQuery optimize() throws SQLException
  {
    // Each sub-query is optimized on its own before their local queries are combined.
    ArrayList sqs = globalQuery.getSubQueries();

    for (int i=0; i<sqs.size(); i++) {
      SubQuery sq = (SubQuery)sqs.get(i);
      optimizeSubQuery(sq);
    }

    // With several sub-queries, results always have to be combined locally. With one sub-query,
    // local processing is needed only when it splits into more than one local query.
    if (sqs.size() != 1) {
      globalQuery.setLocalProcessing(true);
      ArrayList localQueryNodes = new ArrayList();
      for (int i=0; i<sqs.size(); i++) {
        SubQuery sq = (SubQuery)sqs.get(i);
        localQueryNodes.addAll(sq.getLocalQueries());
      }
      globalQuery.setLocalQueries(localQueryNodes);
    }
    else {
      globalQuery.setLocalQueries(((SubQuery)sqs.get(0)).getLocalQueries());
      globalQuery.setLocalProcessing(globalQuery.getLocalQueries().size() > 1);
    }

    // build the execution tree
    if (UnityDriver.DEBUG) {
      System.out.println("\nStarting build execution tree.");
      globalQuery.getLogicalQueryTree().print();
    }

    buildExecutionTree(globalQuery);

    if (UnityDriver.DEBUG)
      System.out.println("Done build execution tree.");

    if (UnityDriver.DEBUG) {
      System.out.println("\n\nExecution tree:\n");
      Operator.printTree(globalQuery.getExecutionTree(), 0);
      System.out.println("\n\n");
    }

    return globalQuery;
  }
  
  public void optimizeSubQuery(SubQuery subQuery) throws SQLException
  {
    // Heuristic, cost and push-down steps only make sense across databases. A single-database
    // sub-query goes straight to grouping, which then yields its root as the only local query.
    if (subQuery.numDatabases() > 1) {  // if there's more than one DB

      if (UnityDriver.DEBUG) {
        System.out.println("\n\n------BEGINNING OPTIMIZATION----- Starting tree:\n");
        subQuery.getLogicalQueryTree().print();
      
        // 1. Perform heuristic optimizations
        System.out.println("\nStarting heuristic optimization.");
      }

      heuristicOptimization(subQuery);

      if (UnityDriver.DEBUG) {
        System.out.println("Done heuristic optimization.  Resulting tree:\n");
        subQuery.getLogicalQueryTree().print();
        System.out.println("\nStarting cost optimization.");
      }
    
      // 2. Perform cost optimizations - join re-ordering
      costOptimization(subQuery);

      if (UnityDriver.DEBUG) {
        System.out.println("Done cost optimization. Resulting tree:\n");
        subQuery.getLogicalQueryTree().print();
        System.out.println("\nStarting to push down multi-table selections.");
      }
      
      // 2.5 Push down multi-table selections to the "bottom" level.
      pushMultipleTableSelectsDown(subQuery);
      
      if (UnityDriver.DEBUG) {
        System.out.println("Done pushing down multi-table selections. Resulting tree:\n");
        subQuery.getLogicalQueryTree().print();
      }
    }
    
    // 3. Group local queries
    if (UnityDriver.DEBUG) {
      System.out.println("\nStarted grouping.");
    }

    localQueryGrouping(subQuery);

    if (UnityDriver.DEBUG) {
      System.out.println("Done grouping.");
      // 3. Print the logical tree generated
      subQuery.getLogicalQueryTree().print();
      System.out.println("Done.");
    }

    // postOptimization reads localQueryRootNodes as left by localQueryGrouping for this same
    // sub-query, so it must follow it.
    if (subQuery.numDatabases() > 1) {  // if there's more than one DB
      if (UnityDriver.DEBUG)
        System.out.println("\nStarted post-optimization.");

      postOptimization(subQuery);

      if (UnityDriver.DEBUG) {
        System.out.println("Finished post-optimization.  Resulting tree:\n");
        subQuery.getLogicalQueryTree().print();
      }

      if (UnityDriver.DEBUG)
        System.out.println("\nSearching for distributed joins.");
      // 5. Find joins of large tables that should be distributed
      findDistributedJoins(subQuery);
      if (UnityDriver.DEBUG)
        System.out.println("Done processing distributed joins.");
    }
  }
  
  
  /**
   * These uses general syntactical heuristics to improve a query, primarily
   * by moving single-table selections down above their tables.
   * @param subQuery The sub-query whose tree is to be optimized.  The tree is
   * modified during this procedure.
   */
  private void heuristicOptimization(SubQuery subQuery)
  {
    LQTree lqt = subQuery.getLogicalQueryTree();
    ArrayList projectList = new ArrayList();
    ArrayList selectList = new ArrayList();
    ArrayList tableList = new ArrayList();
    ArrayList joinList = lqt.getJoinList();
    
    findProjectSelect(lqt.getRoot(), projectList, selectList, tableList, new ArrayList());
    
    for (int i=0 ; i<selectList.size(); i++)
    {
      LQSelNode sn = (LQSelNode)selectList.get(i);

      // HAVING conditions stay where they are, above the grouping they filter.
      if (sn.bHavingCondition)
        continue;

      ArrayList snFieldRefs = sn.getRequiredFields();
      
      // Determine how many different tables this selection could affect
      ArrayList snTableRefs = new ArrayList();
      for (int j = 0; j<snFieldRefs.size(); j++)
      {
        GQTableRef gtref = ((GQFieldRef)snFieldRefs.get(j)).getTable();
        if (!snTableRefs.contains(gtref))
          snTableRefs.add(gtref);
      }

      // If this is a selection involving only one table, do the following.
      // Otherwise don't do anything.
      if (snTableRefs.size() == 1)
      {
        /* Move selection node above associated table. */
        // Detach selection node
        LQNode cn = sn.getChild(0);
        // Splices the selection out of the tree by connecting its single child to its parent. The
        // node is then reused as the new parent of its table.
        LQNode pn = sn.getParent();
        cn.setParent(pn);
        pn.replaceChild(sn,cn);

        // Re-attach selection node above table
        addSelectionNodeAboveTable(sn, tableList);
        
        // For selections on attributes which are equated in join conditions
        // clone select node and set it above each occurrence the other
        // attribute as well.

        // Make sure only one field is referenced in this selection
        if (snFieldRefs.size() > 1)
          continue;

        // Search through join conditions
        GQFieldRef attrFieldRef = (GQFieldRef)snFieldRefs.get(0);
        // A single-field selection is copied to every join that equates that field with another.
        // For example, A.x = 5 with a join on A.x = B.y also places B.y = 5 above B.
        for (int j=0; j<joinList.size(); j++)
        {
          LQJoinNode jn = (LQJoinNode)joinList.get(j);
          LQNode equatedExprNode = null;

          // See if the field is equated to another attribute in this join
          // condition
          equatedExprNode = findEquatedFieldInJoinCondition (jn.getCondition(), attrFieldRef);
          if (equatedExprNode != null)
          {
            // Make a copy of the current selection node
            LQSelNode newSelNode = new LQSelNode();
            // The condition is cloned so that the field replacement below leaves the original
            // selection unchanged.
            newSelNode.setCondition ((LQCondNode)sn.getCondition().clone());
            
            // Replace referenced field in the copied selection with the field
            // found equated in join, making a new selection.
            replaceFieldInCondition (newSelNode.getCondition(), attrFieldRef,
              (GQFieldRef)equatedExprNode.getContent());

            // Push new selection node down to proper table
            addSelectionNodeAboveTable(newSelNode, tableList);

            // Indicate that this join can probably be eliminated.  This
            // only works if the join is of the form field1 = field2.
            jn.setNoDistributedJoin(true);
            if (UnityDriver.DEBUG)
              System.out.println("Cloning a selection equated through a join.  "
                  +"New selection is: "+newSelNode.generateSQL());
          }
        }
        
      }
    }
  }
  
  /**
   * Searches a join condition tree rooted at <code>root</code> for equations
   * involving an equatation found for the given field reference. If one
   * is found, the node is returned.
   */
  private LQNode findEquatedFieldInJoinCondition (LQNode root,
      GQFieldRef fieldRef)
  {
    if (root == null)
      return null;
    // Field references are matched by identity, not equals. Only the first equality found in
    // depth-first order is returned.
    if (root instanceof LQExprNode && root.getContent() == fieldRef)
    {
      LQNode parentNode = root.getParent();
      
      // Is node's parent an equality operator?
      if (parentNode.getContent().equals("="))
      {
        // Determine which is child node; return the other one
        if (parentNode.getChild(0) == root)
          return parentNode.getChild(1);
        else
          return parentNode.getChild(0);
      }
    }

    // Check the children of the node for a possible equation
    for (int i = 0; i < root.getNumChildren(); i++)
    {
      LQNode retVal = findEquatedFieldInJoinCondition(root.getChild(i), fieldRef);
      if (retVal != null)
        return retVal;
    }

    return null;
  }

  /**
   * Replaces the field reference <code>oldField</code> with the field reference
   * <code>newField</code> at any matching LQExprNode in the selection or join
   * tree given by <code>root</code>.
   * 
   */
  private void replaceFieldInCondition (LQNode root,
      GQFieldRef oldField, GQFieldRef newField)
  {
    if (root == null)
      return;
    // Matching is by identity, and every occurrence in the subtree is replaced.
    if (root instanceof LQExprNode && root.getContent() == oldField)
      root.setContent (newField);

    // Check the children of the node.
    for (int i = 0; i < root.getNumChildren(); i++)
      replaceFieldInCondition(root.getChild(i), oldField, newField);
  }
  
  /**
   * This performs query optimizations based on the estimated costs of various
   * join operations.  It starts with the smallest joins, and re-structures
   * the tree so that those joins are performed first.
   */
  private void costOptimization(SubQuery subQuery) 
  {
    LQTree lqt = subQuery.getLogicalQueryTree();
    ArrayList joinList = lqt.getJoinList();
    
    if (UnityDriver.DEBUG)
      System.out.println("Sizes of joins: ");

    // Compute cost for each join
    for (int i=0; i<joinList.size(); i++)
    {
      LQJoinNode jn = (LQJoinNode)joinList.get(i);
      if (UnityDriver.DEBUG)
        System.out.println("***Join: "+jn);
      // computeCost must run for every join before the selection loop below, which only reads
      // getCost.
      jn.computeCost();
      int ntuples = jn.getNumTuples();
      int tsize = jn.getTupleSize();
      if (UnityDriver.DEBUG)
        System.out.println(" Tuple count: "+ntuples+" Tuple size: "+tsize+" Cost: "+(long)jn.getCost());

      // A condition ANDed into this join may use a table beyond its two, when it closes a cycle
      // through two joined trees. Stacking the joins could put it below that table, so they stay
      // as built.
      LQNode ltable = jn.getChild(0);
      while (ltable.getNumChildren() > 0)
        ltable = ltable.getChild(0);
      LQNode rtable = jn.getChild(1);
      while (rtable.getNumChildren() > 0)
        rtable = rtable.getChild(0);
      ArrayList flds = jn.getRequiredFields();
      for (int j=0; j<flds.size(); j++)
      {
        GQTableRef tref = ((GQFieldRef)flds.get(j)).getTable();
        if (tref != ltable.getContent() && tref != rtable.getContent())
          return;
      }
    }

    LQJoinNode currentJoinNode=null;
    LQNode joinTreeTop = null;
    ArrayList tablesInJoin = new ArrayList();
    // Greedy reordering: each pass picks the cheapest remaining join that shares a table with the
    // joins already placed (any join qualifies on the first pass), stacks it on the tree built so
    // far, and removes it from joinList. The loop ends when joinList is empty, or when no join
    // left shares a table with those placed: those form another join tree, which stays as built.
    while (joinList.size() > 0)
    {
      // Search for lowest cost join
      LQJoinNode smallestCostJoin = null;
      for (int j=0; j<joinList.size(); j++)
      {
        LQJoinNode jn = (LQJoinNode)joinList.get(j);
        if (smallestCostJoin == null || smallestCostJoin.getCost() > jn.getCost())
        {
          // Make sure there's a table in common between this join and
          // the preceding one.

          // Find underlying tables of this join node
          LQNode ltable = jn.getChild(0);
          // A join's input is identified by descending first children to a leaf, so only the
          // leftmost table under each input is compared against tablesInJoin.
          while (ltable.getNumChildren() > 0)
            ltable = ltable.getChild(0);
          LQNode rtable = jn.getChild(1);
          while (rtable.getNumChildren() > 0)
            rtable = rtable.getChild(0);

          // See if these tables are in common with the current set
          if ( (tablesInJoin.size() == 0) // first join
              || tablesInJoin.contains(ltable.getContent())
              || tablesInJoin.contains(rtable.getContent()))
            smallestCostJoin = jn;
        }
      }
      if (smallestCostJoin == null)
        break;
 
      if (UnityDriver.DEBUG)
        System.out.println("Smallest cost join is: "+smallestCostJoin);
    
      // Find underlying tables of this join node
      LQNode ltable = smallestCostJoin.getChild(0);
      while (ltable.getNumChildren() > 0)
        ltable = ltable.getChild(0);
      LQNode rtable = smallestCostJoin.getChild(1);
      while (rtable.getNumChildren() > 0)
        rtable = rtable.getChild(0);

      // See if left table is in common with the current set
      boolean leftTableInCommon = tablesInJoin.contains(ltable.getContent());

      // Adjust the link to this node or the new one (if no join has been
      // set yet)
      if (currentJoinNode == null)
      {
        // The rebuilt join tree takes the place of the top join of the tree this join comes from.
        joinTreeTop = smallestCostJoin.getChild(0).getParent();
        while (joinTreeTop.getParent().getType() == JOIN)
          joinTreeTop = joinTreeTop.getParent();
        currentJoinNode = smallestCostJoin;
      }
      else
      {
        LQNode pn = currentJoinNode.getParent();
        // The combined join tree is built detached from the query tree. A parent here means the
        // structure is inconsistent, and the process exits.
        if (pn == null)
        {
          if (leftTableInCommon)
            smallestCostJoin.setChild(0,currentJoinNode);
          else
          {
            smallestCostJoin.setChild(1,smallestCostJoin.getChild(0));
            smallestCostJoin.setChild(0,currentJoinNode);
            LQCondNode conditionRoot = smallestCostJoin.getCondition();
            LQNode tmp = conditionRoot.getChild(1);
            conditionRoot.setChild(1, conditionRoot.getChild(0));
            conditionRoot.setChild(0,tmp);
          }
          
          currentJoinNode.setParent(smallestCostJoin);
          currentJoinNode = smallestCostJoin;
        }
        else
        {
          System.out.println("PROBLEM: Join node has a parent.  Exiting.");
          System.exit(1);
        }
      }

      // Set parent references
      smallestCostJoin.getChild(0).setParent(currentJoinNode);
      smallestCostJoin.getChild(1).setParent(currentJoinNode);
      
      // Keep track of which tables have been placed in the join tree
      tablesInJoin.add(ltable.getContent());
      tablesInJoin.add(rtable.getContent());

      // Remove this node from the list
      joinList.remove(joinList.indexOf(smallestCostJoin));
    }
    
    // Reconnect the join tree where its old top join hung
    if (currentJoinNode != null)
    {
      LQNode cur = joinTreeTop.getParent();

      // Install join tree in its place
      cur.replaceChild(joinTreeTop, currentJoinNode);
      currentJoinNode.setParent(cur);
    }
  }

  /**
   * If a select condition occurs over multiple tables, this function "pushes"
   * the condition downward until it appears at the "bottom" level above all
   * the interested tables. For example, a select condition over Table 1, Table 2,
   * and Table 3 would "slide down" past any JOINS over (Table 1, Table 2) and
   * (Table 2, Table 3), and be placed above the JOIN of (Table 1, Table 2, Table 3).
   */
  private void pushMultipleTableSelectsDown(SubQuery subQuery)
  {
    LQTree lqt = subQuery.getLogicalQueryTree();
    ArrayList projectList = new ArrayList();
    ArrayList selectList = new ArrayList();
    ArrayList tableList = new ArrayList();
    
    // Get tables and select statements
    findProjectSelect(lqt.getRoot(), projectList, selectList, tableList, new ArrayList());
    
    // Iterate through select statements, and look for ones that operate upon
    // multiple tables.
    for (int i=0 ; i<selectList.size(); i++)
    {
      LQSelNode sn = (LQSelNode)selectList.get(i);
      ArrayList snFieldRefs = sn.getRequiredFields();
      ArrayList tableRefList = new ArrayList();
      for (int j = 0; j<snFieldRefs.size(); j++)
      {
        GQTableRef tref = ((GQFieldRef)snFieldRefs.get(j)).getTable();
        if (!tableRefList.contains(tref))
          tableRefList.add(tref);
      }

      // Check to see if there is more than one table required
      if (tableRefList.size() > 1)
      {
        ArrayList[] ancestorLists = new ArrayList[tableRefList.size()];
        
        // Build the list of ancestors of each required table
        for (int j = 0; j<tableRefList.size(); j++)
        {
          int loc;
          // Find a given table in the list
          for (loc = 0; loc<tableList.size(); loc++)
          {
            GQTableRef tref = (GQTableRef)tableRefList.get(j);
            GQTableRef nodeTableRef = (GQTableRef)(((LQNode)tableList.get(loc)).getContent());
          
            // When found, construct a list of ancestors to that node
            if (tref == nodeTableRef)
              break;
          }
          
          ArrayList ancestors = new ArrayList();
          // Ascend to the root via parent references
          LQNode curNode = (LQNode)(tableList.get(loc));
          ancestors.add(curNode);
          while ((curNode.getParent()) != null)
          {
            curNode = curNode.getParent();
            // Inserting at the front keeps the root at index 0 and the table at the end.
            ancestors.add(0,curNode);
          }
          ancestorLists[j] = ancestors;
        }
        
        // Traverse the ancestors of the tables and see where they no longer
        // become common.
        LQNode insertNode = null;
        // Lists are ordered root first, so index k is depth k in every list. The node just before
        // the first index where the lists differ is the deepest common ancestor. For example, with
        // T1 under root,P,J1,J2 and T2 under root,P,J1, they differ at index 3 and the selection
        // is placed above J1.
        for (int k=0; k<ancestorLists[0].size(); k++)
        {
          LQNode curNode = (LQNode)ancestorLists[0].get(k);
          for (int j=1; j<ancestorLists.length; j++)
            if (ancestorLists[j].get(k) != curNode)
            {
              // This node no longer has ancestors in common; the previous
              // node works as our attachment point
              insertNode = (LQNode)ancestorLists[0].get(k-1);
              k = ancestorLists[0].size(); // be done with the outer loop
              break;
            }
        }
       
        /* Detach the selection and insert it above "insertNode" */
        LQNode cn = sn.getChild(0);
        LQNode pn = sn.getParent();
        cn.setParent(pn);
        pn.replaceChild(sn,cn);

        LQNode pn2 = insertNode.getParent();
        pn2.replaceChild(insertNode,sn);
        sn.setParent(pn2);
        sn.removeChild(0);
        sn.addChild(insertNode);
        insertNode.setParent(sn);
      }
    }
  }

  /**
   * This looks for local queries, sets their local join references, and gets
   * a list of local queries to be executed.
   */
  private void localQueryGrouping(SubQuery subQuery)
  {
    findLocalQueries(subQuery);
  }
  
  /**
   * Finds all nodes of type project, select, table and join.
   * @param root The root node of the tree to search, e.g., the current logical
   *     query tree.
   * Any input lists are filled with references to found nodes of each
   * given type.
   */
  private void findProjectSelect(
                                                    LQNode root, 
                                                    ArrayList projectList,
                                                    ArrayList selectList,
                                                    ArrayList tableList,
                                                    ArrayList joinList)
  {
    if (root == null)
      return;
    if (root.getType() == PROJECTION)
      projectList.add(root);
    else if (root.getType() == SELECTION)
      selectList.add(root);
    else if (root.getType() == TABLE)
      tableList.add(root);
    else if (root.getType() == JOIN)
      joinList.add(root);
    for (int i=0; i<root.getNumChildren(); i++)
      findProjectSelect(root.getChild(i), projectList, selectList, tableList, joinList);
  }

  /**
   * Determines the largest local queries of the sub-query's tree and records
   * their root nodes as the sub-query's local queries.
   */
  private void findLocalQueries(SubQuery subQuery)
  {
    // Get the top node of the logicalquery tree
    localQueryRootNodes = new ArrayList();
    LQTree lqtree = subQuery.getLogicalQueryTree();
    LQNode root = lqtree.getRoot();
    LQNode curLQNode = null;

    GQDatabaseRef dbref = findLQ(root, localQueryRootNodes, curLQNode);
    // A non-null result means the whole tree runs on one database, so the root becomes the only
    // local query.
    if (dbref != null)
      localQueryRootNodes.add(root);

    if (UnityDriver.DEBUG)
    {
      System.out.println("Number of roots: "+localQueryRootNodes.size());
      for (int i=0; i<localQueryRootNodes.size(); i++)
        System.out.println("Root "+i+": "+localQueryRootNodes.get(i));
    }

    subQuery.setLocalQueries(localQueryRootNodes);
  }
  
  /**
   * Recursive local subquery detection algorithm.  Moving up the tree, each
   * node gets the database reference of its children if they all share the
   * same one.  If the children refer to more than one database, the node's
   * reference is cleared and every child that still has a reference is added
   * to <code>lqs</code> as the root of a local query.
   * 
   * @param curLQNode The current node of the logical query tree being processed.
   * @return The GQDatabaseRef if the subtree at this node can be executed as
   * a single local query, otherwise <code>NULL</code> is returned.
   */
  private GQDatabaseRef findLQ(LQNode root, ArrayList lqs, LQNode curLQNode)
  {
    if (root == null) 
      return null;
    if (root.getType() == TABLE)
      return (GQDatabaseRef)root.getReference();

    // Determine if we can merge out the current node onto a single database.
    GQDatabaseRef newDBRef = null;
    ArrayList dbRefs = new ArrayList();
    for (int i=0; i<root.getNumChildren(); i++)
    {
      // Search for a new locally-executable query
      newDBRef = findLQ(root.getChild(i), lqs, curLQNode);
      // Null counts as a distinct value here. A child with no single database (null) next to a
      // child on database A gives two entries, so the A child becomes a local query root and this
      // node returns null.
      if (!dbRefs.contains(newDBRef))
        dbRefs.add(newDBRef);
    }

    // If we have more than one database, then set those database member
    // nodes to be models for local queries; check for null flag on children
    // also -- that means that no local query is possible
    if (dbRefs.size()>1)
    {
      root.setReference(null);
      for (int i=0; i<root.getNumChildren(); i++)
      {
        LQNode childNode = root.getChild(i);
        if (childNode.getReference() != null)
          lqs.add(childNode);
      }
      return null;
    }
    else
    {
      // All children share the same reference (possibly null)
      root.setReference(newDBRef);
      return newDBRef;
    }
  }

  /**
   * This optimizes local subqueries. Particularly, it removes unneeded columns
   * and selections from projects.
   */
  private void postOptimization(SubQuery subQuery)
  {
    for (int i=0; i<localQueryRootNodes.size(); i++)
    {
      LQNode root = (LQNode) localQueryRootNodes.get(i);
      if (UnityDriver.DEBUG)
        System.out.println("Processing local root: "+root);

      ArrayList projectList = new ArrayList();
      findProjectSelect(root, projectList, new ArrayList(), new ArrayList(), new ArrayList());

      if (UnityDriver.DEBUG)
        System.out.println("PROJECT LIST: "+projectList);
      
      // A count other than one, including zero, triggers the rebuild with a single new projection
      // node.
      if (projectList.size() != 1){  // if it needs reduction
        /*
         * 1. Compute needed attributes above the root.
         * 2. Get all columns projected at this local subquery
         * 3  Create a new projection node
         * 4. Add all that projection into into that node.
         * 5. Set this node as the parent of the old project node
         * 6. Set old project node's parent as the parent of this new project node
         * 7. Set this node as the new locally available query node
         */
        LQProjNode newNode = new LQProjNode();
        
        // 1. Compute needed attribute above the root
        ArrayList requiredFields = new ArrayList();

        LQNode parent = null;
        // Collects the fields needed by every ancestor up to the tree root. A projected field
        // survives only if some ancestor needs it.
        for (LQNode cur = root.getParent(); cur != null; cur = cur.getParent())
        {
          ArrayList flds = cur.getRequiredFields();
          requiredFields.addAll(flds);
        }

        for (int j=0; j<projectList.size(); j++)
        {
          // 2. Get all columns projected at this project node
          // remove non- requiredFields projection
          LQProjNode pNode = (LQProjNode) projectList.get(j); 
          ArrayList exprList = pNode.getExpressions();
          
          // look into requiredFields to optimum the columns
          for (int k=0; k<exprList.size(); k++)
          {
            LQExprNode child = (LQExprNode) exprList.get(k);
            // Only plain field expressions are filtered. Any other expression is always kept.
            if (child.getType() == IDENTIFIER)   // field expression
            {
              GQFieldRef fref = (GQFieldRef)child.getContent();
              if (requiredFields.contains(fref))
                newNode.addExpression(child);
            }
            else
              newNode.addExpression(child); 
          }
          
          parent = pNode.getParent();
          if (parent != null)
          {       
            // Each old projection node is removed by linking its child in its place.
            parent.replaceChild(pNode, pNode.getChild(0));
            pNode.getChild(0).setParent(parent);
          }
          else
          {
            newNode.addChild(pNode.getChild(0));
            pNode.getChild(0).setParent(newNode);
          }

        }
       
        // 5. Set this node as the parent of the old project node
        parent = root.getParent();
        newNode.setParent(parent);
        // If no old projection was parentless, the new node has no child yet and wraps the local
        // root directly.
        if (newNode.getNumChildren() == 0)
        {
          newNode.addChild(root);
        }
        parent.replaceChild(root, newNode);
        // Replacing the list entry makes execution-tree building stop at the new projection, so
        // the generated SQL includes it.
        localQueryRootNodes.set(i, newNode);
        // The database reference is copied so the LocalQuery built from this node targets the same
        // database.
        newNode.setReference(root.getReference());
      }
      else
      { // only one node
        LQNode pNode = (LQNode) projectList.get(0);
        
        /* 
         * check required columns and then decide optimization
         * FUTURE OPTIMIZATION 
         */
      }
    }
  }

  
  /**
   * Identifies joins of large tables that should be managed as distributed
   * joins instead of centralized ones.  The technique behind this method is
   * somewhat ad-hoc, and the effectiveness of this method over the general
   * class of joins is unknown.
   */
  private void findDistributedJoins(SubQuery subQuery)
  {

    // MAX_RATIO is the maximum ratio of the smaller input relation size to
    // the larger one which would indicate a potentially desirable change
    // (if other size constraints are met).
    double MAX_RATIO = 0.02;

    // MAX_SMALLER_SIZE is the maximum number of tuples that can be the input
    // size of the smaller relation (if other size constraints are met).
    // MIN_LARGER_SIZE is the minimum number of tuples that can be the input
    // size of the larger relation (if other size constraints are met).
    int MAX_SMALLER_SIZE = 1500;
    int MIN_LARGER_SIZE = 500;

    boolean leftSmallest = true;
      
    LQTree lqt = subQuery.getLogicalQueryTree();
    ArrayList joinList = new ArrayList();
    
    // Find all of the joins
    findProjectSelect(lqt.getRoot(), new ArrayList(), new ArrayList(), 
                                        new ArrayList(), joinList);
    
    // Examine each join operation, and determine which should be performed as
    // distributed joins
    for (int i = 0; i < joinList.size(); i++)
    {
      LQJoinNode join_node = (LQJoinNode)joinList.get(i);

      // If variable is set, then this join is expected to be able to be removed
      // later, as it relies on intermediate results that we can manipulate,
      // enforcing the equation instead in the WHERE clause.
      if (join_node.getNoDistributedJoin())
      {
        if (UnityDriver.DEBUG)
          System.out.println("Flag set to avoid distributed join for node: "+
              join_node);
        continue;
      }
      
      // Get the children of the join node
      ArrayList children = join_node.getChildren ();
      LQNode leftChildNode = (LQNode)(children.get (0));
      LQNode rightChildNode = (LQNode)(children.get (1));

      Object lchild_ref = leftChildNode.getReference();
      Object rchild_ref = rightChildNode.getReference();
        
      int ltuples = leftChildNode.numTuples();
      int rtuples = rightChildNode.numTuples();
      
      // Only do this process if this is not a query operating over the result
      // relations for another database
      if (join_node.getReference() != null)
        continue;

      // At least one of the children must have a database reference.
      if (lchild_ref == null && rchild_ref == null)
        continue;
      
      // Get tuple counts for each relation
      leftSmallest = ltuples <= rtuples;
      int smallestTuples, largestTuples;
      double ratio;
      if (leftSmallest)
      {
        smallestTuples = ltuples;
        largestTuples = rtuples;
        ratio = 1.0 * ltuples / rtuples;
      }
      else
      {
        smallestTuples = rtuples;
        largestTuples = ltuples;
        ratio = 1.0 * rtuples / ltuples;
      }
      
      // Determine whether the size limits indicate that the join can be
      // optimized.
      if (UnityDriver.DEBUG)
        System.out.println("Distributed join info: Left tuples: "+ltuples+
            " Right tuples: "+rtuples+" Ratio: "+ratio);
      // For example, 20 left tuples and 2000 right tuples give a ratio of 0.01, under 0.02, with
      // 20 < 1500 and 2000 > 500, so the join becomes distributed. If both inputs have 0 tuples,
      // the ratio is NaN and the test fails.
      if (ratio < MAX_RATIO && smallestTuples < MAX_SMALLER_SIZE
          && largestTuples > MIN_LARGER_SIZE)
      {
        if (UnityDriver.DEBUG)
          System.out.println(" Join type is being changed to Distributed Join!! ");
        join_node.setJoinType (DISTRIBUTEDJOIN);
        // Swapping happens when the right input is the smaller one or has no database reference.
        if (!leftSmallest  || (rchild_ref == null))
        {
          join_node.setSwap();
        }
      }
    }
  }

  /**
   * Gets a referenced table referred to by a selection node.
   */
  private GQTableRef getTableRef(LQSelNode sn)
  {
    ArrayList snFieldRefs = sn.getRequiredFields();
    // Uses the first required field's table, so it expects at least one required field. Callers
    // pass selections over a single table.
    return ((GQFieldRef)snFieldRefs.get(0)).getTable();
  }

  /**
   * Inserts the given selection node as the parent of the corresponding
   * table node found by matching the table referred to in the selection
   * node to the value of the nodes in the <code>tableList</code>.
   */
  private void addSelectionNodeAboveTable(LQSelNode sn, ArrayList tableList)
  {
    GQTableRef attrTableRef = getTableRef(sn);
    
    int loc;
    for (loc = 0; loc<tableList.size(); loc++)
    {
      GQTableRef nodeTableRef = (GQTableRef)(((LQNode)tableList.get(loc)).getContent());
    
      // See if we have found a match
      if (attrTableRef == nodeTableRef)
        break;
    }
    // If no table node matches, loc equals tableList.size() and get throws
    // IndexOutOfBoundsException.
    LQNode tableNode = (LQNode)(tableList.get(loc));
    LQNode pn = tableNode.getParent();
    pn.replaceChild(tableNode, sn);
    sn.setParent(pn);
    // Drops the selection's old child link before attaching the table as its only child.
    sn.removeChild(0);
    sn.addChild(tableNode);
    tableNode.setParent(sn);
  }

  /**
   * Builds the execution tree, which becomes the heart of the global query object.
   */
  private void buildExecutionTree(GlobalQuery globalQuery) throws SQLException
  {
    ArrayList lqs = new ArrayList();
    LQNode root = globalQuery.getLogicalQueryTree().getRoot();
    ArrayList localQueryRootNodes = globalQuery.getLocalQueries();

    // allocate memory first
    if (globalQuery.getLocalProcessing())
      MemoryManager.allocateQueryMemory(root, localQueryRootNodes);

    globalQuery.setExecutionTree(buildExecTree(root, lqs, localQueryRootNodes));
    // The local query list now holds LocalQuery objects built during tree construction, not
    // logical nodes.
    globalQuery.setLocalQueries(lqs);
  }
  
  /**
   * Builds an execution tree, given a pointer to a node in the logical query tree.
   * @param localQueryRootNodes this function will <b>not</b> traverse down
   * any nodes in this list.
   * Instead this node will be replaces with a result set scan node, and the
   * associated LocalQuery object will be added to <code>lqs</code>.
   */
  private Operator buildExecTree(LQNode root, ArrayList lqs, ArrayList localQueryRootNodes)
    throws SQLException
  {
    if (root == null)
      return null;

    // Local query roots are not descended. Their whole subtree becomes one SQL string read by a
    // ResultSetScan.
    if (localQueryRootNodes.contains(root))
    {
      LQNode lqnode = (LQNode) localQueryRootNodes.get(localQueryRootNodes.indexOf(root));
      LocalQuery lq = new LocalQuery((GQDatabaseRef)lqnode.getReference());

      // Generate SQL string for local query
      lq.setSQLQueryString(buildSQL(root));

      // Create sub-operator
      ResultSetScan op = new ResultSetScan(lq);

      // Construct a query using this subtree
      // Project through underlying nodes to get to projection node
      LQNode tmp = root;
      // The output relation comes from the first projection found by descending first children.
      // Without one, building fails.
      while (tmp != null && !(tmp instanceof LQProjNode))
        tmp = tmp.getChild(0);
      if (tmp == null)
        throw new SQLException("FATAL: Optimizer error related to local query generation.");

      op.setOutputRelation(((LQProjNode)tmp).buildOutputRelation());
      lq.setResultSetScanOp(op);
      lqnode.setOperator(op);
      lqs.add(lq);

      if (UnityDriver.DEBUG)
        System.out.println("\nGenerated a local query: \n"+lq.getSQLQueryString());

      return op;
    }
    else
    {
      Operator[] children = new Operator[root.getNumChildren()];
      for (int i=0; i<root.getNumChildren(); i++)
        children[i] = buildExecTree(root.getChild(i), lqs, localQueryRootNodes);

      return root.buildOperator(children);
    }
  }

  /**
   * This constructs the SQL string for an SPJ-QL expression tree.
   * @param root The root node of the inline SPJ-QL expression.
   * @return The SQL string.
   */
  private String buildSQL(LQNode root)
  {
    StringBuffer SELECT_clause = new StringBuffer();
    StringBuffer FROM_clause = new StringBuffer();
    StringBuffer WHERE_clause = new StringBuffer();
    StringBuffer ORDERBY_clause = new StringBuffer();
    StringBuffer GROUPBY_clause = new StringBuffer();
    StringBuffer HAVING_clause = new StringBuffer();
    StringBuffer sqlString = new StringBuffer();
    ArrayList tableList = new ArrayList();
    
    if (root == null)
      return "";

    // Build a stack of operator values
    Stack opStack = new Stack();
    // Children are pushed in index order and popped in reverse, which sets the order of FROM
    // tables and WHERE terms.
    opStack.push(root);

    // Go through the values and process depending on what we have
    while (!opStack.empty())
    {
      LQNode curNode = (LQNode)opStack.pop();
      int nodeType = curNode.getType();
         
      // the output relation
      if (nodeType == PROJECTION)
      {
        if (SELECT_clause.length() != 0)
          SELECT_clause.append(curNode.generateSQL());
        else
          SELECT_clause.append("SELECT "+curNode.generateSQL());
      }
      else if (nodeType == DUPLICATE_ELIMINATION)   // distinct
        SELECT_clause.append("SELECT "+curNode.generateSQL()+" ");
        
      // the SELECTION part
      else if (nodeType == SELECTION)
      {
        if (!((LQSelNode)curNode).bHavingCondition)
        {
          if (WHERE_clause.length() == 0)
            WHERE_clause.append(" WHERE "+curNode.generateSQL());
          else
            WHERE_clause.append(" AND "+curNode.generateSQL());
        }
        else
          HAVING_clause.append(" HAVING "+curNode.generateSQL());
      }

      // the JOIN part
      else if (nodeType == JOIN)
      {
        if (WHERE_clause.length() == 0)
          WHERE_clause.append(" WHERE "+curNode.generateSQL());
        else
          WHERE_clause.append(" AND "+curNode.generateSQL());
      }
      
      // the FROM part
      else if (nodeType == TABLE || nodeType == IDENTIFIER)
      {
        if (FROM_clause.length() == 0)
          FROM_clause.append(" FROM "+curNode.generateSQL());
        else
          FROM_clause.append(", "+curNode.generateSQL());
          
        tableList.add(curNode.getContent());
      }
        
      // the ORDER BY 
      else if (nodeType == ORDERBY)
      {
        if (ORDERBY_clause.length() == 0)
          ORDERBY_clause.append(" ORDER BY "+curNode.generateSQL());
        else
          ORDERBY_clause.append(", "+curNode.generateSQL());
      }
        
      // the GROUP BY 
      else if (nodeType == GROUPBY)
      {
        if (!((LQGroupByNode) curNode).isEmptyGrouping())
        {
          if (GROUPBY_clause.length() == 0)
            GROUPBY_clause.append(" GROUP BY "+curNode.generateSQL());
          else
            GROUPBY_clause.append(", "+curNode.generateSQL());
        }
      }
        
      // Others, just go though it
      for (int i=0; i<curNode.getNumChildren(); i++)
        opStack.push( curNode.getChild(i) );
    }
          
    // no special requirement for the SELECT SQL body
    if (SELECT_clause.length() == 0)
    {
      SELECT_clause.append("SELECT ");
      // list every source field of every table
      for (int i=0; i<tableList.size(); i++)
      {
        AnnotatedSourceTable ast = (AnnotatedSourceTable)tableList.get(i);

        HashMap sourceFields = ast.getSourceFields();
        Iterator fields = sourceFields.values().iterator();
        while (fields.hasNext())
        {
          AnnotatedSourceField asf = (AnnotatedSourceField)fields.next();
          SELECT_clause.append(asf.getColumnName());
          if (fields.hasNext())
            SELECT_clause.append(",");
        }

        if (i< tableList.size()-1)
          SELECT_clause.append(",");
      }
    }
    
    // combine all the SQL parts together
    sqlString.append(SELECT_clause+"\n"+FROM_clause);

    if (WHERE_clause.length()>0)
      sqlString.append("\n"+WHERE_clause);
    if (GROUPBY_clause.length()>0)
      sqlString.append("\n"+GROUPBY_clause);
    if (HAVING_clause.length()>0)
      sqlString.append("\n"+HAVING_clause);
    if (ORDERBY_clause.length()>0)
      sqlString.append("\n"+ORDERBY_clause);

    return sqlString.toString();
  }
}
