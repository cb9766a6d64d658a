package com.belroria.android.g.signin;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.AppHost.returnResult;
import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.AppHost.type;
import static com.belroria.android.g.signin.SignInSteps.openLogin;
import static com.belroria.android.g.signin.SignInSteps.waitForFamily;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.emergency.ZoomCropActivity;
import com.miritec.android.ui.reg.CreateAccountActivity;
import com.miritec.android.ui.reg.LoginActivity;
import com.miritec.android.ui.reg.MembersAddedActivity;
import com.miritec.android.ui.reg.SuggestFamilyActivity;

import backend.Backend;
import backend.Model.Member;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A login the server does not know leads to account creation (with a photo picked and
 * cropped), then to the family suggested from the phone's contacts, and to the map with the new
 * family; with no suggestions it goes straight to the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateAccountTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private ContactsStandIn contacts;

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
        contacts = ContactsStandIn.register();
        AppHost.bindRealService();
    }

    /** From the login screen with an unknown email to the account form, filled in. */
    private CreateAccountActivity fillInAccount() {
        LoginActivity login = openLogin();
        type(login, R.id.edit_id, "nora@example.com");
        tap(login, R.id.btn_connect);
        CreateAccountActivity create = next();
        type(create, R.id.edit_first_name, "Nora");
        type(create, R.id.edit_last_name, "Vale");
        type(create, R.id.edit_phone, "5550100");
        type(create, R.id.edit_password, "secret9");
        return create;
    }

    @Test
    public void aNewAccountWithAPhotoAddsTheSuggestedFamilyAndShowsTheMap() throws Exception {
        contacts.contact("mom", "Mom", 0, false).phone("mom", "5550101").email("mom", "mom@example.com");
        contacts.contact("zed", "Zed Quinn", 0, false).phone("zed", "5550199");
        CreateAccountActivity create = fillInAccount();

        // the photo: picked in the phone's gallery, then cropped
        tap(create, R.id.img_avatar);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(create).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture(Color.RED)));
        ZoomCropActivity crop = next();
        AppHost.waitUntil("the picture", 10000, () -> ((ImageView) crop.findViewById(R.id.img)).getDrawable() != null);
        tap(crop, R.id.bt_save);
        returnResult(create, crop);

        tap(create, R.id.btn_continue);
        SuggestFamilyActivity suggest = next();
        ListView list = (ListView) suggest.findViewById(R.id.list_suggestions);
        assertEquals("Mom", list.getItemAtPosition(0));
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        list.setItemChecked(0, true);
        tap(suggest, R.id.btn_continue);
        MembersAddedActivity added = next();
        assertEquals("Mom", ((TextView) added.findViewById(R.id.txt_members)).getText().toString());
        tap(added, R.id.btn_continue);
        MainActivity main = next();

        Member nora = backend.memberByEmail("nora@example.com");
        Member mom = backend.memberByEmail("mom@example.com");
        waitForFamily(main, nora, mom);
        assertEquals("Nora", nora.firstName);
        assertEquals("Vale", nora.lastName);
        assertEquals("secret9", nora.password);
        assertEquals("555-0100", nora.phone);
        assertEquals(nora.family, mom.family);
        assertEquals("5550101", mom.phone);
        assertNotNull("the photo is uploaded", nora.photo);
        Bitmap photo = BitmapFactory.decodeByteArray(nora.photo, 0, nora.photo.length);
        assertEquals(Color.RED, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
    }

    @Test
    public void withNoSuggestionsItGoesStraightToTheMap() {
        CreateAccountActivity create = fillInAccount();
        tap(create, R.id.btn_continue);
        MainActivity main = next();

        Member nora = backend.memberByEmail("nora@example.com");
        waitForFamily(main, nora);
        assertEquals(1, nora.family.members.size());
        assertTrue(create.isFinishing());
    }

    /** A picture in the phone's storage, of one colour. */
    private Uri picture(int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
