/*
 * Resolves color state lists. On API 23 and later it defers to Context.getColorStateList and never
 * touches the cache. Below that it first checks a cache keyed by Context and resource id, whose
 * entries hold only while the Context's configuration equals the one stored at load. On a miss it
 * inflates from XML, stores and returns the list, or falls back to ContextCompat when nothing was
 * inflated. All cache access holds one lock.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

public final class CompatColorStateList {

    /**
     * One reusable TypedValue per thread, refilled by each resource lookup.
     */
    private static final ThreadLocal<TypedValue> TYPED_VALUE = new ThreadLocal<>();

    /**
     * Weak keys let a Context be collected together with its cached lists; each value maps a
     * resource id to its entry.
     */
    private static final WeakHashMap<Context, SparseArray<CachedColorStateList>> CACHE =
            new WeakHashMap<>(0);

    private static final Object CACHE_LOCK = new Object();

    public static ColorStateList getColorStateList(Context cxt, int id) {
        // API 23 and later use the platform call directly; the cache and the XML path run only
        // below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return cxt.getColorStateList(id);
        }

        ColorStateList list = getCachedColorStateList(cxt, id);
        if (list != null) {
            return list;
        }

        list = loadColorStateListFromXml(cxt, id);
        if (list != null) {
            synchronized (CACHE_LOCK) {
                // Looked up again under the lock, so two threads loading for the same context
                // share one SparseArray.
                SparseArray<CachedColorStateList> entry = CACHE.get(cxt);
                if (entry == null) {
                    entry = new SparseArray<>();
                    CACHE.put(cxt, entry);
                }
                // The configuration stored here is what later lookups compare against.
                entry.append(id, new CachedColorStateList(list, cxt.getResources().getConfiguration()));
            }
            return list;
        }

        // Reached when the id is a plain color or when XML inflation gave nothing.
        return ContextCompat.getColorStateList(cxt, id);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }

    private static ColorStateList loadColorStateListFromXml(Context cxt, int id) {
        Resources r = cxt.getResources();
        TypedValue value = TYPED_VALUE.get();
        if (value == null) {
            value = new TypedValue();
            TYPED_VALUE.set(value);
        }
        // With resolveRefs true, references are followed, so value.type is the type of the final
        // resource.
        r.getValue(id, value, true);

        // Plain color values are not inflated from XML
        boolean isColorResource = (value.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
                value.type <= TypedValue.TYPE_LAST_COLOR_INT);
        if (!isColorResource) {
            Resources res = cxt.getResources();
            XmlResourceParser parser = res.getXml(id);
            try {
                // Inflated with the context theme so theme attributes in the XML resolve; any
                // exception gives null and the ContextCompat fallback.
                return ColorStateListInflaterCompat.createFromXml(res, parser, cxt.getTheme());
            } catch (Exception e) {
            } finally {
                // Closed on success and on failure alike.
                parser.close();
            }
        }
        return null;
    }

    private static ColorStateList getCachedColorStateList(Context cxt, int id) {
        synchronized (CACHE_LOCK) {
            final SparseArray<CachedColorStateList> entries = CACHE.get(cxt);
            if (entries != null && entries.size() > 0) {
                final CachedColorStateList entry = entries.get(id);
                if (entry != null) {
                    final Configuration config = cxt.getResources().getConfiguration();
                    // If a rotation changes the orientation, for example, the stored Configuration
                    // no longer equals the current one; the entry is dropped and the caller
                    // reloads.
                    if (entry.configuration.equals(config)) {
                        // If the current configuration matches the
                        // entry's stored one, we can return the
                        // cached entry
                        return entry.colorStateList;
                    } else {
                        // Otherwise we'll remove the entry
                        entries.remove(id);
                    }
                }
            }
        }
        return null;
    }

    /**
     * A color state list together with the configuration it was loaded under.
     */
    static final class CachedColorStateList {

        final ColorStateList colorStateList;

        final Configuration configuration;

        CachedColorStateList(ColorStateList csl, Configuration config) {
            colorStateList = csl;
            configuration = config;
        }
    }

}
