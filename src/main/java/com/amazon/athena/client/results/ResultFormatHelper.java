package com.amazon.athena.client.results;

import com.amazon.athena.jdbc.support.sql.EngineDialect;
import com.amazon.athena.logging.AthenaLogger;

import java.util.Collections;
import java.util.Optional;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.ColumnNullable;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultConfiguration;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.services.athena.model.StatementType;

public class ResultFormatHelper {

    private static final AthenaLogger logger = AthenaLogger.of(ResultFormatHelper.class);

    /**
     * The one varchar column that plain text results are reported under.
     */
    private static final ColumnInfo PLAIN_TEXT_COLUMN = ColumnInfo.builder()
        .catalogName("hive")
        .name("_col0")
        .label("_col0")
        .type("varchar")
        .precision(65535)
        .scale(0)
        .nullable(ColumnNullable.NULLABLE)
        .caseSensitive(false)
        .build();

    public static final ResultSetMetadata PLAIN_TEXT_RESULT_SET_METADATA = ResultSetMetadata.builder()
        .columnInfo(Collections.singletonList(PLAIN_TEXT_COLUMN))
        .build();

    /**
     * @param lastQueryExecution Query execution to analyse
     * @param dialect engine dialect used when the output location is not known
     * @return true if the result is a plain text result and not csv,
     * false otherwise
     */
    static boolean isPlainTextResult(QueryExecution lastQueryExecution, EngineDialect dialect) {
        // A known output location decides by its ".txt" suffix alone. Statement type is checked
        // only when the configuration or its location is null.
        boolean isPlainTextResult = Optional.ofNullable(lastQueryExecution.resultConfiguration())
            .map(ResultConfiguration::outputLocation)
            .map(outputLocation -> outputLocation.endsWith(".txt"))
            .orElseGet(
                () -> (!dialect.managedResultsAlwaysHaveHeaderRow()
                    && isPlainTextStatementOrSubstatementType(lastQueryExecution))
            );
        logger.debug(
            "Query execution {} results file is of type {}",
            lastQueryExecution.queryExecutionId(),
            isPlainTextResult ? "plain text" : "CSV"
        );
        return isPlainTextResult;
    }

    private static boolean isPlainTextStatementOrSubstatementType(QueryExecution queryExecution) {
        // UTILITY and DDL statements, and EXPLAIN substatements in any letter case, count as plain
        // text.
        return queryExecution.statementType() == StatementType.UTILITY
            || queryExecution.statementType() == StatementType.DDL
            || "EXPLAIN".equalsIgnoreCase(queryExecution.substatementType());
    }

    /**
     * Fixes the result set metadata for plain text results.
     * If the page's metadata has more than one column, it is replaced
     * with the single-column plain text metadata.
     *
     * @param queryMetadata query execution the page belongs to
     * @param resultPage page whose metadata is checked
     * @return the page with fixed metadata, or the given page if no fix is needed
     */
    public static ResultPage fixPlainTextMetadata(QueryExecution queryMetadata, ResultPage resultPage) {
        // Only pages with more than one column are replaced. Pages with one or zero columns come
        // back as the same object.
        if (resultPage.resultSetMetadata().columnInfo().size() > 1) {
            ResultPage updatedResultPage = resultPage.copyWithResultSetMetadata(PLAIN_TEXT_RESULT_SET_METADATA);
            logger
                .debug(
                    "Query execution {} result set metadata is updated to a single column "
                        + "to make it consistent with the result set produced by Athena",
                    queryMetadata.queryExecutionId()
                );
            return updatedResultPage;
        }
        return resultPage;
    }
}
