/*
 * Whole-file text access for the persistence code, with no state of its own. Every I/O failure is
 * rethrown as StaffPersistenceException naming the file. The one exception is a missing file on
 * read, which is reported as an empty Optional so callers can treat it as first run.
 */
package com.fenrorel.staff.persistence;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Optional;

/** Reads text files and replaces them atomically through a temporary file beside the target. */
public final class AtomicFileStore {

    public Optional<String> read(Path file) {
        Objects.requireNonNull(file, "file");
        try {
            return Optional.of(Files.readString(file));
        } catch (NoSuchFileException exception) {
            return Optional.empty();
        } catch (IOException exception) {
            throw new StaffPersistenceException("Could not read " + file, exception);
        }
    }

    public void write(Path file, String content) {
        Objects.requireNonNull(content, "content");
        Path target = Objects.requireNonNull(file, "file").toAbsolutePath();
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            // Parent directories are created so that the first save into a fresh data folder
            // succeeds.
            Files.createDirectories(target.getParent());
            Files.writeString(temporary, content);
            // A file system that cannot move atomically throws AtomicMoveNotSupportedException, an
            // IOException, which is wrapped below rather than falling back to a plain copy.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new StaffPersistenceException("Could not write " + file, exception);
        }
    }
}
