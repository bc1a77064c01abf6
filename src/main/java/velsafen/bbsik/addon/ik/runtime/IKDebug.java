/*
 * Gates and rate-limits IK diagnostic logging to the "BBSIK" logger. Every method takes an enabled
 * flag, usually from isEnabled or isFullEnabled, which OR a config flag with a JVM system
 * property. The full-detail methods also pass through matchesFilters, which narrows output by
 * comma-separated model and chain lists read from system properties. One concurrent map holds
 * state for all methods. One-shot keys store -1 to mark a message as already logged, while
 * throttle and sample keys store the last emission time in milliseconds. Distinct key prefixes
 * keep these families apart, so the same key passed to once and throttle never collides.
 */
package velsafen.bbsik.addon.ik.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class IKDebug
{
    private IKDebug()
    {}

    private static final Logger LOGGER = LoggerFactory.getLogger("BBSIK");
    private static final Map<String, Long> LAST_LOG_MS = new ConcurrentHashMap<>();

    public static boolean isEnabled(boolean configDebug)
    {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case, as in
        // -Dbbsik.debugIk=true.
        return configDebug || Boolean.getBoolean("bbsik.debugIk");
    }

    public static boolean isFullEnabled(boolean configDebug)
    {
        return configDebug || Boolean.getBoolean("bbsik.debugIkFull");
    }

    public static boolean matchesFilters(String modelId, String chainLocator)
    {
        String modelFilter = System.getProperty("bbsik.debugIkModel", "").trim();
        // A blank or unset filter lets every model through; once a filter is set, a null modelId
        // is rejected. For example, -Dbbsik.debugIkModel="steve, alex" matches "Alex" but not
        // "bob" or null.
        if (!modelFilter.isEmpty() && (modelId == null || !equalsAny(modelId, modelFilter)))
        {
            return false;
        }

        String chainFilter = System.getProperty("bbsik.debugIkChain", "").trim();
        if (!chainFilter.isEmpty() && (chainLocator == null || !equalsAny(chainLocator, chainFilter)))
        {
            return false;
        }

        return true;
    }

    public static void once(boolean enabled, String key, String message)
    {
        if (!enabled)
        {
            return;
        }

        // putIfAbsent is atomic, so only the first caller for a key logs, even across threads.
        // Nothing in this class removes the entry, so the message prints once per JVM run.
        Long prev = LAST_LOG_MS.putIfAbsent("once:" + key, -1L);
        if (prev == null)
        {
            LOGGER.info(message);
        }
    }

    public static void throttle(boolean enabled, String key, long intervalMs, String message)
    {
        if (!enabled)
        {
            return;
        }

        long now = System.currentTimeMillis();
        String k = "throttle:" + key;
        Long last = LAST_LOG_MS.get(k);

        // The first call for a key always logs. With intervalMs 1000, calls at t=0 and t=1000 log
        // and a call at t=500 is dropped; an intervalMs of 0 or less logs every call.
        if (last == null || now - last >= intervalMs)
        {
            LAST_LOG_MS.put(k, now);
            LOGGER.info(message);
        }
    }

    /**
     * The supplier is invoked only when the message will actually be logged, so costly formatting
     * is skipped while throttled.
     */
    public static void throttle(boolean enabled, String key, long intervalMs, Supplier<String> message)
    {
        if (!enabled)
        {
            return;
        }

        long now = System.currentTimeMillis();
        String k = "throttle:" + key;
        Long last = LAST_LOG_MS.get(k);

        if (last == null || now - last >= intervalMs)
        {
            LAST_LOG_MS.put(k, now);
            LOGGER.info(message.get());
        }
    }

    public static void info(boolean enabled, String message)
    {
        if (!enabled)
        {
            return;
        }

        LOGGER.info(message);
    }

    public static void info(boolean enabled, Supplier<String> message)
    {
        if (!enabled)
        {
            return;
        }

        LOGGER.info(message.get());
    }

    public static void errorOnce(boolean enabled, String key, String message, Throwable throwable)
    {
        if (!enabled)
        {
            return;
        }

        // The "once:error:" prefix keeps error keys separate from plain once keys. A null
        // throwable logs the message without a stack trace.
        Long prev = LAST_LOG_MS.putIfAbsent("once:error:" + key, -1L);
        if (prev == null)
        {
            if (throwable != null)
            {
                LOGGER.error(message, throwable);
            }
            else
            {
                LOGGER.error(message);
            }
        }
    }

    /**
     * Logs on every call that passes the enabled flag and the filters, with no throttling.
     */
    public static void full(boolean enabled, String modelId, String chainLocator, String key, Supplier<String> message)
    {
        if (!enabled)
        {
            return;
        }

        if (!matchesFilters(modelId, chainLocator))
        {
            return;
        }

        LOGGER.info(message.get());
    }

    /**
     * Returns true at most once per interval for each model and chain pair, leaving the caller to
     * do the logging. Null ids become empty strings, so null and "" share one slot.
     */
    public static boolean sampleFull(boolean enabled, String modelId, String chainLocator, long intervalMs)
    {
        if (!enabled)
        {
            return false;
        }

        if (!matchesFilters(modelId, chainLocator))
        {
            return false;
        }

        long now = System.currentTimeMillis();
        String k = "samplefull:" + (modelId == null ? "" : modelId) + ":" + (chainLocator == null ? "" : chainLocator);
        Long last = LAST_LOG_MS.get(k);

        if (last == null || now - last >= intervalMs)
        {
            LAST_LOG_MS.put(k, now);
            return true;
        }

        return false;
    }

    public static void fullOnce(boolean enabled, String modelId, String chainLocator, String key, Supplier<String> message)
    {
        if (!enabled)
        {
            return;
        }

        if (!matchesFilters(modelId, chainLocator))
        {
            return;
        }

        Long prev = LAST_LOG_MS.putIfAbsent("once:full:" + key, -1L);
        if (prev == null)
        {
            LOGGER.info(message.get());
        }
    }

    /**
     * The match ignores case, trims each entry and skips empty entries, so "a,,b " matches "B".
     */
    private static boolean equalsAny(String value, String csv)
    {
        if (value == null)
        {
            return false;
        }

        String[] parts = csv.split(",");
        for (String raw : parts)
        {
            String p = raw.trim();
            if (!p.isEmpty() && p.equalsIgnoreCase(value))
            {
                return true;
            }
        }

        return false;
    }
}
