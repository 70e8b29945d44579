package app.data.store;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps crash reports in a file: add buffers a report, flush appends the buffered ones to the file.
 */
public class FileReportSink implements ReportSink<String> {
    private final File file;
    private final List<String> pending = new ArrayList<>();

    public FileReportSink(File file) {
        this.file = file;
    }

    @Override
    public synchronized void add(String item) {
        pending.add(item);
    }

    @Override
    public synchronized void flush() {
        try (FileWriter writer = new FileWriter(file, true)) {
            for (String report : pending) {
                writer.write(report);
                writer.write("\n");
            }
            pending.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
