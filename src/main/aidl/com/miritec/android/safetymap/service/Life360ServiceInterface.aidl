package com.miritec.android.safetymap.service;

import android.app.PendingIntent;
import android.net.Uri;
import com.miritec.android.data.CheckoutGpsInfo;
import com.miritec.android.data.HistoryRecord;
import com.miritec.android.data.MessageSettings;
import com.miritec.android.data.family.FamilyMember;

/**
 * What the screens ask of the background service; Life360Service.ServiceInterface implements it.
 */
interface Life360ServiceInterface {
    void addUpdateListener(in PendingIntent pendingIntent);
    void addLocationListener(in PendingIntent pendingIntent);
    void sync();
    void syncAndWait();
    boolean isAuthorized();
    void signin(String login, String pwd);
    String sendCreate(String login, String pwd, in Map values);
    void exchangeToken(String exchangeToken);
    FamilyMember getActiveFamilyMember();
    String getActiveFamilyMemberID();
    FamilyMember getFamilyMember(String uid);
    String[] getFamilyUserIDs();
    String[] getConnectedFamilyIDs();
    void sendTrackingRequest(String uid, String phone);
    void sendInvite(String userId, String email, String phone);
    void logout();
    int getInstantUpdateFreeLeft();
    String getInstantUpdatePrice();
    boolean isInstantUpdatePaid();
    void instantUpdateUpgrade(String ccName, String cardNum, String expireMonth, String expireYear, String zip);
    String sendAddMember(String fullName, String email, String phone);
    String[] sendAddMembers(in String[] contactIds);
    String sendAddFriend(String fullName, String email, String phone);
    FamilyMember[] sendAddFriends(in String[] contactIds);
    void editFamilyMemberValue(String userId, String key, String value);
    void editFamilyMemberValues(String userId, in Map values);
    void editFriendValue(String userId, String key, String value);
    void editFriendValues(String userId, in Map values);
    void deleteFamilyMember(String userId);
    void deleteFriend(String userId);
    String startLocating(String userId, in PendingIntent pendingIntent);
    void sendGpsCheckout(in CheckoutGpsInfo info, String fmId);
    void uploadPhoto(String userId, in Uri file);
    void uploadContactPhoto(String userId, String lookupId);
    long getLastUpdated();
    void updateAddress(String uid);
    void setMemberPassword(String email, String adminPassword, String newPassword);
    void changeLoginInfo(String email, String password);
    List<HistoryRecord> getHistory(String userId);
    MessageSettings getMessageSettings();
    void saveMessageSettings(in MessageSettings settings);
    String requestOnStarNumber();
    boolean showLiveAdvisor();
    boolean showHomeSecurity();
    void saveHomeLead(String name, String email, String phone);
    void sendStaleLocationInstructions(String userId);
    long getStaleTimeout();
    void deleteAccount(String userId, String reason);
    boolean isLiveAdvisorEnabled();
}
