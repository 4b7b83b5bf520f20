/*
 * Describes the uninstall steps for one repository: a repository string, a list of ExecuteRule
 * entries that each run a command line for one OS family, and a list of UninstallRule entries. The
 * StorableDoc and StorableExample annotations attach documentation text and sample JSON to the
 * stored fields. All members are plain holders with no validation or defaults, so any list or
 * field can be null, and lists and arrays are kept by reference rather than copied.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.List;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.setup.UninstallRule;
import org.jalvirix.utils.os.CrossSystem;

/**
 * A ruleset to define which actions must be executed during uninstallation of a
 * repository
 */
@StorableDoc("A ruleset to define which actions must be executed durin uninstallation of a repository")
public class UninstallInfo implements Storable {
    public static final TypeRef<UninstallInfo> TYPE = new TypeRef<UninstallInfo>(UninstallInfo.class) {
    };
    private List<ExecuteRule>                  execute;
    private String                             repo;

    private List<UninstallRule>                rules;

    /**
     * One command to run, bound to a single OS family and a run-in directory; no check ties cmd to
     * os.
     */
    @StorableDoc("An Executerule contains all information to execute a binary that contains uninstall instructions")
    public static class ExecuteRule implements Storable {
        private CrossSystem.OSFamily os;
        /**
         * Holds the program and its arguments as separate elements, as in the annotated example
         * where "cmd" is followed by "/c" and a script path.
         */
        private String               cmd[];
        private String               dir;

        @StorableDoc("The target operating system. The value must be a member of the OSFamily enum - e.g.  BSD,LINUX,MAC,OS2,OTHERS,WINDOWS")
        @StorableExample("\"WINDOWS\"")
        public CrossSystem.OSFamily getOs() {
            return os;
        }

        public void setOs(CrossSystem.OSFamily os) {
            this.os = os;
        }

        @StorableDoc("The 'run-in' directory - dynamic .% pathes are allowed")
        @StorableExample("\".%repoconfig\"")
        public String getDir() {
            return dir;
        }

        public void setDir(String dir) {
            this.dir = dir;
        }

        @StorableDoc("The shell commandline to execute the binary - dynamic .% pathes are allowed")
        @StorableExample("[\"cmd\",\"/c\",\".%repoconfig/uninstall.bat\"]")
        public String[] getCmd() {
            return cmd;
        }

        /**
         * Stores the caller's array itself, so later changes to that array show up in this rule.
         */
        public void setCmd(String[] cmd) {
            this.cmd = cmd;
        }
    }

    @StorableDoc("A List of Execute Rules")
    @StorableExample("[{}]")
    public List<ExecuteRule> getExecute() {
        return execute;
    }

    /**
     * Keeps the given list instance; a null value leaves the rule set without execute entries.
     */
    public void setExecute(List<ExecuteRule> execute) {
        this.execute = execute;
    }

    @StorableDoc("A List of Directory Rules")
    @StorableExample("[{}]")
    public List<UninstallRule> getRules() {
        return rules;
    }

    public void setRules(List<UninstallRule> rules) {
        this.rules = rules;
    }

    public String getRepo() {
        return repo;
    }

    public void setRepo(String repo) {
        this.repo = repo;
    }

}
