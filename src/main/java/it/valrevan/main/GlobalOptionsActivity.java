package it.valrevan.main;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import unnamed.Base64Codec;

import unnamed.PrefStore;
import unnamed.Route;
import unnamed.TaskBase;

/**
 * Host of the global settings pages. So far only its settings store, which backups carry
 * ("GlobalOptions"); the pages come with the global settings screen.
 */
public class GlobalOptionsActivity extends TaskBase {

    public static PrefStore getSettings(Context context) {
        return PrefStore.factory.getInstance(context, "OpenVPNClientGlobalOptions");
    }

    /**
     * The global IPv6 routes (key "0301": one Base64 XML route each, as the global routes page stores them), marked as
     * default routes; the profile editor shows them read-only.
     */
    public static List<Route> defaultRoutes(Context context) {
        ArrayList<Route> routes = new ArrayList<>();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            for (String entry : getSettings(context).getStringList("0301", new ArrayList<String>())) {
                parser.setInput(new ByteArrayInputStream(Base64Codec.decode(entry)), "utf-8");
                parser.nextTag();
                Route route = new Route(parser);
                route.defaultRoute = true;
                routes.add(route);
            }
        } catch (Exception ignored) {
        }
        return routes;
    }

    /** Whether profiles without their own auto-connect setting connect on a trusted network. */
    public static boolean getDefaultAutoConnect(Context context) {
        return getSettings(context).getBoolean("auto_connect", false);
    }
}
