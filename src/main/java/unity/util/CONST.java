/*
 * Package-wide static settings: a version string plus flags for truncation, leftover bits,
 * verbosity and byte width.
 */
package unity.util;

class CONST {

    static final String version="2.1."+new String("$Revision: 1.2 $").substring(13).replace('$',' ');

    public static boolean truncateAfterTERMINATOR = true;

    public static boolean ignoreLeftoverBits = true;

    public static boolean verbose=false;

    public static int bitsPerByte = 8;

}
