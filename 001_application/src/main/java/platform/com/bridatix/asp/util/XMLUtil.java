/*
 * Parses XML strings into DOM trees and copies known child elements into response, settings,
 * connection and action objects. parseXml, parseNTSSettings, getConnectionData and getActionData
 * each parse through getRootElement. They then walk only the direct children of the root, or of
 * its afterData child, and match element names as exact strings; parseNTSSettings is the one that
 * ignores case. The connection path has two steps: getConnectionData returns the Connection node's
 * children, and the caller passes that same NodeList to getConnectionBody for a JSON body and to
 * getConnectionHeader for HTTP headers. All methods are static and keep no state between calls.
 */
package platform.com.bridatix.asp.util;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uicommon.com.bridatix.asp.datamodel.NTSSettings;
import uicommon.com.bridatix.asp.datamodel.NTSSettingsStorageHelper;
import platform.com.sec.pcw.service.push.ActionData;
import platform.com.sec.pcw.service.push.ResponseItem;

import uicommon.com.bridatix.asp.util.Log;

public class XMLUtil {

    private static final String TAG = "mfl_" + XMLUtil.class.getSimpleName();

    /**
     * Element names are compared with equals, so the XML must use exactly this letter case; only
     * parseNTSSettings uses equalsIgnoreCase.
     */
    private static final String ERROR_CODE = "errorCode";
    private static final String ERROR_DESCRIPTION = "errorDescription";

    private static final String ROOT_ERROR = "error";
    private static final String CODE = "code";
    private static final String MESSAGE = "message";
    private static final String RESOURCE = "resource";
    private static final String REQUEST_ID = "requestId";
    private static final String AFTER_DATA = "afterData";

    private static final String CONNECTION = "Connection";
    private static final String PEER_ID = "peerId";
    private static final String GROUP_ID = "groupId";
    private static final String USER_ID = "userId";
    private static final String PRESENCE_SERVER = "presenceServer";
    private static final String STUN_SERVER = "STUNServer";

    private static final String TOKEN = "token";
    private static final String GUID = "GUID";

    private static final String ACTION = "Action";
    private static final String TYPE = "type";
    private static final String URL = "url";
    private static final String TITLE = "title";
    private static final String SUBTEXT = "subText";

    
    public static final String MG_REGISTER = "RegisterVO";
    public static final String MG_UNREGISTER = "UnregisterVO";
    public static final String MG_DELIVERYREPORT = "DeliveryReportVO";
    
    public static final String FWK_ERROR = "error";
    
    /**
     * Stored by getResponseData as the server type: FWK_SERVER for a root element named error,
     * MG_SERVER for any other root.
     */
    public static final int MG_SERVER = 1;
    public static final int FWK_SERVER = 2;
        
    
    /**
     * Never throws. getResponseData's result is assigned only when it returns normally, so any
     * failure leaves the freshly created item with just the exception flag and message set; the
     * message may be null for exceptions that carry none.
     */
    public static ResponseItem parseXml(String xml) {
        
    	ResponseItem responseItem = new ResponseItem();
    	try {
    	    Element rootNode = getRootElement(xml);

    	    // get Response Data
    	    responseItem = getResponseData(rootNode);
    	    
    	} catch (ParserConfigurationException e) {
    		responseItem.setException(true);
    		responseItem.setExceptionMessage(e.getMessage());
    	} catch (SAXException e) {
    		responseItem.setException(true);
    		responseItem.setExceptionMessage(e.getMessage());
    	} catch (IOException e) {
    		responseItem.setException(true);
    		responseItem.setExceptionMessage(e.getMessage());
    	} catch (NullPointerException e) {
    		responseItem.setException(true);
    		responseItem.setExceptionMessage(e.getMessage());
    	} catch (Exception e) {
    		responseItem.setException(true);
    		responseItem.setExceptionMessage(e.getMessage());
    	}
    	
    	return responseItem;
    }

    /**
     * Each direct child named presenceServer or STUNServer, in any letter case, has its text split
     * by NTSSettingsStorageHelper into host and port, and a later duplicate overwrites an earlier
     * one. If parsing or a helper throws, the values gathered so far are kept and the rest stay as
     * the NTSSettings constructor set them.
     */
    public static NTSSettings parseNTSSettings(String xml_data){
    	NTSSettings ntsSettings = new NTSSettings();

    	try {
    		Element rootNode = getRootElement(xml_data);
    		NodeList nodeList = rootNode.getChildNodes();
    		for(int i=0; i < nodeList.getLength(); i++){
    			String key = nodeList.item(i).getNodeName();
    			String val = nodeList.item(i).getTextContent();
    			if(PRESENCE_SERVER.equalsIgnoreCase(key)){
    				ntsSettings.setNtsPresenceServer(NTSSettingsStorageHelper.parseServer(val));
    				ntsSettings.setNtsPresenceServerPort(NTSSettingsStorageHelper.parseServerPort(val));
    			}
    			else if(STUN_SERVER.equalsIgnoreCase(key)){
    				ntsSettings.setNtsStunServer(NTSSettingsStorageHelper.parseServer(val));
    				ntsSettings.setNtsStunServerPort(NTSSettingsStorageHelper.parseServerPort(val));
    			}
    		}
    	}catch (Exception e) {
    		//defaults set in ntsSettings
    	}

    	return ntsSettings; 
    }

    /**
     * Reads the text through a character stream, so any encoding named in the XML declaration is
     * not used to decode it. Entity references stay as nodes instead of being expanded, and
     * malformed XML throws SAXException to the caller.
     */
    public static Element getRootElement(final String xml) throws ParserConfigurationException, SAXException, IOException {
        final DocumentBuilderFactory factory;
        factory = DocumentBuilderFactory.newInstance(); 
        try {
            // refuse DOCTYPE declarations so external entities are never resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser does not support this feature; keep its defaults
        }
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource inputSource = new InputSource();
        // A null xml makes StringReader throw NullPointerException; parseXml catches it, while
        // getConnectionData and getActionData let it through.
        inputSource.setCharacterStream(new StringReader(xml));
        Document doc = builder.parse(inputSource); 
        Element rootElement = doc.getDocumentElement();
        return rootElement;
    }

	/**
	 * The root name decides which fields are read. A root named error fills code, message,
	 * resource and requestId; any other root fills afterData, errorCode and errorDescription. Only
	 * direct children are matched, unknown names are skipped, and a repeated name keeps its last
	 * value.
	 */
	private static ResponseItem getResponseData(final Element rootNode) { 
		ResponseItem responseItem = new ResponseItem();
		String nodeName = rootNode.getNodeName();
		responseItem.setRootName(nodeName);
		
		NodeList nodeList = rootNode.getChildNodes();

		if (ROOT_ERROR.equals(nodeName)) {
			responseItem.setServerType(FWK_SERVER);
	  		for (int i = 0; i<nodeList.getLength(); i++) {
	  			
	  			String name = nodeList.item(i).getNodeName();
	  			if (CODE.equals(name)) {
	  				responseItem.setCode(nodeList.item(i).getTextContent());
	        	} else if (MESSAGE.equals(name)) {
	        		responseItem.setMessage(nodeList.item(i).getTextContent());
	        	} else if (RESOURCE.equals(name)) {
	        		responseItem.setResource(nodeList.item(i).getTextContent());
	        	} else if (REQUEST_ID.equals(name)) {
	        		responseItem.setRequestId(nodeList.item(i).getTextContent());
	        	}
	  		}
		} else {
			responseItem.setServerType(MG_SERVER); 
	  		for (int i = 0; i<nodeList.getLength(); i++) {
	  			String name = nodeList.item(i).getNodeName();
	  			
	  			if (AFTER_DATA.equals(name)) {
	  				// getTextContent joins all descendant text, so a structured afterData such as
	  				// a nested Connection element is flattened into one string here;
	  				// getConnectionData and getActionData read the structured form instead.
	  				responseItem.setHasAfterData(true);
	  				responseItem.setAfterData(nodeList.item(i).getTextContent());
	        	} else if (ERROR_CODE.equals(name)) {
	        		responseItem.setErrorCode(nodeList.item(i).getTextContent());
	        	} else if (ERROR_DESCRIPTION.equals(name)) {
	        		responseItem.setErrorDescription(nodeList.item(i).getTextContent());
	        	}
	  		}				
		}
		
		return responseItem;
	}

    /**
     * Returns the children of afterData/Connection, or null when no afterData child has Connection
     * as its first child. Checked parse exceptions are logged and rethrown as RuntimeException
     * carrying only their message.
     */
    public static NodeList getConnectionData(final String xml)
    {
        NodeList connectionNodes = null;
        try {
            Element rootNode = getRootElement(xml);
            
            // get Connection Node
            connectionNodes = getNodeListForConnection(rootNode);
        } catch (ParserConfigurationException pce) {
            Log.e(TAG, "getConnectionData - ParserConfigurationException: " + pce.getMessage());
            throw new RuntimeException(pce.getMessage());
        } catch (SAXException se) {
            Log.e(TAG, "getConnectionData - SAXException: " + se.getMessage());
            throw new RuntimeException(se.getMessage());
        } catch (IOException ioe) {
            Log.e(TAG, "getConnectionData - IOException: " + ioe.getMessage());
            throw new RuntimeException(ioe.getMessage());
        }
  
        return connectionNodes;
    }
    
    	private static NodeList getNodeListForConnection(final Element root_node) {
    		NodeList connectionDataNodeList = null;	

    		NodeList currentNodeList1 = root_node.getChildNodes();
    
    		String name1 = null;
    		// The scan does not stop at the first afterData, so when several qualify the last
    		// Connection found is returned.
    		for (int i = 0; i < currentNodeList1.getLength(); i++) {
    			name1 = currentNodeList1.item(i).getNodeName();

    			if (AFTER_DATA.equals(name1)) {

    				NodeList nList2 = currentNodeList1.item(i).getChildNodes();
    				// Only index 0 is examined, so Connection is found only when it is the very
    				// first child node of afterData, with no whitespace text before it. An
    				// afterData with no children gives a null node and a NullPointerException on
    				// the next line.
    				for (int j = 0; j < 1; j++) {
    					Node nNode2 = nList2.item(j);
    					String name2 = nNode2.getNodeName();

    					if (CONNECTION.equals(name2)) {
    						connectionDataNodeList = nNode2.getChildNodes();	
    					}
    				}
    			}
    		}
    		return connectionDataNodeList;
    	} 
	
    /**
     * Copies the five known connection fields into a JSON object keyed by their element names,
     * with peerId reformatted by translatePeerId. For example, children groupId=g1 and userId=u1
     * give {"groupId":"g1","userId":"u1"}. Missing fields are omitted, and a null nodeList fails
     * inside the try and surfaces as a RuntimeException.
     */
    public static String getConnectionBody(final NodeList nodeList)
    {
    	String response = "";
    	JSONObject connObject = new JSONObject();
    	try {

    		for (int i = 0; i < nodeList.getLength(); i++) {
    			String name = nodeList.item(i).getNodeName();

    			if (PEER_ID.equals(name)) {
    				connObject.put(PEER_ID, translatePeerId(nodeList.item(i).getTextContent()));
    			} else if (GROUP_ID.equals(name)) {
    				connObject.put(GROUP_ID, nodeList.item(i).getTextContent());
    			} else if (USER_ID.equals(name)) {
    				connObject.put(USER_ID, nodeList.item(i).getTextContent());
    			} else if (PRESENCE_SERVER.equals(name)) {
    				connObject.put(PRESENCE_SERVER, nodeList.item(i).getTextContent());
    			} else if (STUN_SERVER.equals(name)) {
    				connObject.put(STUN_SERVER, nodeList.item(i).getTextContent());
    			}
    		}

    		response = connObject.toString();
    	} catch (Exception e) {
    		Log.e(TAG, "getConnectionBody - Exception: " + e.getMessage());
    		throw new RuntimeException(e.getMessage());			
    	}

    	return response;
    }
    
    /**
     * Always starts with a JSON Content-Type header, then adds a token header and sends the
     * groupId element's text under the header name GUID. Body and headers therefore carry the same
     * group id. Repeated elements add repeated headers.
     */
    public static List<Header> getConnectionHeader(final NodeList nodeList) {
    	List<Header> headers = new ArrayList<Header>();
    	headers.add(new BasicHeader("Content-Type", "application/json"));
    	
    			
    	try {
    		for (int i = 0; i<nodeList.getLength(); i++) {
    			String name = nodeList.item(i).getNodeName();
        		
    			if (TOKEN.equals(name)) {
    				headers.add(new BasicHeader(TOKEN, nodeList.item(i).getTextContent()));
    			} else if (GROUP_ID.equals(name)) {
    				headers.add(new BasicHeader(GUID, nodeList.item(i).getTextContent()));
    			}
    		}       
    	} catch (Exception e) {
    		Log.e(TAG, "getConnectionHeader - Exception: " + e.getMessage());
    		throw new RuntimeException(e.getMessage());
    	}
    	
    	return headers;
    }
    
	/**
	 * Unlike getNodeListForConnection, this scan stops at the first afterData even when its first
	 * child is not Action. Returns null when no Action is found, otherwise an ActionData filled
	 * from the type, url, title and subText children.
	 */
	public static ActionData getActionData(final String xml) {
		ActionData data = null;

		try {
			Element rootNode = getRootElement(xml);

			// get Action Node
			NodeList list1 = rootNode.getChildNodes();
      
			String name1 = null;
			NodeList actionDatas = null;
      
			for (int i = 0; i<list1.getLength(); i++)
			{
				name1 = list1.item(i).getNodeName();
        		
				if (AFTER_DATA.equals(name1)) {
					NodeList list2 = list1.item(i).getChildNodes();
        			
					// Same first-child rule as the connection lookup: Action is seen only at index
					// 0, and an empty afterData throws NullPointerException.
					for (int j = 0; j < 1; j++) {
						Node node2 = list2.item(j);
						String name2 = node2.getNodeName();
						
						if (ACTION.equals(name2)) {
							actionDatas = node2.getChildNodes();
						}
					}
	        	
					break;
				}
			}        
	        
			if (actionDatas != null) {
				data = new ActionData();
				for (int i = 0; i < actionDatas.getLength(); i++) {
					Node nNode3 = actionDatas.item(i);
					String name3 = nNode3.getNodeName();
	        		
					if (TYPE.equals(name3)) {
						// Integer.valueOf throws NumberFormatException on non-numeric or
						// space-padded text; being unchecked, it passes the catches below without
						// logging.
						data.setType(Integer.valueOf(nNode3.getTextContent()));
					} else if (URL.equals(name3)) {
						data.setUrl(nNode3.getTextContent());
					} else if (TITLE.equals(name3)) {
						data.setTitle(nNode3.getTextContent());
					} else if (SUBTEXT.equals(name3)) {
						data.setSubText(nNode3.getTextContent());
					}
				}
			}
		} catch (ParserConfigurationException pce) {
			Log.e(TAG, "getActionData - ParserConfigurationException: " + pce.getMessage());
			throw new RuntimeException(pce.getMessage());
		} catch (SAXException se) {
			Log.e(TAG, "getActionData - SAXException: " + se.getMessage());
			throw new RuntimeException(se.getMessage());
		} catch (IOException ioe) {
			Log.e(TAG, "getActionData - IOException: " + ioe.getMessage());
			throw new RuntimeException(ioe.getMessage());
		}

		return data;
	}

    /**
     * Strips every colon, then right-pads with dashes to 36 characters: aa:bb:cc becomes aabbcc
     * followed by 30 dashes. A null id throws NullPointerException inside getConnectionBody's try.
     */
    private static String translatePeerId(String inputPeerId) {
        return getRPad(inputPeerId.replaceAll(":", ""));
    }
   
    private static String getRPad(String orgStr) {
       String resultStr = orgStr;

       // Strings already 36 or more characters long are returned as they are, never truncated.
       for (int i = orgStr.length(); i < 36; i++) {
           resultStr += "-";
       }
       
       return resultStr;
    }
    
	/**
	 * "&amp;" is replaced last so text such as "&amp;lt;" becomes "&lt;" rather than "<"; null or
	 * empty input is returned unchanged.
	 */
	public static String unescape(String xml) {
		String unescapedXML = xml;
		if (!TextUtils.isEmpty(unescapedXML)) {
			unescapedXML = unescapedXML.replaceAll("&apos;", "'")
					.replaceAll("&quot;", "\"").replaceAll("&gt;", ">")
					.replaceAll("&lt;", "<").replaceAll("&amp;", "&");
		}
		return unescapedXML;
	}
}
