/*
 * Runs the main methods of UninstallInfoBuilder, RepoStorable and UninstallRule with System.out
 * captured, and checks their output by parsing it back. The uninstall JSON is restored as an
 * UninstallInfo, the first line of RepoStorable's output is read as a match result, and
 * UninstallRule's output goes through JSON string decoding twice.
 */
package org.jalvirix.updatesys.transport.exchange.ide;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.UninstallInfo;
import org.jalvirix.updatesys.transport.exchange.setup.RepoStorable;
import org.jalvirix.updatesys.transport.exchange.setup.UninstallRule;
import org.jalvirix.utils.os.CrossSystem;
import org.junit.jupiter.api.Test;

/**
 * The programs UninstallInfoBuilder, RepoStorable and UninstallRule print their samples.
 */
class ProgramsTest {
    private static String run(final Runnable program) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Autoflush with UTF-8 puts all output in bos before it is decoded; the finally block
        // restores System.out even if the program throws.
        System.setOut(new PrintStream(bos, true, "UTF-8"));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        // Trimmed so that surrounding whitespace and the final line break do not reach the parser.
        return new String(bos.toByteArray(), "UTF-8").trim();
    }

    @Test
    void programsPrintTheirSamples() throws Exception {
        // the sample uninstall JSON reads back as the uninstall info it was built from
        final UninstallInfo info = JSonStorage.restoreFromString(run(() -> UninstallInfoBuilder.main(new String[0])), UninstallInfo.TYPE);
        assertEquals("AVLTest", info.getRepo());
        final UninstallRule rule = info.getRules().get(0);
        assertEquals(".%OS.DESKTOP/testfolder", rule.getDir());
        assertArrayEquals(new String[] { ".*exclude.*" }, rule.getExclude());
        // The condition is keyed by a getter path and maps an operator key to 10.
        assertEquals(Collections.singletonMap("\u00a7gt", 10), rule.getCondition().get("client.getCurrentRevision.id"));
        assertEquals(CrossSystem.OSFamily.WINDOWS, info.getExecute().get(0).getOs());
        assertArrayEquals(new String[] { "uninstall.bat" }, info.getExecute().get(0).getCmd());

        // the example pattern matches a connect path; the rule's pattern is printed as JSON of its JSON
        assertEquals("true", run(() -> RepoStorable.main(new String[0])).split("\\R")[0]);
        final String printed = run(() -> UninstallRule.main(new String[0]));
        // Decoded twice: the printed text is a JSON string whose value is itself the JSON string
        // of the pattern.
        assertEquals("\\.\\%INSTALL_ROOT[/\\\\]config[/\\\\].*", JSonStorage.restoreFromString(JSonStorage.restoreFromString(printed, TypeRef.STRING), TypeRef.STRING));
    }
}
