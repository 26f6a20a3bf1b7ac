/*
 * Checks how config.yml and the language files are read at start. A chosen language and economy
 * template must take effect, migration must add missing keys to both files, and bad values must be
 * reported and replaced by defaults. Each test writes only a config and, optionally, a Portuguese
 * message file into its own folder before enabling.
 */
package org.dallenor.dynatrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @TempDir
    Path folder;

    /** Starts the plug-in on a data folder that holds only the given files. */
    private TestServer start(String config, String messagesPt) throws Exception {
        TestServer test = TestServer.load(folder);
        Files.createDirectories(test.dataFolder.resolve("languages"));
        Files.writeString(test.dataFolder.resolve("config.yml"), config);
        if (messagesPt != null) {
            Files.writeString(test.dataFolder.resolve("languages/messages_pt.yml"), messagesPt);
        }
        test.server.enable();
        return test;
    }

    @Test
    void languageAndTemplateApplyAndMigrationPutsBackMissingKeys() throws Exception {
        // The Portuguese file holds only the unknown-item key, so every other message there must
        // come from migration.
        TestServer test = start("language: pt\neconomy:\n  template: VOLATILE\n",
                "version: 1\nprice:\n  unknown-item: '&cNada de {item}'\n");
        String log = String.join("\n", test.server.printed());
        assertFalse(log.contains("[WARNING]") || log.contains("[SEVERE]"), log);
        assertTrue(log.contains("language=pt template=VOLATILE"), log);
        // These values come from the VOLATILE template, since the written config.yml sets none of
        // them.
        assertTrue(log.contains("sigma=0.45 vref=80.0") && log.contains("interval=4800t"), log);

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml"));
        assertEquals("pt", config.getString("language"));
        // sounds.volume was absent from the written config, so finding 0.6 shows migration added
        // the default.
        assertEquals(0.6, config.getDouble("sounds.volume"));
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(file("languages/messages_pt.yml"));
        assertEquals("&cNada de {item}", messages.getString("price.unknown-item"));
        assertTrue(messages.isSet("price.usage"));

        test.run("join ana", "ana /price FOO", "ana /price");
        // The custom message is kept, and the usage line that migration put back is in Portuguese.
        assertTrue(test.output().contains("[ana] [DynaTrade] Nada de FOO"), test.text());
        assertTrue(test.output().contains("[ana] [DynaTrade] Uso: /price <item>"), test.text());
        test.run("stop");
    }

    @Test
    void validationReportsBadValuesAndTheReadersFallBack() throws Exception {
        // Four bad values, one warning each: an unknown language, an unknown template, a zero
        // interval and a spread that is not a number.
        TestServer test = start("language: xx\neconomy:\n  template: FOO\n"
                + "pricing:\n  batch-interval-ticks: 0\n  buy-spread: lots\n", null);
        String log = String.join("\n", test.server.printed());
        assertTrue(log.contains("config validation warnings=4"), log);
        assertTrue(log.contains("language=xx is not en or pt"), log);
        assertTrue(log.contains("economy.template=FOO is not one of"), log);
        assertTrue(log.contains("pricing.batch-interval-ticks=0 must be > 0"), log);
        assertTrue(log.contains("pricing.buy-spread=lots is not a number"), log);
        // Each bad value falls back: the BALANCED template, a 6000-tick interval and a 0.06 buy
        // spread.
        assertTrue(log.contains("template=BALANCED fallback=true") && log.contains("interval=6000t")
                && log.contains("buySpread=0.06"), log);
        test.run("stop");
    }

    /**
     * Path of a file in the plug-in's data folder under the test folder.
     */
    private File file(String name) {
        return folder.resolve("plugins/DynaTrade/" + name).toFile();
    }
}
