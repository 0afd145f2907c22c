/*
 * Helpers for building SQL text: padding with spaces, flattening text to one line, and deciding
 * when an identifier needs double quotes. delimitName relies on delimitedIdentifier, which checks
 * the identifier's characters and then the shared SQLKeywords table of reserved words.
 * divideIdentifier splits a dotted name into at most four parts, keeping quoted parts as written
 * and lower-casing the rest. All methods are static and share only the keyword table, which the
 * static block fills once when the class loads.
 */
package unity.util;

import java.util.HashMap;

public class StringFunc {

    /**
     * Set of reserved words stored as keys with null values. Only key membership is checked, so
     * entries must be upper-case to match the upper-cased name tested in delimitedIdentifier. The
     * map is public and mutable, so words added elsewhere also change which names get quoted.
     */
    public static HashMap SQLKeywords = new HashMap();
    static {
        // Every entry is put with a null value; putting a word twice would just replace the same
        // key.
        SQLKeywords.put("ADD", null );
        SQLKeywords.put("ALL", null );
        SQLKeywords.put("ALTER", null );
        SQLKeywords.put("AND", null );
        SQLKeywords.put("ANY", null );
        SQLKeywords.put("AS", null );
        SQLKeywords.put("ASC", null );
        SQLKeywords.put("AUTHORIZATION", null );
        SQLKeywords.put("BACKUP", null );
        SQLKeywords.put("BEGIN", null );
        SQLKeywords.put("BETWEEN", null );
        SQLKeywords.put("BREAK", null );
        SQLKeywords.put("BROWSE", null );
        SQLKeywords.put("BULK", null );
        SQLKeywords.put("BY", null );
        SQLKeywords.put("CASCADE", null );
        SQLKeywords.put("CASE", null );
        SQLKeywords.put("CHECK", null );
        SQLKeywords.put("CHECKPOINT", null );
        SQLKeywords.put("CLOSE", null );
        SQLKeywords.put("CLUSTERED", null );
        SQLKeywords.put("COALESCE", null );
        SQLKeywords.put("COLLATE", null );
        SQLKeywords.put("COLUMN", null );
        SQLKeywords.put("COMMIT", null );
        SQLKeywords.put("COMPUTE", null );
        SQLKeywords.put("CONSTRAINT", null );
        SQLKeywords.put("CONTAINS", null );
        SQLKeywords.put("CONTAINSTABLE", null );
        SQLKeywords.put("CONTINUE", null );
        SQLKeywords.put("CONVERT", null );
        SQLKeywords.put("CREATE", null );
        SQLKeywords.put("CROSS", null );
        SQLKeywords.put("CURRENT", null );
        SQLKeywords.put("CURRENT_DATE", null );
        SQLKeywords.put("CURRENT_TIME", null );
        SQLKeywords.put("CURRENT_TIMESTAMP", null );
        SQLKeywords.put("CURRENT_USER", null );
        SQLKeywords.put("CURSOR", null );
        SQLKeywords.put("DATABASE", null );
        SQLKeywords.put("DBCC", null );
        SQLKeywords.put("DEALLOCATE", null );
        SQLKeywords.put("DECLARE", null );
        SQLKeywords.put("DEFAULT", null );
        SQLKeywords.put("DELETE", null );
        SQLKeywords.put("DENY", null );
        SQLKeywords.put("DESC", null );
        SQLKeywords.put("DISK", null );
        SQLKeywords.put("DISTINCT", null );
        SQLKeywords.put("DISTRIBUTED", null );
        SQLKeywords.put("DOUBLE", null );
        SQLKeywords.put("DROP", null );
        SQLKeywords.put("DUMMY", null );
        SQLKeywords.put("DUMP", null );
        SQLKeywords.put("ELSE", null );
        SQLKeywords.put("END", null );
        SQLKeywords.put("ERRLVL", null );
        SQLKeywords.put("ESCAPE", null );
        SQLKeywords.put("EXCEPT", null );
        SQLKeywords.put("EXEC", null );
        SQLKeywords.put("EXECUTE", null );
        SQLKeywords.put("EXISTS", null );
        SQLKeywords.put("EXIT", null );
        SQLKeywords.put("FETCH", null );
        SQLKeywords.put("FILE", null );
        SQLKeywords.put("FILLFACTOR", null );
        SQLKeywords.put("FOR", null );
        SQLKeywords.put("FOREIGN", null );
        SQLKeywords.put("FREETEXT", null );
        SQLKeywords.put("FREETEXTTABLE", null );
        SQLKeywords.put("FROM", null );
        SQLKeywords.put("FULL", null );
        SQLKeywords.put("FUNCTION", null );
        SQLKeywords.put("GOTO", null );
        SQLKeywords.put("GRANT", null );
        SQLKeywords.put("GROUP", null );
        SQLKeywords.put("HAVING", null );
        SQLKeywords.put("HOLDLOCK", null );
        SQLKeywords.put("IDENTITY", null );
        SQLKeywords.put("IDENTITY_INSERT", null );
        SQLKeywords.put("IDENTITYCOL", null );
        SQLKeywords.put("IF", null );
        SQLKeywords.put("IN", null );
        SQLKeywords.put("INDEX", null );
        SQLKeywords.put("INNER", null );
        SQLKeywords.put("INSERT", null );
        SQLKeywords.put("INTERSECT", null );
        SQLKeywords.put("INTO", null );
        SQLKeywords.put("IS", null );
        SQLKeywords.put("JOIN", null );
        SQLKeywords.put("KEY", null );
        SQLKeywords.put("KILL", null );
        SQLKeywords.put("LEFT", null );
        SQLKeywords.put("LIKE", null );
        SQLKeywords.put("LINENO", null );
        SQLKeywords.put("LOAD", null );
        SQLKeywords.put("NATIONAL", null );
        SQLKeywords.put("NOCHECK", null );
        SQLKeywords.put("NONCLUSTERED", null );
        SQLKeywords.put("NOT", null );
        SQLKeywords.put("NULL", null );
        SQLKeywords.put("NULLIF", null );
        SQLKeywords.put("OF", null );
        SQLKeywords.put("OFF", null );
        SQLKeywords.put("OFFSETS", null );
        SQLKeywords.put("ON", null );
        SQLKeywords.put("OPEN", null );
        SQLKeywords.put("OPENDATASOURCE", null );
        SQLKeywords.put("OPENQUERY", null );
        SQLKeywords.put("OPENROWSET", null );
        SQLKeywords.put("OPENXML", null );
        SQLKeywords.put("OPTION", null );
        SQLKeywords.put("OR", null );
        SQLKeywords.put("ORDER", null );
        SQLKeywords.put("OUTER", null );
        SQLKeywords.put("OVER", null );
        SQLKeywords.put("PERCENT", null );
        SQLKeywords.put("PLAN", null );
        SQLKeywords.put("PRECISION", null );
        SQLKeywords.put("PRIMARY", null );
        SQLKeywords.put("PRINT", null );
        SQLKeywords.put("PROC", null );
        SQLKeywords.put("PROCEDURE", null );
        SQLKeywords.put("PUBLIC", null );
        SQLKeywords.put("RAISERROR", null );
        SQLKeywords.put("READ", null );
        SQLKeywords.put("READTEXT", null );
        SQLKeywords.put("RECONFIGURE", null );
        SQLKeywords.put("REFERENCES", null );
        SQLKeywords.put("REPLICATION", null );
        SQLKeywords.put("RESTORE", null );
        SQLKeywords.put("RESTRICT", null );
        SQLKeywords.put("RETURN", null );
        SQLKeywords.put("REVOKE", null );
        SQLKeywords.put("RIGHT", null );
        SQLKeywords.put("ROLLBACK", null );
        SQLKeywords.put("ROWCOUNT", null );
        SQLKeywords.put("ROWGUIDCOL", null );
        SQLKeywords.put("RULE", null );
        SQLKeywords.put("SAVE", null );
        SQLKeywords.put("SCHEMA", null );
        SQLKeywords.put("SELECT", null );
        SQLKeywords.put("SESSION_USER", null );
        SQLKeywords.put("SET", null );
        SQLKeywords.put("SETUSER", null );
        SQLKeywords.put("SHUTDOWN", null );
        SQLKeywords.put("SOME", null );
        SQLKeywords.put("STATISTICS", null );
        SQLKeywords.put("SYSTEM_USER", null );
        SQLKeywords.put("TABLE", null );
        SQLKeywords.put("TEXTSIZE", null );
        SQLKeywords.put("THEN", null );
        SQLKeywords.put("TO", null );
        SQLKeywords.put("TOP", null );
        SQLKeywords.put("TRAN", null );
        SQLKeywords.put("TRANSACTION", null );
        SQLKeywords.put("TRIGGER", null );
        SQLKeywords.put("TRUNCATE", null );
        SQLKeywords.put("TSEQUAL", null );
        SQLKeywords.put("UNION", null );
        SQLKeywords.put("UNIQUE", null );
        SQLKeywords.put("UPDATE", null );
        SQLKeywords.put("UPDATETEXT", null );
        SQLKeywords.put("USE", null );
        SQLKeywords.put("USER", null );
        SQLKeywords.put("VALUES", null );
        SQLKeywords.put("VARYING", null );
        SQLKeywords.put("VIEW", null );
        SQLKeywords.put("WAITFOR", null );
        SQLKeywords.put("WHEN", null );
        SQLKeywords.put("WHERE", null );
        SQLKeywords.put("WHILE", null );
        SQLKeywords.put("WITH", null );
        SQLKeywords.put("WITHTEXT", null );
    }


    /**
     * Allows a static call to produce a given number of spaces
     * @param count how many to create
     * @return String the resultant string
     */
    public static String spaces(int count) {

        // The buffer capacity is set to count: a negative count throws NegativeArraySizeException,
        // and zero gives an empty string. Example: spaces(3) returns three spaces.
        StringBuffer sp = new StringBuffer(count);

        for(int i=0; i<count; i++) {

                sp.append(" ");

        }

        return sp.toString();
    }

    /**
     * Returns the input unchanged, including null.
     */
    public static String tidySQL(String inputSQL) {

        return inputSQL;

    }

    public static String oneLineSQL(String inputSQL) {
        // replaceAll treats the pattern as a regex matching each line feed and turns each into one
        // space, so a CRLF pair keeps its carriage return: "a\r\nb" becomes "a\r b". A null input
        // throws NullPointerException.
        return inputSQL.replaceAll("\n", " ");
    }

    /**
     * Wraps the name in double quotes only when delimitedIdentifier says it needs them. Example:
     * order comes back quoted because ORDER is a keyword, while cust_id is returned unchanged.
     */
    public static String delimitName(String name)
    {
        if (delimitedIdentifier(name))
            return "\""+name+"\"";
        else
            return name;
    }

    /**
     * Returns true when a name cannot be used bare: it starts with a non-letter, contains a
     * character other than a letter, digit or underscore, or is a reserved word in any case. Null
     * or empty gives false. Examples: 2col is true from the first check, my-col from the loop,
     * Select after upper-casing to SELECT, and name is false. Character.isLetter accepts Unicode
     * letters, so accented names pass unquoted.
     */
    public static boolean delimitedIdentifier(String columnName)
    {
        if (columnName == null || columnName.equals(""))
            return false;

        if (!Character.isLetter(columnName.charAt(0)))
            return true;

        for (int i=1; i < columnName.length(); i++)
        {
            char ch = columnName.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '_')
                return true;
        }

        // Reassigning the parameter affects only this local copy; the caller's string is not
        // changed.
        columnName = columnName.toUpperCase();
        if (SQLKeywords.containsKey(columnName))
            return true;

        return false;
    }

	/**
	 * Divides an identifier into multiple components.
	 * Quoted parts keep their case; unquoted parts are lower-cased.
	 *
	 * @param name String
	 * @return String[] an array of components
	 */
	public static String[] divideIdentifier(String name)
	{
		// Holds at most four parts; a name with a fifth part throws
		// ArrayIndexOutOfBoundsException.
		String output[] = new String[4];
		int startIdx=-1;
		// An empty name skips the loop and returns an empty array.
		int len = name.length();
		
		int count=0;
		// After each part ends, the loop's own i++ skips one more character, which is expected to
		// be the dot separator.
		for (int i=0; i<len; i++) 
		{
			// A quoted part keeps its surrounding quotes and its case. Example: for "My
			// Schema".Tab the closing quote is at index 10, so i moves to 11 and the part spans
			// indexes 0 to 10 with both quotes. The loop's i++ then steps over the dot at 11, and
			// the next part starts at 12, giving tab.
			if (name.charAt(i) == '"') {
				startIdx = i;
				// the part ends after its closing quote, one not escaped by a backslash
				for (i++; i<len; i++)
					if ((name.charAt(i) == '"') && (name.charAt(i-1) != '\\'))
					{
						// Stepping past the closing quote makes the substring include it; if no
						// closing quote is found, the part runs to the end of the name.
						i++;
						break;
					}
				output[count]=name.substring(startIdx, i);
				count++;
			} else {
				// An unquoted part runs up to the next dot or the end of the name. Example:
				// Db.Sch.T gives db, sch and t, because each part stops at a dot and the outer i++
				// skips it.
				startIdx = i;
				for (i++; i<len; i++)
					if (name.charAt(i) == '.')
						break;
				output[count]=name.substring(startIdx, i).toLowerCase();
				count++;
			}
		}
		// Copies only the filled slots, so the caller gets an array sized to the number of parts
		// found.
		String[] finalArray = new String[count];
		for (int i=0; i<count; i++)
			finalArray[i]=output[i];
		return finalArray;
	}        
}
