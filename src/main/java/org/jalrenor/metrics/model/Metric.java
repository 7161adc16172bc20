package org.jalrenor.metrics.model;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * One value of a metric, with the labels that tell its series apart, as the host exports it.
 */
@Value
@Builder
public class Metric {
    String name;
    String type;
    Map<String, ?> labels;
    Number value;
}
