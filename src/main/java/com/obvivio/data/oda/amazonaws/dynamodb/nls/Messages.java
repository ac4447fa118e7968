/*
 * Holds localized message templates as public static strings, which are filled once when the class
 * loads by the Eclipse NLS mechanism from the bundle named below. Callers such as the Query and
 * Scan operations then format them with Messages.bind and an argument array.
 */
package com.obvivio.data.oda.amazonaws.dynamodb.nls;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    /**
     * Base name of the properties bundle, so moving or renaming that file needs this string
     * changed to match.
     */
    private static final String BUNDLE_NAME = "com.obvivio.data.oda.amazonaws.dynamodb.nls.messages";
    
    /**
     * NLS fills each field by name, so every field name must match a key in the bundle.
     */
    public static String dataSetMetaData_dataSourceName;
    public static String dDbMetaData_nonDefinedDataTypeLiteral;
    public static String dDbMetaData_tableStatus;
    public static String dDbQuery_invalidFetchSize;
    public static String dDbQuery_invalidMetaDataScanLimitProp;
    public static String dDbQuery_invalidPreparedState;
    public static String dDbResultSet_binarySetToBlob;
    public static String dDbResultSet_fetchedFirstNumberInSet;
    public static String op_batchGetRequestOp;
    public static String op_queryRequestOp;
    public static String op_scanRequestOp;
    public static String exprValidator_duplicateAttributeCondition;
    public static String exprValidator_duplicateAttributeFilters;
    public static String exprValidator_filterExprNotNegatable;
    public static String exprValidator_invalidFilterExprArg;
    public static String exprValidator_invalidNullExprArgValue;
    public static String exprValidator_missingAttributeName;
    public static String filterModel_filterExprNotSuppt;
    public static String filterModel_needBinaryParamValue;
    public static String queryModel_batchGetRequestFormat;
    public static String queryModel_invalidQueryText;
    public static String queryModel_invalidQueryVersion;
    public static String queryModel_missingTableName;
    public static String queryModel_overrodeFilterValue;
    public static String queryModel_queryRequestFormat;
    public static String queryModel_resultProjectionNotSuppt;
    public static String queryModel_scanRequestFormat;
    public static String queryModel_sortSpecNotSuppt;
    public static String resultSetMetaData_columnNumber;
    
    static
    {
        // Runs once on first use of the class, so all fields are set before any caller reads them.
        NLS.initializeMessages( BUNDLE_NAME, Messages.class );
    }
    
    /**
     * Private because the class only holds static fields.
     */
    private Messages()
    {
    }

}
