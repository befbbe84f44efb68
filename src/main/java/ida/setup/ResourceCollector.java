/*
 * Lists the files a deploy directory provides for installation. collect(String[]) parses the setup
 * arguments and picks the working directory, or the resource base dir if the working directory is
 * not an IDA dir. It then collects every new file found by ChangeAnalyser and writes their paths,
 * relative to that directory, to the file named by the output argument. readFromFile turns such a
 * list back into absolute files under a given base directory.
 */
package ida.setup;

import ida.base.ApplicationLogService;
import ida.base.Env;
import ida.base.StaticContext;
import ida.base.gui.basement.UserMessageHelper;
import ida.setup.diff.ChangeAnalyser;
import ida.setup.diff.DirectoryCompare;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import tf.base.AMS;

/**
 * Collects all resources from ida deploy directory
 */
public class ResourceCollector {
    private static final Logger log = Logger.getLogger(ResourceCollector.class);
    /**
     * Set by collect(String[]) and read by writeToFile as the prefix that is cut off each path.
     */
    private File execDir;

    public static void main(String[] args) {
        ApplicationLogService.initLogging(ApplicationLogService.debugLayout, null);
        new ResourceCollector().collect(args);
    }

    /**
     * Merges the new-file lists of all DirectoryCompare entries, dropping null lists. It sorts
     * them by File order and applies the exclusion filter, and the LinkedHashSet keeps that order
     * while removing duplicates. Returns an empty set when the analyser has no directories.
     */
    Set<File> collect(SetupResourcePaths resPaths) {
        ChangeAnalyser analyser = new ChangeAnalyser(new SetupTargetPaths(), resPaths, !Env.isLinux(), true);
        if (analyser.getDirectories() == null) {
            return Collections.emptySet();
        } else {
            return analyser.getDirectories().stream()
                    .map(DirectoryCompare::getAllNewFiles)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .sorted()
                    .filter(isIncluded())
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
    }

    private Predicate<File> isIncluded() {
        // The test uses backslash separators, so it only matches Windows-style paths under the
        // jdk11 legal localedata folder.
        return f -> !f.getAbsolutePath().contains("jdk11\\legal\\jdk.localedata");
    }

    Set<File> collect(String[] args) {
        StaticContext.CREATE_STD_PROPERTY_FILES_WHEN_MISSING = false;
        // The absolute path of an empty File is the process working directory.
        execDir = new File(new File("").getAbsolutePath()); //Current execution directory
        log.info("Start collecting resources, workDir:" + execDir.getAbsolutePath());
        SetupArguments argumentService = SetupArguments.getInstance();
        argumentService.eval(args);
        String output = argumentService.getArgument(SetupArguments.ARG_RESOURCE_COLLECTOR_OUTPUT);
        AMS.setApplicationMessengerService(new UserMessageHelper());

        SetupResourcePaths resPaths = new SetupResourcePaths();
        // Falls back to the resource base directory when the working directory is missing or is
        // not an IDA dir, and fails if that one is not an IDA dir either.
        if (isNotResourceDir(execDir)) {
            execDir = resPaths.getBaseResourceDir();
            if (isNotResourceDir(execDir)) {
                throw new RuntimeException("no execution directory found: " + execDir.getAbsolutePath());
            }
        }
        resPaths.setBaseResourceDir(execDir);
        Set<File> files = collect(resPaths);
        writeToFile(files, new File(output));
        return files;
    }

    private void writeToFile(Set<File> files, File outputFile) {
        // Writes each path relative to execDir, e.g. execDir C:\ida and file C:\ida\lib\a.jar give
        // "lib\a.jar". A write error ends the run with an exception instead of the count line.
        String basePath = execDir.getAbsolutePath() + File.separatorChar;
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile))) {
            for (File file : files) {
                bw.write(file.getAbsolutePath().substring(basePath.length()) + "\n");
            }
        } catch (IOException e) {
            log.error("Error when trying to write to " + outputFile.getAbsolutePath(), e);
            throw new UncheckedIOException(e);
        }
        log.info("Wrote " + files.size() + " file paths to " + outputFile.getAbsolutePath());
    }

    /**
     * Reads one relative path per line and resolves it under baseFilePath. Reading stops at end of
     * file or at the first blank line, and later lines are ignored. The TreeSet returns the files
     * sorted and without duplicates.
     */
    public Set<File> readFromFile(File resourceFile, File baseFilePath) throws IOException {
        Set<File> read = new TreeSet<>();
        String basePath = baseFilePath.getAbsolutePath() + File.separatorChar;
        try (BufferedReader br = new BufferedReader(new FileReader(resourceFile))) {
            String relPath = br.readLine();
            while (relPath != null && !relPath.isBlank()) {
                read.add(new File(basePath, relPath));
                relPath = br.readLine();
            }
        }
        return read;
    }

    private boolean isNotResourceDir(File execDir) {
        return !execDir.exists() || !SetupTargetPaths.isIDADir(execDir);
    }

    public File getExecDir() {
        return execDir;
    }
}
