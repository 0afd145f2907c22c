package unity.annotation;

/**
 * <p>Title: SourceJoin</p>
 * <p>Description: A join between a key of one table and a key of another</p>
 */
public class SourceJoin {

    protected SourceKey fromKey;
    protected SourceKey toKey;
    protected String joinName;
    protected String fromTableName;
    protected String fromKeyName;
    protected String toTableName;
    protected String toKeyName;

    /**
     * Only the keys and the join name are set here; the four name fields stay null until assigned.
     */
    public SourceJoin(SourceKey from, SourceKey to, String join) {
        fromKey = from;
        toKey = to;
        joinName = join;
    }

    /** e.g. "EMP_DEPT: EMP.FK_EMP_DEPT -> DEPT.PK_DEPT" */
    public String toString() {
        // A name field still null prints as "null", e.g. "J: null.null -> null.null".
        return joinName + ": " + fromTableName + "." + fromKeyName + " -> "
               + toTableName + "." + toKeyName;
    }

    /** The join's names as XML, with the names AnnotatedSourceJoin.importXML reads */
    public String toXML() {
        StringBuffer buf = new StringBuffer(500);
        buf.append("      <joinName>" + CommonMethods.exportString(joinName) + "</joinName>\n");
        buf.append("      <fromTableName>" + CommonMethods.exportString(fromTableName) + "</fromTableName>\n");
        buf.append("      <fromKeyName>" + CommonMethods.exportString(fromKeyName) + "</fromKeyName>\n");
        buf.append("      <toTableName>" + CommonMethods.exportString(toTableName) + "</toTableName>\n");
        buf.append("      <toKeyName>" + CommonMethods.exportString(toKeyName) + "</toKeyName>\n");
        return buf.toString();
    }
}
