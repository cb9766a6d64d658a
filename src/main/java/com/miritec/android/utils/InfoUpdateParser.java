/*
 * Converts server JSON about family members into FamilyMember objects. processFamiliesJSON passes
 * each array element to processFamilyMember. That method reads the identity fields and the Devices
 * list, then runs six helpers in a fixed order, each filling one group of fields on the same
 * object: profile, personal message and medical data, location, addresses, contacts and
 * physicians. Several nested groups arrive as JSON text that the helpers parse again, and the
 * literal text "null" marks a group that is absent. A JSONException from a missing key ends the
 * whole parse, except in the Devices list and the photo lookup, which catch their own errors.
 */
package com.miritec.android.utils;

import android.location.Location;
import android.text.TextUtils;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.safetymap.service.Life360Service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoUpdateParser {
    
    private static final String LOG_TAG = "InfoUpdateParser";
    
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds; the l suffixes make the product use long
     * arithmetic.
     */
    private static final long ONE_DAY = 24l * 60l * 60l * 1000l;
       
    /**
     * A null or empty array gives an empty list. Each element is read as a string and parsed again
     * into an object. A member with an empty id comes back as a null element in the list, and a
     * JSONException from any element ends the whole call.
     */
    public static List<FamilyMember> processFamiliesJSON(JSONArray families, Life360Service mService)
    throws JSONException {
        List<FamilyMember> res = new ArrayList<FamilyMember>();
        if (families != null && families.length() >= 1){            
            for (int i=0;i <families.length();i++){
                res.add( processFamilyMember(new JSONObject(families.getString(i)), mService));
            }
        }
        return res;
    }
    
    /**
     * May return null if something is wrong with the member's entry.
     */
    public static FamilyMember processFamilyMember(JSONObject member, Life360Service mService) throws JSONException {
        FamilyMember fm = null;

        // A null or empty object yields null without reading anything. getString throws when "id"
        // is absent, so that key is required; only an empty id returns null quietly.
        if (member != null && member.length() != 0) {
            String uid = member.getString("id");
            
            if (uid == null || uid.length() == 0) {
                return null;
            }
                            
            String fname = member.getString("firstName");
            String lname = member.getString("lastName");
            String personalPin = member.getString("personalPin");
            fm = new FamilyMember(fname, lname, uid, personalPin );
            fm.firstName = member.getString("firstName");
            fm.lastName = member.getString("lastName");
            // These device-derived fields start at 0 and keep that value when the member has no
            // Devices entry.
            fm.instantEnabled = 0;
            fm.primaryDevice = 0;

            // A missing isAdmin or deviceEnabled defaults to true.
            fm.isAdmin = member.optBoolean("isAdmin", true);
            fm.deviceEnabled = member.optBoolean("deviceEnabled", true);
            
            if (member.has("Devices")){
                //Process Devices
                try {
                    JSONArray devices = member.getJSONArray("Devices");
                    // Each device overwrites primaryDevice and odl, so with several devices the
                    // last one in the array decides them. Only an instant device sets
                    // instantEnabled and instantPhone.
                    for (int i=0; i<devices.length(); i++ ) {
                        JSONObject device = devices.getJSONObject(i);
                        //Figure out type
                        String type = device.getString("type");
                        if ("instant".equalsIgnoreCase(type)) {
                            String status = device.getString("status");
                            if (status.length()==1){
                                switch (status.charAt(0)) {
                                case 'P':
                                    fm.instantEnabled = 2;
                                    break;
                                case 'A':
                                    fm.instantEnabled = 1;
                                    break;
                                case 'I':
                                    fm.instantEnabled = 3;
                                    break;
                                default:
                                    fm.instantEnabled = 0;
                                    break;
                                }                                
                            }
                            fm.instantPhone = device.getString("token");
                            fm.primaryDevice = 3;
                        } else if ("android".equalsIgnoreCase(type) || "c2dm".equalsIgnoreCase(type)) {
                            fm.primaryDevice = 1;
                        } else if ("iphone".equalsIgnoreCase(type)) {
                            fm.primaryDevice = 2;
                        } else {
                            fm.primaryDevice = 5;
                        }
                        
                        // odl letters are compared without regard to case: A or Z gives 2, S gives
                        // 3, and anything else gives 1. A missing odl key throws and ends the loop
                        // through the catch below.
                        String odlType = device.getString("odl");
                        if (odlType.equalsIgnoreCase("A") ||odlType.equalsIgnoreCase("Z")) {
                            fm.odl = 2;
                        } else if (odlType.equalsIgnoreCase("S")) {
                            fm.odl = 3;
                        } else { 
                            fm.odl =1;
                        }
                    }
                    
                } catch (JSONException problemParsingDevices) {
                    // A malformed device stops processing of the remaining devices but keeps the
                    // fields set so far, and the member is still built.
                    Log.e(LOG_TAG, "Problem with Devices entry in family member info",problemParsingDevices);
                }
            }
            
            // The helpers run in this order on the same FamilyMember. Each reads at least one key
            // with getString, so a missing key throws out of this method and out of
            // processFamiliesJSON.
            processCommonInfo(member,fm);
            processMedicalInfo(member, fm);     
            processLocationInfo(member,fm);     
            processAddressInfo(member,fm);      
            processEmergencyInfo(member, fm);       
            processPhysicalInfo(member, fm);        
            
        }

        return fm;
    }
    
    private static int processCommonInfo(JSONObject member,FamilyMember mem) throws JSONException {
        // Always returns 1; the value carries no result.
        int ret = 1;
        if(member != null){
            // A sex other than M or F leaves mem.sex unchanged.
            if (member.getString("sex").equals("M"))
                mem.sex = FamilyMember.FamilyMemberSex.SEX_MALE;
            else if (member.getString("sex").equals("F"))
                mem.sex = FamilyMember.FamilyMemberSex.SEX_FEMALE;
            
            mem.birthday = member.getString("birthday");
            // On Android, getString turns a JSON null into the text "null", and that text is
            // mapped back to a real null here.
            if (mem.birthday.equals("null"))
                mem.birthday = null;

            // optString yields "" when status is absent. Values other than S (0) or H (1) leave
            // status untouched.
            String status = member.optString("status");
            if ("S".equals(status)) {
                mem.status = 0;
            } else if ("H".equals(status)) {
                mem.status = 1;
            }
            
            mem.email = member.optString("email");
            if ("null".equalsIgnoreCase(mem.email)) {
                mem.email = null;
            }
            
            // With no usable top-level email, the address comes from CommunicationInfo entries
            // whose channel is Email, and the last such entry wins. isEmailLogin is true only when
            // the top-level email was non-empty.
            if (TextUtils.isEmpty(mem.email)) {
                JSONArray commInfo = member.optJSONArray("CommunicationInfo");
                if(commInfo != null) {
                    for(int i=0; i<commInfo.length(); i++) {
                        JSONObject object = commInfo.optJSONObject(i);
                        if (object != null && "Email".equalsIgnoreCase(object.optString("channel"))) {
                            mem.email = object.optString("value");
                        }
                    }
                }
                
                mem.isEmailLogin = false;
            } else {
                mem.isEmailLogin = true;
            }     
            
            
            
            //photo
            try{
                // A missing picFileName is caught and only logged. An empty name leaves the
                // existing photoLink, while "null" clears it.
                String pic = member.getString("picFileName");
                if("null".equals(pic)) {
                    mem.photoLink = null;
                } else if (!TextUtils.isEmpty(pic)) {
                    mem.photoLink = pic;
                }
            }catch(Exception ex){
                Log.d("UpdateFamilyInfo","Photo image",ex);
            }
        }
        
        return ret;
    }
    
    private static boolean processMedicalInfo(JSONObject member, FamilyMember mem) throws JSONException {
        //process personal message
        if (member.getString("PersonalMessage").equals("null")){
            mem.emergencyInstructions = "";
        } else {
            JSONArray emerg;
            emerg = new JSONArray(member.getString("PersonalMessage"));
            if (emerg.length()>0)
            {
                mem.emergencyInstructions = "";
            }
            // Each string is HTML-escaped before it is appended, and only afterwards do CRLF pairs
            // become <br>, so the inserted tags are not escaped.
            for (int i=0;i < emerg.length();i++){
                String temp = TextUtils.htmlEncode(emerg.getString(i));
                mem.emergencyInstructions = mem.emergencyInstructions.concat(temp);
            }
            mem.emergencyInstructions=mem.emergencyInstructions.replace("\r\n", "<br>");    
                        
        }
        
        //process medical info
        if (!member.getString("MedicalInfo").equals("null")){
            // Each entry becomes "label : description"; for example, label Penicillin with
            // description rash gives "Penicillin : rash". It is filed by exact, case-sensitive
            // category (Allergies, Medications or MedicalConditions), and entries with any other
            // category are dropped.
            JSONArray medicalinfos = new JSONArray(member.getString("MedicalInfo"));
            if(medicalinfos!=null){
                // Clearing first makes a repeat parse replace the lists instead of adding to them.
                mem.medicalInformation.clear();
                mem.medicalInformation_allergies.clear();
                mem.medicalInformation_medicalConditions.clear();
                mem.medicalInformation_medications.clear();
                for (int i=0;i <medicalinfos.length();i++){
                    String temp = medicalinfos.getJSONObject(i).getString("label")+ " : " +medicalinfos.getJSONObject(i).getString("description");
                    if(medicalinfos.getJSONObject(i).get("category").toString().compareTo("Allergies")==0){
                        mem.medicalInformation_allergies.add(temp);
                    }
                    if(medicalinfos.getJSONObject(i).get("category").toString().compareTo("Medications")==0){
                        mem.medicalInformation_medications.add(temp);
                    }
                    if(medicalinfos.getJSONObject(i).get("category").toString().compareTo("MedicalConditions")==0){
                        mem.medicalInformation_medicalConditions.add(temp);
                    }                   
                }   
                return true;
            }
        }
        
        // Returns false only when MedicalInfo is the text "null"; processFamilyMember ignores the
        // result.
        return false;
    }
    
    private static boolean processLocationInfo(JSONObject member, FamilyMember mem) throws JSONException {
        // st is given in seconds and stored in milliseconds; a missing st gives -1 × 1000 = -1000.
        mem.statusUpdatedTime = member.optLong("st", -1) * 1000l;
        if (!member.getString("LocationInfo").equals("null")){
            JSONArray locInfos = new JSONArray(member.getString("LocationInfo"));
            
            //while we only get one location
            if (locInfos.length()>0) {
                // Only the first LocationInfo entry is used. With no entry, location and
                // locationUpdatedTime keep their earlier values.
                mem.location = processLocation(locInfos.getJSONObject(0));
                // Use the location's own time as the member's location update time
                if (mem.location != null && mem.location.getLocation() != null) {
                    mem.locationUpdatedTime = mem.location.getLocation().getTime();
                }
            }
        }
        // Always returns true.
        return true;
    }
    
    /**
     * lat, lon and accuracy are required keys, and accuracy is narrowed to float for Location.
     */
    public static MapLocation processLocation(JSONObject locInfo) throws JSONException {
        double lat = locInfo.getDouble("lat");
        double lon = locInfo.getDouble("lon");
        double acc = locInfo.getDouble("accuracy");
        
        Location loc = new Location("Life360");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy((float)acc);
        MapLocation newLoc = new MapLocation(loc);
        // lt is in seconds and converted to milliseconds; a missing lt gives -1000.
        loc.setTime(locInfo.optLong("lt", -1) * 1000l);
        
        String address1 = "";
        String address2 = "";
        
        // isNull is true for both a missing key and a JSON null, so either case gives an empty
        // address line.
        if (!locInfo.isNull("address1")) {
            address1 = locInfo.getString("address1");
        }
        
        if (!locInfo.isNull("address2")) {
            address2 = locInfo.getString("address2");
        }
        
        newLoc.setAddress(address1, address2);
        
        return newLoc;
        
    }
    
    private static void processAddressInfo(JSONObject member, FamilyMember mem) throws JSONException {
        // Each address joins street, city, state and zip with single spaces. The type match is
        // case-sensitive, types other than Home, Work and School are skipped, and a repeated type
        // overwrites the earlier one.
        if (!member.getString("AddressInfo").equals("null")){
            JSONArray addresses = new JSONArray(member.getString("AddressInfo"));
            for (int j=0;j <addresses.length();j++){
                JSONObject addr = new JSONObject(addresses.getString(j));
                if (addr.getString("type").equals("Home")){
                    mem.homeAddress = addr.getString("street")+" "+addr.getString("city")+" "+addr.getString("state")+" "+addr.getString("zip");
                } else if (addr.getString("type").equals("Work")){
                    mem.workAddress = addr.getString("street")+" "+addr.getString("city")+" "+addr.getString("state")+" "+addr.getString("zip");
                }
                else if (addr.getString("type").equals("School")){
                    mem.schoolAddress = addr.getString("street")+" "+addr.getString("city")+" "+addr.getString("state")+" "+addr.getString("zip");
                }
            }
        }
    }
    
    private static boolean processEmergencyInfo(JSONObject member, FamilyMember mem) throws JSONException {
        //process contact info
        if (!member.getString("CommunicationInfo").equals("null")){
        JSONArray comms;
            comms = new JSONArray(member.getString("CommunicationInfo"));
            mem.emergencyContact_data.clear();
            mem.emergencyContact_channel.clear();
            mem.emergencyContact_type.clear();
            for (int k=0; k<comms.length(); k++){
                JSONObject comm = new JSONObject(comms.getString(k));
                if(comm.getString("channel").equalsIgnoreCase("voice")){
                    mem.phoneNumber = comm.getString("value");
                }
                mem.emergencyContact_data.add(comm.getString("value"));
                mem.emergencyContact_channel.add(comm.getString("channel"));
                mem.emergencyContact_type.add(comm.getString("type"));              
                
            }           
            return true;
        }
        return false;
    }
    
    
    private static void processPhysicalInfo(JSONObject member, FamilyMember mem) throws JSONException {
//      process physician info
        if (!member.getString("PhysicianInfo").equals("null")){
            JSONArray docs;
            docs = new JSONArray(member.getString("PhysicianInfo"));
            if(docs!=null){         
                // doc_header and doc_content each gain one element per physician, so they stay
                // aligned by index.
                mem.doc_content.clear();
                mem.doc_header.clear();
                for (int d=0;d <docs.length();d++){
                    JSONObject doc = new JSONObject(docs.getString(d));
                    String d_fname = "", d_lanme="", d_degree="";
                    if (!doc.getString("firstName").equals(""))
                        d_fname = doc.getString("firstName");

                    if (!doc.getString("lastName").equals(""))
                        d_lanme = doc.getString("lastName");
                    
                    if (!doc.getString("suffix").equals(""))
                        d_degree = doc.getString("suffix");
                    
                    // The header puts the last name first, then the first name, then the suffix
                    // after a comma. firstName F, lastName L and suffix MD give "L F, MD"; a
                    // missing first name leaves a trailing space, as in "L ".
                    String doc_name = String.format("%s %s", d_lanme, d_fname);
                    if (d_degree.length()>0)        
                        doc_name = String.format("%s, %s", doc_name, d_degree);

                    mem.doc_header.add(doc_name);
                
                    // Each non-empty field adds one HTML line made of a bold label, the escaped
                    // value and <br>, in this fixed order. Every key is read with getString, so a
                    // physician entry missing any of them throws.
                    String doc_info = "";
                    if (!doc.getString("hospitalAffiliation").equals(""))
                        doc_info = String.format("<b>Hospital Affiliation:</b> %s<br>", TextUtils.htmlEncode(doc.getString("hospitalAffiliation")));
                    
                    if (!doc.getString("speciality").equals(""))
                        doc_info = String.format("%s<b>Speciality:</b> %s<br>", doc_info, TextUtils.htmlEncode(doc.getString("speciality")));
                    
                    if (!doc.getString("email1").equals(""))
                        doc_info = String.format("%s<b>Email:</b> %s<br>", doc_info, TextUtils.htmlEncode(doc.getString("email1")));

                    if (!doc.getString("email2").equals(""))
                        doc_info = String.format("%s<b>Email:</b> %s<br>", doc_info, TextUtils.htmlEncode(doc.getString("email2")));

                    if (!doc.getString("phoneNumber1").equals(""))
                        doc_info = String.format("%s<b>Phone:</b> %s<br>", doc_info, TextUtils.htmlEncode(doc.getString("phoneNumber1")));

                    if (!doc.getString("phoneNumber2").equals(""))
                        doc_info = String.format("%s<b>Phone:</b> %s<br>", doc_info, TextUtils.htmlEncode(doc.getString("phoneNumber2")));
                    
                    if (!doc.getString("street").equals(""))
                        doc_info = String.format("%s<b>Street:</b> %s<br>", doc_info, TextUtils.htmlEncode(doc.getString("street")));
                    if (!doc.getString("suite").equals(""))
                        doc_info = String.format("%s<b>Suite:</b> %s<br>", doc_info, TextUtils.htmlEncode(doc.getString("suite")));
                    if (!doc.getString("city").equals(""))
                        doc_info = String.format("%s<b>City:</b> %s<br>", doc_info, TextUtils.htmlEncode(doc.getString("city")));
                    if (!doc.getString("state").equals(""))
                        doc_info = String.format("%s<b>State:</b> %s<br>", doc_info, TextUtils.htmlEncode(doc.getString("state")));
                    if (!doc.getString("zip").equals(""))
                        doc_info = String.format("%s<b>Zip:</b> %s<br>", doc_info, TextUtils.htmlEncode(doc.getString("zip")));
                    mem.doc_content.add(doc_info);
                }           
            }
        }   
    }
}
