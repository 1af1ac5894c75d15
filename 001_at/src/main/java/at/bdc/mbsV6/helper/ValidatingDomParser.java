package at.bdc.mbsV6.helper;

import java.io.IOException;
import java.io.StringReader;

import org.apache.xerces.parsers.DOMParser;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The ValidatingDomParser class can be used for parsing XML data into a
 * Document tree using the Xerces parser. Validation and an optional schema
 * location are passed to the constructor.
 */
public class ValidatingDomParser extends DOMParser
{
    private boolean validating;
    private EntityResolver entityResolver;
    private String schemaLocation;

    // for logging
    private Logger logger = Logger.getInstance();

    /** constructor of class ValidatingDomParser
     *
     * @param validating
     * @param schemaLocation
     */
    public ValidatingDomParser(boolean validating,
        String schemaLocation){

        super();
        
        logger.log("class Parser: constructor",2);
        
        this.validating = validating;
        this.schemaLocation = schemaLocation;

        try{
            String PARSER_HTTP_URL = "http://apache.org/xml/properties/";

            if (schemaLocation != null){
                setProperty(PARSER_HTTP_URL + "schema/external-noNamespaceSchemaLocation",schemaLocation);
            }

            String FEATURE_HTTP_URL1 = "http://apache.org/xml/features/";
            String FEATURE_SAXCORE_URL1 = "http://xml.org/sax/features/";

            setFeature(FEATURE_SAXCORE_URL1 + "validation", validating);
            setFeature(FEATURE_HTTP_URL1 + "validation/schema", validating);
            setFeature(FEATURE_HTTP_URL1 + "continue-after-fatal-error",true);
            
            setFeature(FEATURE_SAXCORE_URL1 + "namespaces",true);

            setFeature(FEATURE_SAXCORE_URL1 + "external-general-entities", false);
            setFeature(FEATURE_SAXCORE_URL1 + "external-parameter-entities", false);

            setFeature(FEATURE_HTTP_URL1 + "dom/create-entity-ref-nodes", false);
            setFeature(FEATURE_HTTP_URL1 + "dom/include-ignorable-whitespace", true);
            
            // remember to disable when using external dtd(!)
            if(validating == false)
                setFeature(FEATURE_HTTP_URL1 + "nonvalidating/load-external-dtd",false);
        }
        catch (Exception e){
            logger.log("class Parser: constructor: exception:"+e.getMessage(),0);
        }

    }

    /**
     * parses XML data (Strings) in a DOM tree
     *
     * @param sXmlData
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    @Override
    public void parse(String sXmlData)
        throws SAXException, IOException
    {

        logger.log("class Parser: parse: start",2);
        
        super.parse(new InputSource(new StringReader(sXmlData)));

        logger.log("class Parser: parse: end",2);

    }

    /** Controls namespace support in SAX2.
     *
     * @param bNamespaceAware
     * @throws java.lang.Exception
     */
    public void setNamespaceAware(boolean bNamespaceAware)
        throws Exception
    {
        setFeature("http://xml.org/sax/features/namespaces", bNamespaceAware);
    }

    /** This resolver is passed on to the Xerces parser to resolve
     * external entities during XML parsing.
     * @param entityResolver
     */
    public void setResolver(EntityResolver entityResolver){
        this.entityResolver = entityResolver;
        setEntityResolver(entityResolver);
    }
}
