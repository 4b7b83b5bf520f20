package org.jalvirix.updatesys.transport.exchange.interfaces;

public interface WaitResponseInterface {
    /**
     * @return ms until the package is built; negative while queued, 0 when done
     */
    long getEta();

    /**
     * @return ms to wait before asking again
     */
    long getCheckInterval();
}
