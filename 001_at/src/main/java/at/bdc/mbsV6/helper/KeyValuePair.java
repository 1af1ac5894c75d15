package at.bdc.mbsV6.helper;

/**
 * 
 * holds a key-value pair as strings
 *
 */
public class KeyValuePair {

    private String value;
    private String key;
    
    /**
     * @param key
     * @param value
     */
    public KeyValuePair(String key, String value){
        this.key = key;
        this.value = value;
    }

    public String getKey(){
        return key;
    }
    
    public String getValue(){
        return value;
    }

}
