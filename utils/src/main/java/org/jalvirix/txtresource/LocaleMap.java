package org.jalvirix.txtresource;

import java.util.HashMap;

/**
 * Texts by language code, as in {"en":"My Software","de":"Meine Software"}.
 */
public class LocaleMap extends HashMap<String, String> {
}
