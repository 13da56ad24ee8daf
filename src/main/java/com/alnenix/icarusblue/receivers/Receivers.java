/*
 * Keeps the in-memory list of receivers and mirrors each add, delete and update into the XML file
 * through the shared MainActivity.xmlParser. List positions and the order of device entries in the
 * file must stay in step, because deletes and updates address the file by the same index.
 * getAllReceivers rebuilds the list from the file in document order, while clearReceiverList
 * empties memory only.
 */
package com.alnenix.icarusblue.receivers;

import android.content.Context;

import com.alnenix.icarusblue.MainActivity;

import java.util.ArrayList;

public class Receivers {
    private final String TAG = "Receivers";
    /**
     * Swapped for a new list by getAllReceivers, which first clears the old one, so a list handed
     * out earlier becomes empty.
     */
    private ArrayList<Receiver> receiver_list = new ArrayList<>();

    /**
     * Throws IndexOutOfBoundsException for any pos outside 0 to getReceiverCount()-1.
     */
    public Receiver getReceiver(int pos) {
        return (receiver_list.get(pos));
    }

    /**
     * Linear search where the first match wins, so duplicate addresses resolve to the earliest
     * entry; returns null when none matches.
     */
    public Receiver getReceiver(String addr) {
        Receiver receiver = null;
        for (Receiver candidate : receiver_list) {
            if (candidate.getDeviceAddress().equals(addr)) {
                receiver = candidate;
                break;
            }
        }
        return (receiver);
    }

    /**
     * Gives the index of the first entry with this address, or 99 when no entry matches.
     */
    public int getReceiverPosition(String addr) {

        int currentPos = 99;
        for (int i = 0; i < receiver_list.size(); i++) {
            if (receiver_list.get(i).getDeviceAddress().equals(addr)) {
                currentPos = i;
                break;
            }
        }
        return (currentPos);
    }


    public int getReceiverCount() {
        return (receiver_list.size());
    }

    /**
     * A missing or unreadable file makes the parser return an empty list, so the receiver list
     * ends up empty rather than null.
     */
    public ArrayList<Receiver> getAllReceivers(Context context)  {
        if ( receiver_list != null) {
            receiver_list.clear() ;
        }
        // Read Xml From local app path file
        receiver_list = MainActivity.xmlParser.getAllReceiversFromXML();
        return (receiver_list);
    }

    /**
     * Adds to memory, then appends to the file; addReceiverToXMLFile ends by calling
     * getAllReceivers on MainActivity.receivers, so when that is this object the list is reloaded
     * from the file.
     */
    public void addReceiver(String name, String addr, Boolean unSafeAccepted, Context context) {
        Receiver receiver = new Receiver();

        receiver.setDeviceName(name);
        receiver.setDeviceAddress(addr);
        receiver.setDeviceUnsafeAccepted(unSafeAccepted);
        receiver_list.add(receiver);

        // Write Xml To local app path file
        MainActivity.xmlParser.addReceiverToXMLFile(true, addr, name);
    }

    public void addReceiver(Receiver receiver) {
        receiver_list.add(receiver);

        // Write Xml To local app path file
        MainActivity.xmlParser.addReceiverToXMLFile(true, receiver.getDeviceAddress(), receiver.getDeviceName());
    }

    /**
     * Removes the same index from memory and file, which relies on both sharing one order; a bad
     * pos throws before the file is touched.
     */
    public void deleteReceiver(int pos, Context context) {
        receiver_list.remove(pos);
        // delete from xml file
        MainActivity.xmlParser.deleteReceiverFromXML(pos);
    }

    public void deleteLastReceiver(Context context) {
        // On an empty list last_pos is -1, so remove throws IndexOutOfBoundsException and the file
        // is left alone.
        int last_pos = receiver_list.size()-1;
        receiver_list.remove(last_pos);
        // delete from xml file
        MainActivity.xmlParser.deleteReceiverFromXML(last_pos);
    }

    public void updateReceiverName(String name, int pos, Context context) {
        // The Receiver is changed in place, so set only stores the same object again; all three
        // fields are then rewritten to the file entry at pos.
        Receiver receiver = receiver_list.get(pos);

        receiver.setDeviceName(name);
        receiver_list.set(pos, receiver);

        // Update Xml To local app path file
        MainActivity.xmlParser.updateReceiverXML(pos, receiver_list.get(pos).getDeviceName(), receiver_list.get(pos).getDeviceAddress(), receiver_list.get(pos).getDeviceUnsafeAccepted());
    }


    /**
     * Same pattern as updateReceiverName; the plain address is passed on and updateReceiverXML
     * encrypts it for the file.
     */
    public void updateReceiverAddress(String addr, int pos, Context context) {
        Receiver receiver = receiver_list.get(pos);

        receiver.setDeviceAddress(addr);
        receiver_list.set(pos, receiver);

        // Update Xml To local app path file
        MainActivity.xmlParser.updateReceiverXML(pos, receiver_list.get(pos).getDeviceName(), receiver_list.get(pos).getDeviceAddress(), receiver_list.get(pos).getDeviceUnsafeAccepted());
    }

    public void updateReceiverUnsaveAccept(boolean unSave, int pos, Context context) {
        Receiver receiver = receiver_list.get(pos);

        receiver.setDeviceUnsafeAccepted(unSave);
        receiver_list.set(pos, receiver);

        // Update Xml To local app path file
        MainActivity.xmlParser.updateReceiverXML(pos, receiver_list.get(pos).getDeviceName(), receiver_list.get(pos).getDeviceAddress(), receiver_list.get(pos).getDeviceUnsafeAccepted());
    }

    /**
     * The file keeps its entries, so a later getAllReceivers brings them back.
     */
    public void clearReceiverList() {
        receiver_list.clear();
    }


}
