package com.belroria.android.g.members;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.AppHost.returnResult;
import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.AppHost.type;
import static com.belroria.android.g.AppHost.waitFinished;
import static com.belroria.android.g.members.MemberSteps.annAndBen;
import static com.belroria.android.g.members.MemberSteps.openProfile;
import static com.belroria.android.g.members.MemberSteps.phoneFix;
import static com.belroria.android.g.members.MemberSteps.signedInMap;
import static com.belroria.android.g.members.MemberSteps.strip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.emergency.ZoomCropActivity;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.history.HistoryActivity;
import com.miritec.android.ui.settings.EditFamilyMemberActivity;
import com.miritec.android.ui.settings.MemberPreferencesActivity;
import com.miritec.android.ui.signin.IntroActivity;

import backend.Backend;
import backend.Model.Member;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A member's profile from the map's strip and balloon, its buttons, editing the member with a
 * new photo, and deleting a member (oneself too), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberProfileTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
    }

    @Test
    public void profileShowsTheMemberAndEditingSavesNameAdminPhoneAndPhoto() throws Exception {
        Member ben = annAndBen(backend)[1];
        MainActivity main = signedInMap();

        MemberPreferencesActivity profile = openProfile(main, ben.id);
        assertEquals("Ben Lee", text(profile, R.id.txt_name));
        assertEquals("2 Oak St\nSan Francisco, CA", text(profile, R.id.txt_location));
        assertTrue(text(profile, R.id.txt_distance).startsWith("Within "));
        assertEquals("ben@example.com", text(profile, R.id.txt_email));
        assertTrue(text(profile, R.id.txt_phone).contains("555-0101"));
        assertEquals(View.GONE, profile.findViewById(R.id.txt_admin).getVisibility());
        assertTrue(profile.findViewById(R.id.btnHistory).isEnabled());

        tap(profile, R.id.editTextView);
        EditFamilyMemberActivity edit = next();
        assertEquals("Ben", text(edit, R.id.edit_name_first));
        type(edit, R.id.edit_name_first, "Benny");
        type(edit, R.id.edit_phone, "4155550199");
        ((CheckBox) edit.findViewById(R.id.chk_admin)).setChecked(true);

        // the photo: picked from the phone's pictures, then cropped
        tap(edit, R.id.txt_change_label);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture()));
        AppHost.idle();
        ZoomCropActivity crop = next();
        AppHost.waitUntil("the picture", 10000,
                () -> ((ImageView) crop.findViewById(R.id.img)).getDrawable() != null);
        tap(crop, R.id.bt_save);
        returnResult(edit, crop);

        tap(edit, R.id.btn_save);
        waitFinished(edit);
        assertEquals("Benny", ben.firstName);
        assertEquals("4155550199", ben.phone.replaceAll("\\D", ""));
        assertTrue(ben.admin);
        assertNotNull(ben.photo);

        returnResult(profile, edit);
        assertEquals("Benny Lee", text(profile, R.id.txt_name));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.txt_admin).getVisibility());
        assertTrue(text(profile, R.id.txt_phone).contains("555-0199"));
        assertNotNull(new FamilyPhotoCache().getFamilyPhoto(profile, ben.id));
    }

    @Test
    public void profileButtonsAskForACheckInAndOpenDirectionsAndHistory() {
        Member ben = annAndBen(backend)[1];
        MainActivity main = signedInMap();
        MemberPreferencesActivity profile = openProfile(main, ben.id);

        tap(profile, R.id.btnRequest);
        AppHost.waitUntil("the check-in request", 15000, () -> backend.requests().size() == 1);
        assertEquals(ben, backend.requests().get(0).to);

        tap(profile, R.id.btnDirections);
        Intent directions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertTrue(directions.getDataString().endsWith("daddr=37.79,-122.4"));

        tap(profile, R.id.btnHistory);
        Intent history = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(ben.id, history.getStringExtra("com.miritec.ui.USER_ID"));
    }

    @Test
    public void deletingAMemberTakesThemOutOfTheFamily() {
        Member ben = annAndBen(backend)[1];
        MainActivity main = signedInMap();
        MemberPreferencesActivity profile = openProfile(main, ben.id);
        tap(profile, R.id.editTextView);
        EditFamilyMemberActivity edit = next();

        tap(edit, R.id.img_delete_this_family_member);
        confirm();
        MainActivity map = next();
        assertNull(backend.member(ben.id));
        // the delete task's sync wake is lost while a pass runs, so the next pass may be 15 s away
        AppHost.waitUntil("the strip without Ben", 40000,
                () -> strip(map) != null && strip(map).findViewWithTag("+") != null
                        && strip(map).findViewWithTag(ben.id) == null);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void deletingOneselfSignsOutToTheIntro() throws Exception {
        Member ann = annAndBen(backend)[0];
        MainActivity main = signedInMap();
        phoneFix(main, 37.78, -122.41);
        MemberPreferencesActivity profile = openProfile(main, ann.id);
        tap(profile, R.id.editTextView);
        EditFamilyMemberActivity edit = next();

        tap(edit, R.id.img_delete_this_family_member);
        confirm();
        Activity shown = next();
        for (Activity a = AppHost.followStartedActivity(); a != null; a = AppHost.followStartedActivity()) {
            shown = a;
        }
        assertTrue(shown instanceof IntroActivity);
        assertNull(backend.member(ann.id));
        assertFalse(SettingsProvider.isAuthorized(RuntimeEnvironment.getApplication()));
    }

    /** "Yes" in the confirmation on top. */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A picture on the phone, as the picker hands it back. */
    private static Uri picture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
