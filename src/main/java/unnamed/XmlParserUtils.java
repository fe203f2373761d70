/*
 * Helpers for pull-parsing XML: readText reads the text inside the current element, and
 * skipElement consumes a whole element, children included.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("WeakerAccess")
public final class XmlParserUtils
{
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = "";
        // Call this on a START_TAG; for <a>text</a> it returns text and leaves the parser on </a>,
        // and for <a/> the next event is END_TAG, so it returns an empty string.
        if (parser.next() == XmlPullParser.TEXT)
        {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() == XmlPullParser.END_TAG)
        {
            return;
        }
        // depth counts open elements, starting at 1 for the current START_TAG; the loop stops on
        // the matching END_TAG and leaves the parser there.
        int depth = 1;
        while (depth != 0)
        {
            switch (parser.next())
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
