package org.jalvirix.updatesys.client.extensions;

import java.util.Map;
import java.util.TreeMap;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;

/**
 * The effective server options per relative path: the options of a path merged with those of its
 * parent folders, the deeper path winning where both set a value.
 */
public class CompiledServerOptions {
    private final TreeMap<String, ServerOptions> compiled = new TreeMap<String, ServerOptions>();

    /**
     * @param options
     *            the stored options per relative path ("/" separators)
     */
    public CompiledServerOptions(final Map<String, ServerOptions> options) {
        for (final String path : options.keySet()) {
            // root first, so each deeper folder is merged over its parents
            ServerOptions ret = null;
            int index = -1;
            do {
                index = path.indexOf('/', index + 1);
                ret = ServerOptions.merge(options.get(index < 0 ? path : path.substring(0, index)), ret);
            } while (index >= 0);
            compiled.put(path, ret);
        }
    }

    /**
     * Returns the options of relPath or of its nearest parent folder that has options, or null if
     * none applies.
     */
    public ServerOptions getServerOption(final String relPath) {
        // AbsoluteFile.getRelative() uses the platform separator
        String path = relPath.replace('\\', '/');
        while (true) {
            final ServerOptions ret = compiled.get(path);
            if (ret != null) {
                return ret;
            }
            final int index = path.lastIndexOf('/');
            if (index < 0) {
                return null;
            }
            path = path.substring(0, index);
        }
    }

    @Override
    public String toString() {
        return "CompiledServerOptions: " + JSonStorage.toString(compiled);
    }
}
