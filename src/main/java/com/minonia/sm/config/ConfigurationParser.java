/*
 * Reads XML streams with a pull parser into three results: a Configuration of items, a flat string
 * map from a server response, and one config path picked from a listing of paths. It also fills a
 * DOM request template with caller values and serializes it to bytes. Each method builds its own
 * parser or document builder, so the methods share no state and can be called in any order. The
 * only shared value they read is TetherManager.printLog, which turns on extra console output. A
 * null stream is rejected with SmartMobilityException before any parsing, and streams are read
 * through InputStreamReader with the platform default charset.
 */
package com.minonia.sm.config;

import android.os.Build;

import com.minonia.sm.tether.TetherManager;
import com.minonia.sm.utility.ItemValue;
import com.minonia.sm.utility.SmartMobilityException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Package-private helper with no fields, so one instance can serve any number of calls.
 */
class ConfigurationParser {

	/**
	 * Makes one pass over the parser events and acts on tags. Component and subcomponent text go
	 * straight onto the Configuration. A configuration item start creates a new item and fresh
	 * lists, child tags fill them, and the matching end tag attaches the lists and adds the item.
	 * Text is read only when the very next event is TEXT, so an empty element, or a comment before
	 * the text, leaves that field unset.
	 */
	Configuration decodeConfigurationXML(InputStream inputStream)
			throws XmlPullParserException, IOException, SmartMobilityException {
		
		// validate input stream
		if(inputStream == null)
			throw new SmartMobilityException("InputStream null");
			
		Configuration mConfiguration = new Configuration();
		ConfigurationItem mConfigurationItem = null;
		XmlPullParser mConfigxmlPullParser;
		XmlPullParserFactory factory;
		InputStreamReader isr = new InputStreamReader(inputStream);
		int eventType;
		{
			// Declared outside the loop so they survive across events; each item start replaces
			// them, so two items never share a list.
			ArrayList<String> mValues = new ArrayList<String>();
			ArrayList<ItemValue> mValue = new ArrayList<ItemValue>();
			ArrayList<ItemValue> mDefValue = new ArrayList<ItemValue>();

			factory = XmlPullParserFactory.newInstance();
			mConfigxmlPullParser = factory.newPullParser();
			mConfigxmlPullParser.setInput(isr);
			for (eventType = mConfigxmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = mConfigxmlPullParser.next()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = mConfigxmlPullParser.getName();
					if (tagName.equals(ConfigConstants.COMPONENT_TAG)) {
						// This inner next() consumes the TEXT event, and the loop's own next()
						// then moves past it, usually to the END_TAG.
						int eventType2 = mConfigxmlPullParser.next();
						if (eventType2 == XmlPullParser.TEXT) {
							mConfiguration.setComponentName(mConfigxmlPullParser
									.getText());
						}
					} else if (tagName.equals(ConfigConstants.SUBCOMPONENT_TAG)) {
						int eventType2 = mConfigxmlPullParser.next();
						if (eventType2 == XmlPullParser.TEXT) {
							mConfiguration.setSubComponentName(mConfigxmlPullParser
									.getText());
						}
					} else if (tagName.equals(ConfigConstants.CONFIGURATIONITEM_TAG)) {
						mConfigurationItem = new ConfigurationItem();
						/*
						 * Clear the arrayList for values, Values and
						 * defaultValues.
						 */
						mValues = new ArrayList<String>();
						mValue = new ArrayList<ItemValue>();
						mDefValue = new ArrayList<ItemValue>();

					} else if (tagName.equals(ConfigConstants.NAME_TAG)) {
						int eventType2 = mConfigxmlPullParser.next();
						// A name that appears before any item start has no item to go on and is
						// dropped.
						if (eventType2 == XmlPullParser.TEXT && mConfigurationItem != null) {
							mConfigurationItem.setName(mConfigxmlPullParser.getText());
						}
					} else if (tagName.equals(ConfigConstants.MULTIVALUE_TAG)) {
						int eventType2 = mConfigxmlPullParser.next();
						if (eventType2 == XmlPullParser.TEXT) {
							// Only the exact, case-sensitive text "true" sets multivalue; "True"
							// or " true" gives false.
							mConfigurationItem.setMultivalue("true".equals(mConfigxmlPullParser
									.getText()));
						}

					} else if (tagName.equals(ConfigConstants.VALUE_TAG)) {
						String value = null;
						String divid = null;
						if (mConfigxmlPullParser.getAttributeCount() > 0) {
							// Takes the first attribute whatever its name, and null when the tag
							// has none.
							divid = mConfigxmlPullParser.getAttributeValue(0);
						}
						int eventType2 = mConfigxmlPullParser.next();
						if (eventType2 == XmlPullParser.TEXT) {
							value = mConfigxmlPullParser.getText();
						}
						// Added even when no text followed, so an empty value element still adds
						// an entry, with a null value.
						mValue.add(new ItemValue(value, divid));
					} else if (tagName.equals(ConfigConstants.VALUES_TAG)) {
						int eventType2 = mConfigxmlPullParser.next();
						if (eventType2 == XmlPullParser.TEXT) {
							// Unlike value and default value, an empty values element adds nothing
							// to the list.
							mValues.add(mConfigxmlPullParser.getText());
						}
					} else if (tagName.equals(ConfigConstants.DEFAULTVALUE_TAG)) {
						String defValue = null;
						String divid = null;
						if (mConfigxmlPullParser.getAttributeCount() > 0) {
							divid = mConfigxmlPullParser.getAttributeValue(0);
						}
						
						int eventType2 = mConfigxmlPullParser.next();
						if (eventType2 == XmlPullParser.TEXT) {
							defValue = mConfigxmlPullParser.getText();
						}
						
						mDefValue.add(new ItemValue(defValue,divid));
					} else if (tagName.equals(ConfigConstants.DESCRIPTION_TAG)) {
						int eventType2 = mConfigxmlPullParser.next();
						if (eventType2 == XmlPullParser.TEXT) {
							mConfigurationItem
									.setDefintion_Description(mConfigxmlPullParser
											.getText());
						}
					} else if (tagName.equals(ConfigConstants.REVISION_TAG)) {
						int eventType2 = mConfigxmlPullParser.next();
						if (eventType2 == XmlPullParser.TEXT) {
							// Integer.parseInt throws NumberFormatException for text such as "2a"
							// or " 2", and that unchecked exception leaves this method.
							mConfigurationItem.setRevision(Integer
									.parseInt(mConfigxmlPullParser.getText()));
						}
					} else if (tagName.equals(ConfigConstants.ALLOWS_TAG)) {
						int eventType2 = mConfigxmlPullParser.next();
						if (eventType2 == XmlPullParser.TEXT) {
							mConfigurationItem.setAllows(mConfigxmlPullParser.getText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (ConfigConstants.CONFIGURATIONITEM_TAG.equals(mConfigxmlPullParser
							.getName())) {
						// The item takes the list references themselves; they are safe from reuse
						// because the next item start swaps in new lists.
						mConfigurationItem.setValues(mValues);
						mConfigurationItem.setValue(mValue);
						mConfigurationItem.setDefaultValue(mDefValue);
						mConfiguration.addConfigurationItem(mConfigurationItem);
					}
				}
			}
			return mConfiguration;
		}

	}
	
	/**
	 * Builds a map from three sources: every attribute of the response header element, keyed by
	 * attribute name, and the text of the SUID and TTV elements, keyed by those tag names.
	 * Hashtable.put overwrites, so a repeated key keeps the last value seen in document order.
	 * Events other than START_TAG are ignored, and the stream is read to END_DOCUMENT.
	 */
	Hashtable<String,String> decodeResponseXML(InputStream inputStream)
			throws XmlPullParserException, IOException,
			SmartMobilityException {
		System.out.println(" decoding reponse");
		// validate input stream
		if (inputStream == null) {
			System.out.println(" reponse inputStream in null insude decodeResponseXML");
			throw new SmartMobilityException("InputStream null");
		}

		Hashtable<String,String> mResponse = new Hashtable<String,String>();

		InputStreamReader isr = new InputStreamReader(inputStream);
		int eventType;
		{
			XmlPullParserFactory factory;
			XmlPullParser mResponsePullParser;
			factory = XmlPullParserFactory.newInstance();
			mResponsePullParser = factory.newPullParser();
			mResponsePullParser.setInput(isr);
			for (eventType = mResponsePullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = mResponsePullParser
					.next()) {
				System.out.println(" iterating reponse xml decodeResponseXML");
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = mResponsePullParser.getName();
					if (tagName.equals(ConfigConstants.RESPONSEHEADER_TAG)) {
						int cnt = mResponsePullParser.getAttributeCount();
						for(int i=0;i<cnt;i++)
						{
							// A header attribute named like the SUID or TTV tag would be
							// overwritten by a later element of that name.
							mResponse.put(mResponsePullParser.getAttributeName(i), mResponsePullParser.getAttributeValue(i));
						}
					} else if (tagName.equals(ConfigConstants.SUID_TAG)) {
						int eventType2 = mResponsePullParser.next();
						if (eventType2 == XmlPullParser.TEXT) {
							mResponse.put(ConfigConstants.SUID_TAG, mResponsePullParser.getText());
						}
					} else if (tagName.equals(ConfigConstants.TTV_TAG)) {
						int eventType2 = mResponsePullParser.next();
						if (eventType2 == XmlPullParser.TEXT) {
							mResponse.put(ConfigConstants.TTV_TAG, mResponsePullParser.getText());
						}
					} 
					break;

				}
			}
			
		}
		if(mResponse!=null)
		{
			System.out.println("Number of items in response = " + mResponse.size());
		}
		else
		{
			System.out.println("Response is null");
		}
		
		// Logs each pair; Hashtable enumeration order is not the document order.
		for(Enumeration<String> keySet = mResponse.keys();keySet.hasMoreElements();)
		{
	
			String key = keySet.nextElement();
			if(TetherManager.printLog)
			{
				System.out.println("key = "+ key + " value = "+ mResponse.get(key));
			}
		}
		
		return mResponse;

	}
	/**
	 * This method fetches the smart mobility configuration path from the
	 * structure
	 * 
	 * @param structureInputStream
	 * @return mConfigPath
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws SmartMobilityException 
	 */
	String getConfigPathFromStructure(InputStream structureInputStream)
			throws XmlPullParserException, IOException, SmartMobilityException {
		// Chooses among path texts that contain ConfigFile and start with "bwmgr", ignoring case.
		// Depth is the number of '/'-separated tokens. The first depth-2 path is taken; a later
		// depth-2 path containing "bwmgr.tcm" replaces it. A deeper path replaces the current
		// choice unless it lies under an "android/" folder for another SDK level. The result is
		// null if nothing matches.
		if(structureInputStream == null)
			throw new SmartMobilityException("InputStream null");
		
		InputStreamReader isr = new InputStreamReader(structureInputStream);
		int eventType;
		XmlPullParserFactory factory;
		XmlPullParser mResponsePullParser;
		factory = XmlPullParserFactory.newInstance();
		mResponsePullParser = factory.newPullParser();
		mResponsePullParser.setInput(isr);
		int mDepth = 0;
		String mConfigPath = null;

		for (eventType = mResponsePullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;eventType = mResponsePullParser
				.next()) {
			switch (eventType) {
			case XmlPullParser.TEXT:
				String text = mResponsePullParser.getText();
				
				// Matching uses the lower-cased copy, but the chosen value is the original text,
				// so its case is kept.
				String ltext = text.toLowerCase();
				System.out.println("---------text="+text);
				if(ltext.contains(ConfigConstants.ConfigFile))
				{	
					if(ltext.startsWith("bwmgr"))
					{
						StringTokenizer tokens = new StringTokenizer(ltext, "/");
						// StringTokenizer skips empty tokens, so "bwmgr/x" and "bwmgr//x" both
						// count 2.
						int currentDepth = tokens.countTokens();
						System.out.println("---------currentDepth="+currentDepth);
						// This applies only while nothing has been chosen. If a depth-3 path came
						// first, a later depth-2 path reaches the last branch, fails 2 > 3, and is
						// ignored.
						if(mConfigPath == null && currentDepth == 2)
						{
							mConfigPath = text;
							mDepth = currentDepth;
						}
						else if(currentDepth == 2 && mDepth == 2 && ltext.contains("bwmgr.tcm"))
						{
							mConfigPath = text;
							mDepth = currentDepth;
						}
						else if(currentDepth > mDepth){
							System.out.println("---------checking depth");
							// Example with SDK_INT 30: "bwmgr/android/28/..." is skipped, while
							// "bwmgr/android/30/..." and "bwmgr/android/config.xml" pass if deeper
							// than the current choice.
							if(ltext.contains("android/") && !ltext.contains("android/"+Build.VERSION.SDK_INT) && !ltext.contains("android/config.xml"))
							{
								// In this for loop, continue still runs next(), so parsing
								// advances without updating the choice.
								continue;
							}
							mDepth = currentDepth;
							mConfigPath = text;
						}
					}
				}
				break;
			}
		}
		if (TetherManager.printLog) {
			System.out.println(mConfigPath);
		}
		return mConfigPath;
	}
	/**
	 * This method prepares the XML document to be sent in the request,
	 * filling its elements with the values supplied in param
	 * @param is
	 * @param param
	 * @return the request XML as bytes
	 * @throws SmartMobilityException 
	 */
	byte[] createRetrieveScopeRequestXML(InputStream is, Hashtable<String,String> param) throws SmartMobilityException
	{
		// Parses the template, writes values from param into the retrieve scope element, and
		// serializes the result. Parse or transform failures become SmartMobilityException with a
		// ConfigConstants error code.
		if(null==is)
		{
			throw new SmartMobilityException("InputStream null");
		}
		Document doc = null;
		// Holds the caught failure so the finally block can rethrow it as a single
		// SmartMobilityException type; the stack trace is printed first.
		Exception smException=null;
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.parse(is);
		}
		catch (ParserConfigurationException e) 
		{
			smException=e;
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			smException=e;
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			smException=e;
			e.printStackTrace();
		}
		finally
		{
			if(null!=smException)
			{
				throw new SmartMobilityException("Error while preparing XML Document :"+smException.getMessage(),ConfigConstants.ParserConfigurationException);
			}
		}
		// Only the first retrieve scope element is used. The template must contain it and give it
		// the xmlns attribute, because neither lookup result is checked before use.
		Node retrieveScope = doc.getElementsByTagName(ConfigConstants.RETRIEVESCOPE_TAG).item(0);
		NamedNodeMap attr = retrieveScope.getAttributes();
		Node nodeAttr = attr.getNamedItem(ConfigConstants.XMLNS_ATTR);
		nodeAttr.setNodeValue(param.get(ConfigConstants.XMLNS_ATTR));
		Enumeration<String> keySet = param.keys();
		// The first key is read before the loop, so param must hold at least one entry;
		// nextElement on an empty Hashtable throws NoSuchElementException.
		String key = keySet.nextElement();
		// The loop logs every key except the last one read, and the block after it logs that last
		// key.
		for(;keySet.hasMoreElements();key=keySet.nextElement())
		{
			if(TetherManager.printLog)
			System.out.println("key param= "+ key + " value param= "+ param.get(key));
		}
		if(TetherManager.printLog)
		{
		System.out.println("key param= "+ key + " value param= "+ param.get(key));
		}
		// Only direct children are checked. Whitespace text nodes are named "#text" and match no
		// tag, so they are left alone.
		NodeList retrieveScopeList = retrieveScope.getChildNodes();
		for(int i=0;i<retrieveScopeList.getLength();i++)
		{
			Node currentNode = retrieveScopeList.item(i);
			String currentNodeName = currentNode.getNodeName();
			System.out.println("Nodename = "+ currentNodeName);
			if(currentNodeName.equals(ConfigConstants.ID_TAG))
			{
				// The id element always gets the fixed constant, never a value from param.
				currentNode.setTextContent(ConfigConstants.ID_TAG_VAL);
			}
			else if(currentNodeName.equals(ConfigConstants.COMPONENT_TAG))
			{
				// setTextContent replaces all children of the element with a single text node
				// holding the value.
				currentNode.setTextContent(param.get(ConfigConstants.COMPONENT_TAG));
			}
			else if(currentNodeName.equals(ConfigConstants.SUBCOMPONENT_TAG))
			{
				currentNode.setTextContent(param.get(ConfigConstants.SUBCOMPONENT_TAG));
			}
			else if(currentNodeName.equals(ConfigConstants.UNIQUEIDS_TAG))
			{
				NodeList childNodeList = currentNode.getChildNodes();
				Node childItemNode;
				String childItemNodeName;
				for(int j=0;j<childNodeList.getLength();j++)
				{
					childItemNode = childNodeList.item(j);
					childItemNodeName = childItemNode.getNodeName();
					if(childItemNodeName.equals(ConfigConstants.UI_TAG))
					{
						// Each ui element is filled from the param entry whose key equals its type
						// attribute. A type that matches none of the listed values keeps its
						// template text.
						Node typeNode = childItemNode.getAttributes().getNamedItem(ConfigConstants.TYPE_ATTR_NAME);
						if(typeNode.getNodeValue().equals(ConfigConstants.TYPE_ATTR_VALUE_PHONE))
						{
							childItemNode.setTextContent(param.get(ConfigConstants.TYPE_ATTR_VALUE_PHONE));
						}
						else if(typeNode.getNodeValue().equals(ConfigConstants.TYPE_ATTR_VALUE_MEID))
						{
							childItemNode.setTextContent(param.get(ConfigConstants.TYPE_ATTR_VALUE_MEID));
						}
						else if(typeNode.getNodeValue().equals(ConfigConstants.TYPE_ATTR_VALUE_IMEI))
						{
							childItemNode.setTextContent(param.get(ConfigConstants.TYPE_ATTR_VALUE_IMEI));
						}
						else if(typeNode.getNodeValue().equals(ConfigConstants.TYPE_ATTR_VALUE_ICCID))
						{
							childItemNode.setTextContent(param.get(ConfigConstants.TYPE_ATTR_VALUE_ICCID));
						}
						else if(typeNode.getNodeValue().equals(ConfigConstants.TYPE_ATTR_VALUE_CTN))
						{
							childItemNode.setTextContent(param.get(ConfigConstants.TYPE_ATTR_VALUE_CTN));
						}
						else if(typeNode.getNodeValue().equals(ConfigConstants.TYPE_ATTR_VALUE_DEVICEID))
						{
							childItemNode.setTextContent(param.get(ConfigConstants.TYPE_ATTR_VALUE_DEVICEID));
						}
					}
				}
			}
			else if(currentNodeName.equals(ConfigConstants.PLATFORM_TAG))
			{
				// Platform children are filled the same way, keyed by their own tag names.
				NodeList childNodeList = currentNode.getChildNodes();
				Node childItemNode;
				String childItemNodeName;
				for(int j=0;j<childNodeList.getLength();j++)
				{
					childItemNode = childNodeList.item(j);
					childItemNodeName = childItemNode.getNodeName();
					if(childItemNodeName.equals(ConfigConstants.OS_TAG))
					{
						childItemNode.setTextContent(param.get(ConfigConstants.OS_TAG));
					}
					else if(childItemNodeName.equals(ConfigConstants.VERSION_TAG))
					{
						childItemNode.setTextContent(param.get(ConfigConstants.VERSION_TAG));
					}
					else if(childItemNodeName.equals(ConfigConstants.HW_TAG))
					{
						childItemNode.setTextContent(param.get(ConfigConstants.HW_TAG));
					}
					else if(childItemNodeName.equals(ConfigConstants.MODEL_TAG))
					{
						childItemNode.setTextContent(param.get(ConfigConstants.MODEL_TAG));
					}
				}
			}
		}
		// A transformer created with no stylesheet copies the document as it is into the
		// StringWriter.
		DOMSource domSource = new DOMSource(doc);
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = null;
		if(null != tf)
		{
			try 
			{
				transformer = tf.newTransformer();
				transformer.transform(domSource, result);
			}
			catch (TransformerConfigurationException e) 
			{
				smException=e;
				e.printStackTrace();
			}
			catch (TransformerException e) 
			{
				smException=e;
				e.printStackTrace();
			}
			finally
			{
				// smException is still null on entry here, because any parse failure already
				// threw, so only a transform failure can trigger this.
				if(null!=smException)
				{
					throw new SmartMobilityException("Error while transforming the XML Document"+smException.getMessage(),ConfigConstants.XMLTransformerException);
				}
			}
		}
		writer.flush();
		if(TetherManager.printLog)
		{
			System.out.println("------------- request XML="+writer.toString());
		}
		// getBytes uses the platform default charset. Callers get the serialized request even if
		// printLog is off.
		return writer.toString().getBytes();
	}

}
