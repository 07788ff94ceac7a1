package br.com.wellaren.lib_devmobility.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import br.com.wellaren.lib_devmobility.prestador.R;
import br.com.wellaren.lib_devmobility.prestador.StubTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest extends StubTest {

    @Test
    public void showsVersionAndOpensLicense() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("Versão 1.0.0 (1)", ((TextView) activity.findViewById(R.id.about_text_versao)).getText().toString());

        activity.findViewById(R.id.about_btn_copyright).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is reused, so LicenseActivity gets the same component and extras that
        // the about screen sent.
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        assertEquals(license.getString(R.string.license_text),
                ((TextView) license.findViewById(R.id.license_text)).getText().toString());
    }

    @Test
    public void longPressToastsCuriosityOrQuestionMark() throws Exception {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        TextView versao = activity.findViewById(R.id.about_text_versao);
        versao.performLongClick();
        // The toast is not there yet when performLongClick returns, so the test waits on the
        // condition instead of asserting at once.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        // Expects the first curiosity row. WebServiceStub hands out a platform's rows in turn, so
        // this holds only for the first request for that platform, and only if that row has the
        // app's platform.
        assertEquals(stub.curiosidades.get(0)[1], ShadowToast.getTextOfLatestToast());

        stub.stop();
        // Clearing the toast is needed, or idleUntil would be satisfied at once by the toast from
        // the first press.
        ShadowToast.reset();
        versao.performLongClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("?", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyCancelsPendingCuriosity() throws Exception {
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        controller.get().findViewById(R.id.about_text_versao).performLongClick();
        controller.pause().stop().destroy();
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
