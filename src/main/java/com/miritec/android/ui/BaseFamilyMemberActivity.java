/*
 * An activity base that resolves a family member and its details from intent extras, falling back
 * to the bound service. Each getter first checks its own extra; on a miss it loads the member,
 * derives the value and stores it as an extra, so the service is asked at most once per value.
 * Everything it caches rides along in createIntent to the next screen. Before the service
 * connects, lookups that need it return null or false and cache nothing.
 */
package com.miritec.android.ui;

import android.os.RemoteException;
import android.text.TextUtils;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.utils.Log;

public class BaseFamilyMemberActivity extends BaseActivity {
    private static final String LOG_TAG = "BaseFamilyMemberActivity";

    public static final String EXTRA_FAMILY_MEMBER = "com.miritec.ui.FAMILY_MEMBER";
    public static final String EXTRA_USERID = "com.miritec.ui.USER_ID";
    public static final String EXTRA_FIRST_NAME = "com.miritec.ui.FIRST_NAME";
    public static final String EXTRA_LAST_NAME = "com.miritec.ui.LAST_NAME";
    public static final String EXTRA_FULL_NAME = "com.miritec.ui.FULL_NAME";
    public static final String EXTRA_EMAIL = "com.miritec.ui.EMAIL";
    public static final String EXTRA_PHONE = "com.miritec.ui.PHONE_NUMBER";
    public static final String EXTRA_ACTIVE_IS_ADMIN = "com.miritec.ui.ACTIVE_IS_ADMIN";
    /**
     * Values of the "add_type" extra read by getAddType.
     */
    protected static final int TYPE_SETUP_TRACK = 0;
    protected static final int TYPE_ADD_FAMILY = 1;

    /**
     * Uses the parcelled member if one was passed. Otherwise it looks the member up in the service
     * by the user-id extra and caches the result. It returns null while the service is unbound or
     * when the remote call fails.
     */
    protected FamilyMember getFamilyMember() {
        FamilyMember m = getIntent().getParcelableExtra(EXTRA_FAMILY_MEMBER);
        if (m == null) {
            if (getService() == null) {
                m = null;
            } else {
                String uid = getIntent().getStringExtra(EXTRA_USERID);
                try {
                    m = getService().getFamilyMember(uid);
                    getIntent().putExtra(EXTRA_FAMILY_MEMBER, m);
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Could not retrieve family member", e);
                }
            }
        }
        return m;
    }

    protected String getUid() {
        // The id is read straight from its extra first, which avoids loading the whole member.
        String uid = getIntent().getStringExtra(EXTRA_USERID);
        if (uid == null) {
            FamilyMember member = getFamilyMember();
            if (member != null) {
                uid = member.uid;
                getIntent().putExtra(EXTRA_USERID, uid);
            }
        }
        return uid;
    }

    protected String getFirstName() {
        String retVal;
        // hasExtra is true even when a null was stored earlier, so a member without a first name
        // is not looked up again.
        if (getIntent().hasExtra(EXTRA_FIRST_NAME)) {
            retVal = getIntent().getStringExtra(EXTRA_FIRST_NAME);
        } else {
            FamilyMember member = getFamilyMember();
            if (member == null) {
                retVal = null;
            } else {
                retVal = member.getFirstName();
                getIntent().putExtra(EXTRA_FIRST_NAME, retVal);
            }
        }
        return retVal;
    }

    protected String getLastName() {
        String retVal;
        if (getIntent().hasExtra(EXTRA_LAST_NAME)) {
            retVal = getIntent().getStringExtra(EXTRA_LAST_NAME);
        } else {
            FamilyMember member = getFamilyMember();
            if (member == null) {
                retVal = null;
            } else {
                retVal = member.lastName;
                getIntent().putExtra(EXTRA_LAST_NAME, retVal);
            }
        }
        return retVal;
    }

    protected String getFamilyMemberEmail() {
        String retVal;
        if (getIntent().hasExtra(EXTRA_EMAIL)) {
            retVal = getIntent().getStringExtra(EXTRA_EMAIL);
        } else {
            FamilyMember member = getFamilyMember();
            if (member != null) {
                retVal = getFamilyMember().getEmail();
                getIntent().putExtra(EXTRA_EMAIL, retVal);
            } else {
                retVal = null;
            }
        }
        return retVal;
    }

    protected String getFullName() {
        String retVal;
        if (getIntent().hasExtra(EXTRA_FULL_NAME)) {
            retVal = getIntent().getStringExtra(EXTRA_FULL_NAME);
        } else {
            FamilyMember member = getFamilyMember();
            if (member != null) {
                retVal = member.getFullName();
                getIntent().putExtra(EXTRA_FULL_NAME, retVal);
            } else {
                retVal = null;
            }
        }
        return retVal;
    }

    protected String getPhone() {
        String retVal;
        if (getIntent().hasExtra(EXTRA_PHONE)) {
            retVal = getIntent().getStringExtra(EXTRA_PHONE);
        } else {
            FamilyMember member = getFamilyMember();
            if (member != null) {
                // An empty or null number is not cached, so each call repeats the member lookup.
                if (!TextUtils.isEmpty(member.phoneNumber)) {
                    getIntent().putExtra(EXTRA_PHONE, member.phoneNumber);
                    retVal = getIntent().getStringExtra(EXTRA_PHONE);
                } else {
                    retVal = null;
                }
            } else {
                retVal = null;
            }
        }
        return retVal;
    }

    /**
     * Reports whether the signed-in member, not the shown one, is an admin.
     */
    public boolean isActiveAdmin() {
        boolean isAdmin;
        if (getIntent().hasExtra(EXTRA_ACTIVE_IS_ADMIN)) {
            isAdmin = getIntent().getBooleanExtra(EXTRA_ACTIVE_IS_ADMIN, false);
        } else {
            if (getService() != null) {
                try {
                    FamilyMember activeMember = getService().getActiveFamilyMember();
                    isAdmin = activeMember.isAdmin();
                    // A result is cached only after a successful remote call.
                    getIntent().putExtra(EXTRA_ACTIVE_IS_ADMIN, isAdmin);
                    return isAdmin;
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Could not check for admin rights", e);
                }
            }
            // The false fallback is not stored, so a later call after the service connects can
            // still get the real answer.
            isAdmin = false;
        }
        return isAdmin;
    }

    protected int getAddType() {
        // A missing extra counts as the setup-track flow.
        return getIntent().getIntExtra("add_type", BaseFamilyMemberActivity.TYPE_SETUP_TRACK);
    }
}
