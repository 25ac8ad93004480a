/*
 * Robolectric tests of ProfileActivity and PrefsActivity on a fixed phone configuration, each
 * signed in against a new StandInServer. open starts a screen from the top activity and waits for
 * it. pref finds a preference by key in the fragment under R.id.settings, and the tests call its
 * change listener as its dialog would. The avatar tests write a PNG into the cache, hand it back
 * as a gallery or camera result, and follow the chain through CropImageActivity back to
 * ProfileActivity. Server state is checked through a later whoami, Person data, or server.dump of
 * the user's record.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import obmevio.omega.pages.navigation.NavActivity;
import obmevio.omega.sebebe.Person;
import standin.StandInServer;

/** Job 13: name, country and language stored and shown after whoami; a picked picture cropped and uploaded; PrefsActivity's Done. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class ProfileTest {
    private StandInServer server;
    private Driver d;

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        Driver.returningUser(server.url());
        d = Driver.signIn(2_000);
    }

    @After
    public void stop() {
        server.stop();
    }

    private Activity open(Class<? extends Activity> screen) {
        // The screen is started from the top activity, waited for up to 5 s and given 1 s more
        // before being returned.
        d.top().startActivity(new Intent(d.top(), screen));
        Activity a = d.runUntil(screen, 5_000);
        d.runUntil(null, 1_000);
        return a;
    }

    private static Preference pref(Activity profile, String key) {
        // findPreference gives null when no preference has that key.
        return ((PreferenceFragmentCompat) ((FragmentActivity) profile).getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference(key);
    }

    @Test
    public void nameCountryAndLanguageAreStoredAndShownAfterTheNextWhoami() {
        Activity profile = open(ProfileActivity.class);
        assertTrue(d.texts().toString(), d.texts().contains("Alice Morrow") && d.texts().contains("USA"));
        // as the preferences' dialogs hand a user's choice on
        assertTrue(pref(profile, "SeBoOFVlTXWzqIWlwlJWpQ").callChangeListener("Alice M."));
        // callChangeListener returns true only when the listener accepts the value, so each assert
        // checks that the choice was taken.
        assertTrue(pref(profile, "sts9joMeT-i7bMx2IfLz2g").callChangeListener("fN5DIstdTZCKrAuvgsUwSw"));
        // a new language restarts the profile in a new task
        assertTrue(pref(profile, "q4iLKVYmSoibImJ_9kOqBQ").callChangeListener("UF7GYX1IS_yBtfxsaa7Slg"));
        d.runUntil(null, 1_000);
        // After the language change the old profile is finishing, so Done is pressed on the new
        // top activity.
        assertTrue(profile.isFinishing());
        d.top().findViewById(R.id.doneBtn).performClick();
        d.runUntil(NavActivity.class, 15_000);
        d.runUntil(null, 2_000);
        // The chain must show two ProfileActivity entries in a row, the second from the restart,
        // then StartupActivity and NavActivity after Done.
        assertTrue(String.join(" -> ", d.chain), String.join(" -> ", d.chain).contains("ProfileActivity -> ProfileActivity -> StartupActivity -> NavActivity"));

        open(ProfileActivity.class);
        assertTrue(d.texts().toString(), d.texts().contains("Alice M.") && d.texts().contains("Russia") && d.texts().contains("Russian"));
        // The stored language is read from Person.json under the preference's key, in its ISO
        // field.
        assertEquals("ru", Person.json().path("q4iLKVYmSoibImJ_9kOqBQ.ISO").asText());
    }

    private static File picture(String name) throws Exception {
        // Writes a 300 by 200 PNG of one colour at quality 100 into the app's cache dir; the
        // stream is closed by try-with-resources.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(200, 60, 40));
        try (FileOutputStream os = new FileOutputStream(picture)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return picture;
    }

    private CropImageActivity pickAndCrop(Activity profile) throws Exception {
        // The read permission is granted before the avatar button is clicked; item 1 of the list
        // dialog it shows is the gallery choice.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picture = picture("picked.png");
        profile.findViewById(R.id.changeAvatar).performClick();
        d.runUntil(null, 500);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(1), 1, 1); // Choose from gallery
        d.runUntil(null, 500);
        // the gallery (no such app here) hands back the picked picture
        shadowOf(profile).receiveResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // receiveResult answers the ACTION_PICK intent the profile started with the file's Uri.
        // The profile must then move on to CropImageActivity within 3 s.
        Activity crop = d.runUntil(CropImageActivity.class, 3_000);
        assertTrue(String.join(" -> ", d.chain), crop instanceof CropImageActivity);
        return (CropImageActivity) crop;
    }

    @Test
    public void aPickedPictureIsCroppedUploadedAndBecomesTheAvatar() throws Exception {
        Activity profile = open(ProfileActivity.class);
        // OK on the crop screen returns to the profile, whose progressText must read Done once the
        // upload ends.
        WishTest.find(pickAndCrop(profile).getWindow().getDecorView(), "OK").performClick();
        d.runUntil(ProfileActivity.class, 3_000);
        d.runUntil(null, 2_000);
        assertEquals("Done", ((TextView) profile.findViewById(R.id.progressText)).getText().toString());
        profile.finish();
        d.runUntil(NavActivity.class, 2_000);

        // the next whoami gives the uploaded picture
        d.start(new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
        // A second startup runs whoami again, and Person.IAM's visual must then contain the
        // uploaded picture's path.
        d.runUntil(NavActivity.class, 20_000);
        assertTrue(Person.IAM.visual(), Person.IAM.visual().contains("/visual/u/user-AliceMorrow-00001-1"));
    }

    @Test
    public void aPhotoTakenWhileTheProfileWasRecreatedIsCropped() throws Exception {
        ProfileActivity profile = (ProfileActivity) open(ProfileActivity.class);
        // The temp file is set before d.recreate(), so cropping after the result works only if the
        // recreated profile still holds it.
        profile.setTempFile(picture("photo.png"));
        // the camera app is open and the profile is recreated meanwhile; then the photo is taken
        d.recreate();
        // onActivityResult is protected on Activity, so it is reached by reflection. It is called
        // on the recreated top activity with PHOTO_AVATAR, RESULT_OK and null data, since the
        // photo is already in the temp file.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(d.top(), ProfileActivity.PHOTO_AVATAR, Activity.RESULT_OK, null);
        assertTrue(String.join(" -> ", d.chain), d.runUntil(CropImageActivity.class, 3_000) instanceof CropImageActivity);
    }

    @Test
    public void anUploadTheServerRefusesShowsItsError() throws Exception {
        Activity profile = open(ProfileActivity.class);
        CropImageActivity crop = pickAndCrop(profile);
        Driver.newInstall(); // the session is gone: the server refuses the upload
        // OK then uploads without a session, and progressText must read Upload failed.
        WishTest.find(crop.getWindow().getDecorView(), "OK").performClick();
        d.runUntil(ProfileActivity.class, 3_000);
        d.runUntil(null, 2_000);
        assertEquals("Upload failed", ((TextView) profile.findViewById(R.id.progressText)).getText().toString());
    }

    @Test
    public void prefsActivityOpensAndItsDoneSendsStore() {
        Activity prefs = open(PrefsActivity.class);
        assertTrue(d.texts().toString(), d.texts().contains("Confirm your settings") && d.texts().contains("YouTube"));
        // Before Done, the user's record holds no entry for this setting's key.
        assertTrue(!server.dump("user-AliceMorrow-00001").contains("GXZVwPPtDsgMsdVZgTGYPA"));
        // Done is found by its text through ShellTest's finder; it must finish prefs and lead to
        // NavActivity.
        ShellTest.find(prefs.getWindow().getDecorView(), "Done").performClick();
        d.runUntil(NavActivity.class, 3_000);
        d.runUntil(null, 1_000);
        assertTrue(prefs.isFinishing());
        // the settings the person had not set yet (here ivi's free films, off) are stored
        assertTrue(server.dump("user-AliceMorrow-00001"), server.dump("user-AliceMorrow-00001").contains("\"GXZVwPPtDsgMsdVZgTGYPA\":false"));
    }
}
