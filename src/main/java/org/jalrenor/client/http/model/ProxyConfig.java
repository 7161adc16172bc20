/*
 * Proxy host, port and login fields; Lombok generates accessors, equals and toString.
 */
package org.jalrenor.client.http.model;

import lombok.Data;

@Data
public class ProxyConfig {
    private String host;
    private int port;
    private String username;
    private String password;
    private String domain;
}
