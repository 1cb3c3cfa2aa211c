/*
 * Collects segments of concatenated MO messages in an expiring cache keyed by sequence id and
 * joins them into one request. registerMoRequestPart is called for each arriving segment and
 * reports whether its sequence is complete; the caller then calls mergeMoRequests with that id,
 * which joins the texts and drops the entry. Entries the cache removes after its time-to-live go
 * through a listener that logs them as lost.
 */
package com.torvator.smpp.gate.jms.mo;

import com.torvator.smpp.gate.util.Cache;
import com.torvator.smpp.gate.util.CacheListener;
import com.torvator.smpp.gate.util.conf.DbConfig;
import com.torvator.smpp.gate.util.conf.impl.ConfigUpdateTask;

import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiMoMerger {
	private static final Logger logger = LoggerFactory.getLogger(MultiMoMerger.class);
	
	/**
	 * 1000 * 60 * 5 = 300000, five minutes in milliseconds, used until the config task sets the
	 * time-to-live.
	 */
	private static final int CACHE_TIMEOUT = 1000 * 60 * 5;
	
	//parts of concatenated MO requests, keyed by their sequence id
	private final Cache<Integer, Set<MoRequestPart>> multipleMos = new Cache<>(CACHE_TIMEOUT);

	public MultiMoMerger(DbConfig config) {
		config.addTask(new ConfigUpdateTask() {

			@Override
			public void onUpdate(DbConfig dbconfig) {
				// A non-numeric setting makes Long.valueOf throw before setMaxTimeToLive, so the
				// previous time-to-live stays.
				multipleMos.setMaxTimeToLive(Long.valueOf(dbconfig.getItem("mo.lost-multipart-ttl").getValue()));
			}
		});
		multipleMos.setCacheListener(new CacheListener<Integer, Set<MoRequestPart>>() {

			@Override
			public boolean beforeRemove(Integer key, Set<MoRequestPart> value) {
				logger.info("Some parts of {} not received within {} ms. Mo sequence removed.", value, multipleMos.getMaxTimeToLive());
				return true;
			}
		});
	}

	public boolean registerMoRequestPart(MoRequestPart part) {
		Set<MoRequestPart> registeredParts = multipleMos.get(part.getSequenceId());
		if (registeredParts == null) {
			registeredParts = new TreeSet<MoRequestPart>();
			multipleMos.put(part.getSequenceId(), registeredParts);
		}
		registeredParts.add(part);
		logger.debug("{} added to merger.", part);

		// With a total count of 3, the third distinct index returns true; a repeated index is not
		// added by the TreeSet, so it cannot reach the total early.
		return registeredParts.size() == part.getTotalCount();
	}

	public MoRequest mergeMoRequests(Integer sequenceId) {
		MoRequest firstRequest = null;
		String concatenatedText = "";

		Set<MoRequestPart> parts = multipleMos.get(sequenceId);
		long size = parts.size();
		for(MoRequestPart part : parts) {
			if(firstRequest == null) {
				// The lowest-index part's total must equal the number held; otherwise null is
				// returned and the parts stay cached.
				if(part.getTotalCount() != size) {
					return null;
				}
				firstRequest = part.getMoRequest();
			} else {
				// Later segments add their first deliverSms entry to the first request, so the
				// merged request holds the entries of every segment.
				firstRequest.deliverSms.add(part.getMoRequest().deliverSms.iterator().next());
			}

			// The TreeSet iterates by index, so indexes 1, 2, 3 give text1 + text2 + text3.
			concatenatedText += part.getMoRequest().getText();
		}
		firstRequest.setText(concatenatedText);
		// Removing a merged sequence keeps the expiry listener from logging it as lost.
		multipleMos.remove(sequenceId);
		logger.debug("{} merged.", firstRequest);
		return firstRequest;
	}
}
