/*
 * Names the type systems V3 and V4, one of which each EngineDialect constant carries.
 */
package com.amazon.athena.jdbc.datatype;

public enum AthenaTypeSystem {
    V3,
    V4
}
