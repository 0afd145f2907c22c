/*
 * Integer type codes that the logical tree nodes store in their type field and compare with
 * getType(). They are grouped by range: plan nodes, expression and condition nodes, ways of
 * combining inputs, join algorithms, and a minimum join buffer size. Codes that may be compared
 * with each other must stay distinct, or two kinds of node could not be told apart.
 */
package unity.query;

/**
 *	constants for LQNode classes
 */
public interface LQTreeConstants {
	/**
	 * Plan node codes. LQOrderByNode, LQProjNode, LQSelNode and LQUnionNode take theirs from this
	 * group, while LQProductNode uses CROSSPRODUCT rather than PRODUCT.
	 */
	public static final int PROJECTION = 1;
	public static final int SELECTION = 2;
	public static final int PRODUCT = 3;
	public static final int ORDERBY = 4;
	public static final int GROUPBY = 5;
	public static final int TABLE = 6;
	public static final int AS_TABLE = 7;
	public static final int CONDITION = 8;
	public static final int HAVING = 9;
	public static final int UNION = 10;
	public static final int INTERSECTION = 11;
	public static final int DIFFERENCE = 12;
	public static final int BAG_UNION = 13;
	public static final int BAG_INTERSECTION = 14;
	public static final int BAG_DIFFERENCE = 15;
	public static final int DUPLICATE_ELIMINATION = 16;
	/**
	 * Expression codes. getAllExprNodes collects IDENTIFIER nodes and looks through an
	 * AS_IDENTIFIER to its first child.
	 */
	public static final int IDENTIFIER = 100;
	public static final int STRING = 101;
	public static final int FUNCTION = 102;
	public static final int AS_IDENTIFIER = 103;
	public static final int INTEGER = 104;
	public static final int REAL = 105;
	public static final int ADD = 106; // + | -
	public static final int MULT = 107; // * | \
	public static final int ARITH_OP = 108;
	public static final int MULT_OP = 109;
	public static final int OR = 110;
	public static final int AND = 111;
	public static final int NOT = 112;
	public static final int IN = 113;
	public static final int COMPARISON_OP = 114;
	public static final int TABLE_IDENTIFIER = 115;
	public static final int UNKNOWN = 116;
	public static final int SQLPATTERN = 117;
	public static final int XOR = 118;
	public static final int EXPRESSION = 120;
	public static final int AGGREGATEFUNCTION = 125;
	public static final int ARITHMETICFUNCTION = 126;
	public static final int CONSTANTEXPRESSION = 127;
	public static final int MATCHFUNCTION = 128;

	/**
	 * Codes for the ways two inputs can be combined.
	 */
	public static final int MERGE = 200;
	public static final int CROSSPRODUCT = 201;
	public static final int RIGHTOUTERJOIN = 202;
	public static final int LEFTOUTERJOIN = 203;
	public static final int FULLOUTERJOIN = 204;
	public static final int INNERJOIN = 205;
	public static final int APPEND = 206;
	public static final int JOIN = 207;
	public static final int FILTER = 208;

	/**
	 * Codes for join algorithms.
	 */
	public static final int MERGEJOIN = 300;
	public static final int DYNAMICHASHJOIN = 301;
	public static final int DISTRIBUTEDJOIN = 302;
	public static final int EARLYHASHJOIN = 303;
	public static final int EARLYHASHJOIN_NOBUFFER = 304;
	public static final int NESTEDLOOPJOIN = 305;
	public static final int BigDecimal = 401;

	/*For Join operators */
	public static final int MINIMUM_JOIN_BUFFER_SIZE = 1000;
}
