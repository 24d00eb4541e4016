/*
 * Reads a list of DicOrder entries from an XML file and writes such a list back out as an XML
 * string. The constructor opens a stream only when the file exists and is readable. parse feeds
 * that stream to a SAX parser with DicOrderHandler and closes it afterwards, so each instance can
 * parse only once. getXml writes each DicOrder as an item element holding six text children under
 * one root element.
 */
package com.drareza.ebdic;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xmlpull.v1.XmlSerializer;

public class SaxDicOrderParser {
	public static final String ITEM = "item";
    public static final String NAME = "name";
    public static final String DATE = "created_date";
    
    public static final String DICS_NAME = "dics_name";
    public static final String SELECTIONS = "selections";
    public static final String TYPES = "types";
    public static final String INFOS = "infos";
    
    /**
     * This stays null when the file is missing or unreadable, or when opening it fails. Once set,
     * it is owned and closed by parse.
     */
    private InputStream input = null; 

    public SaxDicOrderParser(File dicOrderFile) {
    	try {
	        if(dicOrderFile.exists() &&
		           dicOrderFile.canRead()) {
			    this.input = new FileInputStream(dicOrderFile);
		    }
    	}catch(Exception e) {} 
    }

    public SaxDicOrderParser(String url) {
         this(new File(url));
    }

    public InputStream getInputStream() {
    	return this.input;
    }
    
    public List<DicOrder> parse() {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            // do not resolve external entities
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch(Exception ignored) {}
            SAXParser parser = factory.newSAXParser();
            DicOrderHandler handler = new DicOrderHandler();
            // When the stream is null, SAXParser.parse throws IllegalArgumentException, which the
            // catch below rethrows wrapped.
            parser.parse(this.getInputStream(), handler);
            return handler.getMessages();
       } catch(Exception e) {
    	   EBLog.d("re", "[dicOrder_getListsFromFile] Exception ="+e.getMessage());
    	   e.printStackTrace(System.out);
            // Every parse failure, including a missing file, reaches the caller as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
       } finally {
            // The stream is closed whether or not parsing succeeded, so a second parse on the same
            // instance reads a closed stream.
            if(this.input != null) {
                try {
                    this.input.close();
                } catch(Exception ignored) {}
            }
       }
    }
    
    /**
     * A null list returns the empty string. An empty list returns a document holding only the root
     * element.
     */
    public static String getXml(List<DicOrder> dic_ords) {
    	String str = "";

    	if(dic_ords!=null) {
    		XmlSerializer serializer = Xml.newSerializer();
    		StringWriter writer = new StringWriter();
    		try {
    		    serializer.setOutput(writer);
    		    serializer.startDocument("UTF-8", true);
    		    serializer.startTag("", "dicionaries_order");

    		    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    		    {
    		    	for(DicOrder dicOrder: dic_ords) {
    		    		serializer.startTag("", ITEM);
                           
    		    		serializer.startTag("", NAME);
    		    		serializer.text(dicOrder.getName());
    		    		serializer.endTag("", NAME);

    		    		serializer.startTag("", DATE);
    		    		// The date is stored as epoch milliseconds; for example, a Date 1500 ms
    		    		// after the epoch is written as "1500".
    		    		serializer.text(Long.toString(dicOrder.getDate().getTime()));
    		    		serializer.endTag("", DATE);
    		    		
    		    		serializer.startTag("", DICS_NAME);
    		    		serializer.text(dicOrder.getDicsString());
    		    		serializer.endTag("", DICS_NAME);

    		    		serializer.startTag("", SELECTIONS);
    		    		serializer.text(dicOrder.getSelectionsString());
    		    		serializer.endTag("", SELECTIONS);
    		    		
    		    		serializer.startTag("", TYPES);
    		    		serializer.text(dicOrder.getTypesString());
    		    		serializer.endTag("", TYPES);

    		    		serializer.startTag("", INFOS);
    		    		serializer.text(dicOrder.getInfosString());
    		    		serializer.endTag("", INFOS);

                        serializer.endTag("", ITEM);
    		    	}
    		    }

                serializer.endTag("", "dicionaries_order");
                serializer.endDocument();

                str = writer.toString();
    		}
            catch (Exception e) {
    			// Serializer failures are rethrown unchecked, so the caller never receives a
    			// partial string.
    			throw new RuntimeException(e);
    		}
    	}
    	
        return str;
    }

}
