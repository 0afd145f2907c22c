package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceKey;
import unity.globalschema.GlobalSchema;
import unity.parser.ASTAs;
import unity.parser.ASTFunction;
import unity.parser.ASTGroupby;
import unity.parser.ASTHaving;
import unity.parser.ASTInteger;
import unity.parser.ASTMyID;
import unity.parser.ASTOrderby;
import unity.parser.ASTReal;
import unity.parser.ASTSQLPattern;
import unity.parser.ASTSelect;
import unity.parser.ASTString;
import unity.parser.ASTUnary;
import unity.parser.ASTWhere;
import unity.parser.SimpleNode;

/** Builds the logical query tree for a subquery */
public class LQTreeBuilder implements LQTreeConstants {

    private ArrayList joinList;
    
    private SubQuery subQuery;

    private boolean oneDatabaseQuery;

    public LQTree BuildLQTree(SubQuery sq, SimpleNode ptRoot,
            GlobalSchema gs, HashMap tableLookup,
            HashMap attrLookup) throws SQLException {
        subQuery = sq;
        oneDatabaseQuery = sq.numDatabases() == 1;
        SimpleNode gbNode = null, obNode = null, slNode = null, pjNode = null;
        for (int i = 0; i < ptRoot.jjtGetNumChildren(); i++) {
            SimpleNode child = (SimpleNode) ptRoot.jjtGetChild(i);
            if (child instanceof ASTSelect)
                pjNode = child;
            else if (child instanceof ASTWhere)
                slNode = child;
            else if (child instanceof ASTOrderby)
                obNode = child;
            else if (child instanceof ASTGroupby)
                gbNode = child;
        }
        // Table nodes must exist before any clause is built. In a cross-database query every field
        // reference adds itself to its table's projection node, and that node is created here and
        // stored in the table ref.
        buildTableNodes();
        
        LQGroupByNode lqGroupBy = null;
        // GROUP BY is built before the projection because aggregates in the select list are
        // registered on this node and replaced by references to it. With no GROUP BY clause, an
        // empty node still collects them.
        if (gbNode != null) {
            lqGroupBy = buildGroupByNode(gbNode);
        } else {
            lqGroupBy = new LQGroupByNode(); // empty group by node
        }
        
        LQNode bottomNode = null; // bottom of tree under construction
        LQNode lqtroot = buildProjectionNode(pjNode, lqGroupBy);
        LQProjNode lqProjNode = (LQProjNode) lqtroot;
        
        // If a HAVING selection exists, it is the group by node's parent and is attached instead.
        // The order is then projection, HAVING, group by.
        if (!lqGroupBy.isEmpty()) {
            // Check to see if there is a select node above the group by node.
            LQNode lqTopNode = (lqGroupBy.getParent() == null ? lqGroupBy
                    : lqGroupBy.getParent());
            // Insert the group by node under the projection node:
            lqTopNode.setParent(lqtroot);
            lqtroot.addChild(lqTopNode);
        }
        
        // DISTINCT clause
        if (((ASTSelect) pjNode).getDistinct()) {
            // The duplicate-eliminating node goes above the projection and becomes the new root.
            LQDupElimNode dupElimNode = new LQDupElimNode();
            dupElimNode.addChild(lqtroot);
            lqtroot.setParent(dupElimNode);
            lqtroot = dupElimNode;
        }
        LQTree lqTree = new LQTree(lqtroot); 
        
        if (lqtroot.getNumChildren() > 0) {
            bottomNode = lqtroot;
            // Following child 0 each time passes through the HAVING selection (if any) and the
            // group by node. WHERE selections and tables therefore end up beneath the grouping.
            while (bottomNode.getNumChildren() > 0) {
                // Follow the first child down to the bottom
                bottomNode = bottomNode.getChild(0); 
            }
        } else {
            bottomNode = lqtroot;
        }
        
        // This is reset before the WHERE clause is processed, since createJoinNode appends to this
        // list.
        joinList = new ArrayList();
        
        if(slNode != null) { 
            LQSelNode selNode = buildConditionNodes((SimpleNode) slNode.jjtGetChild(0), bottomNode);
            if(selNode != null) {
                bottomNode = selNode;
            }
            // if selnode null, then no change to bottomNode
        }
        
        // Tables are connected only after the WHERE clause. Join conditions set the parents of
        // table nodes, and connectTableNodes puts any table node without a parent into a
        // cross-product.
        connectTableNodes(bottomNode);
        lqTree.setJoinList(joinList);
        
        if (obNode != null) {
            //create and attach orderby node
            LQOrderByNode lqOrderBy = buildOrderByNode(obNode, lqProjNode, lqGroupBy);
            // projectLast is true only when some ORDER BY field is not among the projected
            // expressions.
            if (!lqOrderBy.getProjectLast()) {
                // ORDER BY goes above the current root, therefore need to
                // add a new root
                LQNode curRoot = lqTree.getRoot();
                curRoot.setParent(lqOrderBy);
                lqOrderBy.addChild(curRoot);
                lqTree.setRoot(lqOrderBy);
            } else {
                // ORDER BY uses fields that are not projected, so it goes
                // directly below the root
                LQNode curRoot = lqTree.getRoot();
                // The order node is spliced between the root and its first child, and the root
                // stays in place.
                LQNode childNode = curRoot.getChild(0);
                childNode.setParent(lqOrderBy);
                lqOrderBy.addChild(childNode);
                curRoot.setChild(0, lqOrderBy);
                lqOrderBy.setParent(curRoot);
            }
        }
        // This runs last, so only table projections that no clause added a field to are given key
        // fields.
        finalValidate(subQuery);
        return lqTree;
    }

    private void finalValidate(SubQuery subQuery) {
        if (!oneDatabaseQuery) {
            // We are doing a cross-database query.
            // Table projection nodes without expressions project the
            // primary key fields of their table.
            HashMap trefs = subQuery.getTableRefs();
            Iterator it = trefs.entrySet().iterator();
            while (it.hasNext()) {
                GQTableRef tref = (GQTableRef) ((Map.Entry) it.next())
                        .getValue();
                LQNode n = tref.getNode();
                if (n instanceof LQProjNode) {
                    LQProjNode tblProjNode = (LQProjNode)tref.getNode();
                    // A table projection that is still empty after all clauses (no field of that
                    // table was used) gets the table's primary key fields. A table without a
                    // primary key keeps an empty projection.
                    if (tblProjNode.getExpressions().size() == 0) {
                        AnnotatedSourceKey ask = 
                            (AnnotatedSourceKey) tref.getTable().getPrimaryKey();
                        if (ask != null) {
                            ArrayList keyFields = ask.getFields();
                            for (int i = 0; i < keyFields.size(); i++) {
                                AnnotatedSourceField asf = 
                                    (AnnotatedSourceField) keyFields.get(i);
                                LQExprNode keyField = new LQExprNode();
                                String fieldName = asf.getName();
                                GQFieldRef gqf = new GQFieldRef(asf, 
                                    fieldName, fieldName, tref);
                                // This uses type 100, the same type BuildExpressionNode gives
                                // field identifiers.
                                keyField.setType(IDENTIFIER);
                                keyField.setContent(gqf);
                                ((LQProjNode)n).addExpression(keyField);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Children are expressions, each optionally followed by a direction token; a missing token
     * means ASC. For example, [a, dsctoken, b] yields a DESC and b ASC.
     */
    private LQOrderByNode buildOrderByNode(SimpleNode obNode, LQProjNode lqProjNode, LQGroupByNode groupByNode) throws SQLException {
        LQOrderByNode orderByNode = new LQOrderByNode();
        for (int i = 0; i < obNode.jjtGetNumChildren(); i++) {
            SimpleNode sn = (SimpleNode) obNode.jjtGetChild(i);
            LQExprNode en = BuildExpressionNode(ORDERBY, sn, 0, groupByNode);
            // Once projectLast is set it stays set, and later expressions skip this check. The
            // whole expression text is looked up first, then each field name inside it.
            if (!orderByNode.getProjectLast()
                    && !lqProjNode.hasExpression(en.toString())) {
                // If a field used in the expression is not projected,
                // the ORDER BY must be done before the projection:
                ArrayList fieldRefs = LQNode.getAllExprNodes(en);
                int j = 0;
                for (; j < fieldRefs.size(); j++) {
                    LQExprNode e = (LQExprNode) fieldRefs.get(j);
                    if (e.getContent() instanceof GQFieldRef) {
                        GQFieldRef fref = (GQFieldRef) e.getContent();
                        if (!lqProjNode.hasExpression(fref.getName()))
                            orderByNode.setProjectLast(true);
                    }
                }
            }
            // Determine if ASC/DESC specified: 
            i++;
            if (i >= obNode.jjtGetNumChildren()) {
                orderByNode.addExpression(en, "ASC");
                // An expression without a token here was the last child, so the loop ends.
                break;
            }
            SimpleNode sn1 = (SimpleNode) obNode.jjtGetChild(i);
            String ptype1 = sn1.toString();
            if (ptype1.toLowerCase().equals("dsctoken")) {
                orderByNode.addExpression(en, "DESC");
            } else if (ptype1.toLowerCase().equals("asctoken")) {
                orderByNode.addExpression(en, "ASC");
            } else {
                orderByNode.addExpression(en, "ASC");
                // Must reset i in absence of ASC/DESC token since we read one 
                // extra child above.
                i--;
            }
        }
        return orderByNode;
    }

    private LQGroupByNode buildGroupByNode(SimpleNode gbNode)
            throws SQLException {
        LQGroupByNode groupByNode = new LQGroupByNode();
        for (int i = 0; i < gbNode.jjtGetNumChildren(); i++) {
            SimpleNode sn = (SimpleNode) gbNode.jjtGetChild(i);
            if (!(sn instanceof ASTHaving)) {
                // Type 5 keeps aggregates in the grouping list as they are rather than turning
                // them into references.
                LQExprNode en = BuildExpressionNode(GROUPBY, sn, 0, null);
                groupByNode.addGroupByExpression(en);
            } else {
                LQSelNode selNode =
                    buildHavingNode((SimpleNode) (sn.jjtGetChild(0)),
                            groupByNode);
                // The HAVING selection sits above the group by node and is left without a parent,
                // so BuildLQTree can attach it under the projection.
                groupByNode.setParent(selNode);
                selNode.setParent(null);
                selNode.addChild(groupByNode);
            }
        }
        return groupByNode;
    }

    private LQProjNode buildProjectionNode(SimpleNode pjNode,
            LQGroupByNode groupByNode) throws SQLException {
        LQProjNode projNode = new LQProjNode();
        // Any "*" in the first child's text selects every field of the subquery, once even when it
        // is kept under several names. Columns follow HashMap iteration order, which is unspecified.
        if (pjNode.jjtGetChild(0).toString().indexOf("*") >= 0) {
            // SELECT * (i.e., project all fields)
            HashMap hFields = subQuery.getFieldRefs();
            Iterator itField = hFields.keySet().iterator();
            while (itField.hasNext()) {
                LQExprNode lqAddNode = new LQExprNode();
                String strFieldName = (String) itField.next();
                GQFieldRef gqf = (GQFieldRef) hFields.get(strFieldName);
                lqAddNode.setType(IDENTIFIER);
                lqAddNode.setContent(gqf);
                projNode.addNoDupExpression(lqAddNode);
                // In a cross-database query, each projected field is also added once to its own
                // table's projection.
                if (!oneDatabaseQuery) {
                    GQTableRef tref = gqf.getTable();
                    LQProjNode tblProjNode = (LQProjNode)tref.getNode();
                    tblProjNode.addNoDupExpression(lqAddNode);
                }
            }
        } else {
            LQExprNode en = null;
            SimpleNode snCurrent = (SimpleNode) pjNode.jjtGetChild(0);
            // The loop reads one item ahead because an AS node follows the expression it renames.
            // The parse tree is changed in place: [a, AS x, b] becomes [AS(a, x), b], so child i
            // is then the next unprocessed item.
            for (int i = 1; i < pjNode.jjtGetNumChildren(); i++) {
                SimpleNode snAhead = (SimpleNode) pjNode.jjtGetChild(i);
                if (snAhead instanceof ASTAs) {
                    // Rewrite AS node to have the current expression
                    // as its left child
                    pjNode.jjtRemoveChild(i - 1);
                    snCurrent.jjtSetParent(snAhead);
                    snAhead.InsertChild(0, snCurrent);
                    en = BuildExpressionNode(PROJECTION, snAhead, 0, groupByNode);
                    if (i < pjNode.jjtGetNumChildren()) {
                        snCurrent = (SimpleNode)pjNode.jjtGetChild(i);
                    }
                    else {
                        snCurrent = null;
                    }
                } else {
                    // No AS follows, so just process snCurrent
                    en = BuildExpressionNode(PROJECTION, snCurrent, 0, groupByNode);
                    snCurrent = snAhead;
                }
                projNode.addExpression(en);
            }
            if (snCurrent != null) {
                // Process the last remaining item of the select list
                en = BuildExpressionNode(PROJECTION, snCurrent, 0, groupByNode);
                projNode.addExpression(en);
            }
        }
        // Each projected expression is checked against the grouping; validateField may throw.
        if (!groupByNode.isEmpty()) {
            // We have a GROUP BY clause, so we need to validate
            validateProjectionNode(projNode, groupByNode);
        }
        return projNode;
    }

    private void validateProjectionNode(LQProjNode projNode,
            LQGroupByNode groupByNode)
            throws SQLException {
        ArrayList expr = projNode.getExpressions();
        for (int i = 0; i < expr.size(); i++) {
            LQExprNode en = (LQExprNode)expr.get(i);
            groupByNode.validateField(en);
        }
    }

    /**
     * type identifies the calling clause: 1 for the select list, 4 for ORDER BY, 5 for GROUP BY, 9
     * for HAVING, 207 for WHERE; 200 and 208 get the MATCH/FILTER handling. When an aggregate
     * appears with a type other than 5, 200 or 208, groupByNode must be a non-null LQGroupByNode.
     * For a type 208 function other than GetValue, it must be an LQMergeNode.
     */
    public LQExprNode BuildExpressionNode(int type, SimpleNode sn,
            int iStartChild, LQNode groupByNode) throws SQLException {
        LQExprNode lqReturnNode = new LQExprNode();
        String exprText = sn.toString();
        if (sn instanceof ASTMyID) {
            lqReturnNode.setType(IDENTIFIER);
            if (type == MERGE || type == FILTER) {
                // This drops the fixed 12-character prefix of the identifier node's text. The name
                // is lowercased, so lookups ignore case.
                String fullQualifiedName = exprText.substring(12).toLowerCase();
                lqReturnNode.setContent(fullQualifiedName);
                // Fields in MATCH/FILTER are not validated here.
            }
            else {
                String fullQualifiedName = exprText.substring(12).toLowerCase();
                if (!fullQualifiedName.equals("*")) {
                    GQFieldRef fref = subQuery.getFieldRef(fullQualifiedName);
                    if (fref == null)
                        throw new SQLException("Invalid field reference: " +
                                               fullQualifiedName);
                    lqReturnNode.setContent(fref);
                    // Each referenced field is added once to its table's projection, so the base
                    // table supplies every column the query uses.
                    if (!oneDatabaseQuery) {
                        GQTableRef tref = fref.getTable();
                        LQProjNode tblProjNode = (LQProjNode)tref.getNode();
                        tblProjNode.addNoDupExpression(lqReturnNode);
                    }
                } else {
                    lqReturnNode.setContent("*");
                    lqReturnNode.setType(STRING);
                    // "*" is accepted only when the parent node's text contains "count", as in
                    // COUNT(*).
                    if (sn.jjtGetParent().toString().indexOf("count") < 0)
                        throw new SQLException("* can only be used with aggregate" +
                                               " function count not: " +
                                               sn.jjtGetParent().toString());
                }
            }
        } else if (sn instanceof ASTAs) {
            if (type != PROJECTION && type != MERGE) {
                throw new SQLException("Renaming using AS only allowed in " + 
                                       "SELECT/MATCH clause.");
            }
            SimpleNode rightChild = (SimpleNode) sn.jjtGetChild(1);
            if (!(rightChild instanceof ASTMyID)) {
                    throw new SQLException("Renaming using AS requires " +
                                           "identifier on right-hand side.");
            }
            
            lqReturnNode.setType(AS_IDENTIFIER);
            LQExprNode lc = BuildExpressionNode(type, (SimpleNode) sn
                    .jjtGetChild(0), 0, groupByNode);
            
            lqReturnNode.addChild(lc);
            LQExprNode rc = new LQExprNode();
            rc.setType(IDENTIFIER);
            // The new name keeps its case, whereas field references are lowercased.
            String newName = sn.jjtGetChild(1).toString().substring(12);
            rc.setContent(newName);
            lqReturnNode.addChild(rc);
        } else if (sn instanceof ASTHaving) {
            // Nothing to build for a HAVING node here
        } else if (sn instanceof ASTFunction) {
            String strFunctionName = sn.toString();
            // The function name is the text after the first ':', trimmed.
            strFunctionName = strFunctionName.substring(strFunctionName.indexOf(":") + 1).trim();
            lqReturnNode.setContent(strFunctionName);
            int numParam = sn.jjtGetNumChildren();
            for (int i = 0; i < numParam; i++) {
                LQExprNode lqParmeter = BuildExpressionNode(type, (SimpleNode) sn.jjtGetChild(i), 0, groupByNode);
                lqReturnNode.addChild(lqParmeter);
            }
            // Aggregates are deduplicated. If an equal aggregate is already registered on the
            // group by node, it is reused, so the same aggregate in SELECT and HAVING yields two
            // reference nodes (type 120) to one saved node.
            if (LQGroupByNode.isAggregateFunction(strFunctionName) && type != MERGE && type != FILTER) {
                // Set the type to agg. fun. in order to gen. group by expr. list
                lqReturnNode.setType(AGGREGATEFUNCTION);
                // In the GROUP BY list itself, the aggregate node is returned without being
                // replaced by a reference.
                if (type != GROUPBY) {
                    // Create an aggregate reference and return that
                    LQExprNode saved = ((LQGroupByNode)groupByNode).findAggregateFunction(lqReturnNode);
                    if (saved == null) {
                        // This is a new one, add to group by node 
                        ((LQGroupByNode)groupByNode).addAggregateFunction(lqReturnNode);
                        saved = lqReturnNode;
                    }
                    lqReturnNode = new LQExprNode();
                    lqReturnNode.setType(EXPRESSION);
                    lqReturnNode.setContent(saved);
                    lqReturnNode.setReference(null);
                }
                return lqReturnNode;
            } else if (type == MERGE || type == FILTER) {
                lqReturnNode.setType(MATCHFUNCTION);
                if (type == FILTER) {
                    if (strFunctionName.equalsIgnoreCase("GetValue")) {
                        // GetValue needs no lookup
                        lqReturnNode.setType(FUNCTION);
                        return lqReturnNode;
                    } // else for all other functions a lookup must succeed...
                    LQExprNode saved = ((LQMergeNode)groupByNode).findMatchFunction(lqReturnNode);
                    if (saved == null) {
                        throw new SQLException("Invalid field reference in FILTER clause: " + exprText);
                    }
                    lqReturnNode = new LQExprNode();
                    lqReturnNode.setType(EXPRESSION);
                    lqReturnNode.setContent(saved);
                    lqReturnNode.setReference(null);
                }
                return lqReturnNode;
            }
            // Other functions keep their parameters as children.
            lqReturnNode.setType(FUNCTION);
            return lqReturnNode;
        } else if (sn instanceof ASTInteger || sn instanceof ASTReal || sn instanceof ASTString) {
            // The value is the text after the first ':', trimmed.
            String constantVal = exprText.substring(exprText.indexOf(":") + 1).trim();
            if (sn instanceof ASTInteger) {
                lqReturnNode.setType(INTEGER);
                // An integer literal outside the int range makes the Integer constructor throw
                // NumberFormatException.
                lqReturnNode.setContent(new Integer(constantVal));
            } else if (sn instanceof ASTReal) {
                lqReturnNode.setType(REAL);
                lqReturnNode.setContent(new Double(constantVal));
            } else {
                lqReturnNode.setType(STRING);
                lqReturnNode.setContent(constantVal);
            }
        } else if (sn instanceof ASTSQLPattern) {
            String patternVal = exprText.substring(exprText.indexOf(":") + 1).trim();
            lqReturnNode.setType(SQLPATTERN);
            lqReturnNode.setContent(patternVal);
        } else if (sn instanceof ASTUnary) {
            // The sign is read at index 7 of the node's text. For example, -x is built as x * -1:
            // a type 126 node with children x and the integer -1.
            if (exprText.charAt(7) == '-') {
                // Unary minus becomes a multiplication by -1
                LQExprNode leftExpr = BuildExpressionNode(type, (SimpleNode) sn.jjtGetChild(0), 0, groupByNode);
                LQExprNode rightExpr = new LQExprNode();
                rightExpr.setType(INTEGER);
                rightExpr.setContent(new Integer(-1));
                lqReturnNode.setType(ARITHMETICFUNCTION);
                lqReturnNode.setContent("*");
                lqReturnNode.addChild(leftExpr);
                lqReturnNode.addChild(rightExpr);
            }
        } else {
            // Arithmetic expression: operands alternate with operators,
            // folded left to right
            LQExprNode leftExpr = BuildExpressionNode(type, (SimpleNode) sn.jjtGetChild(0), 0, groupByNode);
            LQExprNode opNode = null;
            for (int i = 1; i < sn.jjtGetNumChildren(); i += 2) {
                LQExprNode rightExpr = BuildExpressionNode(type, (SimpleNode) sn.jjtGetChild(i + 1), 0, groupByNode);
                opNode = new LQExprNode();
                opNode.setType(ARITHMETICFUNCTION);
                String strFunctionNotation = sn.jjtGetChild(i).toString();
                strFunctionNotation = strFunctionNotation.substring(strFunctionNotation.indexOf(":") + 1).trim();
                opNode.setContent(strFunctionNotation);
                opNode.addChild(leftExpr);
                opNode.addChild(rightExpr);
                leftExpr = opNode;
            }
            return opNode;
        }
        return lqReturnNode;
    }

    private void buildTableNodes() {
        HashMap tableRefs = subQuery.getTableRefs();
        Iterator it = tableRefs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            GQTableRef tref = (GQTableRef) entry.getValue();
            LQExprNode tblNode = new LQExprNode();
            // Each table ref gets a leaf node holding the ref, with its parent database as
            // reference. Join nodes later compare these references.
            tblNode.setType(TABLE);
            tblNode.setContent(tref);
            tblNode.setReference(tref.getParentDB());
            tref.setNode(tblNode);
            if (!oneDatabaseQuery) {
                // Enclose the base table in a project operator
                // so that anything above the base table in a query tree
                // will have the proper projection already in effect
                LQProjNode projNode = new LQProjNode();
                projNode.addChild(tblNode);
                tblNode.setParent(projNode);
                // The table ref now points to the projection, so joins, connectTableNodes and
                // finalValidate all work on this wrapper rather than on the bare table node.
                tref.setNode(projNode);
            }
        }
    }

    /** Attaches the table nodes, join trees and cross-products
      * below parentNode */
    private void connectTableNodes(LQNode parentNode) {
        HashMap tableRefs = subQuery.getTableRefs();
        Iterator tables = tableRefs.keySet().iterator();
        // With a single table ref, its node is attached directly, since a join needs two refs.
        if (tableRefs.size() == 1) {
            // a single table with no joins
            LQNode tableNode = ((GQTableRef) tableRefs
                    .get(tables.next())).getNode();
            tableNode.setParent(parentNode);
            parentNode.addChild(tableNode);
        } else {
            LQProductNode productNode = new LQProductNode();
            HashMap joinTreeRoots = new HashMap();
            while (tables.hasNext()) {
                String tableRefName = (String) tables.next();
                // map join tree roots with the table refs that
                // refer to them
                LQNode tableNode = ((GQTableRef) tableRefs.get(tableRefName))
                        .getNode();
                if (tableNode.getParent() == null) {
                    // There are no joins for this table ref, so
                    // include in cross-product:
                    productNode.addChild(tableNode);
                    tableNode.setParent(productNode);
                } else {
                    LQNode tmp = tableNode;
                    while (tmp.getParent() != null)
                        tmp = tmp.getParent();
                    // Several tables can share one join tree, so each root is recorded once, keyed
                    // by its content.
                    if (!joinTreeRoots.containsKey(tmp.getContent())) {
                        joinTreeRoots.put(tmp.getContent(), tmp);
                    }
                }
            }
            // The product node is skipped only when every table sits in one join tree.
            if ((joinTreeRoots.size() != 1) || (productNode.getNumChildren() != 0)) {
                // Either we have more than one join tree or we
                // have a cross-product, so all join trees go
                // under the product node
                Iterator roots = joinTreeRoots.keySet().iterator();
                while (roots.hasNext()) {
                    LQNode joinTreeRootNode = (LQNode) joinTreeRoots.get(roots
                            .next());
                    joinTreeRootNode.setParent(productNode);
                    productNode.addChild(joinTreeRootNode);
                }
                // nest the children into a tree of product nodes
                if (productNode.getNumChildren() > 2) {
                    int numChildren = productNode.getNumChildren();
                    LQProductNode newPNode = new LQProductNode();
                    LQNode tmp = productNode.getChild(numChildren - 1);
                    tmp.setParent(newPNode);
                    newPNode.addChild(tmp);
                    tmp = productNode.getChild(numChildren - 2);
                    tmp.setParent(newPNode);
                    newPNode.addChild(tmp);
                    // The higher index is removed first, so numChildren - 2 still names the
                    // intended child. For example, [A, B, C] becomes [A, product(C, B)].
                    productNode.removeChild(numChildren - 1);
                    productNode.removeChild(numChildren - 2);

                    LQProductNode lastPNode = newPNode;
                    while (productNode.getNumChildren() > 1) {
                        numChildren = productNode.getNumChildren();
                        newPNode = new LQProductNode();
                        tmp = productNode.getChild(numChildren - 1);
                        tmp.setParent(newPNode);
                        newPNode.addChild(tmp);
                        productNode.removeChild(numChildren - 1);
                        newPNode.addChild(lastPNode);
                        lastPNode.setParent(newPNode);
                        lastPNode = newPNode;
                    }
                    productNode.addChild(lastPNode);
                    lastPNode.setParent(productNode);
                }
                productNode.setParent(parentNode);
                parentNode.addChild(productNode);
            } else {
                // There is only one join tree, attach it
                Iterator roots = joinTreeRoots.keySet().iterator();
                LQNode joinTreeRootNode = (LQNode) joinTreeRoots.get(roots
                        .next());
                joinTreeRootNode.setParent(parentNode);
                parentNode.addChild(joinTreeRootNode);
            }
        }
    }
    /* 
     * Turns the WHERE condition into join nodes and a chain of
     * selection nodes below parentNode; returns the lowest selection
     * node, or null if none was created.
     */
    private LQSelNode buildConditionNodes(SimpleNode cn, LQNode parentNode) throws SQLException {
        // This stays null when every condition is a join, and the caller then leaves its bottom
        // node unchanged.
        LQSelNode selNode = null;
        String cnType = cn.toString().toLowerCase();

        // Only a top-level AND is split into conjuncts. A join-shaped equality nested under OR or
        // NOT stays part of a selection condition.
        if (cnType.equals("and")) {
            // Each child is either a join condition or becomes
            // its own selection node, chained one below the other.
            LQNode prevNode = parentNode;
            int numChildren = cn.jjtGetNumChildren();
            for (int k = 0; k < numChildren; k++) {
                SimpleNode condNode = (SimpleNode) cn.jjtGetChild(k);
                if (isJoinCondition(condNode)) {
                    createJoinNode(condNode);
                }
                else {
                    selNode = new LQSelNode();
                    selNode.setCondition(buildConditionNode(condNode, JOIN, null));
                    selNode.setParent(prevNode);
                    prevNode.addChild(selNode);
                    prevNode = selNode;
                }
            }
            // values from the final child wanted:            
            return selNode;
        } else {
            // We have one condition that is either a join condition or not
            if (isJoinCondition(cn)) {
                createJoinNode(cn);
            } else {
                // Not a join condition, so just create a
                // single selection node:
                selNode = new LQSelNode();
                selNode.setCondition(buildConditionNode(cn, JOIN, null));
                selNode.setParent(parentNode);
                parentNode.addChild(selNode);
            }
        }
        return selNode;
    }

    private LQSelNode buildHavingNode(SimpleNode cn, LQGroupByNode groupByNode)
            throws SQLException {
        LQSelNode selNode = new LQSelNode();
        // Type 9 lets aggregates in the condition resolve to the group by node's saved aggregates.
        selNode.setHavingCondition(true);
        selNode.setCondition(buildConditionNode(cn, HAVING, groupByNode));
        return selNode;
    }

    private void createJoinNode(SimpleNode condNode) throws SQLException {
        // Both sides are identifiers (checked by isJoinCondition);
        // the field names follow the "ident" prefix.
        String leftExpr = ((SimpleNode)condNode.jjtGetChild(0)).
        toString().substring(12).toLowerCase();
        // This relies on isJoinCondition having checked that both fields exist, because the field
        // refs below are dereferenced without a null check.
        String rightExpr = ((SimpleNode)condNode.jjtGetChild(1)).
        toString().substring(12).toLowerCase();
        String operator = condNode.toString().substring(15);
        String joinConditionText = leftExpr + " " + operator + " " + rightExpr;

        LQCondNode joinCondition = buildConditionNode(condNode, JOIN, null);

        // build a new join node
        GQFieldRef leftfref = subQuery.getFieldRef(leftExpr); 
        GQFieldRef rightfref = subQuery.getFieldRef(rightExpr);
        LQNode table1Node =
            subQuery.getTableRef(
                    leftfref.getTable().getReferenceName()).getNode();
        LQNode table2Node =
            subQuery.getTableRef(
                    rightfref.getTable().getReferenceName()).getNode();
        LQJoinNode joinNode ;
        LQNode root1 = table1Node, root2 = table2Node;
        while (root1.getParent() != null)
            root1 = root1.getParent();
        while (root2.getParent() != null)
            root2 = root2.getParent();
        // A new join node is made while the two tables are in different join trees (or not yet
        // joined). If both are already in one join tree, the condition is ANDed into a join of it.
        if (root1 != root2) {
            // At first occurence of one of the join tables, or to join two join
            // trees, just create a new join node (and add to list of all join nodes):
            LQJoinNode jn = new LQJoinNode();
            jn.setContent(joinConditionText);
            jn.setCondition(joinCondition);
            jn.addChild(table1Node);
            jn.addChild(table2Node);
            joinList.add(jn);

            // Now, insert a new Node in the tree, with this join condition,
            // above the roots of both tables' trees.
            while (table1Node.getParent() != null) {
                table1Node = table1Node.getParent();
            }
            while (table2Node.getParent() != null) {
                table2Node = table2Node.getParent();
            }

            joinNode = new LQJoinNode();
            joinNode.setContent(joinConditionText);
            joinNode.setCondition(joinCondition);
            joinNode.addChild(table1Node);
            joinNode.addChild(table2Node);
            table1Node.setParent(joinNode);
            table2Node.setParent(joinNode);
        } else { // we have multiple join conditions
            // we create an AND node
            ArrayList ancestors1 = new ArrayList();
            while (table1Node.getParent() != null) {
                ancestors1.add( 0, table1Node.getParent() );
                table1Node = table1Node.getParent();
            }
            ArrayList ancestors2 = new ArrayList();
            while (table2Node.getParent() != null) {
                ancestors2.add( 0, table2Node.getParent() );
                table2Node = table2Node.getParent();
            }
            int i = 0;
            while(i < ancestors1.size() && i < ancestors2.size() &&
                    ancestors1.get(i) == ancestors2.get(i)) {
                i++;
            }
            i--;
            // The join we want to 'AND' with is now at position i
            // (i.e., the lowest parent join node in common between 
            // the 2 lists (could be as early as 0))
            joinNode = (LQJoinNode)ancestors1.get(i);
            String joinConditionTextOld = (String)joinNode.getContent();
            LQCondNode joinConditionOld = joinNode.getCondition();

            joinNode.setContent(joinConditionTextOld + " AND " + joinConditionText);
            LQCondNode newCondition = new LQCondNode();
            newCondition.setType(AND);
            newCondition.setContent("AND");
            // The new condition becomes the left child and the previous condition the right.
            newCondition.addChild(joinCondition);
            newCondition.addChild(joinConditionOld);
            joinNode.setCondition(newCondition);

            // still need to update original entry in joinList...
            // find the entry with the old condition and replace it:
            for (i = 0; i < joinList.size(); i++) {
                LQJoinNode jn = (LQJoinNode)joinList.get(i);
                // The entry is matched by identity. Its condition is the same object the tree's
                // join node was given when both were created.
                if (jn.getCondition() == joinConditionOld) {
                    jn.setCondition(newCondition);
                    jn.setContent(joinConditionTextOld + " AND " + joinConditionText);
                    break;
                }
            }
        }
        // the join node gets the reference shared by both sides:
        if (table1Node.getReference() == table2Node.getReference()) {
            joinNode.setReference(table1Node.getReference());
        } else {
            // joinNode is defined over more than one reference:
            joinNode.setReference(null);
        }
    }

    // Build a filter condition tree
    public LQCondNode buildConditionNode(SimpleNode cn, int optype, LQNode groupByNode) throws SQLException {
        LQCondNode condNode = new LQCondNode();
        int type;
        String content = "";
        
        String cnType = cn.toString().toLowerCase();
        
        if (cnType.equals("or")) {
            type = OR;
            content = "OR";
        } else if (cnType.equals("and")) {
            type = AND; 
            content = "AND";
        } else if (cnType.equals("not")) {
            type = NOT;
            content = "NOT";
        } else if (cnType.equals("xor")) {
            type = XOR;
            content = "XOR";
        } else {
            type = -1;
        }
        
        if (type == NOT) {
            SimpleNode pp = (SimpleNode) cn.jjtGetChild(0);
            LQCondNode lcn = buildConditionNode(pp, optype, groupByNode);
            condNode.addChild(lcn);
            lcn.setParent(condNode);
        } else if (type == OR || type == AND || type == XOR) {
            // The node may have more than two children, so
            // split it up into nested binary nodes
            int number = cn.jjtGetNumChildren();
            // With n children the node folds left: a OR b OR c becomes ((a OR b) OR c).
            condNode = buildConditionNode((SimpleNode) cn.jjtGetChild(0), optype, groupByNode);
            for (int k = 1; k < number; k++) {
                LQCondNode c = buildConditionNode((SimpleNode) cn.jjtGetChild(k), optype, groupByNode);
                LQCondNode temp = new LQCondNode();
                temp.addChild(condNode);
                temp.addChild(c);
                temp.setType(type);
                temp.setContent(content);
                condNode = temp;
            }
        } else {
            // IN gets type 113 and no operand children.
            if (cnType.equals("in")) {
                // IN conditions get no children here
                type = IN;
                content = "IN";
            } else {
                type = COMPARISON_OP;
                SimpleNode leftChild = (SimpleNode) cn.jjtGetChild(0);
                SimpleNode rightChild = (SimpleNode) cn.jjtGetChild(1);
                // The operator is the text from index 15 on, one character past the 14-character
                // "comparison_op:" prefix.
                String operator = cn.toString().substring(15);
                content = operator;
                LQExprNode lcn = BuildExpressionNode(optype, leftChild, 0, groupByNode);
                LQExprNode rcn = BuildExpressionNode(
                        optype, rightChild, 0, groupByNode);
                condNode.addChild(lcn);
                lcn.setParent(condNode);
                condNode.addChild(rcn);
                rcn.setParent(condNode);
            }
        }
        condNode.setType(type);
        condNode.setContent(content);
        return condNode;
    }

    /* Examines both child nodes of condition node:
     * If both child nodes are identifier nodes then both identifiers
     * must belong to different tables
     */
    public boolean isJoinCondition(SimpleNode cn) throws SQLException {
        String cnType = cn.toString().toLowerCase();
        if(!cnType.startsWith("comparison_op:")) {
            // join conditions are currently only of form attribute = attribute
            return false;
        }
        String operator = cnType.substring(15);
        // Only an equality between identifiers of two different table refs counts as a join;
        // everything else stays a selection.
        if (!operator.equals("=")) {
            return false;
        }
        
        String lc = ((SimpleNode)cn.jjtGetChild(0)).toString().toLowerCase();
        String rc = ((SimpleNode)cn.jjtGetChild(1)).toString().toLowerCase();
        if (lc.substring(0, 5).equals("ident") &&
                rc.substring(0, 5).equals("ident")) {       
            // Both identifiers must belong to different tables
            String leftFieldName = lc.substring(12);
            String rightFieldName = rc.substring(12);
            GQFieldRef leftfref = subQuery.getFieldRef(leftFieldName);
            GQFieldRef rightfref = subQuery.getFieldRef(rightFieldName);
            // Unknown field names throw here, before any join or selection node is built.
            if (leftfref == null)
                throw new SQLException("Invalid field reference: " +
                                       leftFieldName);
            if (rightfref == null)
                throw new SQLException("Invalid field reference: " +
                                       rightFieldName);
            // Table refs are compared by identity, so an equality between two fields of the same
            // ref is a selection.
            if (leftfref.getTable() == rightfref.getTable())  {
                // identifiers were from the same table
                return false;
            }
            return true;
        }
        return false;
    }

}
