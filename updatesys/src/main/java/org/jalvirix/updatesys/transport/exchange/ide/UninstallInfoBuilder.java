/*
 * Builds a sample UninstallInfo for the repo "AVLTest", holding one uninstall rule and one
 * Windows-only execute rule, then prints the JSON produced by JSonStorage.serializeToJson to
 * standard output.
 */
package org.jalvirix.updatesys.transport.exchange.ide;

import java.util.Arrays;

import org.jalvirix.moncompare.Condition;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.transport.exchange.UninstallInfo;
import org.jalvirix.updatesys.transport.exchange.setup.UninstallRule;
import org.jalvirix.utils.os.CrossSystem;

public class UninstallInfoBuilder {

    public static void main(String[] args) {
        final UninstallInfo u = new UninstallInfo();
        u.setRepo("AVLTest");

        final UninstallRule rule = new UninstallRule();
        rule.setDir(".%OS.DESKTOP/testfolder");
        // The pattern ".*exclude.*" is written in regex syntax and would match any name containing
        // "exclude".
        rule.setExclude(new String[] { ".*exclude.*" });
        rule.setCondition(new Condition("client.getCurrentRevision.id", new Condition("\u00a7gt", Integer.valueOf(10))));
        u.setRules(Arrays.asList(new UninstallRule[] { rule }));

        final UninstallInfo.ExecuteRule execute = new UninstallInfo.ExecuteRule();

        // Limits this rule to the Windows OS family, running uninstall.bat in the .repoconfig
        // directory.
        execute.setOs(CrossSystem.OSFamily.WINDOWS);
        execute.setCmd(new String[] { "uninstall.bat" });
        execute.setDir(".repoconfig");
        u.setExecute(Arrays.asList(new UninstallInfo.ExecuteRule[] { execute }));
        System.out.println(JSonStorage.serializeToJson(u));

    }

}
