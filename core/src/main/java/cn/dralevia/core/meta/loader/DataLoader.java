package cn.dralevia.core.meta.loader;

import cn.dralevia.core.data.csv.CsvImporter;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.ClassPathResource;

/**
 * Imports the initial data listed in data-init/input-config.xml; the CSV files sit in
 * data-init/input.
 */
public class DataLoader extends AbstractLoader {

    private static final String CONFIG_FILE = "data-init/input-config.xml";

    /**
     * Each input's search attribute finds rows already imported, so a second run adds no duplicates.
     */
    @Override
    public void execute(boolean update) {
        try (InputStream in = new ClassPathResource(CONFIG_FILE).getInputStream()) {
            new CsvImporter(in).run();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
