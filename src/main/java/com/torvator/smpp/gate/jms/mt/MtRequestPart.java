/*
 * Holds one part of a multi-part MT request together with its sequence id, index and total part
 * count; ordering uses only the index, so sorting a collection of parts puts them in index order.
 */
package com.torvator.smpp.gate.jms.mt;

public class MtRequestPart implements Comparable<MtRequestPart> {
    private final MtRequest mtRequest;
    private final int mtSequenceId;
    /**
     * Boxed so compareTo can delegate to Byte.compareTo; the constructor autoboxes a primitive, so
     * it is never null.
     */
    private final Byte mtIndex;
    private final byte mtTotalCount;

    public MtRequestPart(MtRequest mtRequest, int mtSequenceId, byte mtIndex, byte mtTotalCount) {
        this.mtRequest = mtRequest;
        this.mtSequenceId = mtSequenceId;
        this.mtIndex = mtIndex;
        this.mtTotalCount = mtTotalCount;
    }

    @Override
    public int compareTo(MtRequestPart o) {
        // Sequence id is ignored, so parts of different sequences with the same index compare as
        // equal.
        return mtIndex.compareTo(o.mtIndex);
    }

    public int getTotalCount() {
        return mtTotalCount;
    }

    public Integer getSequenceId() {
        return mtSequenceId;
    }

    public MtRequest getMtRequest() {
        return mtRequest;
    }

    @Override
    public String toString() {
        return "MtRequestPart{" +
                "sequenceId=" + mtSequenceId +
                ", moIndex=" + mtIndex +
                ", moTotalCount" + mtTotalCount +
                ", moRequest=" + mtRequest +
                "}";
    }
}
