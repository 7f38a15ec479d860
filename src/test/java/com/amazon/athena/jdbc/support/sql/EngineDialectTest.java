/*
 * Checks that the V4 dialect's string converter picks a Java type from the column type name in any
 * case: smallint must give Integer 7, not Short, since assertEquals compares against an Integer,
 * dates stay strings and a null value stays null.
 */
package com.amazon.athena.jdbc.support.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.athena.model.ColumnInfo;

class EngineDialectTest {

    private static Object convert(String value, String type) {
        BiFunction<String, ColumnInfo, Object> converter = EngineDialect.V4.stringValueConverter();
        return converter.apply(value, ColumnInfo.builder().type(type).build());
    }

    @Test
    void valuesAreConvertedByTheColumnTypeInAnyCase() {
        assertEquals(true, convert("true", "BOOLEAN"));
        assertEquals(7, convert("7", "smallint"));
        assertEquals(7L, convert("7", "bigint"));
        assertEquals(1.5f, convert("1.5", "float"));
        assertEquals(1.5d, convert("1.5", "double"));
        assertEquals(new BigDecimal("1.50"), convert("1.50", "decimal"));
        assertEquals("2024-01-01", convert("2024-01-01", "date"));
        assertNull(convert(null, "integer"));
    }
}
