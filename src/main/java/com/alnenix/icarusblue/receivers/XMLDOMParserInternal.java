/*
 * Persists receivers and a disclaimer preference in Receivers.xml in the app's private files
 * directory, using the DOM API. Each mutating method parses the whole file with getDocument or its
 * own builder, edits the tree, and writes the full document back through a Transformer. Receiver
 * entries are device elements holding deviceaddress, devicedescription and device_unsafeAccepted
 * children, and their document order is the position index Receivers uses. Addresses go through
 * Functions.addressEncryption on write and Functions.addressDecryption on read. Most failures are
 * caught and logged or ignored, so callers see an empty list or an unchanged file.
 */
package com.alnenix.icarusblue.receivers;

import android.content.Context;
import android.util.Log;

import com.alnenix.icarusblue.Functions;
import com.alnenix.icarusblue.MainActivity;

import java.io.File;
import java.io.FileInputStream;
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

public class XMLDOMParserInternal {
    private final String TAG = "XMLDOMParserInternal";
    /**
     * Root name used only when this class creates a new document; an existing file keeps whatever
     * root it already has.
     */
    private final String RECEIVERLIST = "devicelist";
    private final String RECEIVER = "device";
    private final String RECEIVER_DEVICENAME = "devicedescription";
    private final String RECEIVER_DEVICEADDRESS = "deviceaddress";
    private final String RECEIVER_UNSAFEACCEPTED = "device_unsafeAccepted";
    /**
     * Resolved in context.getFilesDir(), both through openFileInput and through explicit File
     * paths; these point at the same file.
     */
    private final String internalFileName = "Receivers.xml";
    private final String NODE_DISCLAIMER = "disclaimer";
    private final String NODE_SHOW_DISCLAIMER = "dontshow_disclaimer";
    private final String SETTINGS = "settings";
    private final String NODE_XML_TRANSFER = "xmltransfer_done";
    public  Context context = null;

    // Constructor
    public XMLDOMParserInternal(Context context) {
        // Registers this instance as the static MainActivity.xmlParser that Receivers calls, so
        // the most recently constructed instance is the one in use.
        this.context = context ;
        MainActivity.xmlParser = this;
    }

    /**
     * Returns null rather than throwing on configuration, parse or I/O errors, so every caller
     * must null-check; the stream is left open for the caller to close.
     */
    public Document getDocument(InputStream inputStream) {
        Document document = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = factory.newDocumentBuilder();
            InputSource inputSource = new InputSource(inputStream);
            document = db.parse(inputSource);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "                           XMLDOMParser ParserConfigurationException() = " + e.getMessage());
        } catch (SAXException e) {
            Log.e(TAG, "                           XMLDOMParser SAXException() = " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "                           XMLDOMParser IOException() = " + e.getMessage());
        }
        return document;
    }

    /**
     * Finds the first descendant element with that tag anywhere below item and returns its text;
     * for example <devicedescription>Kitchen</devicedescription> gives "Kitchen", and a missing or
     * empty element gives "".
     */
    public String getValue(Element item, String name) {
        NodeList nodes = item.getElementsByTagName(name);
        return this.getTextNodeValue(nodes.item(0));
    }

    /**
     * Returns the first direct child of type TEXT_NODE, skipping nested elements and CDATA
     * sections; a null node or no text child yields "".
     */
    private String getTextNodeValue(Node node) {
        Node child;
        if (node != null) {
            if (node.hasChildNodes()) {
                child = node.getFirstChild();
                while (child != null) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                    child = child.getNextSibling();
                }
            }
        }
        return "";
    }

    /**
     * Returns receivers in document order, so list index i matches the i-th device element. A
     * missing or unparsable file gives an empty list, and an exception mid-loop returns the
     * entries read before it.
     */
    public ArrayList<Receiver> getAllReceiversFromXML() {

        ArrayList<Receiver> receivers = new ArrayList<>();

        try {
            File file = new File(context.getFilesDir(), internalFileName);

            // Checked first so a file that does not exist yet gives an empty list instead of
            // openFileInput's FileNotFoundException.
            if (file.exists()) {
                FileInputStream inputStream = context.openFileInput(internalFileName);
                Document doc = getDocument(inputStream);
                // getDocument does not close the stream, so it is closed here once parsing is
                // done.
                inputStream.close();

                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName(RECEIVER);
                    if (nl != null) {
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element node = (Element) nl.item(i);

                            Receiver receiver = new Receiver();
                            receiver.setDeviceName(getValue(node, RECEIVER_DEVICENAME));
                            receiver.setDeviceAddress(Functions.addressDecryption(getValue(node, RECEIVER_DEVICEADDRESS)));
                            // Defaults to false and flips only for the exact text "true"; "TRUE",
                            // "1" or a missing element all read as false.
                            receiver.setDeviceUnsafeAccepted(false);

                            if (getValue(node, RECEIVER_UNSAFEACCEPTED).equals("true")) {
                                receiver.setDeviceUnsafeAccepted(true);
                            }
                            
                            receivers.add(receiver);
                        }
                    }
                }

            }

        }
        catch (Exception e) {
            Log.e(TAG, "ReadXmlFile() = " + e);
        }
        return(receivers);
    }

    /**
     * Rewrites the children of the pos-th device element in document order. Only children already
     * present are changed, so a missing one is not created. An out-of-range pos makes item return
     * null, and the resulting NullPointerException is caught below with the file left as it was.
     */
    public void updateReceiverXML(int pos, String deviceName, String deviceAddress, boolean unsafeVerbinding ) {
        try {
            Document doc = null;
            try {
                // A missing file raises FileNotFoundException here and leaves doc null, so nothing
                // is written.
                doc = getDocument(context.openFileInput(internalFileName));
            } catch (IOException e) {
                Log.e(TAG, "                           updateReceiverXML exeption() 1= " + e);
            }

            if (doc != null) {
                Node node = doc.getElementsByTagName(RECEIVER).item(pos);
                NodeList nodeList = node.getChildNodes();
                // Only direct children are scanned; whitespace text nodes are named "#text" and
                // match none of the tags.
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node childNode = nodeList.item(i);
                    if (RECEIVER_DEVICENAME.equals(childNode.getNodeName())) {
                        childNode.setTextContent(deviceName);
                    }
                    if (RECEIVER_DEVICEADDRESS.equals(childNode.getNodeName())) {
                        // The caller passes the plain address; it is encrypted here so the entry
                        // keeps the same form addReceiverToXMLFile writes.
                        childNode.setTextContent(Functions.addressEncryption(deviceAddress));
                    }
                    if (RECEIVER_UNSAFEACCEPTED.equals(childNode.getNodeName())) {
                        if (unsafeVerbinding) {
                            childNode.setTextContent("true");
                        } else {
                            childNode.setTextContent("false");
                        }
                    }
                }
                // Write updated DOM Document
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource domSource = new DOMSource(doc);
                // The whole file is overwritten with the edited tree.
                StreamResult streamResult = new StreamResult(new File(context.getFilesDir(), internalFileName));
                transformer.transform(domSource, streamResult);
                Log.d(TAG, "Updated XML file on position: "+ pos + " deviceName: "+ deviceName + " deviceAddress: " + deviceAddress);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateReceiverXML ParserConfigurationException() = " + e);
        }
    }


    /**
     * Appends one device entry holding the address, the name and an unsafe flag of "false", writes
     * the file, then reloads MainActivity.receivers from it. With append false, the loaded or
     * newly created document is written back unchanged.
     */
    public void addReceiverToXMLFile(boolean append, String deviceaddress, String devicename) {
        try {
            // Encrypted once up front; this encrypted form is what goes into the deviceaddress
            // text node.
            deviceaddress = Functions.addressEncryption(deviceaddress);

            // Initialize a new instance of Local Variables
            Document doc = null;
            Element root = null;

            // creating new instance of xml document
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            try {
                // check if file exists
                if (fileExists(context, internalFileName)) {
                    // Open inputSteam
                    doc = getDocument(context.openFileInput(internalFileName));
                }

                // A missing file and a file getDocument cannot parse both lead here, so an
                // unparsable file is replaced by a new devicelist document holding only the new
                // entry.
                if (null == doc) {
                    doc = builder.newDocument();
                    root = doc.createElement(RECEIVERLIST);
                    doc.appendChild(root);
                } else {
                    // An existing file keeps its own root element, whatever its name.
                    root = doc.getDocumentElement();
                }

            } catch (IOException e) {
                Log.e(TAG, "addReceiverToXMLFile exeption() 1 = " + e);
            }


            // procedure to append data to the existing file
            if (append) {
                if (doc != null){
                    Element receiver = doc.createElement(RECEIVER);

                    if (root != null) {
                        // Children are written as address, name, flag; readers look them up by
                        // tag, so this order does not matter to them.
                        root.appendChild(receiver);

                        Element deviceAddress = doc.createElement(RECEIVER_DEVICEADDRESS);
                        deviceAddress.appendChild(doc.createTextNode(deviceaddress));
                        receiver.appendChild(deviceAddress);

                        Element deviceName = doc.createElement(RECEIVER_DEVICENAME);
                        deviceName.appendChild(doc.createTextNode(devicename));
                        receiver.appendChild(deviceName);

                        Element unsafeAccepted = doc.createElement(RECEIVER_UNSAFEACCEPTED);
                        unsafeAccepted.appendChild(doc.createTextNode("false"));
                        receiver.appendChild(unsafeAccepted);
                    }
                }
            }


            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource domSource = new DOMSource(doc);
            StreamResult streamResult = new StreamResult(new File(context.getFilesDir(), internalFileName));
            // Runs even when append is false, so a missing file is created with an empty
            // devicelist root.
            transformer.transform(domSource, streamResult);

            // Rereads the file just written, which decrypts the addresses again for the in-memory
            // list.
            MainActivity.receivers.getAllReceivers(this.context);
        }
        catch (Exception e) {
            Log.e(TAG, "addReceiverToXMLFile()  2 = " + e);
        }
    }

    /**
     * Removes the pos-th device element in document order, the same index Receivers uses. A
     * missing file or an out-of-range pos throws inside the try, is logged, and leaves the file
     * unchanged.
     */
    public void deleteReceiverFromXML(Integer pos) {
        try {
            Document doc = null;
            doc = getDocument(context.openFileInput(internalFileName));

            Node node = doc.getElementsByTagName(RECEIVER).item(pos);
            Node parent = node.getParentNode();
            // The entry's own parent is used rather than the root, so it is removed wherever it
            // sits in the tree.
            parent.removeChild(node);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource domSource = new DOMSource(doc);
            StreamResult streamResult = new StreamResult(new File(context.getFilesDir(), internalFileName));
            transformer.transform(domSource, streamResult);
        }
        catch (Exception e) {
            Log.e(TAG, "deleteReceiverFromXML() 2 = " + e);
        }
    }

    /**
     * Removes the first disclaimer element and rewrites the file; with no file, no parsed document
     * or no such element, nothing is written. Exceptions reaching the outer catch are ignored
     * without logging.
     */
    public void deleteXML_DontShowDisclaimer() {
        try {
            FileInputStream fileInputStream = context.openFileInput(internalFileName);

            Document doc = null;

            // creating new instance of xml document
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder;
            try {
                builder = factory.newDocumentBuilder();
                InputSource inputSouse = new InputSource(fileInputStream);
                if (builder != null) {
                    doc = builder.parse(inputSouse);
                }
            } catch (ParserConfigurationException e) {
                Log.d(TAG, "XMLDOMParser ParserConfigurationException() = " + e.getMessage());
            } catch (SAXException e) {
                Log.d(TAG, "XMLDOMParser SAXException() = " + e.getMessage());
            } catch (IOException e) {
                Log.d(TAG, "XMLDOMParser IOException() = " + e.getMessage());
            }

            NodeList nodeList = null;

            if (doc != null) {
                nodeList = doc.getElementsByTagName(NODE_DISCLAIMER);
            }

            if (nodeList != null) {
                // Only item(0) is removed, so a file holding several disclaimer elements keeps the
                // rest.
                if (nodeList.getLength() > 0) {
                    Node node = nodeList.item(0);
                    Node parent = node.getParentNode();
                    parent.removeChild(node);

                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    Transformer transformer = transformerFactory.newTransformer();
                    DOMSource domSource = new DOMSource(doc);
                    StreamResult streamResult = new StreamResult(new File(context.getFilesDir(), internalFileName));
                    transformer.transform(domSource, streamResult);
                }
            }
            Log.d(TAG, "deleteXML_DontShowDisclaimer Item position = 0 is deleted");
        } catch (Exception ex) {

        }
    }

    /**
     * Replaces the disclaimer setting: the old disclaimer element is removed, the file is parsed
     * again, and a new disclaimer element with a dontshow_disclaimer child holding "true" when
     * append is set, else "false", is added under the root. Nothing is written when the file does
     * not exist, because doc stays null.
     */
    public void WriteXML_DontShowDisclaimer(boolean append) {
        try {
            // Run before reading, so the parse below sees the file without the old element and
            // repeated calls keep a single disclaimer entry.
            deleteXML_DontShowDisclaimer();
            FileInputStream fileInputStream;
            Document doc = null;
            Element root = null;
            try {
                fileInputStream = context.openFileInput(internalFileName);

                // creating new instance of xml document
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder;
                try {
                    builder = factory.newDocumentBuilder();
                    InputSource inputSouse = new InputSource(fileInputStream);
                    if (builder != null) {
                        doc = builder.parse(inputSouse);
                    }
                } catch (ParserConfigurationException e) {
                    Log.d(TAG, "XMLDOMParser ParserConfigurationException() = " + e.getMessage());
                } catch (SAXException e) {
                    Log.d(TAG, "XMLDOMParser SAXException() = " + e.getMessage());
                } catch (IOException e) {
                    Log.d(TAG, "XMLDOMParser IOException() = " + e.getMessage());
                }

                if (doc != null) {
                    try {
                        root = doc.getDocumentElement();
                    } catch (Exception ex) {

                    }
                }
            }
            catch (Exception ex) {

            }

            if (doc != null) {
                Element disclaim = doc.createElement(NODE_DISCLAIMER);

                // With no root the new element stays detached, and the document is written back
                // without it.
                if (root != null) {
                    root.appendChild(disclaim);
                }

                Element showDisclaim = doc.createElement(NODE_SHOW_DISCLAIMER);
                if (append) {
                    showDisclaim.appendChild(doc.createTextNode("true"));
                    Log.d(TAG, "WriteXML_DontShowDisclaimer Node true ");
                } else {
                    showDisclaim.appendChild(doc.createTextNode("false"));
                    Log.d(TAG, "WriteXML_DontShowDisclaimer Node false ");
                }
                disclaim.appendChild(showDisclaim);

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource domSource = new DOMSource(doc);
                StreamResult streamResult = new StreamResult(new File(context.getFilesDir(), internalFileName));
                transformer.transform(domSource, streamResult);
                Log.d(TAG, "WriteXML_DontShowDisclaimer done");
            }
        }
        catch (TransformerException ex) {
            Log.d(TAG, "WriteXMLFile TransformerException() = " + ex.toString());
        }

    }

    /**
     * getFileStreamPath resolves the name inside the app's files directory, the same place the
     * other methods read and write.
     */
    public boolean fileExists(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        if(file == null || !file.exists()) {
            return false;
        }
        return true;
    }

}
