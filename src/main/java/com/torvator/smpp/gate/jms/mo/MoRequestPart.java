/*
 * Holds one segment of a concatenated MO message: the request, the sequence id shared by all
 * segments, this segment's index and the expected segment count.
 */
package com.torvator.smpp.gate.jms.mo;

public class MoRequestPart implements Comparable<MoRequestPart> {
	private final MoRequest moRequest;
	private final int moSequenceId;
	private final Byte moIndex;
	private final Byte moTotalCount;

	public MoRequestPart(MoRequest moRequest, int moSequenceId, byte moIndex, byte moTotalCount) {
		this.moRequest = moRequest;
		this.moSequenceId = moSequenceId;
		this.moIndex = moIndex;
		this.moTotalCount = moTotalCount;
	}
	
	public MoRequest getMoRequest() {
		return moRequest;
	}
	
	public int getSequenceId() {
		return moSequenceId;
	}

	public byte getMoIndex() {
		return moIndex;
	}
	
	public byte getTotalCount() {
		return moTotalCount;
	}

	/**
	 * Only the index is compared, so in a TreeSet a second part with an index already held is not
	 * added, whatever its request or sequence id.
	 */
	@Override
	public int compareTo(MoRequestPart o) {
		return moIndex.compareTo(o.moIndex);
	}
	
	
	@Override
	public String toString() {
		return "MoRequestPart{" +
			"sequenceId=" + moSequenceId +
			", moIndex=" + moIndex +
			", moTotalCount" + moTotalCount +
			", moRequest=" + moRequest +
		"}";
	}
}
