package unity.util;

/**
 * The graph of joins between the tables of a source database. AnnotatedSourceDatabase only
 * holds it (getJoinGraph, setJoinGraph); nothing builds or reads one yet.
 */
public class DGraph {
}
