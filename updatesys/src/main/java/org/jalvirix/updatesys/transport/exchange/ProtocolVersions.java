package org.jalvirix.updatesys.transport.exchange;

/**
 * The ordinal is the protocol version number that is sent, so constants must never be reordered;
 * new versions are appended.
 */
public enum ProtocolVersions {
    PV_0,
    PV_1,
    PV_2,
    PV_3,
    PV_4,
    PV_5,
    PV_6,
    PV_7,
    PV_8,
    PV_9,
    PV_10,
    PV_11,
    PV_12
}
