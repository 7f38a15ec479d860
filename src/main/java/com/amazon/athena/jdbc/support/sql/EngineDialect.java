package com.amazon.athena.jdbc.support.sql;

import com.amazon.athena.jdbc.datatype.AthenaTypeSystem;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.function.BiFunction;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import software.amazon.awssdk.services.athena.model.ColumnInfo;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public enum EngineDialect {
    /**
     * Managed results do not always have a header row.
     */
    V3(false, AthenaTypeSystem.V3),
    V4(true, AthenaTypeSystem.V4);

    private final boolean managedResultsAlwaysHaveHeaderRow;
    private final AthenaTypeSystem typeSystem;

    /**
     * Turns a string value into a Java value by the column's type name, in any letter case. Types
     * without a conversion come back as the string.
     */
    public BiFunction<String, ColumnInfo, Object> stringValueConverter() {
        return EngineDialect::convert;
    }

    private static Object convert(String value, ColumnInfo column) {
        if (value == null) {
            return null;
        }
        switch (column.type().toLowerCase(Locale.ROOT)) {
            case "boolean":
                return Boolean.valueOf(value);
            case "tinyint":
            case "smallint":
            case "integer":
                return Integer.valueOf(value);
            case "bigint":
                return Long.valueOf(value);
            case "real":
            case "float":
                return Float.valueOf(value);
            case "double":
                return Double.valueOf(value);
            case "decimal":
                return new BigDecimal(value);
            default:
                return value;
        }
    }
}
