package org.jalvirix.updatesys.client.http;

/**
 * No usable connection could be selected for a request (for example no proxy or a cancelled proxy
 * dialog). Deliberately not an IOException, so callers can tell it from a failed transfer.
 */
public class ProxySelectorException extends Exception {
}
