/*
 * Checks at runtime whether the app is licensed for an optional feature, and loads that feature's
 * classes by reflection. The key named by the plugin registered for an event is looked up in the
 * manifest metadata. Its value must equal a digest of the key and the package name, or of the
 * package name with a known last segment removed. If no check passes, the app's debuggable flag is
 * used instead. The results live in a shared singleton and are cached once they are known.
 */
package com.dorbefen.locationmanager.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class a {
    public static final int c = 1;
    private static final String e = Application.fI("");
    private static final String f = Application.fI("");
    private static final String g = Application.fI("");

    /**
     * Maps plugin ids to the class names that b(Context, String) loads; only id 1 is registered.
     */
    private static final Map<Integer, String> d = new HashMap<Integer, String>();
    static {
        d.put(1, Application.fI(""));
    }

    /**
     * The seven package-name suffixes that c(Context, String) may drop before it checks a second
     * time.
     */
    private static final List<String> i = Arrays.asList(
            Application.fI(""),
            Application.fI(""),
            Application.fI(""),
            Application.fI(""),
            Application.fI(""),
            Application.fI(""),
            Application.fI("")
    );

    private static a h;

    /**
     * Lazily creates the shared instance; b() holds the lock so that only one instance is built.
     */
    public static a a() {
        if (h == null) {
            h = b();
        }
        return h;
    }

    /**
     * Cached licence result; once true it is never recomputed, but a false value is checked again
     * on each call to a(Context).
     */
    private Boolean a = false;
    /**
     * Cached debuggable flag; null means it has not yet been read.
     */
    private Boolean b = null;

    /**
     * Returns null when the package has no metadata bundle, when the key is absent or when the
     * package cannot be found.
     */
    private String a(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle == null) { return null; }
            String value = bundle.getString(key);
            if (value == null) {
                return null;
            }

            return value;

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Joins the strings with the delimiter between them, so ["p","q","r"] with "-" gives "p-q-r".
     */
    private static String a(List<String> strings, String delimiter) {
        StringBuilder str = new StringBuilder();
        boolean delim = false;
        for (String s : strings) {
            if (delim) {
                str.append(delimiter);
            } else {
                delim = true;
            }
            str.append(s);
        }
        return str.toString();
    }

    private void a(String key, String packageName) {
        TSLog.logger.error(TSLog.error(key + Application.fI("") + packageName));
    }

    /**
     * Digests the given key text joined with the package name, then compares the formatted result
     * with the expected value, ignoring case; any exception gives false.
     */
    private boolean a(String packageName, String signature, String hash) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(Application.fI(""));
        } catch (Exception e) {
            a(Application.fI("") + signature, packageName);
            return false;
        }

        try {
            String testing = signature + Application.fI("") + packageName + Application.fI("") + Application.fI("");
            byte data[] = digest.digest(
                    (testing).getBytes(Application.fI(""))
            );

            // Signum 1 makes the digest bytes count as a non-negative number, so a leading high
            // bit never adds a minus sign.
            BigInteger bi = new BigInteger(1, data);
            // The number placed in the pattern is twice the digest length, so a 32-byte digest
            // gives 64.
            String test = String.format(Application.fI("") + (data.length * 2) + Application.fI(""), bi);
            if (test.equalsIgnoreCase(hash)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.fI("")));
        }

        return false;
    }

    private static synchronized a b() {
        if (h == null) {
            h = new a();
        }
        return h;
    }

    /**
     * The flag is read once and cached in b, so a failed lookup caches false.
     */
    private boolean b(Context context) {
        if (b != null) { return b; }

        Boolean isDebuggable = false;
        String packageName = context.getPackageName();
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);

            Class clazz = ApplicationInfo.class;
            Field field = clazz.getDeclaredField(Application.fI(""));
            // For a static field the object argument is ignored, so this reads the class-level
            // constant.
            int flag = field.getInt(field);
            isDebuggable = (0 != (ai.flags & flag));

        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {}

        b = isDebuggable;
        return isDebuggable;
    }

    /**
     * Reads the metadata value stored under licenseKey and checks it first against the full
     * package name.
     */
    private boolean c(Context context, String licenseKey) {
        String packageName = context.getPackageName();
        String signature = a(context, licenseKey);

        if (signature == null) {
            a(Application.fI("") + licenseKey, Application.fI("") + licenseKey + Application.fI(""));
            return false;
        }

        try {
            if (a(packageName, licenseKey, signature)) {
                return true;
            }

            // Retry with the last package-name segment removed when it is one of the known suffixes.
            String[] parts = packageName.split(Application.fI(""));
            String suffix = parts[parts.length - 1];
            if (i.contains(suffix)) {
                // With parts ["p","q","r"] where "r" is a listed suffix, the name is rebuilt from
                // "p" and "q" alone.
                packageName = a(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)), Application.fI(""));
                if (a(packageName, licenseKey, signature)) {
                    return true;
                }
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.fI("")));
        }

        // Logs the last package name tried, which is the shortened one if the retry ran.
        a(Application.fI("") + licenseKey, packageName);
        return false;
    }

    /**
     * Only event c is handled: it records plugin c for the event and then runs the licence check
     * at once.
     */
    public void a(Context context, int eventId) {
        if (eventId == c) {
            TSConfig.getInstance(context).setPluginForEvent(c, Application.fI(""));
            a(context);
        }
    }

    /**
     * Each value in the JSON is a plugin id; a value that is not an int is logged and skipped, and
     * the loop goes on to the remaining keys.
     */
    public void a(Context context, JSONObject json) {
        Iterator iterator = json.keys();

        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            try {
                Integer pluginId = json.getInt(key);
                String className = d.get(pluginId);
                // An id with no entry in d passes null, which fails inside b(Context, String) and
                // is logged there.
                b(context, className);
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true if the metadata check passes or if the app is debuggable.
     */
    public boolean a(Context context) {

        if (!a) {
            // The plugin registered for the event selects the metadata key whose value is verified.
            int pluginId = TSConfig.getInstance(context).getPluginForEvent(Application.fI(""));
            if (pluginId > 0) {
                String signature = null;
                if (pluginId == c) {
                    signature = Application.fI("");
                }
                if (signature != null) {
                    a = c(context, signature);
                }
            }

            if (!a) {
                // Fall back to the application-flag check.
                if (b(context)) { a = true; }
            }
        }

        return a;
    }

    /**
     * Every failure, including one thrown by the invoked methods, is caught and logged, so plugin
     * loading never throws to the caller.
     */
    private void b(Context context, String className) {
        // Loads the class, obtains its instance through a static method taking a Context
        // and calls a no-argument method on that instance.
        try {
            Class klass = Class.forName(className);
            Class[] paramClass = new Class[1];
            paramClass[0] = Context.class;
            Method getInstance = klass.getMethod(Application.fI(""), paramClass);
            Method install = klass.getMethod(Application.fI(""));
            // The static method is called with the Context; the method with no arguments is then
            // called on the object it returns.
            install.invoke(getInstance.invoke(klass, context));
        } catch (ClassNotFoundException e) {
            Log.e(Application.fI(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.fI(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.fI(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.fI(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.fI(""), e.toString());
        }
    }
}
