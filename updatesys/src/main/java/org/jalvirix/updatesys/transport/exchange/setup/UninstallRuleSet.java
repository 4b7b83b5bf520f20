/*
 * Groups the uninstall rules of a repository, as a list of UninstallRule objects, with an optional
 * Execute. Both fields can be set through setters or through fluent methods that return this. The
 * list is stored by reference and stays null until set. TYPE gives the storage layer the generic
 * type of this class.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import java.util.List;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.storage.StorableHidden;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.dialog.Execute;

@StorableDoc("A ruleset to define which actions must be executed durin uninstallation of a repository")
public class UninstallRuleSet implements Storable {
    /**
     * Besides being an anonymous subclass that records its type argument, this TypeRef is also
     * handed UninstallRuleSet.class directly.
     */
    public static final TypeRef<UninstallRuleSet> TYPE = new TypeRef<UninstallRuleSet>(UninstallRuleSet.class) {
    };
    private Execute                               execute;
    private List<UninstallRule>                   rules;

    public UninstallRuleSet execute(final Execute execute) {
        this.setExecute(execute);
        return this;
    }

    @StorableDoc("execute a 3rd party application")
    @StorableHidden
    @Deprecated
    @StorableExample("{}")
    public Execute getExecute() {
        return execute;
    }

    @StorableDoc("List of rules")
    @StorableExample("[{}]")
    public List<UninstallRule> getRules() {
        return rules;
    }

    /**
     * Calls setRules, so the given list is shared rather than copied.
     */
    public UninstallRuleSet rules(final List<UninstallRule> removeRules) {
        this.setRules(removeRules);
        return this;
    }

    public void setExecute(Execute execute) {
        this.execute = execute;
    }

    public void setRules(List<UninstallRule> removeRules) {
        this.rules = removeRules;
    }

}
