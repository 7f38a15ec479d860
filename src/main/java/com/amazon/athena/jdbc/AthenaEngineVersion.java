/*
 * Names the Athena engine versions V3 and V4, by which tests choose a results path.
 */
package com.amazon.athena.jdbc;

public enum AthenaEngineVersion {
    V3,
    V4
}
