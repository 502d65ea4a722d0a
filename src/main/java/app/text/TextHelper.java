/*
 * Static helpers that build log and diagnostic strings by concatenation and keep no state of their
 * own. Several methods append to a StringBuilder passed in and return its whole contents, so any
 * text already in the builder comes before the new parts. The startBuilder methods create fresh
 * builders for callers to extend. Only logFragment writes anything, sending the built text to the
 * debug log under the given tag.
 */
package app.text;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.xmlpull.v1.XmlPullParser;

public class TextHelper {

    public static String appendClassNames(
            Class<?> javaClass,
            StringBuilder strBuilder,
            String paramStr,
            String resStr) {

        // The simple name appears twice: for String with "(" and ")" this adds "String(String)".
        strBuilder.append(javaClass.getSimpleName())
                  .append(paramStr)
                  .append(javaClass.getSimpleName())
                  .append(resStr);
        return strBuilder.toString();
    }

    public static String concatWithInt(String s, int value) {
        return s + value;
    }

    public static String concatWithFragment(String s, Fragment fragment, String s1) {
        return s + fragment + s1;
    }

    public static String concatStrings(String s, String self) {
        return s + self;
    }

    public static String appendParserPosition(XmlPullParser parser,
                                              StringBuilder strBuilder, String resStr) {
        strBuilder.append(parser.getPositionDescription()).append(resStr);
        return strBuilder.toString();
    }

    public static String concatThree(String s, String pnm, String nName) {
        return s + pnm + nName;
    }


    public static StringBuilder startBuilder(String s) {
        return new StringBuilder().append(s);
    }
    /**
     * Example: ("id=", 5, ";") gives a builder holding "id=5;".
     */
    public static StringBuilder startBuilderWithInt(String s, int value, String self) {
        return new StringBuilder().append(s).append(value).append(self);
    }
    public static StringBuilder startBuilderPair(String str1, String str2) {
        return new StringBuilder().append(str1).append(str2);
    }

    public static String appendRecyclerViewInfo(RecyclerView recyclerView, StringBuilder strBuilder) {
        // Adapter, layout manager and context go through string concatenation, so a null one is
        // written as "null".
        strBuilder.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:" + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        return strBuilder.toString();
    }

    public static void logFragment(StringBuilder recFrag, Fragment fragment, String tag) {
        // The builder is changed in place, so the caller's builder keeps the fragment text after
        // logging.
        recFrag.append(fragment);
        Log.d(tag, recFrag.toString());
    }
}
