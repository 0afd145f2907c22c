package unity.annotation;

import org.w3c.dom.Node;

/**
 * <p>Title: CommonMethods</p>
 * <p>Description: A set of common methods for manipulating database objects</p>
 */

public class CommonMethods {

    //make this string xml parser safe
    public static String makeXMLParserSafe(String input) {
        //escape ampersands and angle brackets so the dom parser can read them back
        return input.replaceAll("&","&amp;").replaceAll("<","&lt;");
    }

    /**
     * Only undoes the ampersand escape; other entities stay as they are.
     */
    public static String extractXMLParserSafe(String input) {
        return input.replaceAll("&amp;","&");
    }

    //returns -999 if the node or its text is missing
    public static int getIntName(Node child) {
        if (child == null) return -999;
        Node data = child.getFirstChild();
        if (data == null) return -999;
        // Non-numeric text throws NumberFormatException rather than returning -999.
        return Integer.parseInt(data.getNodeValue());
    }

    public static String getName(Node child) {
        if (child == null) return "";
        Node data = child.getFirstChild();
        // Missing node or empty element both give "", indistinguishable from an empty value.
        if (data == null) return "";
        return data.getNodeValue();
    }


    //output strings to xml file - make them a little safer
    public static String exportString(String st) {
        // Only maps null to ""; special XML characters are not escaped.
        if (st == null)
            return "";
        else return st;
    }
}
