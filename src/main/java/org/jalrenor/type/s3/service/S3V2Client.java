/*
 * Names the three selectable SDK v2 client kinds; fromName returns the kind whose name exactly
 * matches ("sync", "async", "crt") and throws IllegalArgumentException otherwise.
 */
package org.jalrenor.type.s3.service;

public enum S3V2Client {
    SYNC("sync"),
    ASYNC("async"),
    CRT("crt");

    final String name;

    S3V2Client(String name) {
        this.name = name;
    }

    public static S3V2Client fromName(String name) {
        for (S3V2Client client : S3V2Client.values()) {
            if (client.name.equals(name)) {
                return client;
            }
        }
        throw new IllegalArgumentException("Unknown S3V2 client name: " + name);
    }

    public String getName() {
        return name;
    }
}
