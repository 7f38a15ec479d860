/*
 * Picks the row parser and metadata source for a query's results by whether ResultFormatHelper,
 * given the stored dialect, judges them plain text or not. For plain text it then checks the
 * splitplaintextresults legacy mode: when present it logs a deprecation warning and returns the
 * tab-separated parser with a non-static metadata parser, otherwise the plain parser with a static
 * metadata parser. Results that are not plain text get the same choice whatever the legacy modes.
 * The four factory methods cover GetQueryResults, its streaming variant, result files read from S3
 * and metadata fetching for S3 reads.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.client.results.parsing.AthenaCsvParser;
import com.amazon.athena.client.results.parsing.AthenaTabSeparatedParser;
import com.amazon.athena.client.results.parsing.GetQueryResultsParser;
import com.amazon.athena.client.results.parsing.GetQueryResultsStreamResponseParser;
import com.amazon.athena.client.results.parsing.GetQueryResultsStreamResponseTabSeparatedParser;
import com.amazon.athena.client.results.parsing.GetQueryResultsTabSeparatedParser;
import com.amazon.athena.client.results.parsing.LineParser;
import com.amazon.athena.client.results.parsing.ResultRowsParser;
import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsMetadataParser;
import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsStaticMetadataParser;
import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsStreamMetadataParser;
import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsStreamStaticMetadataParser;
import com.amazon.athena.client.results.parsing.metadata.MetadataFetcher;
import com.amazon.athena.client.results.parsing.metadata.S3GetQueryResultsMetadataFetcher;
import com.amazon.athena.client.results.parsing.metadata.S3MetadataFetcher;
import com.amazon.athena.client.results.parsing.metadata.S3StaticMetadataFetcher;
import com.amazon.athena.jdbc.support.sql.EngineDialect;
import com.amazon.athena.logging.AthenaLogger;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.s3.S3AsyncClient;

/**
 * Lombok generates getters for the three instance fields and equals, hashCode and toString over
 * them; the static logger is left out.
 */
@Getter
@EqualsAndHashCode
@ToString
public class ResultParserFactory {

    private static final AthenaLogger logger = AthenaLogger.of(ResultParserFactory.class);

    /**
     * The legacy mode key looked for in legacyModes.
     */
    public static final String SPLIT_PLAIN_TEXT_RESULTS = "splitplaintextresults";

    private final Set<String> legacyModes;
    private final int fetchSize;
    private final EngineDialect dialect;

    public ResultParserFactory(Set<String> legacyModes, int fetchSize, EngineDialect dialect) {
        this.legacyModes = legacyModes;
        this.fetchSize = fetchSize;
        this.dialect = dialect;
    }

    private boolean isPlainTextResult(QueryExecution queryExecution) {
        return ResultFormatHelper.isPlainTextResult(queryExecution, dialect);
    }

    /**
     * Three outcomes, e.g. a CSV query always returns GetQueryResultsParser with
     * GetQueryResultsMetadataParser, while a plain text query without the legacy mode gets the
     * static metadata parser instead.
     */
    public GetQueryResultsParser createGetQueryResultsResultRowsParser(QueryExecution queryExecution) {
        if (isPlainTextResult(queryExecution)) {
            if (isSplitPlainTextResultsMode()) {
                logger.warn(
                    "Legacy mode SplitPlainTextResults is enabled. "
                        + "It is deprecated and its use can lead to incorrect query results"
                );
                logger.trace("Using GetQueryResultsTabSeparatedParser to parse results");
                return new GetQueryResultsTabSeparatedParser(new GetQueryResultsMetadataParser());
            } else {
                logger.trace("Using GetQueryResultsParser to parse plain text results");
                return new GetQueryResultsParser(new GetQueryResultsStaticMetadataParser());
            }
        } else {
            logger.trace("Using GetQueryResultsParser to parse non plain text results");
            return new GetQueryResultsParser(new GetQueryResultsMetadataParser());
        }
    }

    /**
     * Same decision as the GetQueryResults variant, with fetchSize passed to every streaming
     * parser.
     */
    public GetQueryResultsStreamResponseParser createGetQueryResultsStreamResultRowsParser(
        QueryExecution queryExecution
    ) {
        if (isPlainTextResult(queryExecution)) {
            if (isSplitPlainTextResultsMode()) {
                logger.warn(
                    "Legacy mode SplitPlainTextResults is enabled. "
                        + "It is deprecated and its use can lead to incorrect query results"
                );
                logger.trace("Using GetQueryResultsStreamResponseTabSeparatedParser to parse results");
                return new GetQueryResultsStreamResponseTabSeparatedParser(
                    fetchSize,
                    new GetQueryResultsStreamMetadataParser()
                );
            } else {
                logger.trace("Using GetQueryResultsStreamResponseParser to parse plain text results");
                return new GetQueryResultsStreamResponseParser(
                    fetchSize,
                    new GetQueryResultsStreamStaticMetadataParser()
                );
            }
        } else {
            logger.trace("Using GetQueryResultsStreamResponseParser to parse non plain text results");
            return new GetQueryResultsStreamResponseParser(fetchSize, new GetQueryResultsStreamMetadataParser());
        }
    }

    /**
     * numColumns reaches only the tab-separated and CSV parsers; LineParser takes no column count.
     */
    public ResultRowsParser createS3ResultRowsParser(QueryExecution queryExecution, int numColumns) {
        if (isPlainTextResult(queryExecution)) {
            if (isSplitPlainTextResultsMode()) {
                logger.warn(
                    "Legacy mode SplitPlainTextResults is enabled. "
                        + "It is deprecated and its use can lead to incorrect query results"
                );
                logger.trace("Using AthenaTabSeparatedParser to parse results with {} column(s)", numColumns);
                return new AthenaTabSeparatedParser(numColumns);
            } else {
                logger.trace("Using LineParser to parse plain text results");
                return new LineParser();
            }
        } else {
            logger.trace("Using AthenaCsvParser to parse csv results with {} column(s)", numColumns);
            return new AthenaCsvParser(numColumns);
        }
    }

    /**
     * Only plain text results get a choice of fetcher and only they can be wrapped for access
     * validation; other results always get S3MetadataFetcher with true as its third argument.
     */
    MetadataFetcher getS3MetadataFetcher(
        AthenaAsyncClient athenaClient,
        S3AsyncClient s3Client,
        QueryExecution queryMetadata,
        boolean alwaysValidateAccess
    ) {
        if (isPlainTextResult(queryMetadata)) {
            MetadataFetcher fetcher;
            if (isSplitPlainTextResultsMode()) {
                logger.warn(
                    "Legacy mode SplitPlainTextResults is enabled. "
                        + "It is deprecated and its use can lead to incorrect query results"
                );
                logger.trace("Using S3GetQueryResultsMetadataFetcher to fetch result metadata");
                fetcher = new S3GetQueryResultsMetadataFetcher(athenaClient, queryMetadata);
            } else {
                logger.trace("Using S3StaticMetadataFetcher to fetch result metadata");
                fetcher = new S3StaticMetadataFetcher(queryMetadata);
            }
            // Wraps whichever plain text fetcher was chosen above.
            if (alwaysValidateAccess) {
                fetcher = S3MetadataFetcher.createAccessValidatingS3MetadataFetcher(s3Client, queryMetadata, fetcher);
            }
            return fetcher;
        } else {
            logger.trace("Using S3MetadataFetcher to fetch result metadata");
            return new S3MetadataFetcher(s3Client, queryMetadata, true);
        }
    }

    /**
     * Membership test on the set given at construction, using the exact key
     * SPLIT_PLAIN_TEXT_RESULTS.
     */
    private boolean isSplitPlainTextResultsMode() {
        return legacyModes.contains(SPLIT_PLAIN_TEXT_RESULTS);
    }
}
