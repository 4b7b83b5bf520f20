/*
 * Describes one process by a localized name, a path and the strategies for restarting and shutting
 * it down. Each field has a plain setter and a fluent variant, so a reference can be built in one
 * chained expression. toString renders the whole object through JSonStorage.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.txtresource.LocaleMap;

public class ProcessReference implements Storable {
    private LocaleMap name;
    private String    path;
    private RestartStrategy restart;
    private ShutdownStrategy shutdown;

    @Override
    public String toString() {
        return JSonStorage.toString(this);
    }

    public LocaleMap getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public RestartStrategy getRestart() {
        return restart;
    }

    public ShutdownStrategy getShutdown() {
        return shutdown;
    }

    /**
     * Each fluent method calls the matching setter and returns this, so anything added to a setter
     * also applies to chained calls.
     */
    public ProcessReference name(final LocaleMap name) {
        this.setName(name);
        return this;
    }

    public ProcessReference path(final String path) {
        this.setPath(path);
        return this;
    }

    public ProcessReference restart(final RestartStrategy restart) {
        this.setRestart(restart);
        return this;
    }

    public void setName(LocaleMap name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRestart(RestartStrategy restart) {
        this.restart = restart;
    }

    public void setShutdown(ShutdownStrategy shutdown) {
        this.shutdown = shutdown;
    }

    public ProcessReference shutdown(final ShutdownStrategy shutdown) {
        this.setShutdown(shutdown);
        return this;
    }

}
