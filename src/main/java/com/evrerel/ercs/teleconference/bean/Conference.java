/*
 * Holds the state of one conference: the host contact, the participant list without the host, a
 * phone-keyed map used to avoid duplicates, and the latest pushed ParticipantInfo per phone. It is
 * filled either from a local selection (initConferenceBySelf) or from a pushed participant list
 * (initConferenceByPush). addParticipantInfo and updateParticipantInfo then grow or shrink the
 * list while keeping it in step with the map. isHost compares the host phone with the signed-in
 * profile's uid.
 */
package com.evrerel.ercs.teleconference.bean;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.ProfileDO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Conference {
    /**
     * Starts empty, which makes isHost false until a host phone is set.
     */
    public String hostPhone="";
    public String conferenceId="";
    public String conferencePhone="";
    public ProfileDO profile=ProfileDO.getInstance();
    private ContactInfo hostContact=null;
    /**
     * Participants other than the host; initConferenceBySelf replaces it with the caller's own
     * list object.
     */
    private List<ContactInfo> list=new ArrayList<ContactInfo>();
    /**
     * Phone to contact; any phone in here counts as already present, even when that contact is the
     * host and not in the list.
     */
    private HashMap<String, ContactInfo> map = new HashMap<String, ContactInfo>();
    /**
     * Latest status per phone; entries are only overwritten or wiped by clear, never removed one
     * by one.
     */
    private HashMap<String, ParticipantInfo> status=new HashMap<String, ParticipantInfo>();

    public void clear() {
        hostPhone = "";
        conferenceId = "";
        conferencePhone = "";
        hostContact=null;
        list.clear();
        map.clear();
        status.clear();
    }
    
    public ContactInfo getHost() {
        return hostContact;
    }
    
    /**
     * 获取不含主持人列表
     */
    public List<ContactInfo> getParticipantList() {
        return list;
    }

    /**
     * No clear is done first, so earlier map entries survive. The host starts as the contact found
     * for phoneHost, but a list entry whose tele equals profile.uid replaces it and is removed
     * from the caller's list in place, so [A, B, self] becomes [A, B] with self as host.
     */
    public void initConferenceBySelf(List<ContactInfo> contactlist,String phoneHost,String phoneConf,String conferenceId) {
        if (contactlist == null) return;
        
        this.hostPhone = phoneHost;
        ContactInfo mContact = ContactsUtil.getInstance(RCSApp.getInstance()).getContactByPhone(hostPhone);
        this.hostContact = mContact;
        this.conferencePhone = phoneConf;
        this.conferenceId = conferenceId;
        Iterator<ContactInfo> iterator = contactlist.iterator();
        while (iterator.hasNext()) {
            ContactInfo contact = iterator.next();
            if(!map.containsKey(contact.tele)){
                map.put(contact.tele, contact);
            }
            if (contact.tele.equals(profile.uid)) {
                hostContact = contact;
                iterator.remove();
            }
        }
        this.list = contactlist;
    }
    
    /**
     * Starts from a cleared state; participants with no local contact for their phone are skipped
     * entirely, and the caller entry becomes the host.
     */
    public void initConferenceByPush(List<ParticipantInfo> plist) {
        if (plist == null) return;
        
        clear();
        for (ParticipantInfo info : plist) {
            
            ContactInfo contact = ContactsUtil.getInstance(RCSApp.getInstance()).getContactByPhone(info.getPhoneNum());
            if (contact != null) {
                if (info.isIscaller()) {
                    this.hostContact = contact;
                } else {
                    this.list.add(contact);
                }
                map.put(info.getPhoneNum(), contact);
            }
        }
    }
    
    /**
     * The list must not be null; contacts whose tele is already in the map are skipped, so
     * repeated adds are harmless.
     */
    public void addParticipantInfo(List<ContactInfo> contactlist) {
        for(ContactInfo contact : contactlist){
            if(!map.containsKey(contact.tele)){
                map.put(contact.tele, contact);
                list.add(contact);
            }
        }
    }
    
    
    /**
     * Every entry updates the status map first. An unknown phone that is neither the caller nor
     * status "5" is added if a contact is found. A known phone with status "5" is removed from
     * both the list and the map.
     */
    public void updateParticipantInfo(List<ParticipantInfo> plist){

        for (ParticipantInfo info : plist) {
            status.put(info.getPhoneNum(), info);
            if (!map.containsKey(info.getPhoneNum())) {
                if (!info.isIscaller()&&!info.getStatus().equals("5")) {
                    ContactInfo contact = ContactsUtil.getInstance(RCSApp.getInstance()).getContactByPhone(info.getPhoneNum());
                    if (contact != null) {
                        list.add(contact);
                        map.put(info.getPhoneNum(), contact);
                    }
                }
            } else {
                if(info.getStatus().equals("5")){
                    ContactInfo contact=map.get(info.getPhoneNum());
                    list.remove(contact);
                    map.remove(info.getPhoneNum());
                }
            }            
        }
    }
    /**
     * Returns null for any phone that no update has reported.
     */
    public ParticipantInfo getParticipantInfoByUid(String uid){
        return status.get(uid);
    }
    public boolean isHost() {
        // An empty hostPhone never counts as host, even when profile.uid is also empty.
        return hostPhone.equals(profile.uid) && !hostPhone.equals("");
    }
}
