package ru.welvatec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class PbExceptionUtils {

    private PbExceptionUtils(){
        // prevent instantiation
    }

    /**
     * Walks to the innermost cause; the argument must not be null.
     */
    public static Throwable obtainCause(Throwable exception) {

        Throwable cause = exception;
        while(cause.getCause() != null) {
            cause = cause.getCause();
        }

        return cause;
    }

    /**
     * Matches the exact class only, subclasses of causeType are skipped; returns null when no
     * cause in the chain has that class.
     */
    public static Throwable obtainCauseOfType(Throwable exception, Class<?> causeType) {

        Throwable cause = exception;
        while(cause != null) {
            if(cause.getClass() == causeType) {
                return cause;
            }
            cause = cause.getCause();
        }

        return null;
    }

    /**
     * Builds a trace of the caller's ru.welvatec frames, leaving out the listed classes and
     * prefixes.
     */
    public static String buildShortStackTrace() {
        Set<String> exclusions = new HashSet<>();

        exclusions.add("ru.welvatec.PbDocumentDAO");

        exclusions.add("ru.welvatec.PbDocumentController");
        exclusions.add("ru.welvatec.PbDocumentWorkFlow");
        exclusions.add("ru.welvatec.findDoc");

        exclusions.add("ru.welvatec.JSFUtils");

        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Index 0 is getStackTrace and 1 is this method, so fewer than three frames leaves no
        // caller to report.
        if(elements.length < 3) {
            throw new RuntimeException("Очень странные дела");
        }

        List<String> lines = new ArrayList<>();

        // The direct caller is always kept, even when it is outside ru.welvatec or excluded.
        lines.add(elements[2].toString());
        for(int ind = 3; ind < elements.length; ind++) {
            StackTraceElement element = elements[ind];
            String line = element.toString();
            if(!line.startsWith("ru.welvatec")) {
                continue;
            }
            boolean includeElement = true;
            for(String exclusion: exclusions) {
                if(line.startsWith(exclusion)) {
                    includeElement = false;
                    break;
                }
            }
            if(includeElement) {
                lines.add(line);
            }
        }

        return StringUtils.join(lines, System.lineSeparator());
    }

    /**
     * Shortens a printed trace: keeps the header, ru.welvatec frames outside system.internal, each
     * "Caused by:" line with the line after it, and the whole section that holds the last
     * ru.welvatec frame; other runs of lines collapse into one "\t...".
     */
    public static String getShortStackTrace(Throwable exception) {

        String originalStackTrace = ExceptionUtils.getStackTrace(exception);
        List<String> originalLines = Arrays.stream(originalStackTrace.split("\\r?\\n"))
            .collect(Collectors.toList());

        Integer firstAt = null;
        NavigableSet<Integer> causedByLineNumbers = new TreeSet<>();
        NavigableSet<Integer> pbLineNumbers = new TreeSet<>();

        for(int ind = 0; ind < originalLines.size(); ind++) {
            String line = originalLines.get(ind);
            if(line.startsWith("Caused by:")) {
                causedByLineNumbers.add(ind);
            }

            if(line.startsWith("\tat ru.welvatec") &&
                !line.startsWith("\tat ru.welvatec.system.internal")) {
                pbLineNumbers.add(ind);
            }

            if(firstAt == null && line.startsWith("\tat ")) {
                firstAt = ind;
            }

        }

        // Without any ru.welvatec frame there is nothing to anchor on, so the full trace is
        // returned.
        if(pbLineNumbers.isEmpty()) {
            return originalStackTrace; // return as is
        }

        List<String> resultLines = new ArrayList<>();

        int libEnd;
        int libStart;
        int libMore;

        if(causedByLineNumbers.size() > 0) {

            // lines with pb code
            libEnd = pbLineNumbers.last();
            // lines of process function of corresponding library
            libStart = Optional.ofNullable(causedByLineNumbers.lower(libEnd)).orElse(0);
            // limit of process function of corresponding library
            libMore = Optional.ofNullable(causedByLineNumbers.higher(libEnd)).orElse(originalLines.size());
        }
        else {
            // No causes: the empty range plus libMore at MAX_VALUE keep only header and the
            // single-line rules.
            libStart = Integer.MAX_VALUE;
            libEnd = -1;
            libMore = Integer.MAX_VALUE;
        }

        for(int ind = 0; ind < originalLines.size(); ind++) {
            // Example: causes at lines 10 and 20 with the last ru.welvatec frame at 15 keep lines
            // 10..15 and everything from 20 on.
            if((firstAt != null && ind < firstAt) ||
                (libStart <= ind && ind <= libEnd) ||
                ind >= libMore ||
                (pbLineNumbers.contains(ind)) ||
                (causedByLineNumbers.contains(ind)) ||
                (causedByLineNumbers.contains(ind - 1))) {
                resultLines.add(originalLines.get(ind));
            }
            else {
                // Consecutive dropped lines yield only one separator, and none before the first
                // kept line.
                if(!resultLines.isEmpty()) {
                    String sepLine = "\t...";
                    String lastResultLine = resultLines.get(resultLines.size() - 1);
                    if(!lastResultLine.equals(sepLine)) {
                        resultLines.add(sepLine);
                    }
                }
            }
        }

        return StringUtils.join(resultLines, System.lineSeparator());
    }
}
