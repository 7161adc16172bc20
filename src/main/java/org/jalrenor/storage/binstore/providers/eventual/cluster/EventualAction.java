/*
 * Parses an action file name of the form checksum-timestamp-action into its three parts and gives
 * actions an order in which, for one checksum, later timestamps sort after earlier ones.
 * Validation splits on "-" and needs exactly three tokens, a numeric middle token and a last token
 * of add or delete. The constructor throws IllegalArgumentException when validation fails, while
 * isValid logs the error and returns false. Because of this ordering, the last element of a sorted
 * set of actions is the newest one.
 */
package org.jalrenor.storage.binstore.providers.eventual.cluster;

import jakarta.annotation.Nonnull;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an action performed (or pending to be performed) to a single checksum
 *
 */
public class EventualAction implements Comparable<EventualAction> {

    private static final Logger log = LoggerFactory.getLogger(EventualAction.class);

    private static final String ADD = "add";
    private static final String DELETE = "delete";

    private String filename;
    private String action;
    private String checksum;
    private long timestamp;

    EventualAction(String filename) {
        // Example: "abc-42-add" gives checksum "abc", timestamp 42 and action "add". A checksum
        // that itself contains "-" yields more than three tokens and is rejected.
        String[] tokens = filename.split("-");
        // May throw IllegalArgumentException
        validate(filename, tokens);
        this.filename = filename;
        checksum = tokens[0];
        timestamp = Long.parseLong(tokens[1]);
        this.action = tokens[2];
    }

    public static boolean isValid(String filename) {
        if (filename == null) {
            return false;
        }
        // A null name is caught above, because split would fail on it. Any other bad name is
        // reported only through the caught exception.
        String[] tokens = filename.split("-");
        try {
            validate(filename, tokens);
            return true;
        } catch (IllegalArgumentException iae) {
            log.error("Filename is invalid: ", iae);
            return false;
        }

    }

    private static void validate(String filename, String[] tokens) {
        if (tokens.length != 3) {
            throw new IllegalArgumentException("Unexpected filename: " + filename);
        }
        // isNumeric rejects empty strings and signs. For example, "abc--add" splits into "abc", ""
        // and "add", and fails here.
        if (!StringUtils.isNumeric(tokens[1])) {
            throw new IllegalArgumentException("Unexpected action timestamp: " + filename);
        }
        if (!tokens[2].equals(ADD) && !tokens[2].equals(DELETE)) {
            throw new IllegalArgumentException("Unexpected action name: " + filename);
        }
    }

    public String getChecksum() {
        return checksum;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isAdd() {
        return action.equals(ADD);
    }

    public boolean isDelete() {
        // The plain negation is correct only because validate admits no action names other than
        // add and delete.
        return !isAdd();
    }

    public String toFileName() {
        return filename;
    }

    @Override
    public int compareTo(@Nonnull EventualAction other) {
        int i = checksum.compareTo(other.getChecksum());
        if (i != 0) {
            return i;
        }
        i = Long.compare(timestamp, other.getTimestamp());
        if (i != 0) {
            return i;
        }
        // At an equal checksum and timestamp, delete sorts before add. So if "x-5-add" and
        // "x-5-delete" are both pending, the add is last and lastAction returns it.
        if (action.equals(other.action)) {
            return 0;
        } else if (action.equals(ADD)) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EventualAction action1 = (EventualAction) o;
        return timestamp == action1.timestamp &&
                Objects.equals(filename, action1.filename) &&
                Objects.equals(action, action1.action) &&
                Objects.equals(checksum, action1.checksum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filename, action, checksum, timestamp);
    }

    @Override
    public String toString() {
        return filename;
    }
}
