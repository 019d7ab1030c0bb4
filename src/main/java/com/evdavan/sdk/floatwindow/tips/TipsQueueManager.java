/*
 * Keeps one main-thread-only queue of floating tip messages. applyConfig loads timing and cache
 * duration from a FloatConfig and enqueues its message types, and pollNext hands out the entry
 * with the smallest priority value. typeById records which types are queued, so a newer entry of a
 * type replaces the older one. recentKeys, filled by addSystemMessages, holds up to 20
 * type-plus-id keys, and matching entries are skipped both on enqueue and on poll. Every public
 * method except getCacheDuration and getShowDurationMs throws when called off the main looper.
 */
package com.evdavan.sdk.floatwindow.tips;

import android.content.Context;
import android.os.Looper;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.FloatConfig;
import com.evdavan.sdk.bean.MessageType;
import com.evdavan.sdk.bean.SystemMessage;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.util.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TipsQueueManager {
    /**
     * Both defaults are one minute (60000 ms) and are replaced whenever applyConfig receives a
     * non-null config.
     */
    private static final int DEFAULT_SHOW_MS = (int) TimeUnit.MINUTES.toMillis(1);
    private static final int DEFAULT_HIDE_MS = (int) TimeUnit.MINUTES.toMillis(1);

    private static TipsQueueManager instance;
    private LinkedList<MessageType> queue = new LinkedList<>();
    private LinkedList<String> recentKeys = new LinkedList<>();
    private Map<Integer, MessageType> typeById = new HashMap<>();
    private int showDurationMs = DEFAULT_SHOW_MS;
    private int hideDurationMs = DEFAULT_HIDE_MS;
    /**
     * Stays 0 until a config is applied, and getCacheDuration treats 0 as unset.
     */
    private long cacheDuration;

    public static TipsQueueManager getInstance() {
        checkMainThread();
        if (instance == null) {
            instance = new TipsQueueManager();
        }
        return instance;
    }

    public void applyConfig(Context context, FloatConfig floatConfig) {
        checkMainThread();
        logState("");
        if (floatConfig != null) {
            // Config durations are in seconds and are converted to int milliseconds; for example,
            // 5 becomes 5000.
            showDurationMs = (int) TimeUnit.SECONDS.toMillis(floatConfig.getShowDuration());
            hideDurationMs = (int) TimeUnit.SECONDS.toMillis(floatConfig.getHideDuration());
            cacheDuration = floatConfig.getCacheDuration();
            // Also persisted in the message store, which getCacheDuration falls back on when this
            // field is not positive.
            PreferenceManager.getInstance().getMessageStore().setCacheDuration(context, cacheDuration);
            List<MessageType> messageTypes = floatConfig.getMessageTypes();
            if (messageTypes != null && !messageTypes.isEmpty()) {
                for (MessageType messageType : messageTypes) {
                    if (messageType.getType() != 11 && messageType.getType() != 6) {
                        CorePlatform.getMainHandler().setFullScreen(context, true);
                    }
                    // The key is the type and id joined as text; for example, type 2 with id 15
                    // gives "215". It must match the format rememberKey writes, or recently
                    // recorded messages would be queued again.
                    if (!recentKeys.contains(messageType.getType() + "" + messageType.getMessageId())) {
                        // a newer tip of the same type replaces the queued one
                        if (typeById.containsKey(messageType.getType())) {
                            // Each add to the queue passes through this replacement, so at most
                            // one entry per type is queued and removing the first match is enough.
                            Iterator<MessageType> iterator = queue.iterator();
                            while (iterator.hasNext()) {
                                if (iterator.next().getType() == messageType.getType()) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        }
                        typeById.put(messageType.getType(), messageType);
                        queue.add(messageType);
                    }
                }
            }
        }
        logState("");
    }

    public MessageType pollNext() {
        checkMainThread();
        logState("");
        MessageType next = null;
        if (!isEmpty()) {
            //按优先级排序
            Collections.sort(queue, new Comparator<MessageType>() {
                @Override
                public int compare(MessageType lhs, MessageType rhs) {
                    return compareByPriority(lhs, rhs);
                }

                public int compareByPriority(MessageType lhs, MessageType rhs) {
                    return lhs.getPriority() - rhs.getPriority();
                }
            });
            next = queue.pollFirst();
            // Dropping the type from the map lets a later applyConfig enqueue that type without
            // scanning the queue.
            typeById.remove(next.getType());
            if (!recentKeys.contains(next.getType() + "" + next.getMessageId()) && !next.isIgnored()) {
                logState("");
            } else {
                // Entries whose key was recently recorded, or that are flagged ignored, are
                // discarded and the next one is tried recursively. The method returns null once
                // the queue runs out.
                next = pollNext();
            }
        }
        return next;
    }

    public boolean isEmpty() {
        checkMainThread();
        return queue.isEmpty();
    }

    public long getCacheDuration(Context context) {
        // Falls back to the persisted value when no positive duration has been applied in this
        // process.
        return cacheDuration > 0 ? cacheDuration : PreferenceManager.getInstance().getMessageStore().getCacheDuration(context);
    }

    private void rememberKey(int messageType, int messageSubType) {
        // Caps the history at 20 keys by dropping the oldest one before a new key is added.
        if (recentKeys.size() >= 20) {
            recentKeys.pollFirst();
        }
        recentKeys.add(messageType + "" + messageSubType);
    }

    public void addSystemMessages(List<SystemMessage> msg) {
        checkMainThread();
        for (SystemMessage message : msg) {
            // Each recorded key makes applyConfig and pollNext skip tips with the same type and
            // id.
            rememberKey(message.getType(), (int) message.getMessageId());
        }
    }

    private static void checkMainThread() {
        // Threads without a looper also fail this check, because myLooper returns null for them.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("only can be invoked in Main Thread!");
        }
    }

    public int getShowDurationMs() {
        return showDurationMs;
    }

    private void logState(String from) {
        Logger.logDebug("TipsQueueManager", from + "" + queue.toString());
    }
}
