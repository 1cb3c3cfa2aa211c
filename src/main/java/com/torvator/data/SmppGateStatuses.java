package com.torvator.data;

/**
 * Final states of MT and charge requests ("cpaStatus"), stored in the database state column.
 */
public final class SmppGateStatuses {

    /** delivered / charged */
    public static final Long OK = 0L;
    public static final Long ERROR = 1L;
    public static final Long EXPIRED = 2L;
    /** SMSC error 1603 */
    public static final Long NOT_ENOUGH_MONEY = 3L;
    /** SMSC errors 1296, 1580 */
    public static final Long BLACKLISTED = 4L;

    private SmppGateStatuses() {
    }
}
