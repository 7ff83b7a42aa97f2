/*
 * Tests the real-name and minor play-time checks against the GameHost server.
 * realNameDialogOfNewUser starts the game, fixes the server clock and logs in a new openid, so the
 * first dialog to appear is real-name verification; submit fills in a name and ID card and presses
 * submit. The first test walks through the dialog's validation messages to a successful
 * verification, then shows a distribution channel skipping the check. The second registers an
 * SDKAdapter that records exit. It then walks a minor through consent, the play-hours dialog and
 * re-authentication.
 */
package com.velvabex.gametools.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvabex.example.ExampleApplication;
import com.velvabex.gametools.GTCore;
import com.velvabex.gametools.GameHost;
import com.velvabex.gametools.JavaScriptProxy;
import com.velvabex.gametools.R;
import com.velvabex.gametools.user.GTUser;
import com.velvabex.stubs.GameServerStub;

import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class AntiAddictionTest {

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Both fields are filled before the click, so each submission is checked with exactly this
     * pair.
     */
    private static void submit(Dialog dialog, String name, String idcard) {
        ((EditText) dialog.findViewById(R.id.name_input)).setText(name);
        ((EditText) dialog.findViewById(R.id.idcard_input)).setText(idcard);
        dialog.findViewById(R.id.btn_summit).performClick();
    }

    /**
     * A new user whose server time is a Monday morning, outside minors' play hours.
     */
    private static Dialog realNameDialogOfNewUser(String openid, List<JSONObject> logins) throws Exception {
        GameServerStub server = GameHost.startGame();
        ZoneId zone = ZoneId.systemDefault();
        // Fixing the server clock makes the outcome of the minors' play-hours check the same on
        // every run.
        server.clock = Clock.fixed(ZonedDateTime.of(2026, 12, 14, 10, 0, 0, 0, zone).toInstant(), zone);
        // The login callback is collected in logins, which stays empty until verification
        // completes.
        GTUser.loginToVelvabex(openid, (success, data) -> logins.add(data));
        GameHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void skippingChannelAndTheRealNameDialog() throws Exception {
        List<JSONObject> logins = new ArrayList<>();
        Dialog dialog = realNameDialogOfNewUser("adult-openid", logins);
        TextView tip = dialog.findViewById(R.id.tip);
        // The tip line stays invisible until a submission fails a check.
        assertEquals(View.INVISIBLE, tip.getVisibility());
        submit(dialog, "", "");
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals("提示：请输入真实姓名", tip.getText().toString());
        // Fourteen digits fail the format check at once; eighteen digits with month 13 pass it,
        // but the failure text arrives asynchronously, hence the wait.
        submit(dialog, "李四", "11010119900101");
        assertEquals("提示：身份证格式错误", tip.getText().toString());
        submit(dialog, "李四", "110101199013011234");
        GameHost.idleUntil(() -> tip.getText().toString().equals("提示：认证失败。请如实填写认证信息。"));
        // A valid adult number closes the dialog, shows the success toast and reports the login.
        submit(dialog, "李四", "110101199001011234");
        GameHost.idleUntil(() -> !logins.isEmpty());
        assertFalse(dialog.isShowing());
        assertEquals("认证成功！", ShadowToast.getTextOfLatestToast());

        // With channel ChuDian stored, checkPlayerID runs its callback synchronously without a
        // dialog.
        JavaScriptProxy.setStorage("INTERNAL_DISTRIBUTION_CHANNEL", "ChuDian");
        boolean[] skipped = {false};
        AntiAddiction.checkPlayerID(() -> skipped[0] = true);
        assertTrue(skipped[0]);
    }

    @Test
    public void minorsConsentThenPlayHoursOfferExitOrReauthentication() throws Exception {
        boolean[] exited = {false};
        // The instance is never stored, so the test relies on construction alone making it the
        // adapter whose exitApplication the exit button calls.
        new SDKAdapter() {
            @Override
            public void init(Activity activity) {
            }

            @Override
            public boolean exitApplication() {
                exited[0] = true;
                return true;
            }
        };
        List<JSONObject> logins = new ArrayList<>();
        // A birth year that makes the player a minor leads to a consent dialog after verification,
        // and by then the login has already been reported once.
        submit(realNameDialogOfNewUser("minor-openid", logins), "小明", "110101201501011234");
        // Waits until the latest dialog has an R.id.title view, which the consent dialog has.
        GameHost.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title) != null);
        Dialog consent = ShadowDialog.getLatestDialog();
        assertEquals("防止沉迷限制提示", text(consent, R.id.title));
        assertEquals(GTCore.getInstance().getGameActivity().getString(R.string.young_agreement), text(consent, R.id.content));
        assertEquals(1, logins.size());
        // Agreeing moves on to the play-hours dialog, whose cancel button is the exit button.
        consent.findViewById(R.id.agree).performClick();

        GameHost.idleUntil(() -> ShadowDialog.getLatestDialog() != consent);
        Dialog playTime = ShadowDialog.getLatestDialog();
        assertEquals("退出游戏", text(playTime, R.id.disagree));
        playTime.findViewById(R.id.disagree).performClick();
        assertTrue(exited[0]);

        // Checking the verified minor again reopens a play-hours dialog; its agree button opens a
        // new real-name dialog for re-authentication.
        AntiAddiction.checkPlayerID(() -> {
        });
        GameHost.idleUntil(() -> ShadowDialog.getLatestDialog() != playTime);
        ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_summit));
    }
}
