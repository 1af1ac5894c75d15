package at.bdc.mbsV6.exceptions;

public class ErrorCodes {
    
    /** <p>no error</p> */
    public static final int MBS_OK = 0x00000000;
    /** <p>unexpected error occured in the BuergerkartenSignatur-Modul</p>
     */
    public static final int MBS_UNEXPECTED_ERROR = 0x80000001;
    
    /** <p>the internal buffer space was not sufficient.
     */
    public static final int MBS_BUFFER_TOO_SMALL = 0x80000002;
    /** <p>The input parameter contained invalid XML</p>
     */
    public static final int MBS_XML_INVALID = 0x80000012;
    /** <p>invalid XML-DSIG method</p>
     */
    public static final int MBS_XMLDSIG_METHOD_INVALID = 0x80000014;
    /** an invalid request parameter was passed
     */
    public static final int MBS_REQUEST_PARAMETER_INVALID = 0x80000015;
    /** <p> This return value indicates that there was a problem accessing the
     * terminal.
     */
    public static final int MBS_NO_TERMINAL = 0x80000004;
    /** <p> a crypto operation failed
     * </p>
     */
    public static final int MBS_CRYPTO_OPERATION_FAILED = 0x80000008;
    
    /**
     * <P>canceled by the user
     */
    public static final int MBS_CANCELED_BY_USER = 0x80000011;
    
    /**
     * viewer data invalid
     */
    public static final int MBS_VIEWER_DATA_INVALID = 0x80000013;
    
    /** MBS_FILE_NOT_FOUND */
    public final static int MBS_FILE_NOT_FOUND = 0x80016A82;
    
    /**
     * operation invalid
     */
    public final static int MBS_OPERATION_INVALID = 0x80060002;
    
    /**
     * function aborted
     */
    public static final int MBS_FUNCTION_ABORTED = 0x80000006;
    
    /** <p> PIN error base mask
     */
    public static final int MBS_PIN_ERROR_MASK = 0x80020000;

    //
    //
    // Start of the MbsBase Error Code Definitions BEGIN
    //
    //
    
    /** <p> no PIN entered in pin-dialog
     */
    public static final int MBS_NO_PIN_ENTERED = 0x8000000A;
    
    /** <p> PINs are not equal
     */
    public static final int MBS_PIN_NOT_IDENTICAL         = 0x80020100;
    
    /** <p>
     * Timeout during pin entry
     */
    public static final int MBS_PIN_TIMEOUT                = 0x80020200;
    
    /** <p>
     * PIN already blocked
     */
    public static final int MBS_PIN_BLOCKED                = 0x80020300;
    
    /** <p> invalid PIN was entered */
    public static final int MBS_INVALID_PIN                = 0x80016300;
    
    /** <p> The PIN is not activated. */
    public static final int MBS_PIN_NOT_ACTIVATED          = 0x80016984;
    
    /** <p>
     * timeout during PIN entry
     */
    public static final int MBS_PIN_TIMEOUT_ACOS04         = 0x8010000A;
    
    /** <p> invalid card
     */
    public static final int MBS_INVALID_CARD = 0x80010000;
    
    /** <p> User changed the inserted card while using MBS
     * </p>
     * */
    public static final int MBS_USER_CHANGED_CARD = 0x80000016;
    
    //
    //
    // Start of the MbsBase Error Code Definitions END
    //
    //
    
}
