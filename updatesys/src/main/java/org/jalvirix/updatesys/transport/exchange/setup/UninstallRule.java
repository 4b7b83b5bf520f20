/*
 * Stores one uninstall rule as a Storable: a base directory, include and exclude lists of regular
 * expressions, and a Condition. The class only holds values. The annotations on the getters supply
 * the text and examples for each property, and those on getCondition also hide it and mark it
 * deprecated.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.moncompare.Condition;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.storage.StorableHidden;

public class UninstallRule implements Storable {
    private Condition condition;
    private String    dir;

    @StorableDoc("Reserved, not implemented yet. The condition object will be used to execute uninstall rules only of a client-side condition matches - e.g. only if group is XYZ")
    @StorableExample("{}")
    @StorableHidden
    @Deprecated
    public Condition getCondition() {
        return this.condition;
    }

    /**
     * Like every fluent method here, this calls the setter and returns this for chaining.
     */
    public UninstallRule condition(final Condition condition) {
        this.setCondition(condition);
        return this;
    }

    public void setCondition(final Condition condition) {
        this.condition = condition;
    }

    @StorableDoc("A relative path (Dynamic Links can be used) to the base directory of the rule.")
    @StorableExample("\".%INSTALL_ROOT\"")
    public String getDir() {
        return this.dir;
    }

    public UninstallRule dir(final String dir) {
        this.setDir(dir);
        return this;
    }

    public void setDir(final String dir) {
        this.dir = dir;
    }

    @StorableDoc("A list of regular expressions. If any expression matches a relative path (incl. Dynamic Links), the path will NOT get uninstalled - even if there is a matching include rule.")
    @StorableExample("[\"\\\\.\\\\%INSTALL_ROOT[/\\\\\\\\]config[/\\\\\\\\].*\"]")
    public String[] getExclude() {
        return this.exclude;
    }

    /**
     * Prints the exclude example's expression after serializing it to JSON twice, so quotes and
     * backslashes come out escaped two levels deep. It reads and changes no rule.
     */
    public static void main(String[] args) {

        System.out.println(JSonStorage.serializeToJson(JSonStorage.serializeToJson("\\.\\%INSTALL_ROOT[/\\\\]config[/\\\\].*")));
    }

    public UninstallRule exclude(final String[] exclude) {
        this.setExclude(exclude);
        return this;
    }

    public void setExclude(final String[] exclude) {
        // The array reference is stored as given, so the caller's later edits show through
        // getExclude.
        this.exclude = exclude;
    }

    @StorableDoc("A list of regular expressions. Only relative paths (incl. Dynamic Links), that match at least one expression will get uninstalled. The default rule is .* and matches everything. Excludes are exceptions to includes, so if there is a matching include AND exclude rule, the file will NOT get removed")
    @StorableExample("[\".*\"]")
    public String[] getInclude() {
        return this.include;
    }

    /**
     * A rule created without setInclude starts with the single expression ".*". Calling
     * setInclude(null) replaces that default with null. exclude has no initializer and stays null
     * until set.
     */
    private String[] include = new String[] { ".*" };
    private String[] exclude;

    public void setInclude(String[] include) {
        this.include = include;
    }
}
