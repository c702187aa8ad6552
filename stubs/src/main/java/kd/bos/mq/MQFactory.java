// Stand-in for the host platform's class MQFactory, used to run the plug-ins here.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Message queues. Publishers record what they publish and how often they were closed, per
 * (region, topic); the host reads that with {@link #getPublished(String, String)} and
 * {@link #getCloseCount(String, String)}. The host may make publishing to a queue fail.
 */
public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();
    private static final Map<String, List<Object>> PUBLISHED = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> CLOSED = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> CREATED = new ConcurrentHashMap<>();
    private static final Map<String, RuntimeException> FAILURES = new ConcurrentHashMap<>();

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        final String k = key(region, queue);
        CREATED.computeIfAbsent(k, x -> new AtomicInteger()).incrementAndGet();
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                // Publishing only appends the message to an in-memory list that getPublished reads
                // back. Unlike the platform's publisher, nothing is sent to a message queue
                // service, and no consumer ever receives it.
                RuntimeException failure = FAILURES.get(k);
                if (failure != null) {
                    throw failure;
                }
                PUBLISHED.computeIfAbsent(k, x -> Collections.synchronizedList(new ArrayList<Object>())).add(message);
            }

            @Override
            public void close() {
                CLOSED.computeIfAbsent(k, x -> new AtomicInteger()).incrementAndGet();
            }
        };
    }

    private static String key(String region, String queue) {
        return region + "|" + queue;
    }

    // ---- host entry points ----

    /** The messages published to (region, queue), in order. */
    public static List<Object> getPublished(String region, String queue) {
        List<Object> list = PUBLISHED.get(key(region, queue));
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    public static int getCloseCount(String region, String queue) {
        AtomicInteger n = CLOSED.get(key(region, queue));
        return n == null ? 0 : n.get();
    }

    public static int getPublisherCount(String region, String queue) {
        AtomicInteger n = CREATED.get(key(region, queue));
        return n == null ? 0 : n.get();
    }

    /** Makes publish to (region, queue) throw this exception (null: publish works again). */
    public static void setPublishFailure(String region, String queue, RuntimeException failure) {
        if (failure == null) {
            FAILURES.remove(key(region, queue));
        } else {
            FAILURES.put(key(region, queue), failure);
        }
    }

    public static void reset() {
        PUBLISHED.clear();
        CLOSED.clear();
        CREATED.clear();
        FAILURES.clear();
    }
}
