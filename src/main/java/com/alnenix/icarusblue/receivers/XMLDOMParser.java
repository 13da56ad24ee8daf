/*
 * Keeps a list of receivers in an XML file on external storage, and reads, appends, edits and
 * removes entries in it. Each method that changes the file parses the whole file through
 * getDocument into a DOM tree, changes the tree, then writes the whole tree back to the same path
 * with a Transformer. No tree is kept between calls, so every call rereads the current file.
 * Receivers are picked by their position among device elements, which is the order
 * getAllReceiversFromXML returns them in. Addresses pass through Functions.addressEncryption
 * before storage and Functions.addressDecryption on reading.
 */
package com.alnenix.icarusblue.receivers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.alnenix.icarusblue.Functions;
import com.alnenix.icarusblue.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Needs a Context because both file paths are built from string resources under the external
 * storage root.
 */
public class XMLDOMParser {

    private final String TAG = XMLDOMParser.class.getSimpleName();
    final String NODE_PARAMS = "params";
    final String NODE_PARAMS_SCAN_ACCEPT = "params_scan_accept";
    /**
     * These element names define the file layout: a devicelist root holding device elements, each
     * with description, address and unsafe-accepted children. Reading and writing must use the
     * same names, or entries will not match.
     */
    public String RECEIVERLIST = "devicelist";
    public String RECEIVER = "device";
    public String RECEIVER_DEVICENAME = "devicedescription";
    public String RECEIVER_DEVICEADDRESS = "deviceaddress";
    public String RECEIVER_UNSAFEACCEPTED = "device_unsafeAccepted";

    /**
     * xmlPath is the directory that addReceiverToXMLFile creates when the file is missing.
     * xmlFilePath is the file that the update, add and delete methods read and write.
     */
    private String xmlPath = "";
    private String xmlFilePath = "";
    private Context context;

    XMLDOMParser(Context context) {
        this.context = context;
        // Both paths are fixed once, here. Only getAllReceiversFromXML works out its path again on
        // each call.
        xmlPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getResources().getString(R.string.BrandedXML_filePath);
        xmlFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getResources().getString(R.string.BrandedXML_fileNamePath);
    }


    //returns XML document
    public Document getDocument(InputStream is) {

        // null is returned on any configuration, parse or read failure, so an empty or malformed
        // stream gives null rather than an exception.
        Document doc = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // the file lives on shared storage, so refuse DOCTYPE declarations (external entities)
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser does not support this feature
        }
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();

            // Wrapping the byte stream in an InputSource lets the parser take the encoding from
            // the XML declaration. The stream is not closed here, so the caller still owns it.
            doc = db.parse(new InputSource(is));


        } catch (ParserConfigurationException e) {
            Log.d(TAG, "                           XMLDOMParser ParserConfigurationException() = " + e.getMessage());
            return doc;
        } catch (SAXException e) {
            Log.d(TAG, "                           XMLDOMParser SAXException() = " + e.getMessage());
            return doc;
        } catch (IOException e) {
            Log.d(TAG, "                           XMLDOMParser IOException() = " + e.getMessage());
            return doc;
        }

        return doc;
    }

    //getting node value
    public String getValue(Element item, String name) {
        // Searches all descendants, not just direct children, and uses only the first match. A
        // missing tag makes item(0) null, which getTextNodeValue turns into an empty string.
        NodeList nodes = item.getElementsByTagName(name);
        return this.getTextNodeValue(nodes.item(0));
    }

    /**
     * Returns the first direct text child, so an element holding abc gives "abc" and an empty
     * element gives "". CDATA sections are a different node type and are skipped.
     */
    private String getTextNodeValue(Node elem) {

        Node child;

        if (elem != null) {
            if (elem.hasChildNodes()) {
                for (child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                }
            }
        }
        return "";
    }

    public ArrayList<Receiver> getAllReceiversFromXML() {
        String xmlFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getResources().getString(R.string.BrandedXML_fileNamePath);
        Document doc = null;
        ArrayList<Receiver> receiverList = new ArrayList<Receiver>();

        try {
            File aFile = new File(xmlFilePath);
            // A missing file yields an empty list rather than an error.
            if (aFile.exists()) {
                FileInputStream inputStream = new FileInputStream(xmlFilePath);
                doc = getDocument(inputStream);
                // Closing right after parsing is enough, because the DOM tree no longer needs the
                // stream.
                inputStream.close();

                // Elements come back in document order, so index i here is the position that
                // updateReceiverXML and deleteReceiverFromXML expect.
                NodeList nodes = doc.getElementsByTagName(RECEIVER);
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element element = (Element) nodes.item(i);
                    Receiver receiver = new Receiver();
                    receiver.setDeviceName(getValue(element, RECEIVER_DEVICENAME));
                    receiver.setDeviceAddress(Functions.addressDecryption(getValue(element, RECEIVER_DEVICEADDRESS)));
                    // Only the exact text "true" counts as accepted. A missing element gives ""
                    // and so false, which keeps entries without this child readable.
                    receiver.setDeviceUnsafeAccepted(getValue(element, RECEIVER_UNSAFEACCEPTED).equals("true"));
                    receiverList.add(receiver);
                }
            }

        } catch (Exception e) {
            // Any failure, including a null document from a parse error, is logged here. Receivers
            // already added to the list before it are still returned.
            Log.e(TAG, "                           ReadXmlFile() = " + e.toString());
        }
        return receiverList;
    }

    /**
     * Replaces the text of the children of the device element at position. The address is
     * encrypted again on write, so deviceAddr is expected in the decrypted form that
     * getAllReceiversFromXML returns. Only existing children change; none are added.
     */
    public void updateReceiverXML(int position, String deviceDescription, String deviceAddr, boolean unsafeAccepted) {
        Document doc = null;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            DocumentBuilder db = dbf.newDocumentBuilder();

            doc = null;

            try {

                doc = getDocument(new FileInputStream(xmlFilePath));
                Element rootElement = doc.getDocumentElement();
            } catch (IOException e) {
                Log.e(TAG, "                           CreateXMLFile exeption() = " + e.toString());

            }
            // Only direct children of the chosen device are checked, matched by node name.
            // Whitespace text nodes between elements match no name and are left alone.
            NodeList nList = doc.getElementsByTagName(RECEIVER);

            Node nNode = nList.item(position);
            NodeList nListChild = nNode.getChildNodes();

            for (int i = 0; i < nListChild.getLength(); i++) {

                Node pNodeChild = nListChild.item(i);

                if (RECEIVER_DEVICENAME.equals(pNodeChild.getNodeName())) {

                    pNodeChild.setTextContent(deviceDescription);
                }
                if (RECEIVER_DEVICEADDRESS.equals(pNodeChild.getNodeName())) {

                    pNodeChild.setTextContent(Functions.addressEncryption(deviceAddr));
                }
                if (RECEIVER_UNSAFEACCEPTED.equals(pNodeChild.getNodeName())) {

                    if (unsafeAccepted)
                        pNodeChild.setTextContent("true");
                    else
                        pNodeChild.setTextContent("false");
                }
            }

            // Serialises the whole edited tree over the file, replacing its previous contents.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(xmlFilePath));
            transformer.transform(source, result);
            Log.d(TAG, "Updated XML file on position: " + position + " deviceName: " + deviceDescription + " deviceAddress: " + deviceAddr);
        } catch (Exception e) {
            // Any failure is caught here. For example, a position past the end makes item() return
            // null and stops the method before the write, so the file keeps its old contents.
            Log.e(TAG, "updateReceiverXML ParserConfigurationException() = " + e.toString());
        }
    }

    /**
     * Adds one device element holding the encrypted address, the name and a false unsafe flag.
     * When the file does not exist, it first creates the directory and a new devicelist root. With
     * insertNeeded false, nothing is added and the tree is only written back.
     */
    public void addReceiverToXMLFile(boolean insertNeeded, String deviceAddress, String deviceName) {
        Document document;
        try {
            String encryptedDeviceAddress = Functions.addressEncryption(deviceAddress);
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            File aFile = new File(xmlFilePath);
            Element rootElement = null;

            document = null;
            if (!aFile.exists()) {

                // mkdirs returns false when the directory already exists, so isDirectory is
                // checked as well. If neither holds, document stays null and nothing is inserted.
                boolean directoryCreated = new File(xmlPath).mkdirs();

                if (directoryCreated || new File(xmlPath).isDirectory()) {
                    document = docBuilder.newDocument();

                    rootElement = document.createElement(RECEIVERLIST);
                    document.appendChild(rootElement);
                }
            } else {
                try {
                    // A parse failure leaves document null, so nothing is inserted or written for
                    // that call.
                    document = getDocument(new FileInputStream(xmlFilePath));
                    if (document == null)
                        return;

                    rootElement = document.getDocumentElement();
                } catch (IOException e) {
                    Log.e(TAG, "CreateXMLFile exeption() = " + e.toString());
                }

            }
            // The new entry is appended after the existing ones, so it takes the next index. For
            // example, with three receivers stored, the new one gets position 3.
            if (insertNeeded && document != null) {

                // receiver elements
                Element receiver = document.createElement(RECEIVER);
                if (rootElement != null) {
                    rootElement.appendChild(receiver);


                    // address element
                    Element deviceAddressElement = document.createElement(RECEIVER_DEVICEADDRESS);
                    deviceAddressElement.appendChild(document.createTextNode(encryptedDeviceAddress));
                    receiver.appendChild(deviceAddressElement);


                    // name element
                    Element deviceNameElement = document.createElement(RECEIVER_DEVICENAME);
                    deviceNameElement.appendChild(document.createTextNode(deviceName));
                    receiver.appendChild(deviceNameElement);

                    // unsafe flag element, for updateReceiverXML to rewrite
                    Element unsafeAccepted = document.createElement(RECEIVER_UNSAFEACCEPTED);
                    unsafeAccepted.appendChild(document.createTextNode("false"));
                    receiver.appendChild(unsafeAccepted);
                }


            }

            // Runs even when insertNeeded is false. On a missing file, that call writes a
            // devicelist root with no devices.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(new File(xmlFilePath));

            transformer.transform(source, result);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "addReceiverToXMLFile ParserConfigurationException() = " + e.toString());
        } catch (TransformerException e) {
            Log.e(TAG, "addReceiverToXMLFile TransformerException() = " + e.toString());
        }

    }

    /**
     * Removes the device element at indexToDelete and rewrites the file. It uses the same
     * document-order index as getAllReceiversFromXML, so later receivers each move down one
     * position.
     */
    public void deleteReceiverFromXML(Integer indexToDelete) {

        try {
            Document doc = getDocument(new FileInputStream(xmlFilePath));
            NodeList nodes = doc.getElementsByTagName(RECEIVER);
            Element e = (Element) nodes.item(indexToDelete);
            // Removing through the parent works whatever element holds the device.
            e.getParentNode().removeChild(e);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(xmlFilePath));

            transformer.transform(source, result);

            System.out.println("Done deleting in XML File");
        } catch (TransformerException e) {
            Log.d(TAG, "deleteReceiverFromXML TransformerException() = " + e.toString());
        } catch (FileNotFoundException e) {
            Log.d(TAG, "deleteReceiverFromXML FileNotFoundException() = " + e.toString());
        }
    }
}
