package ru.tormeto.voicelog.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.tormeto.voicelog.R;
import ru.tormeto.voicelog.util.PrefsHelper;

public class LoginActivityTest extends AppTest {

    @Test
    public void signedOutShowsTheThreeButtons() {
        PrefsHelper.INSTANCE.logout(app());
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.btnTelegram));
        assertNotNull(a.findViewById(R.id.btnGoogle));
        assertNotNull(a.findViewById(R.id.btnYandex));
    }

    @Test
    public void signedInOpensMain() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
