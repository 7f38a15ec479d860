/*
 * Checks how ResultFormatHelper decides that a query's results are plain text, and how it replaces
 * a plain text page's metadata when that metadata has more than one column. The cases show that an
 * output location ending in .txt or .csv decides alone. Without a location, V3 treats UTILITY, DDL
 * and an explain substatement as plain text, and V4 does not.
 */
package com.amazon.athena.client.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.athena.jdbc.support.sql.EngineDialect;

import java.util.List;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.services.athena.model.StatementType;

class ResultFormatHelperTest {

    private static boolean plainText(String outputLocation, StatementType type, String substatement,
            EngineDialect dialect) {
        // Builds a query execution from the given location, statement type and substatement type
        // only.
        QueryExecution queryExecution = QueryExecution.builder()
            .queryExecutionId("q")
            .statementType(type)
            .substatementType(substatement)
            .resultConfiguration(configuration -> configuration.outputLocation(outputLocation))
            .build();
        return ResultFormatHelper.isPlainTextResult(queryExecution, dialect);
    }

    @Test
    void outputLocationDecidesAndOtherwiseTheStatementTypeForV3() {
        assertTrue(plainText("s3://b/q.txt", StatementType.DML, null, EngineDialect.V3));
        assertFalse(plainText("s3://b/q.csv", StatementType.UTILITY, null, EngineDialect.V3));
        assertTrue(plainText(null, StatementType.UTILITY, null, EngineDialect.V3));
        assertTrue(plainText(null, StatementType.DDL, null, EngineDialect.V3));
        assertTrue(plainText(null, StatementType.DML, "explain", EngineDialect.V3));
        // A DML SELECT with no location is not plain text on V3.
        assertFalse(plainText(null, StatementType.DML, "SELECT", EngineDialect.V3));
        // The DDL case that is plain text on V3 is not plain text on V4.
        assertFalse(plainText(null, StatementType.DDL, null, EngineDialect.V4));
    }

    @Test
    void plainTextMetadataReplacesMoreThanOneColumn() {
        ColumnInfo column = ColumnInfo.builder().name("c").type("varchar").build();
        // A page with two columns, no rows and null values for its other two arguments.
        ResultPage twoColumns = new ResultPage(
            ResultSetMetadata.builder().columnInfo(column, column).build(), List.of(), null, null);
        ResultPage oneColumn = twoColumns.copyWithResultSetMetadata(
            ResultSetMetadata.builder().columnInfo(column).build());

        // Two columns are replaced by the fixed one-column metadata.
        assertEquals(ResultFormatHelper.PLAIN_TEXT_RESULT_SET_METADATA,
            ResultFormatHelper.fixPlainTextMetadata(QueryExecution.builder().build(), twoColumns).resultSetMetadata());
        // A page that already has one column comes back as the same object, not a copy.
        assertSame(oneColumn, ResultFormatHelper.fixPlainTextMetadata(QueryExecution.builder().build(), oneColumn));
    }
}
