/*
 * Collects parts of multipart MT requests by sequence id in an expiring cache and merges them once
 * all parts are present. Callers register each part, and when registerMtRequestPart returns true
 * they call mergeMtRequests with the same id. The merge joins the texts and SubmitSm lists in set
 * order and evicts the entry. Incomplete entries expire after the cache TTL, which follows the
 * mo.lost-multipart-ttl config item, and are logged as they are removed.
 */
package com.torvator.smpp.gate.jms.mt;

import com.torvator.smpp.gate.util.Cache;
import com.torvator.smpp.gate.util.CacheListener;
import com.torvator.smpp.gate.util.conf.DbConfig;
import com.torvator.smpp.gate.util.conf.impl.ConfigUpdateTask;

import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiMtMerger {
    private static final Logger logger = LoggerFactory.getLogger(MultiMtMerger.class);
    /**
     * Initial lifetime of an incomplete sequence: 5 * 60 * 1000 = 300000 ms, replaced on the first
     * config update.
     */
    private static final int CACHE_TIMEOUT = 5 * 60 * 1000;
    private final Cache<Integer, Set<MtRequestPart>> multipleMts = new Cache<Integer, Set<MtRequestPart>>(CACHE_TIMEOUT);

    public MultiMtMerger(DbConfig config) {
        config.addTask(new ConfigUpdateTask() {
            @Override
            public void onUpdate(DbConfig newConfig) {
                multipleMts.setMaxTimeToLive(Long.valueOf(newConfig.getItem("mo.lost-multipart-ttl").getValue()));
            }
        });

        multipleMts.setCacheListener(new CacheListener<Integer, Set<MtRequestPart>>() {
            @Override
            public boolean beforeRemove(Integer key, Set<MtRequestPart> value) {
                logger.info("Some parts of {} not received within {} ms. Mo sequence removed."
                        , value, multipleMts.getMaxTimeToLive());
                return true;
            }
        });
    }

    /**
     * The TreeSet keeps parts ordered and drops a part that compares equal to one already held, so
     * a resent part is not counted twice; e.g. with a total of 3, the third distinct part returns
     * true.
     */
    public boolean registerMtRequestPart(MtRequestPart part) {
        Set<MtRequestPart> registeredParts = multipleMts.get(part.getSequenceId());
        if (registeredParts == null) {
            registeredParts = new TreeSet<MtRequestPart>();
            multipleMts.put(part.getSequenceId(), registeredParts);
        }
        registeredParts.add(part);
        logger.debug("{} added to merger.", part);
        return registeredParts.size() == part.getTotalCount();
    }

    public MtRequest mergeMtRequests(Integer sequenceId) {
        MtRequest firstRequest = null;
        String concatenatedText = "";
        Set<MtRequestPart> parts = multipleMts.get(sequenceId);
        long size = parts.size();
        for (MtRequestPart part : parts) {
            if (firstRequest == null) {
                // The first part's total must equal the number of collected parts; otherwise null
                // is returned and the entry stays cached.
                if (part.getTotalCount() != size) return null;
                firstRequest = part.getMtRequest();
            } else {
                // Only the first SubmitSm of each later part is appended to the first request's
                // list.
                firstRequest.submitSms.add(part.getMtRequest().submitSms.iterator().next());
            }
            // Texts join in set order, e.g. "Hel" and "lo" become "Hello".
            concatenatedText += part.getMtRequest().getText();
        }
        firstRequest.setText(concatenatedText);
        multipleMts.remove(sequenceId);
        logger.debug("{} merged.", firstRequest);
        return firstRequest;
    }

}
