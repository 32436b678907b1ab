// Stand-in of the platform for running this project.
package kd.bos.host.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

/** Numbers each entity (and, for key-specific sequences, each key) from 1 on: yyyyMMdd followed by six digits. */
public class CodeRuleService implements ICodeRuleService {
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    @Override
    public String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return next(entityNumber, new SimpleDateFormat("yyyyMMdd").format(new Date()), 6);
    }

    /** The prefix followed by the next value of the key's sequence, zero-padded to the width. */
    public static String next(String key, String prefix, int width) {
        long n = SEQUENCES.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
        return prefix + String.format("%0" + width + "d", n);
    }

    /** Starts every sequence (code rules and declaration numbers) from 1 again. */
    public static void clear() {
        SEQUENCES.clear();
    }
}
